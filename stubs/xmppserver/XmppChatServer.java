/*
 * STAND-IN for the game's chat server (a game's server is not rebuilt here): a small
 * XMPP-over-WebSocket server (RFC 7395 framing) on 127.0.0.1, on Java-WebSocket. It answers the
 * stream opens with their features, checks SASL PLAIN passwords against the accounts it is given,
 * binds JIDs, answers session and roster, and delivers <message> stanzas between its users.
 * Start it alone: see the README.
 */
package xmppserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one Session per WebSocket connection, and onMessage routes each frame by its leading tag.
 * Until authenticate sets the bare JID, an <open> gets features offering PLAIN, and any stanza
 * other than open, auth or close ends the connection with not-authorized. After that, a reopened
 * stream gets bind and session features. Only sessions that have bound a full JID receive
 * delivered messages, whose from attribute the server overwrites with the sender's JID.
 */
public class XmppChatServer extends WebSocketServer {
    private static final String FRAMING = "urn:ietf:params:xml:ns:xmpp-framing";
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String CAPS = "<c xmlns='http://jabber.org/protocol/caps' hash='sha-1' node='security-chat' ver='1'/>";
    private static final String REGISTER = "<register xmlns='http://jabber.org/features/iq-register'/>";

    /** Bare JID (user@domain) to password. */
    private final Map<String, String> accounts;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private static class Session {
        String domain;
        String bareJid;
        String fullJid;
    }

    public XmppChatServer(int port, Map<String, String> accounts) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.accounts = accounts;
        setReuseAddr(true);
    }

    /** Starts the server and returns its port once it listens (a free one when given 0). */
    public int startAndGetPort() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("chat server did not start");
        }
        return getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("chat server: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String frame) {
        Session session = sessions.get(conn);
        String stanza = frame.trim();
        if (session == null) {
            return;
        }
        if (stanza.startsWith("<open")) {
            String to = attribute(stanza, "to");
            if (to != null) {
                session.domain = to;
            }
            conn.send("<open xmlns='" + FRAMING + "' id='" + UUID.randomUUID() + "' version='1.0'"
                    + (session.domain == null ? "" : " from='" + session.domain + "'") + "/>");
            if (session.bareJid == null) {
                conn.send("<stream:features xmlns:stream='http://etherx.jabber.org/streams'>"
                        + "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
                        + CAPS + REGISTER + "</stream:features>");
            } else {
                conn.send("<stream:features xmlns:stream='http://etherx.jabber.org/streams'>"
                        + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>"
                        + "<sm xmlns='urn:xmpp:sm:2'/><sm xmlns='urn:xmpp:sm:3'/>"
                        + CAPS + REGISTER + "</stream:features>");
            }
        } else if (stanza.startsWith("<auth")) {
            authenticate(conn, session, stanza);
        } else if (stanza.startsWith("<close")) {
            conn.send("<close xmlns='" + FRAMING + "'/>");
            conn.close();
        } else if (session.bareJid == null) {
            conn.send("<stream:error xmlns:stream='http://etherx.jabber.org/streams'>"
                    + "<not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
            conn.close();
        } else if (stanza.startsWith("<iq")) {
            answerIq(conn, session, stanza);
        } else if (stanza.startsWith("<message")) {
            deliver(session, stanza);
        }
    }

    private void authenticate(WebSocket conn, Session session, String stanza) {
        String jid = null;
        try {
            String payload = stanza.substring(stanza.indexOf('>') + 1, stanza.lastIndexOf("</auth>"));
            String[] parts = new String(Base64.getDecoder().decode(payload.trim()), StandardCharsets.UTF_8)
                    .split("\0", -1);
            if (parts.length == 3) {
                jid = accountOf(parts[1], session.domain);
                if (jid != null && !accounts.get(jid).equals(parts[2])) {
                    jid = null;
                }
            }
        } catch (RuntimeException e) {
            jid = null;
        }
        if (jid == null) {
            conn.send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
            return;
        }
        session.bareJid = jid;
        conn.send("<success xmlns='" + SASL + "'/>");
    }

    /** The account that the SASL user name names: user@domain, or user at the stream's domain. */
    private String accountOf(String user, String domain) {
        if (user.contains("@")) {
            return accounts.containsKey(user) ? user : null;
        }
        if (domain != null) {
            return accounts.containsKey(user + "@" + domain) ? user + "@" + domain : null;
        }
        for (String jid : accounts.keySet()) {
            if (jid.substring(0, jid.indexOf('@')).equals(user)) {
                return jid;
            }
        }
        return null;
    }

    private void answerIq(WebSocket conn, Session session, String stanza) {
        String id = attribute(stanza, "id");
        if (stanza.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
            String resource = elementText(stanza, "resource");
            session.fullJid = session.bareJid + "/" + (resource == null ? UUID.randomUUID() : resource);
            conn.send("<iq id=\"" + id + "\" type=\"result\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">"
                    + "<jid>" + session.fullJid + "</jid></bind></iq>");
        } else if (stanza.contains("urn:ietf:params:xml:ns:xmpp-session")) {
            conn.send("<iq id='" + id + "' type='result'/>");
        } else if (stanza.contains("jabber:iq:roster")) {
            conn.send("<iq id='" + id + "' type='result'><query xmlns='jabber:iq:roster'/></iq>");
        }
    }

    /** Sends the message, its from set to the sender's JID, to every bound connection of the recipient. */
    private void deliver(Session sender, String stanza) {
        String to = attribute(stanza, "to");
        if (to == null) {
            return;
        }
        String bareTo = to.contains("/") ? to.substring(0, to.indexOf('/')) : to;
        String from = sender.fullJid != null ? sender.fullJid : sender.bareJid;
        String openTag = stanza.substring(0, stanza.indexOf('>') + 1)
                .replaceFirst("\\sfrom=(['\"])[^'\"]*\\1", "");
        String withFrom = openTag.replaceFirst("^<message", "<message from='" + from + "'")
                + stanza.substring(stanza.indexOf('>') + 1);
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            if (bareTo.equals(entry.getValue().bareJid) && entry.getValue().fullJid != null) {
                entry.getKey().send(withFrom);
            }
        }
    }

    /** The value of the attribute on the stanza's first tag, or null. */
    private static String attribute(String stanza, String name) {
        String firstTag = stanza.substring(0, stanza.indexOf('>') + 1);
        Matcher matcher = Pattern.compile("\\s" + name + "=(['\"])([^'\"]*)\\1").matcher(firstTag);
        return matcher.find() ? matcher.group(2) : null;
    }

    private static String elementText(String stanza, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(stanza);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Usage: XmppChatServer PORT USER@DOMAIN PASSWORD [USER@DOMAIN PASSWORD ...] */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("usage: XmppChatServer PORT USER@DOMAIN PASSWORD [USER@DOMAIN PASSWORD ...]");
            System.exit(2);
        }
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i += 2) {
            accounts.put(args[i], args[i + 1]);
        }
        XmppChatServer server = new XmppChatServer(Integer.parseInt(args[0]), accounts);
        System.out.println("chat server on ws://127.0.0.1:" + server.startAndGetPort() + "/ws");
    }
}
