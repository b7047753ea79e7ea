/*
 * Drives the settings activity the way the main screen opens it and checks each header's screen
 * against the default shared preferences, which the screens write and the test reads back. Each
 * test opens settings through openSettings, picks a header with header and taps rows of its
 * fragment with tap, followed by a waitFor before the effects are checked. One test also installs
 * the Documents provider so the folder picker can return a tree that the screen refuses, then
 * picks a real folder and runs a transfer to see the chosen folder used.
 */
package be.sybeza.localshare;

import static be.sybeza.localshare.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v7.internal.text.AllCapsTransformationMethod;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, reached from the main screen's settings item. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostCase {
    /**
     * The same default preferences the app uses, so writes made by the screens show up here and
     * values put here are what the screens read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The settings screen as the main screen's item opens it. */
    private static ActivityController<SettingsActivity> openSettings() {
        MainActivity main = start();
        menuItem(main).performClick();
        // The intent is the one MainActivity started for a result, so SettingsActivity gets
        // exactly what the menu item sends; setup then takes it through create, start and resume.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    /** Taps a header and returns the fragment it shows. */
    private static PreferenceFragment header(SettingsActivity settings, int position) {
        shadowOf(settings.getListView()).performItemClick(position);
        // Header rows sit in the activity's own list; the title leaving Settings shows that a
        // header screen has replaced the list, and the first fragment in the manager is taken as
        // the one shown.
        waitFor(() -> !settings.getTitle().toString().equals("Settings"));
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private static ListView list(PreferenceFragment fragment) {
        return fragment.getView().findViewById(android.R.id.list);
    }

    private static void tap(PreferenceFragment fragment, int position) {
        // The click goes to the fragment's list with no row view and with position passed as both
        // position and row id.
        list(fragment).performItemClick(null, position, position);
        waitFor(() -> true);
    }

    private static String summary(PreferenceFragment fragment, String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // A preference without summary gives null here rather than the text null.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void headersOpenTheirScreensAndHomeFinishes() {
        SettingsActivity settings = openSettings().get();
        String[] titles = {"General", "Sending", "Receiving", "Credits"};
        Class<?>[] fragments = {SettingsActivity.GeneralPreferenceFragment.class, SettingsActivity.SendingPreferenceFragment.class,
                SettingsActivity.ReceivingPreferenceFragment.class, SettingsActivity.CreditPreferenceFragment.class};
        for (int i = 0; i < titles.length; i++) {
            // Header order fixes the positions used elsewhere: 0 General, 1 Sending, 2 Receiving,
            // 3 Credits.
            assertEquals(titles[i], ((PreferenceActivity.Header) settings.getListView().getItemAtPosition(i)).title);
            assertEquals(fragments[i], header(settings, i).getClass());
            assertEquals(titles[i], settings.getTitle().toString());
            // Home from a header screen goes back to the header list, titled Settings, and does
            // not finish the activity.
            shadowOf(settings).clickMenuItem(android.R.id.home);
            waitFor(() -> settings.getTitle().toString().equals("Settings"));
            assertFalse(settings.isFinishing());
        }
        assertEquals("Settings", settings.getTitle().toString());
        // Only on the header list does Home finish the activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void generalNameCacheAndDarkMode() throws Exception {
        // The Bluetooth adapter's name is the default display name and is written to the
        // preferences as soon as the General screen shows it.
        BluetoothAdapter.getDefaultAdapter().setName("Pixel");
        ActivityController<SettingsActivity> controller = openSettings();
        PreferenceFragment general = header(controller.get(), 0);
        assertEquals("Pixel", summary(general, "display_name"));
        assertEquals("Pixel", prefs.getString("display_name", null));
        // commit stores the value before the screen is opened again; back returns to the headers,
        // and reopening General must show the new summary.
        prefs.edit().putString("display_name", "Alice").commit();
        controller.get().onBackPressed();
        assertEquals("Alice", summary(header(controller.get(), 0), "display_name"));

        // A part.localShare file in both the internal and the first external cache; the
        // clear-cache row at position 1 must delete both and show a toast.
        File cached = new File(controller.get().getCacheDir(), "part.localShare");
        File external = new File(controller.get().getExternalCacheDirs()[0], "part.localShare");
        Files.write(cached.toPath(), new byte[10]);
        Files.write(external.toPath(), new byte[10]);
        tap(header(controller.get(), 0), 1);
        waitFor(() -> ShadowToast.showedToast("Cache deleted"));
        assertFalse(cached.exists());
        assertFalse(external.exists());

        // A main screen held in the stopped state, so that restarting it after each theme change
        // shows whether it picks up the new theme.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        for (boolean dark : new boolean[]{true, false}) {
            tap((PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0), 2);
            // The default given is the opposite of the expected value, so the check passes only if
            // the tap wrote the key; the first tap turns dark mode on, the second off.
            assertEquals(dark, prefs.getBoolean("darkmode", !dark));
            // The settings screen changes theme at once, the stopped main screen only once
            // restarted.
            assertEquals(dark ? R.style.DarkAppTheme : R.style.AppTheme, controller.get().getThemeResId());
            main.restart();
            waitFor(() -> true);
            assertEquals(dark ? R.style.DarkAppTheme : R.style.AppTheme, main.get().getThemeResId());
            main.pause().stop();
        }
    }

    @Test
    public void withoutBluetoothTheAppStartsAndTheNameStays() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without Bluetooth the screen still opens and the display name summary reads Name.
        assertEquals("Name", summary(header(openSettings().get(), 0), "display_name"));
    }

    @Test
    public void sendingSummariesPasswordAndRecreation() {
        SettingsActivity settings = openSettings().get();
        PreferenceFragment sending = header(settings, 1);
        // Defaults on first opening: send_id 10000 and security None, while a password of 8 to 12
        // letters and digits is generated and stored.
        assertEquals("10000", summary(sending, "send_id"));
        assertEquals("None", summary(sending, "security"));
        String password = summary(sending, "password");
        assertTrue(password, password.matches("[a-zA-Z0-9]{8,12}"));
        assertEquals(password, prefs.getString("password", null));

        // recreateRequested is static and cleared before each tap, so each true proves that tap
        // set it; tapping security sets it before any choice is made in its dialog.
        MainActivity.recreateRequested = false;
        tap(sending, 2);
        assertTrue(MainActivity.recreateRequested);
        // Item 2 of the security dialog is AES File Encryption, shown as summary and stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> true);
        assertEquals("AES File Encryption", summary(sending, "security"));
        assertEquals("AES File Encryption", prefs.getString("security", null));
        MainActivity.recreateRequested = false;
        tap(sending, 3);
        assertTrue(MainActivity.recreateRequested);
    }

    /** The picker's documents provider, with a directory holding an entry that has no name. */
    public static class Documents extends Host.Picked {
        /**
         * Answers every query with one row: the tree document dir itself is a directory named dir,
         * while listing its children, a URI ending in children, gives one text file with no
         * display name. The receiving screen is expected to refuse such a tree with a Sorry
         * dialog.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean dir = DocumentsContract.getDocumentId(uri).equals("dir") && !uri.getLastPathSegment().equals("children");
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, dir ? "dir" : "unnamed").add(Document.COLUMN_DISPLAY_NAME, dir ? "dir" : null)
                    .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "text/plain");
            return cursor;
        }
    }

    private static void pickLocation(SettingsActivity settings, PreferenceFragment receiving, Uri chosen) {
        // Row 7 of the Receiving screen must open the system tree picker with request code 123;
        // the result is handed back as if the given tree had been chosen.
        tap(receiving, 7);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(123, request.requestCode);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    }

    @Test
    public void receivingLocationAndDirectStore() throws Exception {
        // Registers Documents under the authority picker.documents, so tree URIs built with it
        // resolve in this host.
        Robolectric.setupContentProvider(Documents.class, "picker.documents");
        SettingsActivity settings = openSettings().get();
        PreferenceFragment receiving = header(settings, 2);
        pickLocation(settings, receiving, DocumentsContract.buildTreeDocumentUri("picker.documents", "dir"));
        AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", shadowOf(sorry).getTitle().toString());
        // After the refusal no download path is stored.
        assertNull(prefs.getString("download_path", null));

        // A real folder holding a file is accepted: its name becomes the summary and the tree URI
        // string the stored path.
        File chosen = tmp.newFolder("Received");
        Files.write(new File(chosen, "old.txt").toPath(), new byte[1]);
        pickLocation(settings, receiving, tree(chosen));
        assertEquals("Received", summary(receiving, "download_location"));
        assertEquals("Received", prefs.getString("download_location", null));
        assertEquals(tree(chosen).toString(), prefs.getString("download_path", null));

        // Row 8 switches direct store on at once and shows a warning; its negative button turns it
        // off again, in the preferences and on the switch.
        tap(receiving, 8);
        assertTrue(prefs.getBoolean("direct_store", false));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertFalse(prefs.getBoolean("direct_store", true));
        assertFalse(((SwitchPreference) receiving.findPreference("direct_store")).isChecked());

        // A transfer afterwards still lands in the chosen folder, with the sent text readable
        // there.
        send(file("a.bin", "there".getBytes()));
        MainActivity receiver = Host.listen(1);
        open(receiver, 0, null);
        receive(receiver);
        waitFor(() -> text(receiver, R.id.speed).equals("Done"));
        assertEquals("there", new String(Files.readAllBytes(new File(chosen, "a.bin").toPath())));
    }

    @Test
    public void creditsOpenTheirLinksAndTheDummyShowsNothing() {
        SettingsActivity settings = openSettings().get();
        PreferenceFragment credits = header(settings, 3);
        // Each of the first five credit rows opens an https link through ACTION_VIEW.
        for (int i = 0; i < 5; i++) {
            tap(credits, i);
            Intent browser = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https", browser.getData().getScheme());
        }
        // Six rows are laid out, but the sixth is hidden.
        waitFor(() -> list(credits).getChildCount() == 6);
        assertEquals(View.GONE, list(credits).getChildAt(5).getVisibility());
    }

    @Test
    public void upperCasesWithTheLocaleItWasMadeWith() {
        // Under a Turkish locale a lower-case i upper-cases to a dotted capital İ, so TİTLE proves
        // the transformation uses the locale of the context it was built with; a null source gives
        // null.
        Configuration turkish = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        turkish.setLocale(new Locale("tr"));
        AllCapsTransformationMethod caps = new AllCapsTransformationMethod(RuntimeEnvironment.getApplication().createConfigurationContext(turkish));
        assertEquals("TİTLE", caps.getTransformation("title", null).toString());
        assertNull(caps.getTransformation(null, null));
    }
}
