/*
 * TimerTask that opens the main activity's transfer fragment for the stored item action. Its run
 * method executes on the Timer's own thread.
 */
package com.daldedex.mobox;

import java.util.TimerTask;

final class DelayedActionTask extends TimerTask {
    final MainActivity activity;
    final ItemAction action;

    DelayedActionTask(MainActivity activity, final ItemAction action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        activity.openTransferFragment(action);
    }
}
