// Stand-in for the support library's permission request under its obfuscated name: hands on to
// the real ActivityCompat with request code 106, the one both activities handle.
package android.support.v4.app;

import android.app.Activity;

public final class a {
    public static void a(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, 106);
    }
}
