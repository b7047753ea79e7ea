/*
 * Stand-in for the support library's ActionBar, over the platform one.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    public void b(boolean homeButtonEnabled) {
        bar.setHomeButtonEnabled(homeButtonEnabled);
    }
}
