/*
 * Robolectric tests that drive MainActivity through Host helpers. They cover picking and sharing
 * files, adding directories, removing items, sending to and receiving from a listener in the same
 * process, cancelling transfers, going back, help dialogs, startup preferences and the low-space
 * prompt. Sender and receiver screens talk over real sockets on this machine, with waitFor pumping
 * the main looper until each expected screen state appears. HostCase resets the static state
 * around each test, and tests that run several scenarios call reset and stopAll themselves between
 * them.
 */
package be.sybeza.localshare;

import static be.sybeza.localshare.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HostCase {

    private static View tapAdd(MainActivity activity) {
        // The add button is found as the first child of the buttons layout, not by its own id.
        View add = ((ViewGroup) activity.findViewById(R.id.buttons)).getChildAt(0);
        add.performClick();
        return add;
    }

    private static String itemText(MainActivity activity, int position, int id) {
        // getChildAt counts laid-out rows, so the wait makes sure the row at this position exists
        // before reading its text.
        waitFor(() -> list(activity).getChildCount() > position);
        return text(list(activity).getChildAt(position), id);
    }

    /** Waits for an alert dialog (not a progress dialog) with this message start, and returns it. */
    private static AlertDialog dialog(String message) {
        // ProgressDialog extends AlertDialog, so it is excluded here. The dialog must also be
        // showing, which skips an earlier dismissed one with the same text.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && shadowOf(dialog).getMessage().toString().startsWith(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A condition that is already true just idles the main looper once, running what the click
        // posted.
        waitFor(() -> true);
    }

    @Test
    public void addFilesFromThePicker() throws Exception {
        MainActivity activity = start();
        tapAdd(activity);
        // The picker request is kept so the test can answer it twice, once with one file and once
        // with several.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(1234, request.requestCode);
        // A 1500-byte file shows as 1 kB.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file("one.txt", new byte[1500])));
        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("one.txt", itemText(activity, 0, R.id.file_name));
        assertEquals("1 kB", itemText(activity, 0, R.id.file_size));

        Intent several = new Intent();
        several.setClipData(android.content.ClipData.newRawUri("", file("empty.txt", new byte[0])));
        several.getClipData().addItem(new android.content.ClipData.Item(file("two.bin", new byte[2500])));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, several);
        waitFor(() -> list(activity).getCount() == 2 && ShadowToast.showedToast("Empty files can't be send!"));
        assertEquals("two.bin", itemText(activity, 1, R.id.file_name));
        // The empty file is refused with a toast, so the list holds one.txt and two.bin: 1500 +
        // 2500 = 4000 bytes, shown as 4 kB.
        assertEquals("Total size: 4 kB", text(activity, R.id.total_size));
        assertEquals("#Files: 2", text(activity, R.id.filecount));
    }

    @Test
    public void shareIntoTheApp() throws Exception {
        // ACTION_SEND carries one URI in EXTRA_STREAM and ACTION_SEND_MULTIPLE carries a list;
        // each intent builds its own activity.
        Intent one = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("one.txt", new byte[10]));
        MainActivity single = Robolectric.buildActivity(MainActivity.class, one).setup().get();
        waitFor(() -> list(single).getCount() == 1);
        assertEquals("one.txt", itemText(single, 0, R.id.file_name));

        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(file("a.jpg", new byte[20]), file("b.jpg", new byte[30])));
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        MainActivity multiple = Robolectric.buildActivity(MainActivity.class, many).setup().get();
        waitFor(() -> list(multiple).getCount() == 2);
        assertEquals("b.jpg", itemText(multiple, 1, R.id.file_name));
    }

    private static void pickDirectory(MainActivity activity, File dir) {
        // With directories allowed, the add tap asks what to add. The negative button chooses a
        // directory and starts the tree picker, whose answer is a URI served by Tree.
        tapAdd(activity);
        click(dialog("What would you like to add?"), DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree(dir)));
    }

    @Test
    public void addDirectory() throws Exception {
        set("allow_dir", true);
        // allow_dir is set before start, so the add tap offers directories.
        MainActivity activity = start();
        pickDirectory(activity, tmp.newFolder("empty"));
        // An empty folder adds no item and only shows a toast.
        waitFor(() -> ShadowToast.showedToast("No files in this directory"));
        File dir = tmp.newFolder("photos");
        new File(dir, "trip").mkdir();
        // The only file sits in the trip subfolder, so the item's size must count files in
        // subfolders, and the row shows formatSize of that size.
        Files.write(new File(dir, "trip/a.jpg").toPath(), new byte[3000]);
        pickDirectory(activity, dir);
        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("DIR: photos", itemText(activity, 0, R.id.file_name));
        MainActivity.FileItem item = (MainActivity.FileItem) list(activity).getItemAtPosition(0);
        assertTrue(item.size > 3000);
        assertEquals(MainActivity.formatSize(item.size, 0), itemText(activity, 0, R.id.file_size));
    }

    @Test
    public void removeAnItem() throws Exception {
        MainActivity activity = start();
        pick(activity, file("a.bin", new byte[2000]), file("b.bin", new byte[3000]));
        waitFor(() -> list(activity).getCount() == 2);
        // Rows exist only after layout, so this wait makes sure row 0 and its remove button exist.
        waitFor(() -> list(activity).getChildCount() == 2);
        list(activity).getChildAt(0).findViewById(R.id.remove).performClick();
        waitFor(() -> list(activity).getCount() == 1);
        assertEquals("b.bin", itemText(activity, 0, R.id.file_name));
        // Removing a.bin leaves b.bin's 3000 bytes, shown as 3 kB, and one file.
        assertEquals("Total size: 3 kB", text(activity, R.id.total_size));
        assertEquals("#Files: 1", text(activity, R.id.filecount));
    }

    @Test
    public void openAStoredFile() throws Exception {
        // A sending screen and a listening screen run side by side in the same process.
        MainActivity sender = send(file("notes.txt", "hello".getBytes()));
        MainActivity receiver = listen(1);
        open(receiver, 0, null);
        receive(receiver);
        // Done on the speed line and Stored on the row together mark the finished transfer.
        waitFor(() -> text(receiver, R.id.speed).equals("Done") && itemText(receiver, 0, R.id.state).equals("Stored"));
        shadowOf(list(receiver)).performItemClick(0);
        click(dialog("Do you want to open this file?"), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(receiver).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The stored file is offered through the app's own provider authority, and reading it
        // gives back the sent bytes.
        assertEquals("be.sybeza.localshare.provider", view.getData().getAuthority());
        try (InputStream in = receiver.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals("hello".getBytes(), in.readAllBytes());
        }
        // The sender screen stays open after the receiver finishes.
        assertFalse(sender.isFinishing());
    }

    private static Notification notification(int id) {
        // Reads a posted notification by id. The test uses 1 for sending and 2 for receiving, the
        // same values tapCancel expects in closeApp.
        return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps Cancel on the service's notification: it starts MainActivity with closeApp set to the side. */
    private static void tapCancel(int side) {
        Notification notification = notification(side);
        // The first action is Cancel. Its saved intent is replayed by creating an activity from
        // it, as a tap would.
        Intent cancel = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(side, cancel.getIntExtra("closeApp", 0));
        Robolectric.buildActivity(MainActivity.class, cancel).create();
    }

    @Test
    public void stopATransfer() throws Exception {
        MainActivity sender = send(file("a.bin", new byte[100]));
        // Once sending shows Waiting..., the menu item and its confirmation stop it, and the
        // screen shows Stopped at once.
        waitFor(() -> text(sender, R.id.speed).equals("Waiting..."));
        menuItem(sender).performClick();
        click(dialog("Do you really want to stop all actions?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stopped", text(sender, R.id.speed));
        waitFor(() -> MainActivity.transferMode == 0);

        // the notification's Cancel stops sending, and with the app behind posts no last notice
        reset(tmp.newFolder());
        // launch keeps the controller, so the screen can be paused and stopped, putting the app
        // behind before Cancel is tapped.
        ActivityController<MainActivity> app = launch();
        SendService service = sendFrom(app.get(), file("a.bin", new byte[800]), file("b.bin", new byte[800]));
        waitFor(() -> text(app.get(), R.id.speed).equals("Waiting..."));
        app.pause().stop();
        tapCancel(1);
        assertTrue(SendService.stopped);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        Thread.sleep(300); // its last notice follows stopSelf
        // closeMode must stay at 1, the value reset set, and the last notice must not carry an
        // end-of-sending title.
        assertEquals(1, MainActivity.closeMode);
        String last = notification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertFalse(last, last.equals("Error while sending") || last.equals("Done sending"));
        // the canceled screen follows no later transfer (of fewer files)
        MainActivity next = send(file("c.bin", new byte[100]));
        waitFor(() -> text(next, R.id.speed).equals("Waiting..."));
        // Ends this send before the receiving case reuses the static state.
        stopAll();

        // and receiving, from a device that stalls after the receiver connects
        reset(tmp.newFolder());
        // accept only waits for the receiver to connect; nothing is ever sent, so the receive
        // stalls until it is cancelled.
        try (ServerSocket device = new ServerSocket(23457)) {
            MainActivity receiver = listenWith("Tablet-23457-0-1-0/slow.bin-100000", 1);
            open(receiver, 0, null);
            receive(receiver);
            device.accept();
            tapCancel(2);
            assertTrue(ReceiveService.cancelled);
            waitFor(() -> MainActivity.transferMode == 0);
            // A cancelled receive leaves no slow.bin in Download.
            assertFalse(new File(downloads(), "slow.bin").exists());
        }
    }

    @Test
    public void backReturnsToThePackagesAndTheStartScreen() throws Exception {
        send(file("a.bin", new byte[100]));
        MainActivity receiver = listen(1);
        open(receiver, 0, null);
        waitFor(() -> receiver.findViewById(R.id.receiveButton).getVisibility() == View.VISIBLE);
        assertEquals("a.bin", itemText(receiver, 0, R.id.file_name));
        // The back control is the first child of the waiting screen. The first tap returns from
        // the package's files to the package list, where the row's size line shows the file count;
        // the second tap returns to the start screen.
        View back = ((ViewGroup) receiver.findViewById(R.id.WaitingScreen)).getChildAt(0);
        back.performClick();
        waitFor(() -> true);
        assertEquals("#Files: 1", itemText(receiver, 0, R.id.file_size));
        assertEquals(View.GONE, receiver.findViewById(R.id.receiveButton).getVisibility());
        back.performClick();
        waitFor(() -> list(receiver).getCount() == 0);
        assertEquals(View.VISIBLE, receiver.findViewById(R.id.StartScreen).getVisibility());
        assertEquals(View.GONE, receiver.findViewById(R.id.WaitingScreen).getVisibility());

        // Both the action bar's home item and the back key finish a listening screen and start
        // MainActivity again with usedReturn, which opens on the start screen.
        for (boolean home : new boolean[]{true, false}) {
            MainActivity activity = listen(1);
            if (home) shadowOf(activity).clickMenuItem(android.R.id.home);
            else activity.onBackPressed();
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("usedReturn", false));
            assertEquals(View.VISIBLE, Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.StartScreen).getVisibility());
        }
    }

    @Test
    public void sendAndReceiveHelp() throws Exception {
        MainActivity sender = send(file("a.bin", new byte[100]));
        waitFor(() -> sender.findViewById(R.id.help_sending).getVisibility() == View.VISIBLE);
        sender.findViewById(R.id.help_sending).performClick();
        // Help while sending names the 10.77.0.* network this device is on.
        assertTrue(shadowOf(dialog("This device is on a network")).getMessage().toString().contains("10.77.0.*"));
        stopAll();

        reset(tmp.newFolder());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same help button on the earlier sender screen explains that
        // there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sender.findViewById(R.id.help_sending).performClick();
        dialog("This device is not connected to any other device. Try using a method below to connect to the receiving device");

        MainActivity receiver = start();
        receiver.findViewById(R.id.button3).performClick();
        waitFor(() -> receiver.findViewById(R.id.help).getVisibility() == View.VISIBLE);
        // A listener that finds nothing shows the Nothing found toast and its help button.
        assertTrue(ShadowToast.showedToast("Nothing found"));
        receiver.findViewById(R.id.help).performClick();
        dialog("This device is not connected to any other device. Try using a method below to connect to the sending device");
    }

    @Test
    public void listensAtStartupAndReceivesTheFirstPackageUnasked() throws Exception {
        send(file("a.bin", "first".getBytes()));
        set("startup_listen", true);
        set("first_package", true);
        set("confirmation_needed", false);
        // With these preferences no tap is needed: runService catches the ReceiveService that
        // starting the screen requests, and the test waits for Done and the stored file.
        MainActivity receiver = start();
        runService(ReceiveService.class);
        waitFor(() -> text(receiver, R.id.speed).equals("Done"));
        assertArrayEquals("first".getBytes(), Files.readAllBytes(new File(downloads(), "a.bin").toPath()));
    }

    @Test
    public void opensThePackageOfAGivenSenderOrId() throws Exception {
        set("open_from_sender", true);
        set("open_sender", "Phone");
        // Only the package from the sender named Phone, the device name reset sets, is opened,
        // which Receive appearing without any tap shows.
        send(file("a.bin", new byte[100]));
        MainActivity receiver = listen(1);
        waitFor(() -> receiver.findViewById(R.id.receiveButton).getVisibility() == View.VISIBLE);
        stopAll();
        receiver.onBackPressed();

        reset(tmp.newFolder());
        set("open_from_sender", false);
        set("fixed_id", true);
        set("send_id", "kitchen");
        set("receive_id_auto", true);
        set("open_id", "kitchen");
        // This time the package is matched by the fixed id kitchen instead of by sender name.
        send(file("b.bin", new byte[100]));
        MainActivity second = listen(1);
        waitFor(() -> second.findViewById(R.id.receiveButton).getVisibility() == View.VISIBLE);
        assertEquals("b.bin", itemText(second, 0, R.id.file_name));
    }

    @Test
    public void notEnoughSpaceAsksFirst() throws Exception {
        // 100 blocks with none free, so any package looks too big to store.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        send(file("a.bin", new byte[5000]));
        MainActivity receiver = listen(1);
        open(receiver, 0, null);
        waitFor(() -> receiver.findViewById(R.id.receiveButton).getVisibility() == View.VISIBLE);
        receiver.findViewById(R.id.receiveButton).performClick();
        AlertDialog question = dialog("You might not have enough available space");
        assertEquals("Not enough space", shadowOf(question).getTitle().toString());
        // Declining the warning starts no service.
        click(question, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        receiver.findViewById(R.id.receiveButton).performClick();
        // Accepting the warning starts ReceiveService anyway, and the file is stored.
        click(dialog("You might not have enough available space"), DialogInterface.BUTTON_POSITIVE);
        runService(ReceiveService.class);
        waitFor(() -> text(receiver, R.id.speed).equals("Done"));
        assertTrue(new File(downloads(), "a.bin").exists());
    }
}
