/*
 * Static log calls over android.util.Log under one tag. It takes no Context, so it also works in a
 * secondary process and before the application is created; a null message is logged as "null".
 */
package com.pelromex.startouch.app.h;

import android.util.Log;

public class Logger {
    private static final String TAG = "StarTouch";

    public static void logInfo(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * The throwable may be null, then only the message is logged.
     */
    public static void logErrorWithTrace(String message, Throwable tr) {
        Log.e(TAG, String.valueOf(message), tr);
    }
}
