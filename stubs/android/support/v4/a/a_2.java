// Stand-in for the support library's ContextCompat under its obfuscated name: hands on to the real one.
package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class a_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
