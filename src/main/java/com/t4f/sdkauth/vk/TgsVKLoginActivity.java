/*
 * Short-lived screen that runs a VK ID authorization and reports its outcome. On creation it
 * initializes the VK ID SDK once, sharing the isInit flag with VKLogin, then starts authorize with
 * a callback. Every outcome (success, cancel, failure or an exception while starting) goes to
 * VKLogin.mInterface.loginCallback with a VKResultCode, after which the activity finishes.
 */
package com.t4f.sdkauth.vk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.AuthCodeData;
import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

public class TgsVKLoginActivity extends AppCompatActivity {
    static String TAG = "TgsVKLoginActivity";
    private static VKIDAuthCallback vkAuthCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");

        try {
            // A failed init in VKLogin.initSDK leaves isInit false, so it is retried here.
            if (!VKLogin.isInit) {
                VKID.Companion.init(this);
                VKLogin.isInit = true;
            }

            vkAuthCallback = new VKIDAuthCallback() {

                @Override
                public void onAuth(AccessToken accessToken) {
                    Log.d(TAG, "login success.");
                    final String idToken = accessToken.getIdToken();
                    // Concatenating with "" turns the user id into a string for the callback.
                    final String userId = accessToken.getUserID() + "";
                    // A token without an id token is reported as an unknown error rather than
                    // success.
                    if (!TextUtils.isEmpty(idToken)) {
                        if (VKLogin.mInterface != null) {
                            VKLogin.mInterface.loginCallback(VKLogin.VKResultCode.VKResultCodeSuccess, "success", userId, idToken);
                        }
                    } else {
                        if (VKLogin.mInterface != null) {
                            VKLogin.mInterface.loginCallback(VKLogin.VKResultCode.VKResultCodeUnKnowError, "vk login failed,accessToken is empty", "", "");
                        }
                    }
                    finish();
                }

                @Override
                public void onFail(VKIDAuthFail vkidAuthFail) {
                    if (vkidAuthFail instanceof VKIDAuthFail.Canceled) {
                        Log.d(TAG, "login failed.user canceled");
                        if (VKLogin.mInterface != null) {
                            VKLogin.mInterface.loginCallback(VKLogin.VKResultCode.VKResultCodeCancel, "vk login canceled", "", "");
                        }
                    } else {
                        String error = vkidAuthFail.getDescription();
                        // A failure with no description still yields a readable message for the
                        // callback.
                        if (error == null) {
                            error = "unknow error";
                        }
                        Log.d(TAG, "login failed.error is " + error);
                        if (VKLogin.mInterface != null) {
                            VKLogin.mInterface.loginCallback(VKLogin.VKResultCode.VKResultCodeUnKnowError, "vk login failed," + error, "", "");
                        }
                    }
                    finish();
                }

                @Override
                public void onAuthCode(AuthCodeData authCodeData, boolean b) {

                }
            };

            VKID.Companion.getInstance().authorize(TgsVKLoginActivity.this, vkAuthCallback, new VKIDAuthParams.Builder().build());
        }catch (Exception e){
            Log.d(TAG, "login failed.error is " + e);
            if (VKLogin.mInterface != null) {
                VKLogin.mInterface.loginCallback(VKLogin.VKResultCode.VKResultCodeUnKnowError, "vk login failed," + e, "", "");
            }
            finish();
        }

    }
}
