/*
 * Showcase listener for the help tour. Among blocked touches, only an ACTION_UP event advances to
 * the next step, so each tap moves the tour forward exactly one step.
 */
package com.daldedex.mobox;

import android.view.MotionEvent;

import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;

final class TouchUpListener extends SimpleShowcaseEventListener {
    final HelpFragment owner;

    TouchUpListener(final HelpFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP)
            owner.showNextStep();
    }
}
