/*
 * STAND-IN for androidx (not served by Maven Central): only the members that the SDK calls.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    /**
     * A content:// Uri for the file under the authority of a provider that the app declares;
     * IllegalArgumentException when it declares none with that authority.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (authority == null || context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalArgumentException("No provider declared for authority " + authority);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("root").appendEncodedPath(file.getAbsolutePath().substring(1)).build();
    }
}
