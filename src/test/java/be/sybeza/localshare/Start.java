/*
 * Starts the main screen through Host.start and prints, rather than asserts, what it shows: the
 * title, the first action bar item and every visible text in the content view, walked depth first.
 */
package be.sybeza.localshare;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, as the launcher would, and prints what its start screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Host.start();
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        System.out.println("== " + activity.getTitle() + " == action bar item: " + menu.getItem(0).getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
        // whole; buttons are TextViews too and are printed in brackets.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
