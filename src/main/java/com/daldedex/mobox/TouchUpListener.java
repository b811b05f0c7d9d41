package com.daldedex.mobox;

import android.view.MotionEvent;

final class TouchUpListener extends com.github.a.a.o {
    final HelpFragment owner;

    TouchUpListener(final HelpFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(MotionEvent e) {
        // Only a finger-up event moves to the next step. Down and move events are ignored.
        if (e.getAction() == MotionEvent.ACTION_UP)
            owner.showNextStep();
    }
}
