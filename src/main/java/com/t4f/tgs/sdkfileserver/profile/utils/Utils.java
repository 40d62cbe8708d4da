/*
 * Answers whether the app already holds one runtime permission, through
 * Context.checkSelfPermission.
 */
package com.t4f.tgs.sdkfileserver.profile.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /** Whether the app holds that permission. */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
