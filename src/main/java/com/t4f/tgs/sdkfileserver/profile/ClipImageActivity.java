/*
 * onCreate reads the tailor config, the shape type and the picture, decoding the whole picture
 * once into a field that confirm later crops. confirm crops, scales and compresses in that order,
 * retrying a lossy format at lower quality until the bytes fit. It then writes the result to a new
 * file in the cache directory. The failures that confirm checks all go through fail, so in those
 * cases the caller gets a reason rather than a Uri.
 */
package com.t4f.tgs.sdkfileserver.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.t4f.android.R;
import com.t4f.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The crop screen. Started for a result with the picture's Uri as data, the extras "type"
 * (1 circle, 2 rectangle) and "tailor_config" (a ProfileTailorConfig). It shows the picture's
 * centred square under the frame; confirm crops that square, scales it to the tailor width and
 * compresses it within the tailor size, answering RESULT_OK with the file's Uri, or 1001 with the
 * reason in CLIPIMAGEACTIVITY_ERROR. Cancel or back answers RESULT_CANCELED.
 */
public class ClipImageActivity extends Activity {
    public static final String TAG = "tgs.ClipImage";
    public static final int RESULT_COMPRESS_ERROR = 1001;
    public static final String EXTRA_ERROR = "CLIPIMAGEACTIVITY_ERROR";
    private static final int QUALITY_STEP = 10;

    private ProfileTailorConfig tailorConfig;
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t4f_activity_clip_image);

        Intent intent = getIntent();
        tailorConfig = (ProfileTailorConfig) intent.getSerializableExtra("tailor_config");
        // Any type other than 2, including a missing extra, gets the circle frame.
        int type = intent.getIntExtra("type", 1);
        picture = readPicture(intent.getData());

        View clipArea = findViewById(R.id.clip_area);
        ViewGroup.LayoutParams params = clipArea.getLayoutParams();
        // A height equal to the screen width makes the clip area a square as wide as the screen.
        params.height = getResources().getDisplayMetrics().widthPixels;
        clipArea.setLayoutParams(params);
        findViewById(R.id.clip_frame).setBackgroundResource(
                type == 2 ? R.drawable.t4f_clip_frame_square : R.drawable.t4f_clip_frame_circle);
        if (picture != null) {
            ((ImageView) findViewById(R.id.clip_image)).setImageBitmap(picture);
        }

        findViewById(R.id.btn_clip_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_clip_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * Returns null for a missing Uri, a stream that cannot be opened, or bytes that BitmapFactory
     * cannot decode; confirm then fails.
     */
    private Bitmap readPicture(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Debug.E(TAG, "readPicture: " + e);
            return null;
        }
    }

    private void confirm() {
        if (picture == null || tailorConfig == null) {
            fail("can not read the picture");
            return;
        }
        int side = Math.min(picture.getWidth(), picture.getHeight());
        // Takes the largest centred square: a 300×200 picture gives side 200, starting at x 50 and
        // y 0.
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2,
                (picture.getHeight() - side) / 2, side, side);
        int width = tailorConfig.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(square, width, width, true);

        Bitmap.CompressFormat format = tailorConfig.getCompressFormat();
        int quality = tailorConfig.getQuality();
        byte[] bytes = compress(scaled, format, quality);
        // PNG ignores the quality, so only a lossy format can be brought under the size this way.
        while (bytes.length > tailorConfig.getSize() && format != Bitmap.CompressFormat.PNG && quality > 0) {
            quality = Math.max(0, quality - QUALITY_STEP);
            bytes = compress(scaled, format, quality);
        }
        // Reached when a PNG, or a lossy format even at quality 0, is still larger than the limit.
        if (bytes.length > tailorConfig.getSize()) {
            fail("picture of " + bytes.length + " bytes exceeds the size limit " + tailorConfig.getSize());
            return;
        }

        try {
            // Each confirm gets a fresh, uniquely named file, so earlier results are not
            // overwritten.
            File out = File.createTempFile("CLIP_", ".img", getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(bytes);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
            finish();
        } catch (Exception e) {
            fail("can not write the picture: " + e);
        }
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // A new buffer for each call, so each attempt's length is measured on its own.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    private void fail(String reason) {
        Debug.E(TAG, reason);
        setResult(RESULT_COMPRESS_ERROR, new Intent().putExtra(EXTRA_ERROR, reason));
        finish();
    }
}
