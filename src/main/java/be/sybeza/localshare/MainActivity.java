/*
 * Runs a local file-sharing screen that either sends the files and directories the user picks, or
 * lists packages announced by other devices and receives one of them. Picked items become FileItem
 * rows in a single FileListAdapter. sendFiles and receiveFiles hand names, sizes, streams and
 * progress arrays to SendService and ReceiveService through their static fields, start them as
 * foreground services, then poll the shared progress arrays every 250 ms to refresh the rows.
 * Receiving begins with listen, which builds a PackageDiscovery session whose completePackages
 * become rows; a click accepts one package, after an optional password step, and replaces those
 * rows with its files. Static fields such as transferMode, closeMode, securityMode and prefs carry
 * state across activity instances, and every UI change made from a worker thread goes through
 * runOnUiThread.
 */
package be.sybeza.localshare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Three screens share this activity: startScreen for picking files, waitingScreen while packages
 * are listed, and progressScreen during a transfer. Methods switch between them by toggling
 * visibility; only returning to the start relaunches the activity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Made visible once an accepted package's files are listed, and hidden again when
     * backOnListening restores the package list.
     */
    private Button receiveButton;
    private ListView fileListView;
    /**
     * One adapter serves both lists. A row with an empty subtitle is a file to send or receive,
     * and a row with a non-empty subtitle is a discovered package; much of the code branches on
     * that test.
     */
    private FileListAdapter adapter;
    /**
     * onBackPressed treats a visible startScreen as the only state in which back may leave the
     * activity normally.
     */
    private RelativeLayout startScreen, progressScreen;
    private LinearLayout waitingScreen;
    /**
     * Assigned only in listen. The item click handler, backOnListening and receiveFiles read it,
     * so they rely on listen having created it first. Its stopped flag tells the listening loop
     * when to end.
     */
    private PackageDiscovery session;
    /**
     * Static so that FileItem and the static helpers can read preferences. onCreate assigns it
     * before anything else uses it, and again after setContentView.
     */
    public static SharedPreferences prefs;
    private static boolean pendingFlag = false;
    private TextView totalSizeText, fileCountText, progressText, speedText, helpText, helpSendingText;
    /**
     * Progress array built by SendService.computeTotals and also stored in SendService.progress.
     * For n files, indices 0 to n-1 hold the bytes sent per file and index n the bytes sent
     * overall. Index 2n+1 is the divisor of the total progress bar, and the last element is shown
     * as the total size.
     */
    public long[] sendProgress;
    /**
     * Sum of all row sizes, rebuilt from scratch by removeItem after each removal.
     */
    private long totalBytes;
    public static String bluetoothName;
    private ProgressBar totalProgressBar;
    /**
     * Size of the copy buffer in writeEntry: 32 * 1024 = 32768 bytes per read.
     */
    public static int bufferSize = 32 * 1024;
    /**
     * Tracks visibility across the lifecycle. It starts at 2 in a fresh process. onStart turns 1
     * or 2 into 0, and 0 or 3 into 3; onStop turns 3 into 0 and 0 into 1. So after the first
     * onStart and a later onStop it is 1, and the next onStart brings it back to 0. onCreate ends
     * the process when a stop request arrives while it is still 2 and no transfer remains, and the
     * send poller quits when it reads 2.
     */
    public static int closeMode = 2;
    /**
     * Only read and lowered in this class. sendFiles refuses to start when it is 1 or 3,
     * receiveFiles when it is 2 or 3, and onCreate clears the send or receive part when a stop
     * request arrives.
     */
    public static int transferMode = 0;//1=send 2=receive 3=both
    /**
     * Set from the security preference in onCreate: 1 for "Password Authorization", 2 for "AES
     * File Encryption", 0 otherwise. Mode 2 makes FileItem and writeEntry wrap every outgoing
     * stream in DecryptedInputStream.
     */
    public static int securityMode = 0;
    /**
     * Consumed by the next onStart, which clears it and recreates the activity.
     */
    public static boolean recreateRequested = false;
    /**
     * Checked on a background thread at the end of onCreate. A missing permission is requested
     * with request code 1, and a denied one makes onRequestPermissionsResult finish the activity.
     */
    final static String[] requiredPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH"};
    /**
     * Handshake between the listening thread and the UI thread. The thread sets it before posting
     * an add, and the posted runnable clears it after adding the row and advancing
     * session.progress, so at most one add for a given package index is pending.
     */
    private static boolean addingItem = false;
    /**
     * Once true, the settings menu item acts as a stop button instead of opening SettingsActivity.
     */
    private boolean transferStarted;
    /**
     * 0 for the light theme and 1 for the dark one, set in onCreate. onStart compares it with the
     * darkmode preference to decide whether to recreate.
     */
    private int themeIndex = 0;
    /**
     * Holds the speed text colour from before it was turned red, so the next receive can restore
     * it.
     */
    private static int savedTextColor = 0;
    /**
     * Second result of collectFiles: entry paths parallel to the returned DocumentFile array, read
     * immediately afterwards by the directory FileItem constructor.
     */
    private static String[] fileNames;
    /**
     * Progress of loading a directory. filesTotal is set to the number of collected files,
     * writeEntry raises filesDone by one per file, and a polling thread in onActivityResult shows
     * filesDone / filesTotal as a percentage. filesTotal starts at 1 so the division never sees
     * zero before the real count is known.
     */
    public static int filesDone = 0, filesTotal = 1;
    /**
     * Kept from onCreateOptionsMenu. Item 0 gets a stop icon during transfers and is hidden when
     * they end.
     */
    private Menu menu;
    /**
     * Answer to the low-space dialog in receiveFiles: 0 while undecided, 1 to proceed, 2 if
     * declined, 3 if dismissed without a button. The receive thread waits while it is 0 and
     * continues only on 1.
     */
    private int spaceChoice;


    /**
     * Picks the decimal unit tier of a byte count, from 1 for bytes up to 5 for terabytes, so
     * formatSize can print a partial amount in the same unit as its total. The last bound
     * multiplies 1000 * 1000 * 1000 as an int, which still fits, before the long literal widens
     * it. Example: 2,500,000 is below 10^9 but not below 10^6, so the tier is 3, megabytes.
     */
    public static int sizeTier(long l) {
        if (l < 1000L) return 1;
        else if (l < 1000 * 1000L) return 2;
        else if (l < 1000 * 1000 * 1000L) return 3;
        else if (l < 1000 * 1000 * 1000 * 1000L) return 4;
        return 5;
    }

    /**
     * Measures how many bytes a zip of the given files would take by writing the whole archive
     * into a ByteCountingStream instead of a file. Every file is read in full, so the cost grows
     * with the directory's size. Returns the count on success, and 0 if any IOException occurs,
     * including one from opening a file.
     */
    private long zipFiles(final DocumentFile[] fList, final String[] fileNames) {
        try {
            ByteCountingStream bcs = new ByteCountingStream();
            ZipOutputStream zos = new ZipOutputStream(bcs);
            // Level 0 stores the data inside deflate framing, so the result is roughly the sum of
            // the file sizes plus zip headers, and no compression work is spent.
            zos.setLevel(Deflater.NO_COMPRESSION);
            // fList and fileNames are parallel arrays from collectFiles, so index iii gives both
            // the file and its relative entry path.
            for (int iii = 0; iii < fList.length; iii++) {
                writeEntry(fList[iii], zos, fileNames[iii]);
            }
            // Closing writes the central directory; reading the count before this would leave
            // those bytes out.
            zos.close();
            return bcs.count;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;

    }

    /**
     * Formats a byte count in decimal units. Mode 0 returns the number with its unit: whole
     * kilobytes by integer division, and one truncated decimal for larger units. Modes 1 to 4
     * return only the number scaled to that tier, without a unit, for the done/total progress
     * text. Example: formatSize(1234567, 0) gives formatRatio(1234567, 1000000) = "1.2" plus "
     * MB".
     */
    public static String formatSize(long l, int mode) {
        if (mode == 0 && l < 1000L) return l + " B";
        else if (mode == 0 && l < 1000 * 1000L) return l / 1000L + " kB";
        else if (mode == 0 && l < 1000 * 1000 * 1000L) return formatRatio(l, 1000 * 1000L) + " MB";
        else if (mode == 0 && l < 1000 * 1000 * 1000 * 1000L)
            return formatRatio(l, 1000 * 1000 * 1000L) + " GB";
        else if (mode == 0) return formatRatio(l, 1000 * 1000 * 1000 * 1000L) + " TB";
        else if (mode == 1 && l < 1000L) return l + "";
        else if (mode == 2 && l < 1000 * 1000L) return l / 1000L + "";
        else if (mode == 3 && l < 1000 * 1000 * 1000L) return formatRatio(l, 1000 * 1000L) + "";
        else if (mode == 4 && l < 1000 * 1000 * 1000 * 1000L)
            return formatRatio(l, 1000 * 1000 * 1000L) + "";
        else return formatRatio(l, 1000 * 1000 * 1000 * 1000L) + "";
    }

    /**
     * Divides with one decimal place by scaling up tenfold before the integer division, so the
     * decimal is truncated, not rounded. Example: l = 1,999,999 and z = 1,000,000 give 19,999,990
     * / 1,000,000 = 19, then 1.9.
     */
    private static String formatRatio(long l, long z) {
        l *= 10;
        l /= z;
        float e = (float) l / 10.0F;
        return e + "";
    }

    /**
     * Deletes the internal cache directory and every external cache directory, each including the
     * directory itself. A failure on one external directory is ignored so the others are still
     * tried, and the outer catch only logs. Called from onDestroy.
     */
    public static void clearCache(Context context) {
        try {
            deleteRecursively(context.getCacheDir());
            // Entries of this array may be null; deleteRecursively returns false for those without
            // touching anything.
            File[] fs = context.getExternalCacheDirs();
            for (int i = 0; i < fs.length; i++) {
                try {
                    deleteRecursively(fs[i]);
                } catch (Exception e2) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one file to the archive as an entry named by its relative path and copies its
     * content in bufferSize chunks. filesDone is raised before copying, so the directory progress
     * counts a file as soon as it starts.
     */
    private void writeEntry(DocumentFile fod, ZipOutputStream zos, String name) throws IOException {
        filesDone++;
        InputStream is = getContentResolver().openInputStream(fod.getUri());
        // Uses the same wrapping and key source as the stream-based FileItem constructor, so in
        // mode 2 the measured size covers the wrapped bytes rather than the raw file.
        if (securityMode == 2) {
            is = new DecryptedInputStream(is, DecryptedInputStream.normalizeKey(prefs.getString("password", "SGD123")));
        }
        ZipEntry ze = new ZipEntry(name);
        zos.putNextEntry(ze);
        byte[] buffer = new byte[bufferSize];
        int len;
        // Loops until read returns -1; a zero-length read only repeats the loop.
        while ((len = is.read(buffer)) >= 0) {
            zos.write(buffer, 0, len);
        }
        zos.closeEntry();
        is.close();
    }

    /**
     * Deletes a file, or a directory after all its children depth-first, and reports success.
     * Children go first because a directory must be empty to be deleted. The first child that
     * cannot be deleted stops the walk and returns false, leaving the rest in place. A null or
     * non-existent path returns false.
     */
    private static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
            return file.delete();
        } else if (file != null && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    // Walks the directory breadth-first and collects its files with their paths relative to it
    private static DocumentFile[] collectFiles(DocumentFile dir) {
        // Returns null for a non-directory or an empty directory, leaving fileNames as it was.
        // Otherwise pending and prefixes act as two parallel queues, where prefixes[k] is the
        // relative path of the folder holding pending[k], or null at the top. Example: a directory
        // holding a.txt and sub/b.txt yields a.txt with path "a.txt"; sub then enqueues b.txt with
        // prefix "sub/", giving "sub/b.txt". Empty subdirectories match neither branch and are
        // dropped.
        if (!dir.isDirectory()) return null;
        if (dir.listFiles().length == 0) return null;
        List<DocumentFile> pending = new ArrayList<>(Arrays.asList(dir.listFiles()));
        List<DocumentFile> files = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // One null prefix per top-level child, so both queues start with the same length.
        List<String> prefixes = new ArrayList<>(Arrays.asList(new String[dir.listFiles().length]));
        while (pending.size() > 0) {
            if (pending.get(0).isDirectory() && pending.get(0).listFiles().length > 0) {
                // Children are appended to the tail, which makes the walk breadth-first.
                pending.addAll(Arrays.asList(pending.get(0).listFiles()));
                int length = pending.get(0).listFiles().length;
                for (int i = 0; i < length; i++) {
                    // Each child's prefix is the parent's own prefix plus the parent's name and a
                    // slash.
                    prefixes.add((prefixes.get(0) == null ? "" : prefixes.get(0)) + pending.get(0).getName() + "/");
                }
            } else if (!pending.get(0).isDirectory()) {
                files.add(pending.get(0));
                paths.add((prefixes.get(0) == null ? "" : prefixes.get(0)) + pending.get(0).getName());
            }
            // Removing the head of both queues together keeps pending[k] and prefixes[k] aligned.
            pending.remove(0);
            prefixes.remove(0);
        }
        // Published through the static field rather than returned, so the caller must read it
        // before any other collectFiles call.
        fileNames = paths.toArray(new String[0]);
        return files.toArray(new DocumentFile[0]);
    }

    // Uses the text as port if it is one, otherwise derives a port between 1024 and 65535 from it
    private static int parsePort(String s) {
        int i = 0;
        int sum = 0;
        int port;
        try {
            port = Integer.parseInt(s);
        } catch (Exception e) {
            for (; i < s.length(); i++) {
                // The byte cast keeps only the low 8 bits, so characters above 127 add negative
                // values.
                sum += (byte) s.charAt(i);
            }
            port = new Random(sum).nextInt(64511) + 1024;
        }
        return port < 1024 || port > 65535 ? new Random(port).nextInt(64511) + 1024 : port;
    }

    /**
     * Adapter over the activity's single list of FileItem rows. The same ArrayList is passed to
     * ArrayAdapter, so add and remove through the adapter change items as well. getView draws
     * either the start layout or the progress layout, depending on showTransfer, and refreshes the
     * total size and count labels on every call.
     */
    public final class FileListAdapter extends ArrayAdapter<FileItem> {
        /**
         * Caches the looked-up child views of one row in the row's tag, so findViewById runs only
         * when a row view is inflated.
         */
        final class ViewHolder {
            TextView fileName, sizeText, progressFileName, progressSizeText, stateText;
            ImageView removeButton, lockIcon, rsaIcon;
            CricleProgressBarCustom loadingView;
            ProgressBar progressBar;
            ConstraintLayout progressLayout, startLayout;
        }

        private ArrayList<FileItem> items;
        /**
         * Shared across calls and reassigned at the start of each getView, so it only ever refers
         * to the row being bound.
         */
        private ViewHolder holder;
        /**
         * One-way switch: enterTransferMode sets it and nothing here clears it. A fresh activity
         * instance starts with it false.
         */
        private boolean showTransfer = false;

        /**
         * Called from sendFiles and receiveFiles on the UI thread; notifyDataSetChanged redraws
         * every row in the progress layout.
         */
        public final void enterTransferMode() {
            showTransfer = true;
            notifyDataSetChanged();
        }

        public FileListAdapter(Context context, ArrayList<FileItem> items) {
            super(context, R.layout.list_item, items);
            this.items = items;
        }

        /**
         * Removes through the ArrayAdapter base to avoid re-entering the overridden remove, then
         * rebuilds totalBytes by summing what remains. Label updates go through runOnUiThread,
         * which runs at once when already on the UI thread.
         */
        public final void removeItem(FileItem fileItem) {
            super.remove(fileItem);
            totalBytes = 0;
            for (int ii = 0; ii < items.size(); ii++) {
                totalBytes += items.get(ii).size;
            }
            MainActivity.this.runOnUiThread(new Runnable() {
                public final void run() {
                    totalSizeText.setText("Total size: " + formatSize(totalBytes, 0));
                    fileCountText.setText("#Files: " + items.size());
                }
            });
        }

        /**
         * Binds row i. A recycled view keeps its holder in the tag; a new one is inflated once.
         * Before a transfer it shows the name and size or the package details, and during a
         * transfer it shows status and progress. Each call also sums all row sizes to refresh the
         * totals labels.
         */
        @Override
        public final View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) MainActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.fileName = (TextView) convertView
                        .findViewById(R.id.file_name);
                holder.sizeText = (TextView) convertView
                        .findViewById(R.id.file_size);
                holder.removeButton = (ImageView) convertView
                        .findViewById(R.id.remove);
                holder.lockIcon = (ImageView) convertView
                        .findViewById(R.id.lock);
                holder.rsaIcon = (ImageView) convertView
                        .findViewById(R.id.rsa);
                holder.loadingView = (CricleProgressBarCustom) convertView
                        .findViewById(R.id.loading);
                holder.startLayout = (ConstraintLayout) convertView
                        .findViewById(R.id.startItemLayout);
                holder.progressLayout = (ConstraintLayout) convertView
                        .findViewById(R.id.progressLayout);
                holder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progress);
                holder.progressFileName = (TextView) convertView
                        .findViewById(R.id.file_name1);
                holder.progressSizeText = (TextView) convertView
                        .findViewById(R.id.file_size1);
                holder.stateText = (TextView) convertView
                        .findViewById(R.id.state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final FileItem item = (FileItem) items.get(i);
            if (item != null) {
                if (!showTransfer) {
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.startLayout.setVisibility(View.VISIBLE);
                    holder.loadingView.setVisibility(View.GONE);
                    holder.removeButton.setVisibility(View.VISIBLE);
                    // A name containing ".dir.zip" marks a directory sent as an archive. It is
                    // shown with a "DIR: " prefix and the suffix removed, so "photos.dir.zip"
                    // appears as "DIR: photos".
                    holder.fileName.setText((item.name.contains(".dir.zip") ? "DIR: " : "") + item.name.replace(".dir.zip", ""));
                    // An empty subtitle marks a file row; package rows carry their "#Files: "
                    // subtitle instead of a size.
                    if (item.subtitle.equals("")) {
                        holder.removeButton.setVisibility(View.GONE);
                        holder.lockIcon.setVisibility(View.GONE);
                        holder.rsaIcon.setVisibility(View.GONE);
                        // Positive sizes are formatted, 0 reads as still calculating, and a
                        // negative size shows its magnitude in brackets. Example: -2048 gives
                        // "Calculating size... (2 kB)".
                        holder.sizeText.setText(item.size > 0 ? formatSize(item.size, 0) : (item.size == 0 ? "Calculating size..." : "Calculating size... (" + formatSize(-(item.size), 0) + ")"));
                    } else {
                        // Package rows have no remove button. securityType 1 shows the lock icon,
                        // 2 the rsa icon, and anything else neither.
                        if (item.securityType == 1) {
                            holder.removeButton.setVisibility(View.GONE);
                            holder.lockIcon.setVisibility(View.VISIBLE);
                            holder.rsaIcon.setVisibility(View.GONE);
                        } else if (item.securityType == 2) {
                            holder.removeButton.setVisibility(View.GONE);
                            holder.lockIcon.setVisibility(View.GONE);

                            holder.rsaIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.removeButton.setVisibility(View.GONE);
                            holder.lockIcon.setVisibility(View.GONE);
                            holder.rsaIcon.setVisibility(View.GONE);
                        }
                        holder.sizeText.setText(item.subtitle);
                    }
                    // Only rows that can still be sent, with a positive size and either a stream
                    // or directory documents, get a working remove button. The click closes the
                    // stream before removing the row; for directory rows the stream is null and
                    // the resulting exception is swallowed.
                    if (item.size > 0 && (item.stream != null || item.documents != null)) {
                        holder.removeButton.setVisibility(View.VISIBLE);
                        holder.lockIcon.setVisibility(View.GONE);
                        holder.rsaIcon.setVisibility(View.GONE);
                        holder.loadingView.setVisibility(View.GONE);
                        holder.removeButton.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View v) {
                                try {
                                    item.stream.close();
                                } catch (Exception eee) {
                                }
                                removeItem(item);
                            }
                        });
                    }
                } else {
                    // Transfer layout: the status string and the progress come from bytesDone,
                    // which the polling threads in sendFiles and receiveFiles update.
                    holder.startLayout.setVisibility(View.GONE);
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    holder.progressFileName.setText((item.name.contains(".dir.zip") ? "DIR: " : "") + item.name.replace(".dir.zip", ""));
                    holder.stateText.setText(item.status);
                    // A bytesDone of -1 marks a file as stored, so the full size is shown and the
                    // bar is filled.
                    if (item.bytesDone != -1) {
                        // The done amount uses the total's tier without a unit. Example: 1,200,000
                        // of 2,500,000 bytes reads "1.2/2.5 MB", and the bar shows 1,200,000 * 100
                        // / 2,500,000 = 48. The multiplication is done in long before dividing,
                        // and a zero size shows 0.
                        holder.progressSizeText.setText(formatSize(item.bytesDone, sizeTier(item.size)) + "/" + formatSize(item.size, 0));
                        holder.progressBar.setProgress(item.size > 0 ? (int) (item.bytesDone * 100 / item.size) : 0);
                    } else {
                        holder.progressSizeText.setText(formatSize(item.size, sizeTier(item.size)) + "/" + formatSize(item.size, 0));
                        holder.progressBar.setProgress(100);
                    }

                }
            }
            // Recomputed from all rows on every bind, so the labels follow adds and removals
            // without separate bookkeeping.
            long size = 0;
            for (int ii = 0; ii < getCount(); ii++) {
                size += items.get(ii).size;
            }
            // The label style follows the row being bound. Package rows have size 0, so the total
            // is cleared and the count reads as packages.
            if (item.subtitle.equals("")) {
                totalSizeText.setText("Total size: " + formatSize(size, 0));
                fileCountText.setText("#Files: " + getCount());
            } else {
                totalSizeText.setText("");
                fileCountText.setText("#Packages: " + getCount());
            }
            return convertView;
        }

        /**
         * Routes every ArrayAdapter.remove call through removeItem so the totals stay in step.
         * removeItem itself calls the base remove, which avoids recursion.
         */
        @Override
        public final void remove(FileItem object) {
            removeItem(object);
        }
    }

    /**
     * Leaves normally only from the start screen. From the waiting or progress screen it stops an
     * active listening session, finishes this instance and starts a fresh one with usedReturn set,
     * which makes onPostCreate skip the automatic listen.
     */
    @Override
    public void onBackPressed() {
        if (startScreen.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            System.out.println("home pressed");
            if (session != null && !session.stopped) {
                session.stopListening();
            }
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("usedReturn", true);
            startActivity(intent);
        }
    }

    /**
     * Deletes the internal and external cache directories before the base class tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        clearCache(this);
        super.onDestroy();
    }

    /**
     * The up arrow does the same as back from a non-start screen: stop listening, finish, and
     * relaunch with usedReturn.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            System.out.println("home pressed");
            if (session != null && !session.stopped) {
                session.stopListening();
            }
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("usedReturn", true);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }



    /**
     * Keeps the menu so that transfers can later swap item 0's icon for a stop sign and hide it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        this.menu = menu;
        return true;
    }

    /**
     * Starts a system picker whose result arrives in onActivityResult: request code 1234 for one
     * or more files, 123 for a directory tree. The choice dialog appears only when the allow_dir
     * preference is on and the platform is at least Lollipop, where the tree picker action exists;
     * otherwise the file picker opens directly.
     */
    public void addFiles(View view) {
        if (prefs.getBoolean("allow_dir", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Add").setMessage("What would you like to add?")
                    .setPositiveButton("File(s)", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            // With multiple selection the chosen URIs come back in ClipData, which
                            // onActivityResult checks before getData.
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");
                            startActivityForResult(i, 1234);
                        }
                    })
                    .setNeutralButton("Cancel", null)
                    .setNegativeButton("A directory", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(i, 123);
                        }
                    });
            builder.show();
        } else {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, 1234);
        }
    }

    /**
     * Returns the display name for content URIs by querying the provider. For other schemes, or
     * when the query yields no row, it falls back to the last path segment; a path /a/b.txt gives
     * "b.txt". The cursor is closed in finally, also when reading a column throws.
     */
    public final String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    System.out.println("size: " + cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE)));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Returns the provider's SIZE column as text for content URIs, and null otherwise. Callers
     * feed it to Long.valueOf, which throws on null, and their catch blocks then skip that file.
     */
    public final String getFileSize(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return result;
    }

    /**
     * Back action of the waiting screen. If the list shows the files of an accepted package, they
     * are replaced by the package rows again and the receive button is hidden. If it shows
     * packages or nothing, the rows are cleared, listening stops and the start screen returns. As
     * a click handler it runs on the UI thread, so each runOnUiThread call executes at once and in
     * order.
     */
    public void backOnListening(View v) {
        if (adapter.getCount() != 0 && adapter.getItem(0).subtitle.equals("")) {
            // The count is taken once, and each runnable removes row 0, so exactly that many rows
            // go, front to back.
            int size = adapter.getCount();
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            adapter.removeItem((FileItem) adapter.getItem(0));
                        }
                    });
                }
            }
            // Rows are rebuilt in completePackages order, so a row's position equals its package
            // index, which the item click handler uses to look the package up.
            for (int i = 0; i < session.completePackages.size(); i++) {
                final int ii = i;
                runOnUiThread(new Runnable() {
                    public final void run() {
                        adapter.add(new FileItem(session.completePackages.get(ii).name, "#Files: " + session.completePackages.get(ii).getFileNames().length, session.completePackages.get(ii).encryption));
                    }
                });
            }
            runOnUiThread(new Runnable() {
                public final void run() {
                    receiveButton.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            int size = adapter.getCount();
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            adapter.removeItem((FileItem) adapter.getItem(0));
                        }
                    });
                }
            }
            runOnUiThread(new Runnable() {
                public final void run() {
                    if (!session.stopped) session.stopListening();
                    adapter.notifyDataSetChanged();
                    startScreen.setVisibility(View.VISIBLE);
                    waitingScreen.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Diagnoses why sending may fail, on a worker thread behind a spinner. It reads the hotspot
     * state through the hidden getWifiApState method by reflection. A connected Wi-Fi network gets
     * one dialog; then state 13, or the lack of Wi-Fi, leads to the tethering, hotspot or
     * not-connected dialog. Each dialog offers "Not working" to move on to further advice. Any
     * exception, including one from the reflection call, shows a generic error dialog instead.
     */
    public void getSendHelp(View v) {
        final ProgressDialog p = ProgressDialog.show(this, "Send Help", "Checking settings...", true);
        System.out.println("Checking settings");
        new Thread(new Runnable() {
            int actual = 0;
            boolean error = true;

            public final void run() {
                try {
                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                    WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    // setAccessible lets the hidden method be invoked; its boxed result is unboxed
                    // to an int.
                    Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
                    method.setAccessible(true);
                    actual = (Integer) method.invoke(wifimanager);
                    System.out.println("actualState: " + actual + "\n" + "Diagnosing: ");

                    // Only an active connection with Wi-Fi enabled counts as being on a network.
                    // That case clears error, so the later checks then run only for state 13.
                    if (mWifi != null && mWifi.isConnected() && wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        // The unknown-SSID placeholder text is replaced by the phrase "a network";
                        // any other SSID is put in quotes.
                        final String network = wifimanager.getConnectionInfo().getSSID().equals("<unknown ssid>") ? "a network" : "network \"" + wifimanager.getConnectionInfo().getSSID() + "\"";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                        .setMessage("This device is on " + network + ", sending to following IP's: " + SendService.getLocalIpPrefix() + "*. Check if the receiving device is on this network and let it listen again.")
                                        .setPositiveButton("Ok", null)
                                        .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                        .setMessage("Try sending again, an error may have occured.")
                                                        .setPositiveButton("Ok", null)
                                                        .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                                        .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                        .setPositiveButton("Ok", null).show();
                                                            }
                                                        }).show();
                                            }
                                        }).show();
                            }
                        });
                        System.out.println("This device is on network " + network + ", sending to following IP's: " + SendService.getLocalIpPrefix() + "*. Check if the sending device is on this network and listen again.");
                        error = false;
                    }
                    // Runs when no network was found or when the state is 13, so a device that is
                    // both on Wi-Fi and in state 13 gets both the network dialog and a hotspot
                    // dialog.
                    if (error == true || actual == 13) {
                        // Outside state 13, a non-empty peer from findArpPeerAddress is reported
                        // as USB tethering.
                        if (actual != 13 && SendService.findArpPeerAddress().equals("") == false) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                            .setMessage("Looks like your device is connected via USB-tethering to another device. Make sure this is the receiving device and try again or disable USB-tethering and use another method.")
                                            .setPositiveButton("Ok", null)
                                            .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                            .setMessage("Try sending again, an error may have occured.")
                                                            .setPositiveButton("Ok", null)
                                                            .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                                            .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                            .setPositiveButton("Ok", null).show();
                                                                }
                                                            }).show();
                                                }
                                            }).show();
                                }
                            });
                            System.out.println("Looks like your device is connected via USB-tethering to another device. Make sure this is the sending device and try again or disable USB-tethering and use another method.");
                        } else if (actual == 13) {
                            // listReachableHosts runs here on the worker thread, and its count is
                            // copied into a final for the dialog text.
                            final int size = SendService.listReachableHosts().size();
                            if (size > 0) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                .setMessage("This device is a hotspot, " + size + " device(s) were found on this hotspot. Make sure the receiving device is one of them and try again.")
                                                .setPositiveButton("Ok", null)
                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                                .setMessage("Try sending again, an error may have occured.")
                                                                .setPositiveButton("Ok", null)
                                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                                                .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                                .setPositiveButton("Ok", null).show();
                                                                    }
                                                                }).show();
                                                    }
                                                }).show();
                                    }
                                });
                                System.out.println("This device is a hotspot, " + size + " device(s) were found on this hotspot. Make sure the sending device is one of them and try again.");
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                .setMessage("This device is a hotspot, but no devices are connected! Connect the receiving device to the hotspot or disable the hotspot and try again.")
                                                .setPositiveButton("Ok", null)
                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                                .setMessage("Try sending again, an error may have occured.")
                                                                .setPositiveButton("Ok", null)
                                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                                                                .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                                .setPositiveButton("Ok", null).show();
                                                                    }
                                                                }).show();
                                                    }
                                                }).show();
                                    }
                                });
                                System.out.println("This device is a hotspot, but no devices are connected! Connect the sending device to the hotspot or disable the hotspot and try again.");
                            }
                        } else if (error == true) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                            .setMessage("This device is not connected to any other device. Try using a method below to connect to the receiving device and try again.\n\nConnecting Methods:\n- Use the same network\n- Use a hotspot\n- Use USB-tethering")
                                            .setPositiveButton("Ok", null).show();
                                }
                            });
                            System.out.println("This device is not connected to any other device. Try using a method below to connect to the sending device and try again.\n\nConnecting ethods:\n- Use the same network\n- Use a hotspot\n- Use USB-tethering");
                        }
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(MainActivity.this).setTitle("Send Help")
                                    .setMessage("We're sorry, an error occured while checking settings.")
                                    .setPositiveButton("Ok", null).show();
                        }
                    });
                    System.out.println("We're sorry, an error occured while checking settings.");
                }
                // The spinner is dismissed on every path, after whichever dialog was posted.
                p.dismiss();
            }
        }).start();
    }

    /**
     * Same diagnosis as getSendHelp, with texts and follow-up advice for the receiving side. The
     * checks, their order and the state 13 handling are identical, so a change to one usually
     * belongs in the other as well.
     */
    public void getReceiveHelp(View v) {
        final ProgressDialog p = ProgressDialog.show(this, "Receive Help", "Checking settings...", true);
        System.out.println("Checking settings");
        new Thread(new Runnable() {
            int actual = 0;
            boolean error = true;

            public final void run() {
                try {
                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                    WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
                    method.setAccessible(true);
                    actual = (Integer) method.invoke(wifimanager);
                    System.out.println("actualState: " + actual + "\n" + "Diagnosing: ");

                    // As in getSendHelp, error stays true unless Wi-Fi is both connected and
                    // enabled.
                    if (mWifi != null && mWifi.isConnected() && wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        final String network = wifimanager.getConnectionInfo().getSSID().equals("<unknown ssid>") ? "a network" : "network \"" + wifimanager.getConnectionInfo().getSSID() + "\"";
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                        .setMessage("This device is on " + network + ", receiving from following IP's: " + SendService.getLocalIpPrefix() + "*. Check if the sending device is on this network and listen again.")
                                        .setPositiveButton("Ok", null)
                                        .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                        .setMessage("Make sure the sending device is still sending and try to restart sending again.")
                                                        .setPositiveButton("Ok", null)
                                                        .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                                        .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                        .setPositiveButton("Ok", null).show();
                                                            }
                                                        }).show();
                                            }
                                        }).show();
                            }
                        });
                        System.out.println("This device is on network " + network + ", sending to following IP's: " + SendService.getLocalIpPrefix() + "*. Check if the sending device is on this network and listen again.");
                        error = false;
                    }
                    // State 13 is checked even when a network was found, so both dialogs can
                    // appear.
                    if (error == true || actual == 13) {
                        if (actual != 13 && SendService.findArpPeerAddress().equals("") == false) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                            .setMessage("Looks like your device is connected via USB-tethering to another device. Make sure this is the sending device and try again or disable USB-tethering and use another method.")
                                            .setPositiveButton("Ok", null)
                                            .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                            .setMessage("Make sure the sending device is still sending and try to restart sending again.")
                                                            .setPositiveButton("Ok", null)
                                                            .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                                            .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                            .setPositiveButton("Ok", null).show();
                                                                }
                                                            }).show();
                                                }
                                            }).show();
                                }
                            });
                            System.out.println("Looks like your device is connected via USB-tethering to another device. Make sure this is the sending device and try again or disable USB-tethering and use another method.");
                        } else if (actual == 13) {
                            // Host discovery runs on this worker thread, not on the UI thread.
                            final int size = SendService.listReachableHosts().size();
                            if (size > 0) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                .setMessage("This device is a hotspot, " + size + " device(s) were found on this hotspot. Make sure the sending device is one of them and try again.")
                                                .setPositiveButton("Ok", null)
                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                                .setMessage("Make sure the sending device is still sending and try to restart sending again.")
                                                                .setPositiveButton("Ok", null)
                                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                                                .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                                .setPositiveButton("Ok", null).show();
                                                                    }
                                                                }).show();
                                                    }
                                                }).show();
                                    }
                                });
                                System.out.println("This device is a hotspot, " + size + " device(s) were found on this hotspot. Make sure the sending device is one of them and try again.");
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                .setMessage("This device is a hotspot, but no devices are connected! Connect the sending device to the hotspot or disable the hotspot and try again.")
                                                .setPositiveButton("Ok", null)
                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                                .setMessage("Make sure the sending device is still sending and try to restart sending again.")
                                                                .setPositiveButton("Ok", null)
                                                                .setNegativeButton("Not working", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                                                                .setMessage("We're sorry, no other solutions found. You can always try using another method, checking if sender and receiver have the same version of Local Share or contacting the developers.")
                                                                                .setPositiveButton("Ok", null).show();
                                                                    }
                                                                }).show();
                                                    }
                                                }).show();
                                    }
                                });
                                System.out.println("This device is a hotspot, but no devices are connected! Connect the sending device to the hotspot or disable the hotspot and try again.");
                            }
                        } else if (error == true) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                            .setMessage("This device is not connected to any other device. Try using a method below to connect to the sending device and try again.\n\nConnecting Methods:\n- Use the same network\n- Use a hotspot\n- Use USB-tethering")
                                            .setPositiveButton("Ok", null).show();
                                }
                            });
                            System.out.println("This device is not connected to any other device. Try using a method below to connect to the sending device and try again.\n\nConnecting ethods:\n- Use the same network\n- Use a hotspot\n- Use USB-tethering");
                        }
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(MainActivity.this).setTitle("Receive Help")
                                    .setMessage("We're sorry, an error occured while checking settings.")
                                    .setPositiveButton("Ok", null).show();
                        }
                    });
                    System.out.println("We're sorry, an error occured while checking settings.");
                }
                // Dismissed on both the normal path and the exception path.
                p.dismiss();
            }
        }).start();
    }

    /**
     * Settings menu handler. Before a transfer it opens SettingsActivity with request code 1234,
     * the same code as the file picker; onActivityResult ignores a result that carries no data.
     * During a transfer with transferMode 0, it only hides the item and retitles the bar.
     * Otherwise it asks for confirmation and then raises the stop flags of both services at once.
     */
    public void openSettings(final MenuItem item) {
        if (transferStarted) {
            if (transferMode == 0) {
                item.setVisible(false);
                getDelegate().getSupportActionBar().setTitle("Return to main screen");
            } else {
                new AlertDialog.Builder(MainActivity.this).setTitle("Warning")
                        .setMessage("Do you really want to stop all actions?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both services' flags are set whichever transfer is running. The
                                // red "Stopped" text is also checked by the send poller, so the
                                // poller does not overwrite it.
                                SendService.stopped = true;
                                ReceiveService.cancelled = true;
                                SendService.sending = false;
                                speedText.setText("Stopped");
                                speedText.setTextColor(Color.RED);
                                item.setVisible(false);
                                getDelegate().getSupportActionBar().setTitle("Return to main screen");
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        } else runOnUiThread(new Runnable() {
            public void run() {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(i, 1234);
            }
        });
    }

    /**
     * Starts discovery. The buttons are disabled and a toast shown on the UI thread, then a worker
     * thread builds the PackageDiscovery session. If it is ready, the list is cleared, the waiting
     * screen appears, the packages already found are added, and the thread polls every 20 ms for
     * more until the session stops. Otherwise a help text and "Nothing found" appear. The buttons
     * are re-enabled only after all of this ends.
     */
    public void listen(View v) {
        runOnUiThread(new Runnable() {
            public void run() {
                Context context = getApplicationContext();
                CharSequence text = "Listening...";
                int duration = Toast.LENGTH_SHORT;
                Button button = (Button) findViewById(R.id.button);
                Button button3 = (Button) findViewById(R.id.button3);
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                button.setEnabled(false);
                button3.setEnabled(false);
            }
        });
        new Thread(new Runnable() {
            public final void run() {
                try {
                    session = new PackageDiscovery();
                    if (session.ready) {
                        // Same clearing pattern as backOnListening: the count is fixed first, and
                        // each posted runnable removes row 0.
                        final int size = adapter.getCount();
                        if (size != 0) {
                            for (int i = 0; i < size; i++) {
                                runOnUiThread(new Runnable() {
                                    public final void run() {
                                        adapter.removeItem((FileItem) adapter.getItem(0));
                                    }
                                });
                            }
                        }
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                adapter.notifyDataSetChanged();
                                startScreen.setVisibility(View.GONE);
                                waitingScreen.setVisibility(View.VISIBLE);
                            }
                        });
                        // session.progress counts the packages already shown. It is both the next
                        // package index and that package's row position, and it is advanced only
                        // inside the posted runnable.
                        for (int i = 0; i < session.completePackages.size(); i++) {
                            addingItem = true;
                            final FileItem item = new FileItem(session.completePackages.get(i).name, "#Files: " + session.completePackages.get(i).getFileNames().length, session.completePackages.get(i).encryption);
                            runOnUiThread(new Runnable() {
                                public final void run() {
                                    adapter.add(item);
                                    // Opens the package at once if first_package is on, if
                                    // open_from_sender is on and the package name equals
                                    // open_sender, or if receive_id_auto is on and the open_id
                                    // text maps through parsePort to this package's port. The
                                    // click is simulated at row session.progress, which is this
                                    // package's position before the increment.
                                    if (prefs.getBoolean("first_package", false) ||
                                            (prefs.getBoolean("open_from_sender", false) && item.name.equals(prefs.getString("open_sender", "User 123"))) ||
                                            (prefs.getBoolean("receive_id_auto", false) && parsePort(prefs.getString("open_id", "10000")) == session.completePackages.get(session.progress).port)) {
                                        fileListView.performItemClick(fileListView, session.progress, adapter.getItemId(session.progress));
                                    }
                                    session.progress++;
                                    addingItem = false;
                                }
                            });
                        }
                        // Polls the session for packages that arrive after the first batch; the
                        // loop ends once the session's stopped flag is set, for example by
                        // backOnListening or by navigating back.
                        while (!session.stopped) {
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                            }
                            // A new package is appended only when no add is pending, the list is
                            // non-empty and shows package rows, and the session has packages
                            // beyond session.progress. While an accepted package's files are
                            // listed, new arrivals wait.
                            if (addingItem == false && adapter.getCount() != 0 && !adapter.getItem(0).subtitle.equals("") && session.completePackages.size() > session.progress) {
                                addingItem = true;
                                runOnUiThread(new Runnable() {
                                    public final void run() {
                                        FileItem item = new FileItem(session.completePackages.get(session.progress).name, "#Files: " + session.completePackages.get(session.progress).getFileNames().length, session.completePackages.get(session.progress).encryption);
                                        adapter.add(item);
                                        // Later adds check only the sender and id preferences;
                                        // first_package applies only to the initial batch.
                                        if ((prefs.getBoolean("open_from_sender", false) && item.name.equals(prefs.getString("open_sender", "User 123"))) ||
                                                (prefs.getBoolean("receive_id_auto", false) && parsePort(prefs.getString("open_id", "10000")) == session.completePackages.get(session.progress).port))
                                            fileListView.performItemClick(fileListView, session.progress, adapter.getItemId(session.progress));
                                        session.progress++;
                                        adapter.notifyDataSetChanged();
                                        addingItem = false;
                                    }
                                });
                            }
                        }
                    } else runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.helpText.setVisibility(View.VISIBLE);
                            Context context = getApplicationContext();
                            CharSequence text = "Nothing found";
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        }
                    });
                    // Runs after listening ends or after discovery found nothing, returning the
                    // buttons to a usable state.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Button button = (Button) findViewById(R.id.button);
                            Button button3 = (Button) findViewById(R.id.button3);
                            button.setEnabled(true);
                            button3.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the free bytes where received files will go. The data partition's StatFs figures are
     * the fallback on old platforms and after any failure. On Lollipop and later it resolves the
     * download_path preference, or the public Downloads folder, opens a descriptor, and multiplies
     * the block size by the available blocks from fstatvfs. Example: 4096-byte blocks with
     * 1,000,000 available give 4,096,000,000 bytes.
     */
    private long getFreeSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String receivePath = prefs.getString("download_path", "Default: Download");
                // The literal default text of the preference stands for the public Downloads
                // folder, which is turned into a file URI.
                if (receivePath.equals("Default: Download")) {
                    receivePath = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).getUri().toString();
                }
                DocumentFile dir;
                try {
                    dir = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(receivePath));
                    // A missing or unusable tree falls back to the Downloads folder.
                    if (!dir.exists()) {
                        throw new Exception("storage doesn't exist");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dir = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                }
                Uri docUri;
                try {
                    // A tree URI is turned into the document URI of its root so it can be opened.
                    // getTreeDocumentId throws for other URIs, which are then used as they are.
                    docUri = DocumentsContract.buildDocumentUriUsingTree(dir.getUri(), DocumentsContract.getTreeDocumentId(dir.getUri()));
                } catch (Exception e) {
                    docUri = dir.getUri();
                }
                try (ParcelFileDescriptor pifd = getContentResolver().openFileDescriptor(docUri, "r")) {
                    assert pifd != null;
                    StructStatVfs stat = Os.fstatvfs(pifd.getFileDescriptor());
                    return stat.f_bsize * stat.f_bavail;
                } catch (Exception e) {
                    return blockSize * availableBlocks;
                }

            } else {
                return blockSize * availableBlocks;
            }
        } catch (Exception e) {
            return blockSize * availableBlocks;
        }
    }

    /**
     * Receives the package accepted in session. It links ReceiveService.progressBytes to
     * session.fileOffsets, estimates the space needed, and asks before going on if that looks
     * short. A worker thread then switches to the progress screen, configures ReceiveService's
     * static fields, starts it as a foreground service, and polls its progress every 250 ms until
     * it fails or finishes storing. It is refused with a toast while transferMode marks a receive
     * as running.
     */
    public void receiveFiles(View v) {
        if (!(transferMode == 2 || transferMode == 3)) {
            // This shares the session's array, so the service's updates are what the poller below
            // reads. With n files, index n holds the total bytes received, index 2n+1 is the
            // divisor of the total bar, and the last element is shown as the total.
            ReceiveService.progressBytes = session.fileOffsets;
            long required = 0;
            boolean directStore = prefs.getBoolean("direct_store", false);
            for(int i = 0;i<session.fileNames.length;i++) {
                // Each file needs its size once when stored directly, and twice otherwise or when
                // it is a directory archive. Example: a 10 MB file and a 4 MB "x.dir.zip" need 10
                // + 8 = 18 MB with direct_store on, and 20 + 8 = 28 MB with it off.
                required += (directStore && !session.fileNames[i].contains(".dir.zip")) ? session.fileSizes[i] : session.fileSizes[i] * 2;
            }
            if (getFreeSpace() < required) {
                spaceChoice = 0;
                // The builder is created on the calling thread but shown on the UI thread; the
                // answer comes back only through spaceChoice.
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.setMessage("You might not have enough available space to receive this package completely. Proceed?")
                                .setTitle("Not enough space");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                spaceChoice = 1;
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                spaceChoice = 2;
                            }
                        });
                        // Button clicks set 1 or 2 before the dialog is dismissed, so this
                        // listener only turns an untouched 0 into 3, for back or outside taps.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(spaceChoice == 0) spaceChoice = 3;
                            }
                        });
                        builder.show();
                    }
                });
            } else spaceChoice = 1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Busy-waits in 1 ms steps on the worker thread until the dialog or the
                    // ample-space path sets a choice.
                    while(spaceChoice == 0) {
                        try{
                            Thread.sleep(1);
                        } catch(Exception e) {}
                    }
                    if(spaceChoice != 1) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.enterTransferMode();
                            waitingScreen.setVisibility(View.GONE);
                            progressScreen.setVisibility(View.VISIBLE);
                            transferStarted = true;
                            menu.getItem(0).setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.stopsign));
                            if (speedText.getCurrentTextColor() == Color.RED)
                                speedText.setTextColor(MainActivity.savedTextColor);
                            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        }
                    });
                    // All handoff fields are assigned before the service starts. succeeded and
                    // storingFinished are reset because the poll loop below runs while succeeded
                    // is true and storingFinished is false.
                    ReceiveService.cancelled = false;
                    ReceiveService.hostAddress = session.host;
                    ReceiveService.succeeded = true;
                    ReceiveService.storingFinished = false;
                    ReceiveService.mode = session.encryption;
                    ReceiveService.fileNames = session.fileNames;
                    ReceiveService.fileSizes = session.fileSizes;
                    ReceiveService.port = session.port;
                    Intent serviceIntent = new Intent(getApplicationContext(), ReceiveService.class);
                    serviceIntent.putExtra("inputExtra", "Starting");
                    ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
                    // ls keeps the byte count and the time of the last sample for the speed
                    // figure; an array lets the posted runnables update it.
                    long[] ls = {ReceiveService.progressBytes[ReceiveService.fileNames.length], System.currentTimeMillis()};
                    while (ReceiveService.succeeded && !ReceiveService.storingFinished) {
                        try {
                            Thread.sleep(250);
                        } catch (Exception e) {
                        }
                        for (int i2 = 0; i2 < ReceiveService.fileSizes.length; i2++) {
                            // Row i2 is file i2 because the rows were rebuilt from
                            // session.fileNames in order after accepting.
                            FileItem temp1 = adapter.getItem(i2);
                            temp1.bytesDone = ReceiveService.progressBytes[i2];
                            // Status follows bytesDone: above 0 means receiving, -1 means stored,
                            // and a value equal to the size means all bytes arrived and storing is
                            // under way. The last test wins when two apply.
                            if (temp1.bytesDone > 0)
                                temp1.status = "Receiving...";
                            if (temp1.bytesDone == -1) temp1.status = "Stored";
                            if (temp1.bytesDone == temp1.size)
                                temp1.status = "Storing...";
                        }
                        runOnUiThread(new Runnable() {
                            public final void run() {
                                adapter.notifyDataSetChanged();
                                try {
                                    // Any exception in these updates, such as a zero divisor
                                    // before the totals exist or two samples in the same
                                    // millisecond, is swallowed, and the next sample tries again.
                                    totalProgressBar.setProgress((int) (ReceiveService.progressBytes[ReceiveService.fileSizes.length] * 100 / ReceiveService.progressBytes[ReceiveService.fileSizes.length * 2 + 1]));
                                    progressText.setText(formatSize(ReceiveService.progressBytes[ReceiveService.fileNames.length], sizeTier(ReceiveService.progressBytes[ReceiveService.progressBytes.length - 1])) + "/" + formatSize(ReceiveService.progressBytes[ReceiveService.progressBytes.length - 1], 0));
                                    // Speed is the bytes since the last sample scaled to one
                                    // second. Example: 500,000 bytes over 250 ms gives 500,000 *
                                    // 1000 / 250 = 2,000,000, shown as "2.0 MB/s".
                                    speedText.setText(formatSize((ReceiveService.progressBytes[ReceiveService.fileNames.length] - ls[0]) * 1000L / (System.currentTimeMillis() - ls[1]), 0) + "/s");
                                    ls[1] = System.currentTimeMillis();
                                    ls[0] = ReceiveService.progressBytes[ReceiveService.fileNames.length];
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // On failure the service's status text is shown in red, after saving
                            // the current colour so a later receive can restore it.
                            if (ReceiveService.succeeded) speedText.setText("Done");
                            else {
                                speedText.setText(ReceiveService.status);
                                if (speedText.getCurrentTextColor() != Color.RED)
                                    MainActivity.savedTextColor = speedText.getCurrentTextColor();
                                speedText.setTextColor(Color.RED);
                            }
                            // The stop item is hidden and the bar retitled, since the transfer can
                            // no longer be stopped.
                            menu.getItem(0).setVisible(false);
                            getDelegate().getSupportActionBar().setTitle("Return to main screen");
                        }
                    });
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Already receiving files!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends every row, and is refused with a toast while transferMode marks a send as running. A
     * worker thread builds parallel arrays of names, sizes and streams, gets the progress array
     * from SendService.computeTotals, switches to the progress screen and starts a poller thread.
     * Only then are the static handoff fields set and SendService started in the foreground.
     */
    public void sendFiles(View v) {
        if (!(transferMode == 1 || transferMode == 3)) {
            // Raised before the worker runs, so the poller's loop condition already holds when it
            // starts.
            SendService.sending = true;
            new Thread(new Runnable() {
                boolean switchItem = false;
                public final void run() {
                    if (adapter.getCount() == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, "No files to send!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    try {
                        String[] names = new String[adapter.getCount()];
                        InputStream[] streams = new InputStream[names.length];
                        long[] sizes = new long[names.length];
                        for (int i = 0; i < names.length; i++) {
                            // Directory rows named "DIR: photos" are sent as "photos.dir.zip", the
                            // suffix that getView turns back into a DIR label. Their stream is
                            // null; the row itself, with its documents, is passed in fileEntries.
                            names[i] = adapter.getItem(i).name.startsWith("DIR: ") ? (adapter.getItem(i).name.substring(5) + ".dir.zip") : adapter.getItem(i).name;
                            sizes[i] = adapter.getItem(i).size;
                            streams[i] = adapter.getItem(i).stream;
                        }
                        System.out.println("Starting to send");
                        sendProgress = SendService.computeTotals(names, sizes);
                        SendService.progress = sendProgress;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.enterTransferMode();
                                startScreen.setVisibility(View.GONE);
                                progressScreen.setVisibility(View.VISIBLE);
                                helpSendingText.setVisibility(View.VISIBLE);
                                transferStarted = true;
                                menu.getItem(0).setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.stopsign));
                                getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            }
                        });
                        new Thread(new Runnable() {
                            public final void run() {
                                // ls starts 5 ms in the past so the first speed sample never
                                // divides by zero; later samples guard against a zero interval
                                // directly.
                                long[] ls = {SendService.progress[names.length], System.currentTimeMillis() - 5};
                                while (SendService.sending == true) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception e) {
                                    }
                                    // The poller quits without a final update when closeMode is 2
                                    // or when the progress screen is no longer visible.
                                    if (closeMode == 2) return;
                                    if (progressScreen.getVisibility() != View.VISIBLE) return;
                                    for (int i = 0; i < names.length; i++) {
                                        FileItem temp1 = adapter.getItem(i);
                                        temp1.bytesDone = SendService.progress[i];
                                        if (temp1.bytesDone > 0) {
                                            temp1.status = "Sending...";
                                            // The first time any file shows progress, the up arrow
                                            // is hidden; switchItem keeps this from repeating.
                                            if (!switchItem) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                                    }
                                                });
                                                switchItem = true;
                                            }
                                        }
                                        // A file counts as sent when bytesDone reaches its size.
                                        if (temp1.bytesDone == temp1.size) temp1.status = "Sent";
                                    }
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                            // Total bar: bytes sent overall times 100, divided by
                                            // the total at index 2n+1. Example: 3,000,000 of
                                            // 12,000,000 gives 25.
                                            totalProgressBar.setProgress((int) (SendService.progress[sizes.length] * 100 / SendService.progress[sizes.length * 2 + 1]));
                                            progressText.setText(formatSize(SendService.progress[names.length], sizeTier(SendService.progress[SendService.progress.length - 1])) + "/" + formatSize(SendService.progress[SendService.progress.length - 1], 0));
                                            // A red "Stopped" text set by openSettings is left as
                                            // it is.
                                            if (!speedText.getText().equals("Stopped"))
                                                speedText.setText(formatSize((SendService.progress[names.length] - ls[0]) * 1000L / ((System.currentTimeMillis() - ls[1]) == 0L ? 1 : (System.currentTimeMillis() - ls[1])), 0) + "/s");
                                            // While nothing has been sent, the speed reads
                                            // "Waiting..." and the sending help stays visible; the
                                            // first bytes hide it.
                                            if (SendService.progress[names.length] == 0 && !speedText.getText().equals("Stopped")) {
                                                speedText.setText("Waiting...");
                                            } else {
                                                helpSendingText.setVisibility(View.GONE);
                                            }
                                            ls[1] = System.currentTimeMillis();
                                            ls[0] = SendService.progress[names.length];
                                        }
                                    });
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // After the loop ends, a "Done sending" status shows
                                        // "Done". Any other status shows "Error" unless the user
                                        // stopped the transfer. In both cases the stop item is
                                        // hidden.
                                        if (SendService.status.equals("Done sending")) {
                                            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                            speedText.setText("Done");
                                            menu.getItem(0).setVisible(false);
                                            getDelegate().getSupportActionBar().setTitle("Return to main screen");
                                        } else if (!speedText.getText().equals("Stopped")) {
                                            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                            menu.getItem(0).setVisible(false);
                                            getDelegate().getSupportActionBar().setTitle("Return to main screen");
                                            speedText.setText("Error");
                                        }
                                    }
                                });
                            }
                        }).start();
                        System.out.println("Started sending");
                        // These static fields are the handoff to SendService, and all are set
                        // before its start intent is sent.
                        SendService.fileNames = names;
                        SendService.fileSizes = sizes;
                        SendService.streams = streams;
                        SendService.stopped = false;
                        SendService.fileEntries = MainActivity.this.adapter.items.toArray(new FileItem[]{});
                        Intent serviceIntent = new Intent(getApplicationContext(), SendService.class);
                        serviceIntent.putExtra("inputExtra", "Starting");
                        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Already sending files!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Starts listening automatically when the startup_listen preference is on, except when the
     * activity was relaunched from back or up, which set usedReturn.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("usedReturn", false) == true) return;
        if (!(prefs.getBoolean("startup_listen", false) == true)) return;
        listen(null);
    }

    /**
     * Recreates the activity when a recreate was requested or the darkmode preference no longer
     * matches the applied theme. It then advances closeMode: 1 or 2 become 0, and 0 or 3 become 3.
     */
    @Override
    public void onStart() {
        if (recreateRequested) {
            recreateRequested = false;
            recreate();
        }
        recreateRequested = false;
        boolean darkMode = prefs.getBoolean("darkmode", false);
        if ((darkMode && themeIndex == 0) || (!darkMode && themeIndex == 1)) {
            recreate();
        }
        if (closeMode == 1 || closeMode == 2) {
            closeMode = 0;
        } else closeMode = 3;
        super.onStart();
    }

    /**
     * Counterpart of onStart for closeMode: 3 becomes 0 and 0 becomes 1. After a normal start and
     * stop the value is therefore 1, which onCreate's stop handling reads.
     */
    @Override
    public void onStop() {
        if (closeMode == 3) closeMode = 0;
        else if (closeMode == 0) closeMode = 1;
        super.onStop();
    }

    /**
     * Order matters here. Preferences and securityMode are read first, the theme is applied before
     * super.onCreate so the views pick it up, and a stop request from the intent is handled before
     * any view exists. Then the views, the adapter and its click handler are set up, permissions
     * are checked on a background thread, and files shared from other apps are turned into rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        transferStarted = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        securityMode = 0;
        if (prefs.getString("security", "None").equals("Password Authorization"))
            securityMode = 1;
        else if (prefs.getString("security", "None").equals("AES File Encryption"))
            securityMode = 2;
        System.out.println("security: " + securityMode);
        System.out.println("recreating");
        if (prefs.getBoolean("darkmode", false)) {
            setTheme(R.style.DarkAppTheme);
            themeIndex = 1;
        } else {
            setTheme(R.style.AppTheme);
            themeIndex = 0;
        }
        Bundle b = getIntent().getExtras();
        // A closeApp extra of 1 stops sending, and any other non-zero value stops receiving. Each
        // clears its part of transferMode; for example, 3 becomes 2 after the send is stopped.
        if (!(b == null || b.getInt("closeApp", 0) == 0)) {
            if (b.getInt("closeApp", 0) == 1) { //Stop send
                SendService.stopped = true;
                SendService.status = "Canceled";
                stopService(new Intent(this, SendService.class));
                if(transferMode == 1) transferMode = 0;
                if(transferMode == 3) transferMode = 2;
            } else { //Stop receive
                ReceiveService.status = "Canceled";
                ReceiveService.cancelled = true;
                stopService(new Intent(this, ReceiveService.class));
                if(transferMode == 2) transferMode = 0;
                if(transferMode == 3) transferMode = 1;
            }
            // With no transfer left and closeMode still 2, the task is sent to the back, the
            // affinity finished, and the process ended; return skips the rest of setup.
            if (transferMode == 0 && closeMode == 2) {
                moveTaskToBack(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    finishAffinity();
                System.exit(0);
                return;
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to the text "Name" on devices without a Bluetooth adapter.
        bluetoothName = BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getName() : "Name";
        getDelegate().getSupportActionBar().setHomeButtonEnabled(true);
        totalSizeText = (TextView) findViewById(R.id.total_size);
        fileCountText = (TextView) findViewById(R.id.filecount);
        totalProgressBar = (ProgressBar) findViewById(R.id.total_progress);
        speedText = (TextView) findViewById(R.id.speed);
        receiveButton = (Button) findViewById(R.id.receiveButton);

        progressText = (TextView) findViewById(R.id.progress_text);
        progressScreen = (RelativeLayout) findViewById(R.id.ProgressScreen);
        startScreen = (RelativeLayout) findViewById(R.id.StartScreen);
        fileListView = (ListView) findViewById(R.id.listView);
        helpText = (TextView) findViewById(R.id.help);
        helpSendingText = (TextView) findViewById(R.id.help_sending);

        ArrayList<FileItem> items = new ArrayList<>();
        adapter = new FileListAdapter(this, items);
        fileListView.setAdapter(adapter);
        // Package rows, which have a subtitle, are accepted here according to their encryption
        // value; file rows can only be opened once stored. position doubles as the package index,
        // which holds because package rows are added in completePackages order.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (!adapter.getItem(position).subtitle.equals("")) {
                    // Encryption 1 asks for a password and checks it with the sender before
                    // accepting. On a new thread it opens a socket to the package host and port,
                    // reads one line of two comma-separated fields, answers with
                    // CryptoUtil.encodeChunks of the password and those fields, and reads the
                    // verdict line, where "0" means wrong. The socket is kept in
                    // ReceiveService.socket.
                    if (session.completePackages.get(position).encryption == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Enter password");
                                final EditText input = new EditText(MainActivity.this);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                builder.setView(input);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String password = input.getText().toString();
                                                try {
                                                    System.out.println("socket");
                                                    ReceiveService.socket = new Socket(session.completePackages.get(position).host, session.completePackages.get(position).port);
                                                    System.out.println("connecting socket");
                                                    OutputStream os = ReceiveService.socket.getOutputStream();
                                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os);
                                                    // Reads during the exchange give up after 3 seconds.
                                                    // A correct password resets the timeout to 0, so
                                                    // later reads on the kept socket wait indefinitely.
                                                    ReceiveService.socket.setSoTimeout(3000);
                                                    InputStream is = ReceiveService.socket.getInputStream();
                                                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                                    System.out.println("streams ready");
                                                    String temp = reader.readLine().replace("\n", "");
                                                    System.out.println("read: " + temp);
                                                    // The first field is parsed as an int and the second
                                                    // as a BigInteger; a malformed line throws and ends
                                                    // in the error toast path.
                                                    String temp2 = CryptoUtil.encodeChunks(password, Integer.parseInt(temp.split(",")[0]), new BigInteger(temp.split(",")[1])) + "\n";
                                                    outputStreamWriter.write(temp2);
                                                    outputStreamWriter.flush();
                                                    System.out.println("written back");
                                                    temp = reader.readLine().replace("\n", "");
                                                    if (temp.equals("0")) {
                                                        System.out.println("Wrong password");
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(MainActivity.this, "Wrong password", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                        // On a wrong password the streams and the socket are
                                                        // closed individually, each ignoring its own
                                                        // failure.
                                                        try {is.close();} catch (Exception e) {}
                                                        try {os.close();} catch (Exception e) {}
                                                        try {ReceiveService.socket.close();} catch (Exception e) {}
                                                        return;
                                                    } else if (temp.equals("1")) {
                                                        ReceiveService.socket.setSoTimeout(0);
                                                        System.out.println("Correct password");
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(MainActivity.this, "Correct password", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    try {ReceiveService.socket.close();} catch (Exception e1) {}
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(MainActivity.this, "Error while checking password", Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    return;
                                                }
                                                // Accepting runs on a further thread. On success the
                                                // rows are replaced by the package's files and
                                                // receiving starts at once, without consulting
                                                // confirmation_needed as the other branches do.
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        if (session.acceptPackage(session.completePackages.get(position))) {
                                                            int size2 = adapter.getCount();
                                                            if (size2 != 0) {
                                                                for (int i = 0; i < size2; i++) {
                                                                    runOnUiThread(new Runnable() {
                                                                        public final void run() {
                                                                            adapter.removeItem((FileItem) adapter.getItem(0));
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                            for (int i = 0; i < session.fileNames.length; i++) {
                                                                final int finali = i;
                                                                runOnUiThread(new Runnable() {
                                                                    public final void run() {
                                                                        // A zero-size file is still listed after the
                                                                        // warning.
                                                                        if (session.fileSizes[finali] == 0) {
                                                                            Toast.makeText(MainActivity.this, "Error: Cannot receive empty file!", Toast.LENGTH_LONG).show();
                                                                        }
                                                                        // A null stream keeps the FileItem constructor from
                                                                        // wrapping anything, so the row carries only a name
                                                                        // and a size.
                                                                        adapter.add(new FileItem(session.fileNames[finali], null, session.fileSizes[finali]));
                                                                    }
                                                                });
                                                            }
                                                            runOnUiThread(new Runnable() {
                                                                public final void run() {
                                                                    receiveButton.setVisibility(View.VISIBLE);
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                            });
                                                            receiveFiles(null);
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                public final void run() {
                                                                    Toast.makeText(MainActivity.this, "Error while preparing data", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }).start();
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }

                        });
                    } else if (session.completePackages.get(position).encryption == 2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Enter password");
                                final EditText input = new EditText(MainActivity.this);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                builder.setView(input);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Encryption 2 keeps the normalized key on
                                        // ReceiveService.password and accepts inside the click, on
                                        // the UI thread, with no exchange with the sender.
                                        ReceiveService.password = EncryptedOutputStream.normalizeKey(input.getText().toString());
                                        if (session.acceptPackage(session.completePackages.get(position))) {
                                            int size2 = adapter.getCount();
                                            if (size2 != 0) {
                                                for (int i = 0; i < size2; i++) {
                                                    runOnUiThread(new Runnable() {
                                                        public final void run() {
                                                            adapter.removeItem((FileItem) adapter.getItem(0));
                                                        }
                                                    });
                                                }
                                            }
                                            for (int i = 0; i < session.fileNames.length; i++) {
                                                final int finali = i;
                                                runOnUiThread(new Runnable() {
                                                    public final void run() {
                                                        if (session.fileSizes[finali] == 0) {
                                                            Toast.makeText(getApplicationContext(), "Error: Cannot receive empty file!", Toast.LENGTH_LONG).show();
                                                        }
                                                        adapter.add(new FileItem(session.fileNames[finali], null, session.fileSizes[finali]));
                                                    }
                                                });
                                            }
                                            runOnUiThread(new Runnable() {
                                                public final void run() {
                                                    receiveButton.setVisibility(View.VISIBLE);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                            // With confirmation_needed at its default of true, the
                                            // rows wait with the receive button shown; receiving
                                            // starts here only when the preference is off.
                                            if (!prefs.getBoolean("confirmation_needed", true)) receiveFiles(null);
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                public final void run() {
                                                    Toast.makeText(getApplicationContext(), "Error while preparing data", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }

                        });
                    } else {
                        // Unencrypted packages are accepted right away on the UI thread.
                        if (session.acceptPackage(session.completePackages.get(position))) {
                            int size2 = adapter.getCount();
                            if (size2 != 0) {
                                for (int i = 0; i < size2; i++) {
                                    runOnUiThread(new Runnable() {
                                        public final void run() {
                                            adapter.removeItem((FileItem) adapter.getItem(0));
                                        }
                                    });
                                }
                            }
                            for (int i = 0; i < session.fileNames.length; i++) {
                                final int finali = i;
                                runOnUiThread(new Runnable() {
                                    public final void run() {
                                        if (session.fileSizes[finali] == 0) {
                                            Toast.makeText(getApplicationContext(), "Error: Cannot receive empty file!", Toast.LENGTH_LONG).show();
                                        }
                                        adapter.add(new FileItem(session.fileNames[finali], null, session.fileSizes[finali]));
                                    }
                                });
                            }
                            runOnUiThread(new Runnable() {
                                public final void run() {
                                    receiveButton.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            if (!prefs.getBoolean("confirmation_needed", true)) receiveFiles(null);
                        } else {
                            runOnUiThread(new Runnable() {
                                public final void run() {
                                    Toast.makeText(getApplicationContext(), "Error while preparing data", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else {
                    // A file row offers to open the file only when its status is "Stored";
                    // received directory archives are skipped.
                    FileItem temp = adapter.getItem(position);
                    if (temp.status.equals("Stored")) {
                        if (temp.name.endsWith(".dir.zip")) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(adapter.getItem(position).name)
                                .setMessage("Do you want to open this file?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // fileUris is indexed by row, matching the file order
                                            // of the rows. The path is turned into a FileProvider
                                            // URI under the app's ".provider" authority so another
                                            // app can read it.
                                            Uri newUri = ReceiveService.fileUris[position];
                                            String filePath = newUri.getPath();
                                            try {
                                                newUri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", new File(newUri.getPath()));
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                String type = null;
                                                if (filePath.toString().contains(".doc") || filePath.toString().contains(".docx")) {
                                                    // Word document
                                                    type = "application/msword";
                                                } else if (filePath.toString().contains(".pdf")) {
                                                    // PDF file
                                                    type = "application/pdf";
                                                } else if (filePath.toString().contains(".ppt") || filePath.toString().contains(".pptx")) {
                                                    // Powerpoint file
                                                    type = "application/vnd.ms-powerpoint";
                                                } else if (filePath.toString().contains(".xls") || filePath.toString().contains(".xlsx")) {
                                                    // Excel file
                                                    type = "application/vnd.ms-excel";
                                                } else if (filePath.toString().contains(".zip")) {
                                                    // ZIP file
                                                    type = "application/zip";
                                                } else if (filePath.toString().contains(".rar")) {
                                                    // RAR file
                                                    type = "application/x-rar-compressed";
                                                } else if (filePath.toString().contains(".rtf")) {
                                                    // RTF file
                                                    type = "application/rtf";
                                                } else if (filePath.toString().contains(".wav") || filePath.toString().contains(".mp3")) {
                                                    // Audio file
                                                    type = "audio/x-wav";
                                                } else if (filePath.toString().contains(".gif")) {
                                                    // GIF file
                                                    type = "image/gif";
                                                } else if (filePath.toString().contains(".jpg") || filePath.toString().contains(".jpeg") || filePath.toString().contains(".png")) {
                                                    // Image file
                                                    type = "image/jpeg";
                                                } else if (filePath.toString().contains(".txt")) {
                                                    // Text file
                                                    type = "text/plain";
                                                } else if (filePath.toString().contains(".3gp") || filePath.toString().contains(".mpg") ||
                                                        filePath.toString().contains(".mpeg") || filePath.toString().contains(".mpe") || filePath.toString().contains(".mp4") || filePath.toString().contains(".avi")) {
                                                    // Video files
                                                    type = "video/*";
                                                } else {
                                                    // Unknown type, let the user choose an application
                                                    type = "*/*";
                                                }
                                                intent.setDataAndType(newUri, type);
                                                // The read grant lets the viewing app open the
                                                // provider URI. If no app handles the type, an
                                                // ActivityNotFoundException is raised and reported
                                                // by the toast below.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(MainActivity.this, "No application found which can open the file", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            try {
                                                Toast.makeText(MainActivity.this, "Unable to open file", Toast.LENGTH_LONG).show();
                                            } catch (Exception ce) {
                                            }
                                        }

                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                }

            }
        });
        waitingScreen = (LinearLayout) findViewById(R.id.WaitingScreen);
        // Checks the required permissions off the UI thread. Below Marshmallow nothing is
        // collected, so the all-granted path runs. When nothing is missing,
        // onRequestPermissionsResult is called directly with grant codes of 0, the value of
        // PERMISSION_GRANTED, which pass its check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MainActivity activity = MainActivity.this;
                List<String> missing = new ArrayList<>();
                for(String perm : requiredPermissions) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
                        missing.add(perm);
                }
                if(missing.isEmpty()) { // No permissions missing
                    int[] grants = new int[requiredPermissions.length];
                    Arrays.fill(grants, 0);
                    activity.onRequestPermissionsResult(1, requiredPermissions, grants);
                } else {
                    final String[] permStrings = missing.toArray(new String[missing.size()]);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        activity.requestPermissions(permStrings, 1);
                }

            }
        }).start();

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A single shared file becomes one row. The name and size come from the provider, and a
        // zero-size file is refused with a toast.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri s = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (s != null) {
                try {
                    final FileItem item = new FileItem(getFileName(s), getContentResolver().openInputStream(s), Long.valueOf(getFileSize(s)));
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            if (item.size == 0) {
                                Toast.makeText(getApplicationContext(), "Empty files can't be send!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            adapter.add(item);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Several shared files are loaded on a worker thread behind a progress dialog, since
            // each needs provider queries and an opened stream.
            final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading files...  0/" + uris.size(), true);
                new Thread(new Runnable() {
                    public void run() {
                        // Time of the last empty-file toast, set 2 s in the past so the first
                        // toast shows. Within 2 s of a toast, further empty files are skipped
                        // silently.
                        long[] ls = {System.currentTimeMillis() - 2000};
                        int index = 0;
                        for (final Uri s : uris) {
                            index++;
                            if (s != null) {
                                try {
                                    final FileItem item = new FileItem(getFileName(s), getContentResolver().openInputStream(s), Long.valueOf(getFileSize(s)));
                                    if (item.size == 0) {
                                        if (System.currentTimeMillis() - ls[0] < 2000) {
                                            continue;
                                        }
                                        runOnUiThread(new Runnable() {
                                            public final void run() {
                                                Toast.makeText(getApplicationContext(), "Empty files can't be send!", Toast.LENGTH_LONG).show();
                                                ls[0] = System.currentTimeMillis();
                                            }
                                        });
                                    } else {
                                        // index counts every URI, skipped ones included, so the
                                        // dialog shows how far through the list the loading is.
                                        final int finalindex = index;
                                        runOnUiThread(new Runnable() {
                                            public final void run() {
                                                adapter.add(item);
                                                progressDialog.setMessage("Loading files...  " + finalindex + "/" + uris.size());
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        progressDialog.dismiss();
                    }
                }).start();
            }
        }
        // A stop request that arrived while the activity was stopped, with closeMode 1, sends the
        // task to the back again after handling.
        if (!(b == null || b.getInt("closeApp", 0) == 0) && closeMode == 1) moveTaskToBack(true);
    }


    /**
     * Handles request code 1. The first denied permission found, scanning from the last, produces
     * a toast and finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // check if all available.
                for(int i = permissions.length - 1; i >= 0; --i) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Required permission '" + permissions[i]
                                + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                // all permissions were granted
                break;
        }
    }

    /**
     * Handles picker results; a null data intent, as from a cancelled picker, is ignored. Code
     * 1234 with ClipData adds several files on a worker thread, and without ClipData a single
     * file. Code 123 turns a picked tree into one directory row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        if (requestCode == 1234) {
            if (data.getClipData() != null) {
                final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading files...  0/" + data.getClipData().getItemCount(), true);
                new Thread(new Runnable() {
                    public void run() {
                        // Limits the empty-file toast to one per 2 s, as in the shared-files path;
                        // the first toast shows because the start time lies 2 s in the past.
                        long[] ls = {System.currentTimeMillis() - 2000};
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            try {
                                final FileItem item = new FileItem(getFileName(uri), getContentResolver().openInputStream(uri), Long.valueOf(getFileSize(uri)));
                                if (item.size == 0) {
                                    if (System.currentTimeMillis() - ls[0] >= 2000) {
                                        runOnUiThread(new Runnable() {
                                            public final void run() {
                                                Toast.makeText(getApplicationContext(), "Empty files can't be send!", Toast.LENGTH_LONG).show();
                                                ls[0] = System.currentTimeMillis();
                                            }
                                        });
                                    }
                                } else {
                                    final int loaded = i + 1;
                                    runOnUiThread(new Runnable() {
                                        public final void run() {
                                            adapter.add(item);
                                            progressDialog.setMessage("Loading files...  " + loaded + "/" + data.getClipData().getItemCount());
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        progressDialog.dismiss();
                    }
                }).start();
                return;
            }
            // Single selection: the row is built here, and the size check runs in the posted
            // runnable.
            Uri uri = data.getData();
            try {
                final FileItem item = new FileItem(getFileName(uri), getContentResolver().openInputStream(uri), Long.valueOf(getFileSize(uri)));
                runOnUiThread(new Runnable() {
                    public final void run() {
                        if (item.size == 0) {
                            Toast.makeText(getApplicationContext(), "Empty files can't be send!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        adapter.add(item);
                    }
                });
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (requestCode == 123) {
            System.out.println("Adding directory");
            // Rejects an empty tree, and a tree where any top-level entry has no name, before any
            // loading starts.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, data.getData());
            final DocumentFile[] fileList = pickedDir.listFiles();
            if (fileList == null || fileList.length <= 0) {
                Toast.makeText(this, "No files in this directory", Toast.LENGTH_LONG).show();
                return;
            }
            boolean error2 = false;
            for (DocumentFile fod : fileList) {
                if (fod.getName() == null) {
                    error2 = true;
                    break;
                }
            }
            if (error2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Local Share can't use this directory, please select another one.")
                        .setTitle("Sorry");
                builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // setFlags replaces any existing flags before the grants for reading,
                            // writing and persisting are added.
                            i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            startActivityForResult(i, 123);
                        } else {
                            CharSequence text = "Android version too low to select a directory";
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(MainActivity.this, text, duration);
                            toast.show();
                        }
                    }
                }).setNegativeButton("Return", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                builder.show();
                return;
            }
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading directory...  0%", true);
            new Thread(new Runnable() {
                public void run() {
                    // Resets the shared counters first. filesTotal of 1 keeps the percentage
                    // defined and the polling loop alive until the FileItem constructor sets the
                    // real count. The inner thread posts the percentage every 20 ms, so 3 of 12
                    // files gives 25%, and stops when all files are done or the dialog closes.
                    filesDone = 0;
                    filesTotal = 1;
                    new Thread(new Runnable() {
                        public void run() {
                            while (progressDialog.isShowing() && filesDone < filesTotal) {
                                runOnUiThread(new Runnable() {
                                    public final void run() {
                                        if (progressDialog.isShowing() && filesDone < filesTotal) {
                                            try {
                                                progressDialog.setMessage("Loading directory...  " + (int) ((float) filesDone / (float) filesTotal * 100f) + "%");
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                                try {
                                    Thread.sleep(20);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }).start();
                    // Collecting and size-measuring the whole directory happen in this
                    // constructor, on this worker thread; the row is added and the dialog
                    // dismissed only afterwards.
                    final FileItem item = new FileItem("DIR: " + pickedDir.getName(), pickedDir);
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            adapter.add(item);
                            progressDialog.dismiss();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * One list row of three kinds: a directory with its documents and entry paths, a single file
     * with an open stream, or a discovered package with a "#Files: " subtitle. bytesDone and
     * status are rewritten by the transfer pollers and read by getView.
     */
    final class FileItem {
        String subtitle = "";
        /**
         * Bytes transferred so far; -1 marks a stored file.
         */
        long bytesDone = 0L;
        public int securityType = 0;
        /**
         * Shown in the progress layout. The pollers set it to Sending, Sent, Receiving, Storing or
         * Stored.
         */
        public String status = "Waiting...";
        String name;
        public DocumentFile[] documents;
        public String[] entryNames;
        long size;
        InputStream stream;

        /**
         * Builds a directory row. collectFiles fills documents and the static fileNames, which is
         * copied right after; filesTotal is set for the loading percentage; and zipFiles reads
         * every file to measure the archive size.
         */
        public FileItem(String name, DocumentFile dir) {
            this.name = name;
            documents = collectFiles(dir);
            filesTotal = documents.length;
            entryNames = fileNames;
            size = zipFiles(documents, entryNames);
        }

        public FileItem(String name, InputStream stream, long size) {
            this.name = name;
            this.stream = stream;
            this.size = size;
            // In mode 2 the stream is wrapped, and the size is replaced by
            // DecryptedInputStream.roundUpToBlock of the raw size.
            if (securityMode == 2 && stream != null) {
                this.stream = new DecryptedInputStream(stream, DecryptedInputStream.normalizeKey(prefs.getString("password", "SGD123")));
                this.size = DecryptedInputStream.roundUpToBlock(size);
            }
        }

        /**
         * Package row: the size stays 0 and the stream null, so getView shows no remove button and
         * counts the row as a package.
         */
        public FileItem(String name, String subtitle, int securityType) {
            this.name = name;
            this.subtitle = subtitle;
            this.securityType = securityType;
        }
    }
}
