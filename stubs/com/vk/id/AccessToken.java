/*
 * STAND-IN for VK ID's SDK (a sign-in service, served by no registry this project reaches).
 * Only the members that com.t4f.sdkauth.vk calls; authorize answers what the person at the VK
 * screen chose, handed in beforehand with VKID.personChooses(...).
 */
package com.vk.id;

public class AccessToken {
    private final long userID;
    private final String idToken;

    public AccessToken(long userID, String idToken) {
        this.userID = userID;
        this.idToken = idToken;
    }

    public long getUserID() {
        return userID;
    }

    public String getIdToken() {
        return idToken;
    }
}
