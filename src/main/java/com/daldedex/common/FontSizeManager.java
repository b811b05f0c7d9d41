package com.daldedex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the font size chosen in the settings.
 */
public class FontSizeManager {
    private final Context context;

    public FontSizeManager(Context context) {
        this.context = context;
    }

    /**
     * The "font_size" preference holds the seek bar step; MEDIUM when unset. A step outside the
     * FontSize range gives the nearest size.
     */
    public FontSize getFontSize() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int step = pref.getInt("font_size", FontSize.MEDIUM.ordinal());
        FontSize[] sizes = FontSize.values();
        step = Math.max(0, Math.min(step, sizes.length - 1));
        return sizes[step];
    }
}
