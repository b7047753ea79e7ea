/*
 * Plays the host device's part for the tests. It resets the app's static state, installs two
 * content providers that serve files from a temporary folder, and drives MainActivity through
 * Robolectric as a user would, picking files, tapping buttons and answering dialogs. It also plays
 * the system by creating and starting each service the activity asked for. Most helpers pump the
 * main looper through waitFor while the app's background threads work, so a step's result is read
 * only after its condition holds. reset must run before each test and stopAll after it, because
 * the app keeps transfer state in static fields shared by all tests.
 */
package be.sybeza.localshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part in the tests: the device, the file picker and its provider, the system's service start. */
final class Host {
    /**
     * reset registers Picked under AUTHORITY and Tree under TREE. file() builds its URIs on
     * AUTHORITY and tree() builds on TREE, so each URI reaches its own provider.
     */
    static final String AUTHORITY = "picker.files", TREE = "picker.tree";

    /** The picker's documents provider: files of one folder, by name. */
    public static class Picked extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instances itself, so reset sets the
         * folder through this field.
         */
        static File dir;
        static boolean piped; // serves the files through a pipe, a little at a time, as a streaming provider does

        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any query with one row holding the display name and size of the file named by
         * the URI's last segment, ignoring projection and selection. A missing file gets size 0,
         * since File.length returns 0 for it.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(dir, uri.getLastPathSegment());
            // Without piping, the file is opened directly. With piping, a FIFO is made beside it
            // and fed by a writer thread, so the reader sees the data arrive in chunks.
            if (!piped) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try { // a named pipe: Robolectric's own pipes are files
                // The nanoTime suffix keeps two opens of the same file from sharing one pipe.
                File fifo = new File(dir, file.getName() + "." + System.nanoTime() + ".fifo");
                // Runs the host's mkfifo command and waits for it, so the pipe exists before
                // either end opens it.
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
                // The whole file is read here, so the writer thread only copies from memory.
                byte[] data = Files.readAllBytes(file.toPath());
                // Opening a FIFO blocks until the other end opens too, so the writer needs its own
                // thread while this method opens and returns the read end.
                new Thread(() -> {
                    try (OutputStream out = new java.io.FileOutputStream(fifo)) {
                        // Writes chunks of at most 1000 bytes with a 1 ms pause between them: a
                        // 2500-byte file goes out as 1000, 1000 and 500 bytes.
                        for (int i = 0; i < data.length; i += 1000) {
                            out.write(data, i, Math.min(1000, data.length - i));
                            Thread.sleep(1);
                        }
                    } catch (Exception e) {
                        // the reader closed its end
                    }
                }).start();
                return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException | InterruptedException e) {
                // A failure to create the pipe surfaces as the FileNotFoundException that openFile
                // may throw.
                throw new FileNotFoundException(e.toString());
            }
        }

        /**
         * Type lookup, insert, delete and update are not served: they return null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The documents provider behind the directory picker (ACTION_OPEN_DOCUMENT_TREE): a document's id is its file's path. */
    public static class Tree extends Picked {
        /**
         * A URI whose last segment is children lists the directory named by the document id. Any
         * other URI lists the document itself, or nothing if its file no longer exists. Columns
         * are filled by name, so only those in the caller's projection get values.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : uri.getLastPathSegment().equals("children") ? file.listFiles() : file.exists() ? new File[]{file} : new File[0]) {
                // Directories are marked with MIME_TYPE_DIR; every other file shares one generic
                // binary type.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        /** DocumentsContract.createDocument: a file, or a directory, in the given one. */
        public Bundle call(String method, String arg, Bundle in) {
            // The method name is not checked: every call reads the parent URI and the new
            // document's name and type from the extras, and creates a document.
            Uri parent = in.getParcelable(DocumentsContract.EXTRA_URI);
            File file = new File(DocumentsContract.getDocumentId(parent), in.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // A directory MIME type leads to mkdir and anything else to createNewFile. A false
                // result, as when the name already exists, or an IOException returns null.
                if (!(Document.MIME_TYPE_DIR.equals(in.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile())) return null;
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            // The new document's id is its path, keeping the rule that ids are file paths.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, file.getPath()));
            return out;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the document's file in the mode the caller asked for, so documents made by
            // call can also be written.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The directory picker's answer for this folder: a tree URI. */
    static Uri tree(File dir) {
        // The folder's path becomes the tree's root document id, which Tree.query and call turn
        // back into a File.
        return DocumentsContract.buildTreeDocumentUri(TREE, dir.getPath());
    }

    /** Resets what the app keeps in static fields between tests and sets up the device. */
    static void reset(File pickerDir) {
        MainActivity.closeMode = 1; // no screen in front; 2 would also end the process when a service ends
        MainActivity.transferMode = 0;
        MainActivity.recreateRequested = false;
        // Without resetting these static flags and status strings, one test's stop or cancel would
        // carry into the next.
        SendService.stopped = false;
        SendService.status = "Setting up";
        ReceiveService.cancelled = false;
        ReceiveService.status = "Error";
        // Each test gets its own picker folder, so files written by earlier tests are not seen.
        Picked.dir = pickerDir;
        Picked.piped = false;
        // Registers both providers, so the content URIs from file() and tree() resolve.
        Robolectric.setupContentProvider(Picked.class, AUTHORITY);
        Robolectric.setupContentProvider(Tree.class, TREE);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // Download lies in external storage, as on a device
        // Phone is the sender name that opensThePackageOfAGivenSenderOrId filters on.
        BluetoothAdapter.getDefaultAdapter().setName("Phone");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.requiredPermissions);
        // Gives the data directory ample free space; notEnoughSpaceAsksFirst registers tiny
        // numbers instead.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        // The discovery port must be free before any screen of this test starts listening.
        waitForPortFree();
    }

    /** Stops what a test left running, so that no thread of it reaches the next test. */
    static void stopAll() {
        // Raises both flags, then polls every 50 ms for up to 20 s until transferMode is back at
        // 0. On timeout or interrupt it returns without failing the test.
        SendService.stopped = true;
        ReceiveService.cancelled = true;
        long end = System.currentTimeMillis() + 20000;
        while (MainActivity.transferMode != 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void set(String key, Object value) {
        android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Boolean values are stored as booleans and anything else is cast to String, so other
        // types throw ClassCastException. commit writes synchronously, so the value is stored
        // before the next activity reads it.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    static ActivityController<MainActivity> launch() {
        // Uses the package's launcher intent; setup takes the activity through create, start,
        // resume and visible.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("be.sybeza.localshare");
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static MainActivity start() {
        return launch().get();
    }

    static MainActivity send(Uri... files) {
        MainActivity sender = start();
        sendFrom(sender, files);
        return sender;
    }

    /** Picks the files on this screen, taps Send and runs the sending service. */
    static SendService sendFrom(MainActivity sender, Uri... files) {
        // Every picked file must show in the list before Send is tapped. The tap requests
        // SendService, which runService then creates and starts.
        pick(sender, files);
        waitFor(() -> list(sender).getCount() == files.length);
        sender.findViewById(R.id.button).performClick();
        return runService(SendService.class);
    }

    static MainActivity listen(int packages) {
        // Each listening screen binds the discovery port, so an earlier listener must release it
        // first.
        waitForPortFree();
        MainActivity receiver = start();
        receiver.findViewById(R.id.button3).performClick();
        waitFor(() -> list(receiver).getCount() == packages);
        return receiver;
    }

    /** Another device's announcement, as the app sends it: the text right-aligned in 576 bytes. */
    static void announce(DatagramSocket socket, String text, InetAddress to) throws IOException {
        // Right-aligning puts a 20-byte text in bytes 556 to 575 with zeros before it. A text
        // longer than 576 bytes makes arraycopy throw.
        byte[] data = new byte[576], bytes = text.getBytes();
        System.arraycopy(bytes, 0, data, 576 - bytes.length, bytes.length);
        // Sent to port 9876, the port waitForPortFree checks.
        socket.send(new DatagramPacket(data, 576, to, 9876));
    }

    /** Listens while another device announces its package, until the list shows this many packages. */
    static MainActivity listenWith(String announcement, int packages) throws IOException {
        // The socket closes when listen returns, which ends the announcing thread through the
        // exception it then gets.
        try (DatagramSocket socket = new DatagramSocket()) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Repeats every 100 ms to the broadcast address, so a listener that starts
                        // late still hears it.
                        announce(socket, announcement, InetAddress.getByName("10.77.0.255"));
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the socket is closed: the device stops announcing
                }
            }).start();
            return listen(packages);
        }
    }

    /** Taps a package and, where the sender asks for it, types the password. */
    static void open(MainActivity receiver, int position, String password) {
        // With no password the tap is all that happens. Otherwise the latest dialog's edit field
        // is filled and its positive button tapped.
        shadowOf(list(receiver)).performItemClick(position);
        if (password == null) return;
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void receive(MainActivity receiver) {
        // Receive becomes visible only once the opened package is shown. The tap then requests
        // ReceiveService, which runService creates and starts.
        waitFor(() -> receiver.findViewById(R.id.receiveButton).getVisibility() == View.VISIBLE);
        receiver.findViewById(R.id.receiveButton).performClick();
        runService(ReceiveService.class);
    }

    /** The action bar's item, as the user taps it. */
    static View menuItem(MainActivity activity) {
        // Breadth-first walk from the decor view, matching by simple class name. The first match
        // in that order is returned, and no match fails the test.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view.getClass().getSimpleName().equals("ActionMenuItemView")) return view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no action bar item");
    }

    static Uri file(String name, byte[] data) throws Exception {
        // Writes the data into the picker folder and returns a content URI whose last segment is
        // the name, which Picked reads back.
        Files.write(new File(Picked.dir, name).toPath(), data);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /** The file picker's answer to request 1234 with several files (clip data). */
    static void pick(MainActivity activity, Uri... uris) {
        // The first URI seeds the ClipData and the rest are added as items, so at least one URI is
        // needed. onActivityResult is called directly, skipping any picker activity.
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        data.setClipData(clip);
        activity.onActivityResult(1234, android.app.Activity.RESULT_OK, data);
    }

    /** Runs the main looper while background threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Fails after 30 s. Between checks it runs every pending main-looper task and sleeps 20
        // ms, so background threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs tasks posted just before the condition held, so callers see the screen
        // updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the system's part of startForegroundService: runs the service that was asked for. */
    static <T extends Service> T runService(Class<T> type) {
        // Waits for the start request and consumes it, so the next runService sees only later
        // requests. startCommand passes flags 0 and start id 1.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    static String text(MainActivity activity, int id) {
        // Searching from the decor view finds ids anywhere in the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        // The id must name a TextView in this view tree, or the cast or getText call throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    static File downloads() {
        // Lies in external storage, where reset placed the public directories.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** A listener from an earlier test may hold the discovery port for a few seconds. */
    static void waitForPortFree() {
        // Binding port 9876 succeeds only when no socket holds it, and the probe socket is closed
        // at once. After 200 failures, about 10 s of waiting, it returns anyway and the test goes
        // on.
        for (int i = 0; i < 200; i++) {
            try (DatagramSocket socket = new DatagramSocket(9876)) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }
}
