package com.daldedex.mobox;

import java.util.TimerTask;

final class DelayedActionTask extends TimerTask {
    final MainActivity activity;
    final ItemAction item;

    DelayedActionTask(MainActivity activity, final ItemAction item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Runs on the Timer's background thread when the delay expires, not on the UI thread.
        activity.openTransferFragment(item);
    }
}
