package com.t4f.chat;

import android.util.Log;

public class ErrorUtils {
    private static final String TAG = "chat.ErrorUtils";

    /**
     * Logs the exception with its stack trace.
     */
    public static void printExceptionInfo(Exception e) {
        Log.e(TAG, "exception: " + e, e);
    }
}
