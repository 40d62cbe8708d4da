package com.t4f.tgs.sdkfileserver.profile;

/**
 * What the game hears from T4FProfileActivity. type is the tailor type ("circle", "rectangle").
 */
public interface GetProfileInterface {

    void onSuccess(byte[] data, String type);

    void onCancel(String msg);

    void onError(String msg);

    void onErrorCompress(String msg);
}
