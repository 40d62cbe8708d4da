package com.t4f.debug;

import android.util.Log;

/**
 * The SDK's log lines, handed on to android.util.Log.
 */
public class Debug {

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
