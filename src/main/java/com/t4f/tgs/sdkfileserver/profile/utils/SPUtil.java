/*
 * put picks the editor method from the value's type and get picks the reader from the default's
 * type, so a key must be read with the same kind of default it was written with.
 */
package com.t4f.tgs.sdkfileserver.profile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SDK's SharedPreferences, stored and read by the type of the value
 * (a Boolean, else its text).
 */
public class SPUtil {
    private static final String FILE_NAME = "t4f_sdkfileserver_profile";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Everything else becomes text: 5 is stored as "5" and null as "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }
}
