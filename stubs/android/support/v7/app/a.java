// Stand-in for the support library's action bar under its obfuscated name: hands on to the
// framework ActionBar.
package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public final class a {
    final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void a(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }
}
