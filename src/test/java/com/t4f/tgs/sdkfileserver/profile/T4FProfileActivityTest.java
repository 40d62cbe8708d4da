/*
 * Drives T4FProfileActivity the way the game and Android would: FetchProfile with a JSON setting,
 * clicks on the chooser popup, album or camera results, the crop screen and the permission
 * dialogs, all through Robolectric shadows. Each GetProfileInterface callback is recorded as text
 * in heard, and the bytes of a success land in delivered. setUp writes a 300 by 200 JPEG into the
 * cache directory as the picture the album returns. The crop screen's result travels back through
 * receiveResult, so both activities run within one test.
 */
package com.t4f.tgs.sdkfileserver.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.t4f.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class T4FProfileActivityTest {
    /**
     * org.json accepts single quotes; compressType 1 sends the picture through the crop screen,
     * while 0 returns it unchanged, as the tests show.
     */
    private static final String CIRCLE_JPEG = "{'compressType': 1, 'mime': 'image/jpeg', 'authorities': 'com.game.fileprovider',"
            + " 'tailor': {'type': 'circle', 'width': 128}}";
    private final List<String> heard = new ArrayList<>();
    /**
     * Holds the bytes of the latest success; stays null until one arrives, which deliveredPicture
     * asserts.
     */
    private byte[] delivered;
    private Application app;
    private Activity gameActivity;
    private File picture;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The interface is static, so it is set again before every test.
        T4FProfileActivity.setProfileInterface(new GetProfileInterface() {
            @Override
            public void onSuccess(byte[] data, String type) {
                delivered = data;
                heard.add("success " + type);
            }

            @Override
            public void onCancel(String msg) {
                heard.add("cancel " + msg);
            }

            @Override
            public void onError(String msg) {
                heard.add("error " + msg);
            }

            @Override
            public void onErrorCompress(String msg) {
                heard.add("errorCompress " + msg);
            }
        });
        picture = new File(app.getCacheDir(), "picked.jpg");
        writePicture(picture);
    }

    private static void writePicture(File file) throws Exception {
        // Wider than it is tall, so the crop must take a centred square.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The game calls FetchProfile; Android starts the activity; the chooser's delay passes. */
    private T4FProfileActivity fetch(String json) {
        T4FProfileActivity.FetchProfile(gameActivity, json);
        Intent started = shadowOf(gameActivity).getNextStartedActivity();
        T4FProfileActivity activity = Robolectric.buildActivity(T4FProfileActivity.class, started).setup().get();
        // Advances the main looper's clock by 700 ms, so that work the activity posted with a
        // delay, such as showing the chooser popup, gets to run.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        return activity;
    }

    private void click(int buttonId) {
        // The chooser's buttons live in the latest popup window, not in the activity's layout.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The album app answers the pick with the picture. */
    private void pickPicture(T4FProfileActivity activity) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A file Uri, as an album app would hand back.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Android starts the crop screen that was asked for; the person presses a button on it. */
    private void crop(T4FProfileActivity activity, int buttonId) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ClipImageActivity.class.getName(), request.intent.getComponent().getClassName());
        // Built from the requested intent itself, so the picture Uri, the type and the
        // tailor_config extras reach the crop screen.
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, request.intent).setup().get();
        clip.findViewById(buttonId).performClick();
        assertTrue(clip.isFinishing());
        // The crop screen's own result code and intent are fed back to T4FProfileActivity's
        // onActivityResult.
        shadowOf(activity).receiveResult(request.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private Bitmap deliveredPicture() {
        assertNotNull(delivered);
        return BitmapFactory.decodeByteArray(delivered, 0, delivered.length);
    }

    @Test
    public void albumWithCropAnswersTheCroppedJpeg() {
        // Granted up front, so the album path asks for no permission and shows no dialog.
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        T4FProfileActivity activity = fetch(CIRCLE_JPEG);
        click(R.id.btn_photo);
        pickPicture(activity);
        crop(activity, R.id.btn_clip_confirm);

        assertEquals(List.of("success circle"), heard);
        assertEquals((byte) 0xFF, delivered[0]);
        assertEquals((byte) 0xD8, delivered[1]);
        // The width of 128 comes from the JSON, and the picture is square because the crop is
        // square, so both sides are 128.
        assertEquals(128, deliveredPicture().getWidth());
        assertEquals(128, deliveredPicture().getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraTakesThePictureIntoTheTempFile() throws Exception {
        grant(Manifest.permission.CAMERA);
        // Registers a provider under the authority named in the JSON; without it the camera path
        // fails, as the next test shows.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.game.fileprovider";
        provider.packageName = app.getPackageName();
        provider.name = "androidx.core.content.FileProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        T4FProfileActivity activity = fetch(CIRCLE_JPEG);
        click(R.id.btn_camera);

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.game.fileprovider", output.getAuthority());
        File[] temp = app.getCacheDir().listFiles((dir, name) -> name.startsWith("JPEG_") && name.endsWith(".jpg"));
        // The activity created exactly one temp file named JPEG_*.jpg in the cache directory;
        // writing the picture into it does what the camera app would.
        assertEquals(1, temp.length);
        writePicture(temp[0]);
        // The camera answers with no data, so the activity must use its own temp file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Intent clip = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ClipImageActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(Uri.fromFile(temp[0]), clip.getData());
        // Type 1 is the circle frame, matching the tailor type circle.
        assertEquals(1, clip.getIntExtra("type", 0));
    }

    @Test
    public void cameraWithAnUndeclaredAuthorityAnswersError() {
        grant(Manifest.permission.CAMERA);
        T4FProfileActivity activity = fetch(CIRCLE_JPEG);
        click(R.id.btn_camera);
        // The error names the authority that had no provider.
        assertEquals(List.of("error PERMISSION error at provider.authorities: com.game.fileprovider"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compressTypeZeroAnswersThePicturesOwnBytes() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        T4FProfileActivity activity = fetch(CIRCLE_JPEG.replace("'compressType': 1", "'compressType': 0"));
        click(R.id.btn_photo);
        pickPicture(activity);

        assertEquals(List.of("success circle"), heard);
        // With compressType 0, the picked file's bytes come back byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), delivered);
    }

    @Test
    public void cancelsAnswerCancel() {
        fetch(CIRCLE_JPEG);
        click(R.id.btn_cancel);

        T4FProfileActivity backedOut = fetch(CIRCLE_JPEG);
        // Back closes the popup and finishes, answering with the same cancel as the cancel button.
        backedOut.onBackPressed();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(backedOut.isFinishing());

        grant(Manifest.permission.READ_MEDIA_IMAGES);
        T4FProfileActivity album = fetch(CIRCLE_JPEG);
        click(R.id.btn_photo);
        ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
        // The album app answers RESULT_CANCELED with no data.
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        T4FProfileActivity cropped = fetch(CIRCLE_JPEG);
        click(R.id.btn_photo);
        pickPicture(cropped);
        crop(cropped, R.id.btn_clip_cancel);

        // One cancel per path, in test order: the popup button, back, the album cancel and the
        // crop cancel.
        assertEquals(List.of("cancel user choose cancel", "cancel user choose cancel", "cancel user cancel by album", "cancel user crop cancel"), heard);
    }

    @Test
    public void parseImageProcessRefusesBadSettingsAndClampsWidthAndQuality() {
        fetch("{'compressType': 1, 'mime': 'image/gif', 'tailor': {}}");
        fetch("{'compressType': 1, 'mime': 'image/png'}");
        fetch("not json");
        // Each bad setting ends in exactly one error and nothing else.
        assertEquals(3, heard.size());
        assertEquals("error mime not image/jpeg or image/png", heard.get(0));
        assertEquals("error not has tailor set", heard.get(1));
        assertTrue(heard.get(2), heard.get(2).startsWith("error image process set error as: org.json.JSONException"));

        grant(Manifest.permission.READ_MEDIA_IMAGES);
        // Width is expected within 64 to 512 and quality within 1 to 100: 1024 becomes 512, -5
        // becomes 1, 10 becomes 64, 150 becomes 100.
        assertTailor("{'width': 1024, 'quality': -5}", 512, 1);
        assertTailor("{'width': 10, 'quality': 150}", 64, 100);
    }

    private void assertTailor(String tailor, int width, int quality) {
        T4FProfileActivity activity = fetch("{'compressType': 1, 'mime': 'image/jpeg', 'tailor': " + tailor + "}");
        click(R.id.btn_photo);
        pickPicture(activity);
        // The config is read from the crop request, so the crop screen itself never runs here.
        ProfileTailorConfig config = (ProfileTailorConfig) shadowOf(activity).getNextStartedActivityForResult()
                .intent.getSerializableExtra("tailor_config");
        assertEquals(width, config.getWidth());
        assertEquals(quality, config.getQuality());
    }

    @Test
    public void cropScreenKeepsTheFormatAndTheSizeLimit() {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        T4FProfileActivity png = fetch("{'compressType': 1, 'mime': 'image/png', 'tailor': {'type': 'rectangle', 'width': 64}}");
        click(R.id.btn_photo);
        pickPicture(png);
        crop(png, R.id.btn_clip_confirm);
        assertEquals(List.of("success rectangle"), heard);
        // The PNG file signature, showing that the mime setting chose the format.
        assertEquals((byte) 0x89, delivered[0]);
        assertEquals('P', delivered[1]);
        assertEquals(64, deliveredPicture().getWidth());

        // A 10-byte limit that the JPEG cannot meet, so the crop screen answers 1001.
        T4FProfileActivity tooSmall = fetch(CIRCLE_JPEG.replace("'width': 128", "'width': 128, 'size': 10"));
        click(R.id.btn_photo);
        pickPicture(tooSmall);
        crop(tooSmall, R.id.btn_clip_confirm);
        // heard is not cleared between fetches, so the PNG success is still first.
        assertEquals(2, heard.size());
        assertTrue(heard.get(1), heard.get(1).startsWith("errorCompress "));
    }

    @Test
    public void deniedPermissionShowsRetryThenSettingsAndRemembersDontAskAgain() {
        PackageManager packageManager = app.getPackageManager();
        // With a rationale to show, each denial leads to the next dialog: the request, then the
        // retry prompt, then the settings prompt.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        T4FProfileActivity activity = fetch(CIRCLE_JPEG);
        click(R.id.btn_photo);
        assertDialog(R.string.t4f_str_request_storage);
        deny(activity);
        assertDialog(R.string.t4f_str_retry_storage_prompt);
        deny(activity);
        assertEquals(app.getString(R.string.t4f_str_storage_permission_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Without a rationale, the test expects one denial to be taken as don't ask again: the
        // next fetch shows the settings prompt straight away and requests no permission.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, false);
        activity = fetch(CIRCLE_JPEG);
        click(R.id.btn_photo);
        assertDialog(R.string.t4f_str_request_storage);
        deny(activity);
        // Clears earlier dialogs, so the latest one certainly comes from the new fetch.
        ShadowAlertDialog.reset();
        activity = fetch(CIRCLE_JPEG);
        click(R.id.btn_photo);
        assertEquals(app.getString(R.string.t4f_str_storage_permission_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    /** The latest dialog shows that message; the person confirms it. */
    private void assertDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage());
        // Confirming the dialog starts the permission request; idling lets the posted work run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The person denies what the system asked for; Android hands the result back. */
    private void deny(T4FProfileActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records the permission request as an activity started for result; these
        // extras carry the names that were asked for and the results returned.
        String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
