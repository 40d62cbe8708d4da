/*
 * Each method logs the outcome, success and cancel at debug level and both errors at error level,
 * then calls the matching GetProfileInterface method; with a null interface the outcome is only
 * logged.
 */
package com.t4f.tgs.sdkfileserver.profile;

import com.t4f.debug.Debug;

/**
 * Hands each outcome on to the game's GetProfileInterface, when the game has set one.
 */
public class ProfileInterfaceCBEntry {
    private static final String TAG = "tgs.ProfileCBEntry";

    public static void success(GetProfileInterface profileInterface, byte[] data, String type) {
        // A null data array is logged as 0 bytes and still passed on as null.
        Debug.D(TAG, "success type:" + type + " bytes:" + (data == null ? 0 : data.length));
        if (profileInterface != null) {
            profileInterface.onSuccess(data, type);
        }
    }

    public static void cancel(GetProfileInterface profileInterface, String msg) {
        Debug.D(TAG, "cancel:" + msg);
        if (profileInterface != null) {
            profileInterface.onCancel(msg);
        }
    }

    public static void error(GetProfileInterface profileInterface, String msg) {
        Debug.E(TAG, "error:" + msg);
        if (profileInterface != null) {
            profileInterface.onError(msg);
        }
    }

    public static void errorCompress(GetProfileInterface profileInterface, String msg) {
        Debug.E(TAG, "errorCompress:" + msg);
        if (profileInterface != null) {
            profileInterface.onErrorCompress(msg);
        }
    }
}
