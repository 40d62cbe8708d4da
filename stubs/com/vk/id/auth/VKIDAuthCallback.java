/*
 * STAND-IN for VK ID's SDK (a sign-in service, served by no registry this project reaches).
 * Only the members that com.t4f.sdkauth.vk calls; authorize answers what the person at the VK
 * screen chose, handed in beforehand with VKID.personChooses(...).
 */
package com.vk.id.auth;

import com.vk.id.AccessToken;
import com.vk.id.VKIDAuthFail;

public interface VKIDAuthCallback {
    void onAuth(AccessToken accessToken);

    void onFail(VKIDAuthFail fail);

    void onAuthCode(AuthCodeData authCodeData, boolean isCompletion);
}
