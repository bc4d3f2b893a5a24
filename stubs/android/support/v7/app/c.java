// Stand-in for the support library's action bar activity under its obfuscated name: a framework
// Activity whose action bar's Up item calls e().
package android.support.v7.app;

import android.app.Activity;
import android.view.MenuItem;

public class c extends Activity {
    // Up navigation.
    public boolean e() {
        return onNavigateUp();
    }

    public c f() {
        return this;
    }

    public a a() {
        return new a(getActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return e();
        }
        return super.onOptionsItemSelected(item);
    }
}
