/*
 * Drives three SDK flows in turn against one Robolectric-built host activity: VK sign-in, chat
 * over a local XMPP server, and picking and cropping a profile picture. Each flow first registers
 * a listener that prints what it receives. It then plays the parts Robolectric leaves out: it
 * queues the VK answer, binds the chat service by hand, builds each activity the SDK starts, and
 * relays activity results. The chat flow blocks on latches for login, delivery and close, for at
 * most five seconds each. No await result is checked, so a timeout does not fail the test.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.t4f.android.R;
import com.t4f.chat.ChatManager;
import com.t4f.chat.ChatWebSocketService;
import com.t4f.chat.IChatWebSocketListener;
import com.t4f.sdkauth.vk.TgsVKLoginActivity;
import com.t4f.sdkauth.vk.VKLogin;
import com.t4f.sdkauth.vk.VKLoginInterface;
import com.t4f.tgs.sdkfileserver.profile.ClipImageActivity;
import com.t4f.tgs.sdkfileserver.profile.GetProfileInterface;
import com.t4f.tgs.sdkfileserver.profile.T4FProfileActivity;
import com.vk.id.AccessToken;
import com.vk.id.VKID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xmppserver.XmppChatServer;

/**
 * Plays the game's part (and Android's, under Robolectric) once through each job of the SDK, and
 * prints every callback it hears. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the flows get a running
        // activity to start others from.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        vkSignIn(game);
        chat(game);
        profilePicture(game);
    }

    private void vkSignIn(Activity game) {
        VKLogin.initSDK(game, new VKLoginInterface() {
            @Override
            public void initCallback(int code, String msg) {
                System.out.println("VK initCallback: " + code + " " + msg);
            }

            @Override
            public void loginCallback(int code, String msg, String userId, String idToken) {
                System.out.println("VK loginCallback: " + code + " " + msg + " userId=" + userId + " idToken=" + idToken);
            }

            @Override
            public void logoutCallback(int code, String msg) {
                System.out.println("VK logoutCallback: " + code + " " + msg);
            }
        });
        // The person at the VK screen signs in.
        VKID.personChooses(new AccessToken(451002L, "example-id-token"));
        // The VKID stub's authorize reads the queued choice once and clears it, so any later
        // authorize answers as a cancel.
        VKLogin.login();
        // Robolectric only records startActivity, so the recorded start is popped here and its
        // activity is built by hand.
        Robolectric.buildActivity(TgsVKLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        VKLogin.logout();
    }

    private void chat(Activity game) throws Exception {
        // Port 0 asks for a free port. The map is the server's whole account list, keyed by bare
        // JID.
        XmppChatServer server = new XmppChatServer(0, Map.of("alice@chat.local", "alice-pw", "bob@chat.local", "bob-pw"));
        int port = server.startAndGetPort();
        // The listener below counts each latch down once, which lets the test block until that
        // callback has happened.
        CountDownLatch loggedIn = new CountDownLatch(1);
        CountDownLatch delivered = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        ChatManager chat = ChatManager.getInstance();
        chat.setChatWebSocketListener(new IChatWebSocketListener() {
            @Override
            public void onMessage(String msg) {
                // Frames that do not start with <message are ignored, so only a delivered chat
                // message releases the delivered latch.
                if (msg.startsWith("<message")) {
                    System.out.println("Chat message delivered: " + msg);
                    delivered.countDown();
                }
            }

            @Override
            public void onLoginSuccess() {
                System.out.println("Chat onLoginSuccess");
                loggedIn.countDown();
            }

            @Override
            public void onClose(int code, String reason) {
                System.out.println("Chat onClose: " + code + " " + reason);
                closed.countDown();
            }
        });
        // Android's part: the bound service hands its real binder to the connection.
        Intent intent = new Intent(game, ChatWebSocketService.class);
        // create() runs only onCreate. The binder from onBind is then registered, so a bindService
        // for this component receives it.
        ChatWebSocketService service = Robolectric.buildService(ChatWebSocketService.class, intent).create().get();
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, ChatWebSocketService.class), service.onBind(intent));

        chat.login(game, "example-game", "alice@chat.local", "alice-pw", "ws://127.0.0.1/ws", port, 3, false);
        // Runs the tasks posted to the paused main looper, such as service-connection callbacks,
        // which would otherwise stay queued.
        shadowOf(Looper.getMainLooper()).idle();
        loggedIn.await(5, TimeUnit.SECONDS);
        // The message is addressed to the signed-in account itself, so the server's deliver sends
        // it back to this same bound connection.
        chat.sendMessage("<message to='alice@chat.local' type='chat'><body>hello from the example</body></message>");
        delivered.await(5, TimeUnit.SECONDS);
        System.out.println("Chat isOnline: " + chat.isOnline());
        chat.disconnect();
        closed.await(5, TimeUnit.SECONDS);
        System.out.println("Chat isOnline after disconnect: " + chat.isOnline());
        chat.onDestroy(game);
        // Waits up to 1000 ms for open connections to close before the server stops.
        server.stop(1000);
    }

    private void profilePicture(Activity game) throws Exception {
        T4FProfileActivity.setProfileInterface(new GetProfileInterface() {
            @Override
            public void onSuccess(byte[] data, String type) {
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                System.out.println("Profile onSuccess: " + data.length + " bytes, " + picture.getWidth() + " x "
                        + picture.getHeight() + ", type " + type);
            }

            @Override
            public void onCancel(String msg) {
                System.out.println("Profile onCancel: " + msg);
            }

            @Override
            public void onError(String msg) {
                System.out.println("Profile onError: " + msg);
            }

            @Override
            public void onErrorCompress(String msg) {
                System.out.println("Profile onErrorCompress: " + msg);
            }
        });
        // A 400 x 300 solid-colour JPEG at quality 90 is written to the cache directory; its file
        // Uri becomes the album's answer below.
        File pictureFile = new File(game.getCacheDir(), "example.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(pictureFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The person allows access to their photos.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        T4FProfileActivity.FetchProfile(game, "{'compressType': 1, 'mime': 'image/jpeg', "
                + "'authorities': 'com.example.game.fileprovider', 'tailor': {'type': 'circle', 'width': 128}}");
        // FetchProfile's start of T4FProfileActivity is only recorded, so the activity is built
        // here from the recorded intent.
        T4FProfileActivity profile = Robolectric.buildActivity(T4FProfileActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // Advances the main looper clock by 700 ms, running work posted with a delay up to then,
        // which the popup lookup on the next line depends on.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // The click on the photo button starts an album request for result, which Robolectric
        // records and the next step reads back.
        shadowOf(game.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_photo).performClick();

        // The album app answers with the picture.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // receiveResult calls the profile activity's onActivityResult with the request code
        // recorded for that intent, here RESULT_OK and the picture's Uri.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile)));

        // The crop screen that the SDK asked for is started and confirmed.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        // Built from the intent the SDK started for result, so the crop screen sees the SDK's own
        // extras.
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop.intent).setup().get();
        clip.findViewById(R.id.btn_clip_confirm).performClick();
        // Robolectric does not pass results between activities, so the crop activity's result code
        // and intent are relayed to the profile activity by hand.
        shadowOf(profile).receiveResult(crop.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
    }
}
