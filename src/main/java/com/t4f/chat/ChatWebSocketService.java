/*
 * Keeps at most one live chat socket in mChatClient and hands out the service object itself
 * through its binder, so every bound caller shares that socket. login reads the address from
 * ConstantUtil, so those fields must be set before it runs. It discards any earlier client and
 * connects a new one without blocking the caller. The client's callbacks run on the socket's own
 * thread: onOpen starts ChatManager's first handshake step, each reply is shown to the game's
 * listener and then moves ChatManager on, and onClose is reported to the listener.
 */
package com.t4f.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.t4f.debug.Debug;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Holds the chat websocket. Its client drives ChatManager's login steps from the server's replies
 * and hands every frame and the close to the game's IChatWebSocketListener.
 */
public class ChatWebSocketService extends Service {
    private static final String TAG = "chat.ChatWebSocketService";
    /**
     * getService returns this very instance, so callers that bind more than once all reach the
     * same mChatClient.
     */
    private final ChatSocketClientBinder mBinder = new ChatSocketClientBinder();
    /**
     * Null until the first login; close does not clear it, so it can still hold a closed client.
     */
    private WebSocketClient mChatClient;

    public class ChatSocketClientBinder extends Binder {
        public ChatWebSocketService getService() {
            return ChatWebSocketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Connects a new client to ConstantUtil.sServerUrl at ConstantUtil.sServerPort, closing an
     * earlier one first.
     */
    public void login() {
        close();
        try {
            URI url = URI.create(ConstantUtil.sServerUrl);
            URI uri = new URI(url.getScheme(), url.getUserInfo(), url.getHost(), ConstantUtil.sServerPort,
                    url.getPath(), url.getQuery(), null);
            mChatClient = new ChatClient(uri);
            // connect returns at once; onOpen or onError follow later on the client's own thread.
            mChatClient.connect();
        } catch (Exception e) {
            Debug.D(TAG, "=>login e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public void sendMsg(byte[] msg) {
        // Frames sent before the socket opens or after it closes are dropped, not queued.
        if (mChatClient != null && mChatClient.isOpen()) {
            mChatClient.send(new String(msg, StandardCharsets.UTF_8));
        }
    }

    public void close() {
        if (mChatClient != null) {
            mChatClient.close();
        }
    }

    public WebSocketClient getChatClient() {
        return mChatClient;
    }

    private static class ChatClient extends WebSocketClient {

        ChatClient(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            ChatManager.getInstance().connectHandshakeOne();
        }

        @Override
        public void onMessage(String msg) {
            ChatManager manager = ChatManager.getInstance();
            IChatWebSocketListener listener = manager.getChatWebSocketListener();
            if (listener != null) {
                listener.onMessage(msg);
            }
            // Only the first check that matches runs, so one reply advances at most one step.
            if (manager.isHandshakeOneSuccess(msg)) {
                manager.connectHandshakeTwo();
            } else if (manager.isHandshakeTwoSuccess(msg)) {
                manager.connectHandshakeThree();
            } else if (manager.isHandshakeThreeSuccess(msg)) {
                manager.loginBindSessionRoster(0);
            } else if (manager.isLoginFirstStepSuccess(msg) && listener != null) {
                listener.onLoginSuccess();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            IChatWebSocketListener listener = ChatManager.getInstance().getChatWebSocketListener();
            if (listener != null) {
                listener.onClose(code, reason);
            }
        }

        @Override
        public void onError(Exception e) {
            Debug.D(TAG, "=>onError e:" + e.getMessage());
        }
    }
}
