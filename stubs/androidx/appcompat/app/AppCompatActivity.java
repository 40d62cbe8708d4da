/*
 * STAND-IN for androidx (not served by Maven Central): only the members that the SDK calls.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
