package com.t4f.chat;

import android.app.Activity;

/**
 * The chat settings that ChatManager.login keeps, and the XMPP-over-WebSocket (RFC 7395) frames
 * that ChatManager sends verbatim.
 */
public class ConstantUtil {
    public static Activity sActivity;
    public static String sClientId;
    public static String sUserID;
    public static String sUserName;
    public static String sPassword;
    /** A ws:// address without a port, for example ws://127.0.0.1/ws; the port is sServerPort. */
    public static String sServerUrl;
    public static int sServerPort;
    public static boolean isEnableJson;

    /** Replaced in sHandshakeTwoProtocol by the Base64 SASL PLAIN credentials. */
    public static final String sPlainMessageKey = "{plain_message}";

    public static final String sHandshakeOneProtocol =
            "<open xmlns='urn:ietf:params:xml:ns:xmpp-framing' version='1.0'/>";

    public static final String sHandshakeTwoProtocol =
            "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + sPlainMessageKey + "</auth>";

    public static final String sHandshakeThreeProtocol = sHandshakeOneProtocol;

    public static final String sLoginBindProtocol =
            "<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                    + "<resource>security</resource></bind></iq>";

    public static final String sLoginSessionProtocol =
            "<iq type='set' id='session_1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>";

    public static final String sLoginRosterProtocol =
            "<iq type='get' id='roster_1'><query xmlns='jabber:iq:roster'/></iq>";
}
