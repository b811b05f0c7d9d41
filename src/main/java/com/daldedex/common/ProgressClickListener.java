package com.daldedex.common;

import android.view.View;

/**
 * Moves the preference's seek bar to one step when its label is clicked.
 */
final class ProgressClickListener implements View.OnClickListener {
    final SeekBarPreference preference;
    final int step;

    ProgressClickListener(SeekBarPreference preference, int step) {
        this.preference = preference;
        this.step = step;
    }

    @Override
    public void onClick(View v) {
        // The seek bar's listener passes the new progress on to setValue.
        preference.seekBar.setProgress(step);
    }
}
