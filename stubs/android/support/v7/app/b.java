/*
 * Stand-in for the support library's activity delegate. Content views go to the Window, the action
 * bar and menu inflater come from the platform; lifecycle hooks are empty, the platform does them.
 */
package android.support.v7.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class b {
    private final Activity activity;

    private b(Activity activity) {
        this.activity = activity;
    }

    public static b a(Activity activity, Object callback) {
        return new b(activity);
    }

    public ActionBar a() {
        android.app.ActionBar bar = activity.getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public void a(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public MenuInflater b() {
        return new MenuInflater(activity);
    }

    public void g() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    public void a(CharSequence title) {
    }

    public void a(Bundle savedInstanceState) {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void f() {
    }

    public void h() {
    }

    public void i() {
    }
}
