package com.daldedex.mobox;

import com.daldedex.common.CrashApplication;

/**
 * The application: crash reports come from CrashApplication.
 */
public class MoboxApp extends CrashApplication {

    /**
     * The string preferences of pref_general whose values SettingsFragment shows as summaries.
     */
    public static String[] getPreferenceKeys() {
        return new String[]{"start_password", "stealth_no", "max_file_size", "max_picture_side"};
    }
}
