/*
 * Static entry point for VK login. initSDK must run first: it stores the host activity and the
 * callback interface, initializes VK ID once, and reports success. login launches
 * TgsVKLoginActivity, which reports through the stored interface; logout only reports success.
 */
package com.t4f.sdkauth.vk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.vk.id.VKID;

public class VKLogin {
    private static String TAG = "VKLogin";
    private static Activity mUnityActivity = null;
    public static VKLoginInterface mInterface = null;
    public static boolean isInit = false;
    public interface VKResultCode {
        int VKResultCodeSuccess = 0;
        int VKResultCodeCancel = 1;
        int VKResultCodeUnKnowError = -1;
    }

    public static void initSDK(Activity activity, VKLoginInterface vkLoginInterface) {
        Log.d(TAG, "initSDK: ");
        mUnityActivity = activity;
        mInterface = vkLoginInterface;

        try {
            if (!isInit) {
                VKID.Companion.init(activity);
                isInit = true;
            }
        }catch (Exception e){
        }
        // Reached whether or not init threw, so success is reported either way; mInterface must be
        // non-null here.
        mInterface.initCallback(VKResultCode.VKResultCodeSuccess, "success");
    }

    public static void login() {
        Log.d(TAG, "login: ");
        Intent intent = new Intent(mUnityActivity, TgsVKLoginActivity.class);
        mUnityActivity.startActivity(intent);
    }


    public static void logout() {
        Log.d(TAG, "logout: ");
        // Nothing is cleared in the VK ID SDK; only the callback is sent.
        mInterface.logoutCallback(VKResultCode.VKResultCodeSuccess, "success");
    }



}
