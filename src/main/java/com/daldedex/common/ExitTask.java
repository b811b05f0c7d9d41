/*
 * TimerTask that, when the timer fires, ends the whole process by calling System.exit with status
 * 1.
 */
package com.daldedex.common;

import android.content.Context;

import java.util.TimerTask;

public final class ExitTask extends TimerTask {
    final Context context;

    public ExitTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        System.exit(1);
    }
}
