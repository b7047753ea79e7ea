/*
 * Checks the first screen as Host.start brings it up: start screen shown, waiting screen gone, the
 * Send and Listen buttons, a file count of zero and an empty list, and then that the settings menu
 * item starts SettingsActivity.
 */
package be.sybeza.localshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostCase {
    @Test
    public void opensOnStartScreenAndMenuOpensSettings() {
        MainActivity activity = Host.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.StartScreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.WaitingScreen).getVisibility());
        assertEquals("Send", ((Button) activity.findViewById(R.id.button)).getText().toString());
        assertEquals("Listen", ((Button) activity.findViewById(R.id.button3)).getText().toString());
        assertEquals("#Files: 0", ((TextView) activity.findViewById(R.id.filecount)).getText().toString());
        assertEquals(0, ((android.widget.ListView) activity.findViewById(R.id.listView)).getCount());

        Host.menuItem(activity).performClick();
        // The started intent is read from the shadow's record of started activities and must name
        // SettingsActivity by class.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
