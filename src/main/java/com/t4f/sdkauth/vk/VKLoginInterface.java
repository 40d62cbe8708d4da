package com.t4f.sdkauth.vk;

/**
 * Callbacks that the game implements and hands to VKLogin.initSDK. Codes are those of
 * VKLogin.VKResultCode.
 */
public interface VKLoginInterface {

    void initCallback(int code, String msg);

    void loginCallback(int code, String msg, String userId, String idToken);

    void logoutCallback(int code, String msg);
}
