/*
 * STAND-IN for VK ID's SDK (a sign-in service, served by no registry this project reaches).
 * Only the members that com.t4f.sdkauth.vk calls; authorize answers what the person at the VK
 * screen chose, handed in beforehand with VKID.personChooses(...).
 */
package com.vk.id;

import android.app.Activity;
import android.content.Context;

import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

public class VKID {
    public static final Companion Companion = new Companion();
    private static VKID instance;
    /** An AccessToken or a VKIDAuthFail; null answers a cancel. */
    private static Object nextChoice;

    /** Whoever plays the person at the VK screen says here how the next authorize ends. */
    public static void personChooses(AccessToken token) {
        nextChoice = token;
    }

    public static void personChooses(VKIDAuthFail fail) {
        nextChoice = fail;
    }

    public void authorize(Activity activity, VKIDAuthCallback callback, VKIDAuthParams params) {
        Object choice = nextChoice;
        nextChoice = null;
        if (choice instanceof AccessToken) {
            callback.onAuth((AccessToken) choice);
        } else if (choice instanceof VKIDAuthFail) {
            callback.onFail((VKIDAuthFail) choice);
        } else {
            callback.onFail(new VKIDAuthFail.Canceled());
        }
    }

    public static final class Companion {
        public void init(Context context) {
            if (instance == null) {
                instance = new VKID();
            }
        }

        public VKID getInstance() {
            if (instance == null) {
                throw new IllegalStateException("VKID.init was not called");
            }
            return instance;
        }
    }
}
