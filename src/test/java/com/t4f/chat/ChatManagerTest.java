/*
 * Runs ChatManager's real login over a websocket against a local XMPP server that each test starts
 * with two accounts. The listener set in setUp pushes every frame into frames and counts down
 * loggedIn and closed. The test thread waits on these because the callbacks arrive on the socket's
 * thread. Robolectric does not start services on bind, so setUp registers the service's binder for
 * bindService to hand back. The last test runs the handshake checks on fixed replies, with no
 * server involved.
 */
package com.t4f.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import xmppserver.XmppChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    /**
     * One instance shared across tests, which is why tearDown disconnects and unbinds it and setUp
     * replaces its listener each time.
     */
    private final ChatManager manager = ChatManager.getInstance();
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final CountDownLatch loggedIn = new CountDownLatch(1);
    private final CountDownLatch closed = new CountDownLatch(1);
    private XmppChatServer server;
    private int port;
    private Activity gameActivity;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and the port actually used is read back for the login address.
        server = new XmppChatServer(0, Map.of("alice@chat.local", "alice-pw", "bob@chat.local", "bob-pw"));
        port = server.startAndGetPort();
        gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setChatWebSocketListener(new IChatWebSocketListener() {
            @Override
            public void onMessage(String msg) {
                frames.add(msg);
            }

            @Override
            public void onLoginSuccess() {
                loggedIn.countDown();
            }

            @Override
            public void onClose(int code, String reason) {
                closed.countDown();
            }
        });
        // Android's part: the service that bindService asks for, with its real binder.
        Intent intent = new Intent(gameActivity, ChatWebSocketService.class);
        ChatWebSocketService service = Robolectric.buildService(ChatWebSocketService.class, intent).create().get();
        // Makes Robolectric answer a bindService for this component with onBind's binder, so
        // getService returns this created service.
        shadowOf(gameActivity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(gameActivity, ChatWebSocketService.class), service.onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, failed or not, disconnecting and unbinding the singleton before
        // the server stops.
        manager.disconnect();
        manager.onDestroy(gameActivity);
        server.stop(1000);
    }

    private void login(String userID, String password) {
        // The address carries no port; the server's port is passed on its own, as
        // ConstantUtil.sServerUrl expects.
        manager.login(gameActivity, "game-1", userID, password, "ws://127.0.0.1/ws", port, 3, false);
        // Runs the main-thread work that the login posted, including the service connection
        // callback, before the test starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 5 seconds for each next frame and discards frames without the text, so a frame
     * consumed here is gone for later calls; fails once 5 seconds pass with no frame.
     */
    private String nextFrameContaining(BlockingQueue<String> queue, String text) throws InterruptedException {
        for (String frame; (frame = queue.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (frame.contains(text)) {
                return frame;
            }
        }
        throw new AssertionError("no frame with " + text);
    }

    @Test
    public void loginWithTheRightPasswordSucceeds() throws Exception {
        login("alice@chat.local", "alice-pw");
        assertTrue(loggedIn.await(5, TimeUnit.SECONDS));
        // The bind reply's jid is the account, then a slash, then the bound resource.
        assertTrue(nextFrameContaining(frames, "<jid>").contains("alice@chat.local/"));
        assertTrue(manager.isOnline());
    }

    @Test
    public void loginWithAWrongPasswordFails() throws Exception {
        login("alice@chat.local", "bob-pw");
        // Waiting for the refusal first means the short 300 ms check runs after the server has
        // already answered.
        assertNotNull(nextFrameContaining(frames, "<not-authorized/>"));
        assertFalse(loggedIn.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sendMessageReachesTheOtherUser() throws Exception {
        // The second user is bound before the first logs in, so a receiver exists when the message
        // is sent.
        BlockingQueue<String> bobFrames = signInRaw("bob", "bob-pw");
        login("alice@chat.local", "alice-pw");
        assertTrue(loggedIn.await(5, TimeUnit.SECONDS));

        manager.sendMessage("<message to='bob@chat.local' type='chat'><body>hello bob</body></message>");
        String delivered = nextFrameContaining(bobFrames, "hello bob");
        // The sender's resource is security, the one that ConstantUtil.sLoginBindProtocol asks
        // for.
        assertTrue(delivered, delivered.contains("from='alice@chat.local/security'"));
    }

    @Test
    public void disconnectGoesOffline() throws Exception {
        login("alice@chat.local", "alice-pw");
        assertTrue(loggedIn.await(5, TimeUnit.SECONDS));
        assertTrue(manager.isOnline());

        manager.disconnect();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertFalse(manager.isOnline());

        manager.onDestroy(gameActivity);
        // Exactly one unbind is expected from this onDestroy.
        assertEquals(1, shadowOf(gameActivity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void repliesPassTheChecksOnlyWithEveryRequiredElement() {
        String caps = "<c xmlns='http://jabber.org/protocol/caps' hash='sha-1' ver='1'/>";
        String register = "<register xmlns='http://jabber.org/features/iq-register'/>";
        String mechanisms = "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>";
        assertTrue(manager.isHandshakeOneSuccess("<stream:features>" + mechanisms + caps + register + "</stream:features>"));
        assertFalse(manager.isHandshakeOneSuccess("<stream:features>" + mechanisms + register + "</stream:features>"));
        assertFalse(manager.isHandshakeOneSuccess(null));

        assertTrue(manager.isHandshakeTwoSuccess("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"));
        assertFalse(manager.isHandshakeTwoSuccess("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>"));

        String bound = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
                + "<sm xmlns='urn:xmpp:sm:2'/>";
        assertTrue(manager.isHandshakeThreeSuccess(bound + "<sm xmlns='urn:xmpp:sm:3'/>" + caps + register));
        assertFalse(manager.isHandshakeThreeSuccess(bound + caps + register));

        String bindReply = "<iq id=\"bind_1\" type=\"result\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">"
                + "<jid>alice@chat.local/security</jid></bind></iq>";
        assertTrue(manager.isLoginFirstStepSuccess(bindReply));
        assertFalse(manager.isLoginFirstStepSuccess(bindReply.replace('"', '\'')));
        assertFalse(manager.isLoginFirstStepSuccess("<iq id=\"bind_1\" type=\"error\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/></iq>"));
    }

    /** A second user signed in on a plain websocket, as another game client would be. */
    private BlockingQueue<String> signInRaw(String user, String password) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch bound = new CountDownLatch(1);
        String open = "<open xmlns='urn:ietf:params:xml:ns:xmpp-framing' to='chat.local' version='1.0'/>";
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port + "/ws")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(open);
            }

            @Override
            public void onMessage(String frame) {
                received.add(frame);
                if (frame.contains("<mechanism>PLAIN")) {
                    // SASL PLAIN credentials: an empty authorization id, the user and the
                    // password, separated by NUL characters and Base64 encoded.
                    String plain = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes());
                    send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
                } else if (frame.startsWith("<success")) {
                    // Opens a new stream after authentication, just as sHandshakeThreeProtocol
                    // repeats the first open.
                    send(open);
                } else if (frame.contains("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>")) {
                    send("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>raw</resource></bind></iq>");
                } else if (frame.contains("<jid>")) {
                    bound.countDown();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Waits up to 5 seconds for the socket to open; the latch below then waits for the bind.
        client.connectBlocking(5, TimeUnit.SECONDS);
        assertTrue(bound.await(5, TimeUnit.SECONDS));
        return received;
    }
}
