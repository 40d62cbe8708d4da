/*
 * STAND-IN for VK ID's SDK (a sign-in service, served by no registry this project reaches).
 * Only the members that com.t4f.sdkauth.vk calls; authorize answers what the person at the VK
 * screen chose, handed in beforehand with VKID.personChooses(...).
 */
package com.vk.id;

public class VKIDAuthFail {
    private final String description;

    public VKIDAuthFail(String description) {
        this.description = description;
    }

    /** May be null. */
    public String getDescription() {
        return description;
    }

    public static class Canceled extends VKIDAuthFail {
        public Canceled() {
            super("canceled");
        }
    }
}
