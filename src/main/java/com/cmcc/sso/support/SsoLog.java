/*
 * Gates logging on one level compared with the android.util.Log priorities (DEBUG 3 through ERROR
 * 6): a message is written only when the current level is below its priority. The default of 10
 * suppresses everything, and the 0 set by logAll lets every call through until resetLevel.
 */
package com.cmcc.sso.support;

import android.util.Log;

public final class SsoLog {
    private static final String TAG = "CMCC_SSO";
    private static int DEFAULT_LEVEL = 10;
    private static int ALL_LEVEL = 0;

    private static int currentLevel = DEFAULT_LEVEL;

    public static void resetLevel() {
        currentLevel = DEFAULT_LEVEL;
    }

    /**
     * True only between logAll and the next resetLevel, since those are the only writers of the
     * level.
     */
    public static boolean isLevelChanged() {
        return currentLevel != DEFAULT_LEVEL;
    }

    public static void logAll() {
        SsoLog.currentLevel = SsoLog.ALL_LEVEL;
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void info(String message) {
        if (SsoLog.currentLevel < Log.INFO)
            Log.i(TAG, message);
    }

    public static void debug(String tag, String message) {
        if (SsoLog.currentLevel < Log.DEBUG)
            Log.d(tag, message);
    }

    public static void warn(String message) {
        warn(TAG, message);
    }

    public static void warn(String tag, String message) {
        if (SsoLog.currentLevel < Log.WARN)
            Log.w(tag, message);
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void error(String tag, String message) {
        if (SsoLog.currentLevel < Log.ERROR)
            Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        if (currentLevel < Log.ERROR)
            Log.e(tag, message, e);
    }
}
