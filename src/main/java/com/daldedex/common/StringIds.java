package com.daldedex.common;

/**
 * Wrapper for some string resource ids in Android R class.
 */
public final class StringIds {

    /**
     * Copies the matching R.string value. It takes the app name as its one format argument.
     */
    public static final int crash_msg = R.string.crash_msg;
}
