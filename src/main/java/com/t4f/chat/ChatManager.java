/*
 * Keeps one process-wide chat connection by binding an Activity to ChatWebSocketService and
 * driving an XMPP-style login over it. login stores the credentials and server settings in
 * ConstantUtil statics, then binds; once the service is bound it is told to log in. Each
 * connectHandshake and login send method writes a fixed protocol string from ConstantUtil as UTF-8
 * bytes, and the matching is...Success method checks a server reply for the namespaces expected at
 * that step. Every send silently does nothing while no service is bound.
 */
package com.t4f.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import com.t4f.debug.Debug;

public class ChatManager {
    private static final String TAG = "chat.ChatManager";
    /**
     * volatile makes sure a thread that sees a non-null instance also sees it fully built, which
     * the unlocked first check in getInstance relies on.
     */
    private static volatile ChatManager instance;
    private IChatWebSocketListener mChatWebSocketListener;
    private ChatWebSocketService mChatWebSocketService;
    /**
     * Set from bindService's return value and from the connection callbacks, so it can be true
     * before onServiceConnected has supplied the service.
     */
    private boolean mIsBound;
    private Intent mBindIntent;

    private ChatManager() {
        mChatWebSocketListener = null;
        mChatWebSocketService = null;
        mIsBound = false;
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each creating a manager.
     */
    public static ChatManager getInstance() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null listener is ignored, so once set, a listener can be replaced but never cleared.
     */
    public void setChatWebSocketListener(IChatWebSocketListener listener) {
        if (listener != null) {
            mChatWebSocketListener = listener;
        }
    }

    public IChatWebSocketListener getChatWebSocketListener() {
        return mChatWebSocketListener;
    }

    private ServiceConnection mChatServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIsBound = true;
            try {
                // The binder must be ChatWebSocketService's own binder type; any other binder
                // fails the cast, and the catch swallows that failure.
                mChatWebSocketService = ((ChatWebSocketService.ChatSocketClientBinder) service).getService();
                if (mChatWebSocketService != null) {
                    mChatWebSocketService.login();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsBound = false;
            mChatWebSocketService = null;
        }

    };


    /**
     * The credentials go into ConstantUtil statics because the handshake methods and
     * getPlainMessage read them from there rather than from parameters.
     */
    public void login(Activity activity, String gameID, String userID, String passw, String url, int port, int maxTryCount, boolean isEnableJson) {
        if (activity == null) {
            return;
        }

        ConstantUtil.sActivity = activity;
        ConstantUtil.sClientId = gameID;
        ConstantUtil.sUserID = userID;
        // userID must contain "@", or substring(0, -1) throws; "abc@host" gives the user name
        // "abc".
        ConstantUtil.sUserName = userID.substring(0, userID.indexOf("@"));
        ConstantUtil.sPassword = passw;
        ConstantUtil.sServerUrl = url;
        ConstantUtil.sServerPort = port;
        ConstantUtil.isEnableJson = isEnableJson;

        bingChatWebSocketService(activity);
    }

    /**
     * Three cases: if bound with a live service, the existing connection logs in again; if bound
     * with no service yet, it unbinds and rebinds; if unbound, it simply binds.
     */
    public void bingChatWebSocketService(Activity activity) {
        if (activity == null) {
            return;
        }

        try {
            if (mIsBound && mChatWebSocketService != null) {
                mChatWebSocketService.login();
                return;
            } else if (mIsBound) {
                activity.unbindService(mChatServiceConnection);
                mIsBound = false;
            }

            mBindIntent = new Intent(activity, ChatWebSocketService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; a false result leaves
            // mIsBound false, and onServiceConnected is then not expected.
            mIsBound = activity.bindService(mBindIntent, mChatServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the socket; the binding and mChatWebSocketService stay in place, so a later
     * bingChatWebSocketService calls login on the same service.
     */
    public void disconnect() {
        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.close();
        } catch (Exception e) {
            Debug.D(TAG, "=>disconnect e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * The activity should be the one that bound the service, because unbindService throws for a
     * connection that this context never registered.
     */
    public void onDestroy(Activity activity) {
        if (activity == null) {
            return;
        }
        if (mIsBound) {
            Debug.D(TAG, "=>onDestroy...unbindService");
            activity.unbindService(mChatServiceConnection);
            mIsBound = false;
        }
    }

    // 第一步
    public void connectHandshakeOne() {
        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.sendMsg(ConstantUtil.sHandshakeOneProtocol.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>connectHandshakeOne e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * The reply must advertise SASL mechanisms, entity capabilities and in-band registration
     * together; missing any one of the three returns false.
     */
    public boolean isHandshakeOneSuccess(String msg) {
        if (msg == null) {
            return false;
        }

        if (msg.contains("mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'") &&
            msg.contains("c xmlns='http://jabber.org/protocol/caps' hash='sha-1'") &&
            msg.contains("register xmlns='http://jabber.org/features/iq-register'")) {
            return true;
        }

        return false;
    }

    public void connectHandshakeTwo() {
        String plainMsg = getPlainMessage();
        if (plainMsg.isEmpty()) {
            return;
        }
        // The Base64 credential replaces the placeholder key inside the second handshake template.
        String twoHandshakeMsg = ConstantUtil.sHandshakeTwoProtocol.replace(ConstantUtil.sPlainMessageKey, plainMsg);

        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.sendMsg(twoHandshakeMsg.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>connectHandshakeTwo e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    // SASL PLAIN payload: "\0user\0password", Base64 without line wraps
    private String getPlainMessage() {
        Debug.D(TAG, "=>GetPlainMessage");
        // For user "abc" and password "pw" this is the seven bytes 00 61 62 63 00 70 77, which
        // encode to "AGFiYwBwdw==".
        String message = "\0" + ConstantUtil.sUserName + "\0" + ConstantUtil.sPassword;
        String plainMsg = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
        Debug.D(TAG, "<=GetPlainMessage");
        return plainMsg;
    }

    /**
     * A SASL success element in the reply means the credentials were accepted.
     */
    public boolean isHandshakeTwoSuccess(String msg) {
        if (msg == null) {
            return false;
        }

        if (msg.contains("success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'")) {
            return true;
        }

        return false;
    }

    public void connectHandshakeThree() {
        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.sendMsg(ConstantUtil.sHandshakeThreeProtocol.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>connectHandshakeThree e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * The post-authentication features must list resource binding, session, stream management
     * versions 2 and 3, capabilities and registration; all six are required.
     */
    public boolean isHandshakeThreeSuccess(String msg) {
        if (msg == null) {
            return false;
        }

        if (msg.contains("bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'") &&
                msg.contains("session xmlns='urn:ietf:params:xml:ns:xmpp-session'") &&
                msg.contains("sm xmlns='urn:xmpp:sm:2'") &&
                msg.contains("sm xmlns='urn:xmpp:sm:3'") &&
                msg.contains("c xmlns='http://jabber.org/protocol/caps' hash='sha-1'") &&
                msg.contains("register xmlns='http://jabber.org/features/iq-register'")) {
            return true;
        }

        return false;
    }

    /**
     * Sends bind, session and roster requests back to back in that order without waiting for any
     * reply in between.
     */
    public void loginBindSessionRoster(int times) {
        loginBind();
        loginSession();
        loginRoster();
    }

    public void loginBind() {
        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.sendMsg(ConstantUtil.sLoginBindProtocol.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>loginBind e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public void loginSession() {
        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.sendMsg(ConstantUtil.sLoginSessionProtocol.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>loginSession e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    public void loginRoster() {
        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.sendMsg(ConstantUtil.sLoginRosterProtocol.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>loginRoster e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }

    /**
     * Unlike the single-quoted checks above, this matches the bind namespace in double-quoted
     * form, and the reply must also carry an iq id and a jid element.
     */
    public boolean isLoginFirstStepSuccess(String msg) {
        if (msg == null) {
            return false;
        }

        if (msg.contains("iq id=") &&
            msg.contains("bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind") &&
            msg.contains("<jid>")) {
            return true;
        }

        return false;
    }

    /**
     * Reports the client's open state; false when no service or client exists.
     */
    public boolean isOnline() {
        if (mChatWebSocketService != null && mChatWebSocketService.getChatClient() != null) {
            return mChatWebSocketService.getChatClient().isOpen();
        }
        return false;
    }

    /**
     * An empty message returns without sending; msg itself must be non-null.
     */
    public void sendMessage(String msg) {
        if (msg.isEmpty()) {
            return;
        }

        try {
            if (mChatWebSocketService == null) {
                return;
            }
            mChatWebSocketService.sendMsg(msg.getBytes("UTF-8"));
        } catch (Exception e) {
            Debug.D(TAG, "=>sendMessage e:" + e.getMessage());
            ErrorUtils.printExceptionInfo(e);
        }
    }


}
