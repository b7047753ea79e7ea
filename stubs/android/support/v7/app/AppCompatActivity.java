/*
 * Stand-in for the support library's AppCompatActivity: a platform Activity that hands out its
 * delegate.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    private b delegate;

    public b c() {
        if (delegate == null) delegate = b.a(this, null);
        return delegate;
    }
}
