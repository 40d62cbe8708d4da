package com.t4f.chat;

/**
 * What the game hears from the chat connection. Called from the websocket's own thread.
 */
public interface IChatWebSocketListener {

    /** Every frame that the server sends. */
    void onMessage(String msg);

    /** The bind reply passed ChatManager.isLoginFirstStepSuccess. */
    void onLoginSuccess();

    /** The socket closed, or never opened. */
    void onClose(int code, String reason);
}
