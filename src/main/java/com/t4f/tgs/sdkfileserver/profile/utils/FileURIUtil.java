package com.t4f.tgs.sdkfileserver.profile.utils;

import android.content.Context;
import android.net.Uri;

import com.t4f.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class FileURIUtil {
    private static final String TAG = "tgs.FileURIUtil";

    /**
     * All the bytes behind the Uri, or null when they can't be read. deleteAfterRead is for a file
     * that the SDK made itself (the crop screen's output): it is deleted once read.
     */
    public static byte[] getByteArrayFromUri(Context context, Uri uri, boolean deleteAfterRead) {
        byte[] bytes = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            Debug.E(TAG, "getByteArrayFromUri: " + e);
        }
        if (deleteAfterRead && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            new File(uri.getPath()).delete();
        }
        return bytes;
    }
}
