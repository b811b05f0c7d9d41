package com.daldedex.mobox;

import java.util.TimerTask;

final class ExitTask extends TimerTask {
    final MainActivity activity;

    ExitTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Ends the whole process with exit status 1 when the timer fires.
        System.exit(1);
    }
}
