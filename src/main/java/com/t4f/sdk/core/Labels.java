/*
 * String keys for language, identity, email verification, platform binding, account switching,
 * game id and simulator fields; interface fields are implicitly public static final.
 */
package com.t4f.sdk.core;

public interface Labels {

    final String LANGUAGE = "language";
    final String NAME = "name";
    final String ID = "id";

    final String EMAIL_ADDRESS = "emailAddress";
    final String EMAIL_CODE = "emailCode";

    final String BIND_PLATFORM = "bindPlatform";
    final String PLATFORM = "platform";
    final String ACTION = "action";
    final String BIND = "bind";
    final String DATA = "data";
    final String SWITCH_ACCOUNT = "switchAccount";
    final String CLOSE = "close";

    final String GAME_ID = "gameId";

    final String GAME_ID_K1D2 = "k1d2";

    final String GAME_ID_K1D23 = "k1d23";

    final String IS_SIMULATOR = "isSimulator";
}
