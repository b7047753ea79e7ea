/*
 * Receives a batch of files over a TCP socket and saves them into a user-chosen document tree,
 * updating a foreground notification as it goes. onStartCommand posts the notification, goes
 * foreground and starts a worker thread that runs receiveFiles. That method reads fixed-size
 * blocks framed by a marker block and writes each file either straight into the tree or into a
 * cache temp file. It then starts one storing thread per file, which moves, copies or unzips the
 * temp file, while another thread refreshes the progress bar. State is shared through public
 * static fields, and fileNames, fileSizes and progressBytes must be filled before the service
 * starts, because onStartCommand reads them at once.
 */
package be.sybeza.localshare;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReceiveService extends Service {
    /**
     * Host that receiveFiles connects to; it is used only when mode is not 1.
     */
    public static String hostAddress;
    public static int port = 10000;
    /**
     * When mode is 1, receiveFiles reuses the Socket already held in socket instead of connecting.
     * When mode is 2, every output stream is wrapped in an EncryptedOutputStream keyed with
     * password.
     */
    public static int mode;
    public static boolean storingFinished; //set once every received file has been stored
    /**
     * Loaded from the "direct_store" preference in onStartCommand. When true, files not named with
     * ".dir.zip" are written straight into storeDir instead of a temp file.
     */
    public static boolean directStore;
    /**
     * Checked by every receive, progress and storing loop. A storing thread sets it to true when
     * storing fails, which stops the remaining transfer.
     */
    public static boolean cancelled;

    /**
     * Per-instance flag that ends the progress-notification thread once all files have been read
     * or an error handler runs.
     */
    boolean receiveDone = false;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Destination document URI for each file index, set by the direct-store path or by storeFile.
     */
    public static Uri[] fileUris;
    /**
     * "Error" is the value while nothing has gone wrong: receiveFiles resets to it and aborts if
     * it changes mid-transfer. Any other value names the failure shown in the final notification.
     */
    public static String status = "Error";
    public static String[] fileNames;
    public static long[] fileSizes;
    /**
     * For two files the array has six slots: [recv0, recv1, totalRecv, size0, size1, totalSize].
     * Index fileSizes.length (2) and length/2-1 (2) both reach the total received, and length-1
     * (5) reaches the total size.
     */
    public static long[] progressBytes; //received bytes per file, total received, then the file sizes and the total size
    /**
     * Set per index by its storing thread; the thread for the last index polls it until every
     * entry is true.
     */
    public static boolean[] fileDone;
    /**
     * Destination tree chosen at the start of receiveFiles, either from the "download_path"
     * preference or the public Downloads fallback.
     */
    DocumentFile storeDir;
    public static String password;
    /**
     * Cleared by any handler that fails the transfer; it chooses between the success and failure
     * text of the final notification.
     */
    public static boolean succeeded = true;
    /**
     * Static so the catch blocks in receiveFiles can tell whether the file that failed was a
     * direct-store document or a cache temp file.
     */
    private static boolean dirZip;
    public static SharedPreferences prefs;
    /**
     * Supplied from outside when mode is 1, otherwise opened by receiveFiles; it is closed in the
     * finally block either way.
     */
    public static Socket socket;

    /**
     * The service is only started, never bound, so it returns no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Clears the cache on shutdown so temp files left by an aborted transfer do not linger.
     */
    @Override
    public void onDestroy() {
        MainActivity.clearCache(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        succeeded = true;
        intent.getStringExtra("inputExtra");
        // From Android O onward, a notification needs its channel registered before it can be
        // shown under that channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ReceivingChannel";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Receive Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "ReceivingChannel";
        // The title uses the last progressBytes slot, the total size, so progressBytes must
        // already hold the sizes here.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Receiving " + fileNames.length + " file" + (fileNames.length > 1 ? "s" : "") + " (" + (MainActivity.formatSize(progressBytes[progressBytes.length-1], 0) + ")"))
                .setContentText("Preparing...")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true);
        notificationBuilder.setContentIntent(pendingIntent);
        // The Cancel action opens MainActivity with a "closeApp" value of 2 in both the intent and
        // the options bundle.
        Intent broadcastIntent = new Intent(getApplicationContext(), MainActivity.class);
        broadcastIntent.putExtra("closeApp", 2);
        Bundle bundle = new Bundle();
        bundle.putInt("closeApp", 2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.addAction(new NotificationCompat.Action(0, "Cancel", PendingIntent.getActivity(this, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT, bundle)));
        }

        Notification notification = notificationBuilder.build();

        succeeded = true;
        // Notification id 2 is reused by every later notify call, so each update replaces this
        // one.
        startForeground(2, notification);

        // Mode 0 becomes 2 and any other becomes 3; the worker thread later maps 2 back to 0 and 3
        // back to 1.
        if (MainActivity.transferMode == 0) {
            MainActivity.transferMode = 2;
        } else {
            MainActivity.transferMode = 3;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        directStore = prefs.getBoolean("direct_store", false);

        // receiveFiles blocks until every file is stored or an error handler sets storingFinished,
        // so the summary below runs only after storage ends.
        new Thread(new Runnable() {
            @SuppressLint("RestrictedApi")
            @Override
            public void run() {
                receiveFiles();
                System.out.println("done with receiving thread");
                if (MainActivity.transferMode == 2) {
                    MainActivity.transferMode = 0;
                }
                if (MainActivity.transferMode == 3) {
                    MainActivity.transferMode = 1;
                }
                stopSelf();
                // A summary is posted only when the user did not cancel and closeMode is 1 or 2.
                if (!status.equals("Canceled") && (MainActivity.closeMode == 1 || MainActivity.closeMode == 2)) {
                    notificationBuilder.setContentIntent(null);
                    notificationBuilder.setContentTitle(succeeded ? "Done receiving" : "Failed to receive (" + status + ")");
                    int storedCount = 0;
                    int stillStoring = 0;
                    for (int i = 0; i < fileNames.length; i++) {
                        // -1 marks a stored file; a full received count means it is still being stored
                        if (progressBytes[i] == -1L) {
                            storedCount++;
                        }
                        // The file's size sits at fileNames.length + i + 1. With three files, file
                        // 0 compares slot 0 against slot 4, which counts it as received but not
                        // yet marked stored.
                        if (progressBytes[i] == progressBytes[fileNames.length + i + 1]) {
                            stillStoring++;
                        }
                    }
                    String details;
                    if (succeeded) {
                        details = "Successfully stored " + fileNames.length + " files";
                    } else {
                        details = "Did not receive all files, stored " + storedCount + " of " + fileNames.length + " files"
                                + (stillStoring > 0 ? ". May still be storing " + stillStoring + " file" + (stillStoring > 1 ? "s." : ".") : "");
                    }
                    notificationBuilder.setContentText(details);
                    if (stillStoring > 0) {
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Did not receive all files, stored " + storedCount + " of "
                                + fileNames.length + " files. May still be storing " + stillStoring
                                + " file" + (stillStoring > 1 ? "s." : ".")));
                    }
                    notificationBuilder.setProgress(0, 0, false);
                    // mActions is a restricted support-library field, hence the SuppressLint on
                    // run. Clearing it drops the Cancel button from the finished notification.
                    notificationBuilder.mActions.clear();
                    Notification doneNotification = notificationBuilder.build();
                    notificationManager.notify(2, doneNotification);
                }
                // closeMode 2 is set by onTaskRemoved, so once the transfer mode is idle again the
                // process exits after the app's task was swiped away.
                if (MainActivity.transferMode == 0 && MainActivity.closeMode == 2) {
                    System.exit(0);
                }
            }
        }).start();

        // START_NOT_STICKY keeps the system from restarting the service if it is killed
        // mid-transfer.
        return START_NOT_STICKY;
    }

    private void receiveFiles() {
        // "Error" serves as the sentinel for nothing having failed yet; the per-file check after
        // each receive relies on it.
        status = ("Error");

        InputStream inputStream = null;
        DataOutputStream dos = null;
        DocumentFile toDoc = null;

        try {
            String defaultStoreDirS = prefs.getString("download_path", "Default: Download");

            try {
                // A preference value that is not a tree URI makes this throw or yield a missing
                // directory, and either lands in the Downloads fallback.
                storeDir = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(defaultStoreDirS));
                if (!storeDir.exists()) {
                    throw new Exception("storage doesn't exist");
                }
            } catch (Exception e) {
                e.printStackTrace();
                storeDir = DocumentFile.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
                // The toast appears only when the user had picked a custom location, that is,
                // neither placeholder string and a non-default "download_location".
                if (
                        !defaultStoreDirS.equals("Default: Download")
                                && !defaultStoreDirS.equals("Coming soon")
                                && !prefs.getString("download_location", "Default: Download").equals("Default: Download")) {
                    try {
                        // Toasts must be shown from the main looper, so the message is posted
                        // there from this worker thread.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(getApplicationContext(), "Couldn't find store directory, storing in Downloads", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ee) {
                        System.err.println("Couldn't make toast");
                    }
                }

                {
                    // Resetting "download_location" makes the toast condition above false on later
                    // transfers.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("download_location", "Default: Download");
                    editor.commit();
                }
            }
            // A child whose name comes back null is treated as an unusable directory, and the
            // transfer aborts before any socket is opened.
            DocumentFile[] listFiles = storeDir.listFiles();
            if (listFiles != null) {
                if (listFiles.length > 0) {
                    for (DocumentFile file : listFiles) {
                        if (file.getName() == null) {
                            status = "Bad store directory";
                            throw new Exception("Bad store directory");
                        }
                    }
                }
            }

            System.out.println(hostAddress + " " + port);
            if (mode != 1) {
                socket = new Socket(hostAddress, port);
            }
            // A 5000 ms read timeout turns a stalled sender into a SocketTimeoutException,
            // reported as "Lost connection".
            socket.setSoTimeout(5000);
            inputStream = socket.getInputStream();
            tempFiles = new File[fileNames.length];
            fileDone = new boolean[fileNames.length];
            byte[] buffer;
            buffer = new byte[MainActivity.bufferSize];
            int offset = 0;
            // InputStream.read may return fewer bytes than asked, so this loops until exactly
            // bufferSize bytes fill the first block. A closed stream throws, and a cancel mid-read
            // leaves the block partial, so it fails the marker check.
            while (offset < MainActivity.bufferSize && !cancelled) {
                byte[] temp = new byte[MainActivity.bufferSize - offset];
                int retrieveCount = inputStream.read(temp, 0, temp.length);
                if (retrieveCount == -1) throw new SocketException("Connection closed");
                System.arraycopy(temp, 0, buffer, offset, retrieveCount);
                offset += retrieveCount;
            }

            // the same block opens the transfer and ends every file
            byte[] marker = Arrays.copyOf("☆☆".getBytes("ISO-8859-1"), MainActivity.bufferSize);
            // The marker is the ISO-8859-1 bytes of the literal zero-padded to bufferSize; any
            // other first block aborts with status "Error (0)".
            if (!Arrays.equals(buffer, marker)) {
                System.out.println("Something is wrong.");
                status = "Error (0)";
                throw new Exception("Error while sending");
            }

            notificationBuilder.setContentTitle("Receiving " + fileNames.length + " file" + (fileNames.length > 1 ? "s" : ""));
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setContentText("0/" + MainActivity.formatSize(progressBytes[progressBytes.length-1], 0));
            Notification notification = notificationBuilder.build();
            if (!cancelled) {
                notificationManager.notify(2, notification);
            }

            // Refreshes the progress bar about once a second until receiving ends, but only when
            // the whole-number percentage rises. For example, 100 of 400 total bytes gives
            // (100*100)/400 = 25.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int percentage = 0;
                    while (!receiveDone && !cancelled) {
                        try {
                            if (percentage < (int) (((progressBytes[progressBytes.length / 2 - 1] * 100) / progressBytes[progressBytes.length - 1]))) {
                                percentage = (int) (((progressBytes[progressBytes.length / 2 - 1] * 100) / progressBytes[progressBytes.length - 1]));
                                // The repeated receiveDone checks keep a late update from
                                // overwriting the "Storing files..." notification posted once the
                                // receive loop ends.
                                if (receiveDone) {
                                    break;
                                }
                                notificationBuilder.setProgress(100, percentage, false);
                                if (receiveDone) {
                                    break;
                                }
                                notificationBuilder.setContentText(MainActivity.formatSize(progressBytes[progressBytes.length / 2 - 1], MainActivity.sizeTier(progressBytes[progressBytes.length - 1])) + "/" + MainActivity.formatSize(progressBytes[progressBytes.length - 1], 0));
                                if (receiveDone) {
                                    break;
                                }
                                Notification notification = notificationBuilder.build();
                                if (receiveDone) {
                                    break;
                                }
                                if (!cancelled) {
                                    notificationManager.notify(2, notification);
                                }
                                Thread.sleep(1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            fileUris = new Uri[fileNames.length];

            // Files arrive one after another on the same stream in fileNames order, and each ends
            // with the marker block plus a 100-byte length field.
            for (int currentFile = 0; currentFile < fileNames.length && !cancelled; currentFile++) {
                dirZip = fileNames[currentFile].contains(".dir.zip");

                // Picks an unused name in storeDir, always building it from the original name so
                // suffixes do not pile up. For example, "photo.jpg" becomes "photo(1).jpg", then
                // "photo(2).jpg"; "notes" becomes "notes(1)".
                if (directStore && !dirZip) {
                    try {
                        String dest = fileNames[currentFile];
                        int copyNumber = 0;
                        while (storeDir.findFile(dest) != null) {
                            copyNumber++;
                            if (dest.contains(".")) {
                                dest = fileNames[currentFile].substring(0, fileNames[currentFile].lastIndexOf("."))
                                        + "(" + copyNumber + ")"
                                        + fileNames[currentFile].substring(fileNames[currentFile].lastIndexOf("."));
                            } else {
                                dest = fileNames[currentFile] + "(" + copyNumber + ")";
                            }
                        }
                        // An empty MIME type is passed, leaving the type to the document provider.
                        toDoc = storeDir.createFile("", dest);
                    } catch (Exception e) {
                        status = "Couldn't make file";
                        throw new Exception("Error in direct download");
                    }
                    try {
                        fileUris[currentFile] = toDoc.getUri();
                    } catch (Exception e) {
                    }
                    if (toDoc == null) {
                        status = "Bad store directory";
                        throw new Exception("Couldn't make new files in store directory");
                    }
                } else {
                    // Among the internal cache and every external cache volume, the one with the
                    // most usable space receives the temp file.
                    File[] cacheDirs = new File[0];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        cacheDirs = getExternalCacheDirs();
                    }
                    File cacheDir = getCacheDir();
                    // use the cache directory with the most free space
                    if (cacheDirs != null) {
                        if (cacheDirs.length > 0) {
                            for (int i = 0; i < cacheDirs.length; i++) {
                                if (cacheDirs[i].getUsableSpace() > cacheDir.getUsableSpace()) {
                                    cacheDir = cacheDirs[i];
                                }
                            }
                        }
                    }
                    // Spaces in the prefix become "a", and the "_temp" suffix keeps the prefix at
                    // least three characters, which File.createTempFile requires.
                    tempFiles[currentFile] = File.createTempFile(fileNames[currentFile].replace(" ", "a") + "_temp", ".localShare", cacheDir);
                }

                // A ".dir.zip" temp file is written unencrypted even in mode 2, because
                // writeZipEntries encrypts each extracted entry instead.
                if (directStore && !dirZip) {
                    OutputStream out = getApplicationContext().getContentResolver().openOutputStream(toDoc.getUri());
                    if (mode == 2) {
                        out = new EncryptedOutputStream(out, password);
                    }
                    dos = new DataOutputStream(out);
                } else {
                    OutputStream out = new FileOutputStream(tempFiles[currentFile].getPath());
                    if (mode == 2 && !dirZip) {
                        out = new EncryptedOutputStream(out, password);
                    }
                    dos = new DataOutputStream(out);
                }

                long startTime = System.currentTimeMillis();
                byte[] previousChunk = null;
                int receivedCount = 0;
                int chunkCount = 0;
                // Each pass reads one full bufferSize chunk. A chunk is either file data or the
                // marker, which ends this file.
                while (!cancelled) {
                    byte[] chunk = new byte[MainActivity.bufferSize];
                    int offset1 = 0;
                    while (offset1 < MainActivity.bufferSize) {
                        byte[] temp1 = new byte[MainActivity.bufferSize - offset1];
                        int retrieveCount = inputStream.read(temp1, 0, temp1.length);
                        if (retrieveCount == -1) {
                            System.out.println("received = " + receivedCount);
                            throw new SocketException("Connection closed");
                        }
                        System.arraycopy(temp1, 0, chunk, offset1, retrieveCount);
                        offset1 += retrieveCount;
                        receivedCount += retrieveCount;
                    }

                    // a chunk is written only once the next one shows it is not the last
                    if (!Arrays.equals(chunk, marker)) {
                        // With bufferSize 4096 and a 10000-byte file, three data chunks arrive,
                        // then the marker and the length "1808". The first two are written as each
                        // later chunk arrives, and the third is cut to 1808 bytes.
                        if (previousChunk != null) {
                            // Advances both the file's own received count and the running total at
                            // index fileSizes.length, which the progress thread reads.
                            progressBytes[currentFile] += (long) previousChunk.length;
                            progressBytes[fileSizes.length] += (long) previousChunk.length;
                            dos.write(previousChunk);
                        }
                        previousChunk = chunk.clone();
                        chunkCount++;
                        // Flushing every tenth chunk bounds how much data sits in the
                        // DataOutputStream before reaching the file.
                        if (chunkCount % 10 == 0) {
                            dos.flush();
                        }
                        continue;
                    }

                    System.out.println("Received: (good) " + receivedCount);
                    // 100 bytes follow the marker: the used length of the last chunk, padded with zeros
                    byte[] lengthBytes = new byte[100];
                    int read;
                    // Loops until exactly 100 bytes are in, since a single read may return fewer.
                    for (int i = 0; i < 100; i += read) {
                        byte[] temp2 = new byte[100 - i];
                        read = inputStream.read(temp2, 0, temp2.length);
                        if (read == -1) throw new SocketException("Connection closed");
                        System.arraycopy(temp2, 0, lengthBytes, i, read);
                    }
                    // Strips the leading zero padding. For example, 96 zeros followed by "1808"
                    // leaves "1808" for parseInt; if every byte is zero, nothing is stripped and
                    // parseInt throws.
                    for (int i = 0; i < 100; i++) {
                        if (lengthBytes[i] != 0) {
                            lengthBytes = Arrays.copyOfRange(lengthBytes, i, 100);
                            break;
                        }
                    }
                    byte[] lastChunk = Arrays.copyOfRange(previousChunk, 0, Integer.parseInt(new String(lengthBytes, "ISO-8859-1")));
                    progressBytes[currentFile] += (long) lastChunk.length;
                    progressBytes[fileSizes.length] += (long) lastChunk.length;
                    dos.write(lastChunk);
                    break;
                }

                System.out.println("Time needed: " + (System.currentTimeMillis() - startTime) + "ms");
                System.out.println("Done receiving file.");
                // The stream must be closed before the storing thread reads the temp file or the
                // document is treated as complete.
                dos.flush();
                dos.close();

                // After a cancel, the partial output is deleted: the direct-store document or the
                // temp file, depending on where it was written.
                if (cancelled && directStore && !dirZip) {
                    System.out.println("(Direct store) Deleted incomplete file: " + toDoc.delete());
                } else if (cancelled) {
                    System.out.println("Deleted incomplete file: " + tempFiles[currentFile].delete());
                }

                System.out.println("Received file: " + fileNames[currentFile] + ", size: " + fileSizes[currentFile] + " bytes");
                // A storing thread for an earlier file may have changed status, and any change
                // stops receiving the rest.
                if (!status.equals("Error")) {
                    throw new Exception("Error changed");
                }

                // The loop variables keep changing while the storing thread runs, so their current
                // values are captured in finals.
                final int storedIndex = currentFile;
                final boolean storedDirZip = dirZip;
                // Storing runs in parallel with receiving the next file, so several storing
                // threads can be active at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        System.out.println("Started storing file named " + fileNames[storedIndex]);
                        // Direct-stored files are already in place, so their threads only mark
                        // them stored.
                        if (!directStore || storedDirZip) {
                            try {
                                if (!storedDirZip) {
                                    storeFile(tempFiles[storedIndex], fileNames[storedIndex], storedIndex);
                                } else {
                                    writeZipEntries(ReceiveService.this, tempFiles[storedIndex], fileNames[storedIndex]);
                                }
                            } catch (Exception e) {
                                cancelled = true;
                                e.printStackTrace();
                                // A full-disk failure is recognised by this exact exception text;
                                // any other unexplained failure becomes "Store error" only if no
                                // status was set yet.
                                if (e.toString().equals("java.io.IOException: write failed: ENOSPC (No space left on device)")) {
                                    status = "Not enough space";
                                } else if (e.getMessage() != null && e.getMessage().equals("Wrong password")) {
                                    status = "Wrong password";
                                } else if (status.equals("Error")) {
                                    status = "Store error";
                                }
                                succeeded = false;
                            }
                        }
                        System.out.println("Stored file named " + fileNames[storedIndex]);
                        // -1 marks the file as stored for the summary count in onStartCommand.
                        progressBytes[storedIndex] = -1L;
                        fileDone[storedIndex] = true;
                        // Only the thread for the last index waits, polling every 10 ms, for every
                        // fileDone entry. It then clears the cache and sets storingFinished, which
                        // releases the wait at the end of the receive.
                        if (storedIndex == fileNames.length - 1) {
                            boolean allDone;
                            do {
                                try {
                                    Thread.sleep(10);
                                } catch (Exception e) {
                                }
                                allDone = true;
                                for (boolean done : fileDone) {
                                    if (!done) {
                                        allDone = false;
                                    }
                                }
                            } while (!allDone);
                            MainActivity.clearCache(getApplicationContext());
                            storingFinished = true;
                            System.out.println("Finished storing");
                        }
                    }
                }).start();
            }

            // Stops the progress thread before the notification switches to the indeterminate
            // "Storing files..." state.
            receiveDone = true;
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText("Storing files...");
            Notification storingNotification = notificationBuilder.build();
            if (!cancelled) {
                notificationManager.notify(2, storingNotification);
            }
            // Blocks until the last storing thread finishes or a cancel occurs, which holds off
            // the summary in onStartCommand.
            while (!storingFinished && !cancelled) {
                Thread.sleep(100);
            }
        } catch (SocketTimeoutException | SocketException e) {
            System.err.println("Socket timed out / lost connection.");
            status = "Lost connection";
            try {
                // dos is null if the failure came before any output was opened. A close failure
                // whose message is "Wrong password" replaces the status.
                dos.close();
            } catch (Exception e1) {
                if (e1.getMessage() != null && e1.getMessage().equals("Wrong password")) {
                    status = "Wrong password";
                }
            }
            try {
                // Cleanup depends on where the current file was being written: a partial
                // direct-store document is deleted, otherwise the temp files are removed with the
                // cache.
                if (directStore && !dirZip) {
                    System.out.println("(Direct store) Deleted incomplete file: " + toDoc.delete());
                } else {
                    MainActivity.clearCache(getApplicationContext());
                }
            } catch (Exception e1) {
            }
            // Setting storingFinished and receiveDone lets the progress thread stop and the
            // summary proceed without storing threads.
            succeeded = false;
            storingFinished = true;
            receiveDone = true;
        } catch (IOException e) {
            // Same status mapping as in the storing threads: full disk, wrong password, or a
            // generic store error.
            if (e.toString().equals("java.io.IOException: write failed: ENOSPC (No space left on device)")) {
                status = "Not enough space";
            } else if (e.getMessage() != null && e.getMessage().equals("Wrong password")) {
                status = "Wrong password";
            } else {
                e.printStackTrace();
                status = "Store error";
            }
            try {
                dos.close();
            } catch (Exception e1) {
                if (e1.getMessage() != null && e1.getMessage().equals("Wrong password")) {
                    status = "Wrong password";
                }
            }
            try {
                if (directStore && !dirZip) {
                    System.out.println("(Direct store) Deleted incomplete file: " + toDoc.delete());
                } else {
                    MainActivity.clearCache(getApplicationContext());
                }
            } catch (Exception e1) {
            }
            succeeded = false;
            storingFinished = true;
            receiveDone = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error while downloading files.");
            succeeded = false;
            storingFinished = true;
            receiveDone = true;
        } finally {
            try {
                // Either resource may be null if setup failed early, so each close is wrapped on
                // its own.
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Per-index temp files in a cache directory; entries stay null for files written directly into
     * storeDir.
     */
    File[] tempFiles;

    /**
     * Picks a free name in storeDir the same way as the direct-store path, then creates the
     * destination document. On Android O and later it tries moving the temp file into the tree;
     * otherwise, or if the move throws, it copies the bytes and deletes the temp file.
     */
    public final void storeFile(File file, String filePath, int currentFile) throws IOException {
        String dest = filePath;
        int i = 0;
        while (storeDir.findFile(dest) != null) {
            i++;
            if (filePath.contains(".")) {
                dest = filePath.substring(0, filePath.lastIndexOf(".")) + "(" + i + ")" + filePath.substring(filePath.lastIndexOf("."));
            } else {
                dest = filePath + "(" + i + ")";
            }
        }

        DocumentFile destDoc = storeDir.createFile("", dest);
        try {
            fileUris[currentFile] = destDoc.getUri();
        } catch (Exception e) {
        }

        try {
            // Throwing here sends older versions straight to the copy fallback below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw new Exception("Version not high enough for move");
            }

            Uri parent;
            try {
                // Builds the document URI of the tree root, which moveDocument needs as the target
                // parent; if that fails, the tree URI itself is used.
                parent = DocumentsContract.buildDocumentUriUsingTree(
                        storeDir.getUri(),
                        DocumentsContract.getTreeDocumentId(storeDir.getUri()));
            } catch (Exception e) {
                parent = storeDir.getUri();
            }
            System.out.println(DocumentsContract.isDocumentUri(getApplicationContext(), parent));
            System.out.println(DocumentsContract.isDocumentUri(getApplicationContext(), Uri.fromFile(file)));
            System.out.println(DocumentsContract.isDocumentUri(getApplicationContext(), Uri.fromFile(file.getParentFile())));
            Uri fileUri = DocumentsContract.moveDocument(
                    getApplicationContext().getContentResolver(),
                    Uri.fromFile(file),
                    Uri.fromFile(file.getParentFile()),
                    parent
            );

            DocumentFile documentFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                documentFile = DocumentFile.fromSingleUri(getApplicationContext(), fileUri);
            } else {
                throw new Exception("Version not high enough for move");
            }

            documentFile.renameTo(dest);
            // Images and videos are announced to the media scanner so they show up in gallery
            // apps.
            if (isMediaFile(dest)) {
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                sendBroadcast(mediaScannerIntent);
            }
        } catch (Exception e) {
            // Copy fallback: streams the temp file into the destination document through the
            // content resolver in 64 KiB blocks.
            InputStream in = getApplicationContext().getContentResolver().openInputStream(Uri.fromFile(file));

            FileOutputStream out = (FileOutputStream) getApplicationContext().getContentResolver().openOutputStream(destDoc.getUri());

            byte[] buffer = new byte[65536];
            int read;
            try {
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception ex) {
                System.out.println("Error in store method: copying file");
                throw ex;
            } finally {
                // Streams are closed and the temp file is deleted whether or not the copy
                // succeeded; a copy failure is still rethrown to the storing thread.
                try {
                    out.close();
                    in.close();

                    boolean delete = file.delete();
                    System.out.println("Deleting temp file " + (delete ? "succeeded" : "FAILED!"));
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }

            if (isMediaFile(dest)) {
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destDoc.getUri());
                sendBroadcast(mediaScannerIntent);
            }
        }

        // Deletes the temp file on the move path too, where the fallback's delete did not run.
        file.delete();
    }

    /**
     * Returns the directory that should hold the last path segment, creating missing folders on
     * the way. For example, "a/b/c.txt" finds or creates "a", then "a/b", and returns "b"; "c.txt"
     * returns parent unchanged. Backslashes are treated as separators.
     */
    static DocumentFile findOrCreateDirectory(DocumentFile parent, String path) {
        DocumentFile foundDoc = parent;
        String[] pathList = path.replace("\\", "/").split("/");

        if (pathList.length < 2) {
            return parent;
        }
        for (int i = 0; i < pathList.length - 1; i++) {
            if (foundDoc.findFile(pathList[i]) == null) {
                foundDoc.createDirectory(pathList[i]);
            }
            foundDoc = foundDoc.findFile(pathList[i]);
        }
        return foundDoc;
    }

    /**
     * Unpacks a received ".dir.zip" archive into a new folder in storeDir named after the part
     * before ".dir.zip". For example, "photos.dir.zip" becomes "photos", or "photos(1)" if that
     * name is taken.
     */
    static void writeZipEntries(ReceiveService serviceContext, File zipFile, String toPath) throws IOException {
        String rest;
        if (toPath.contains(".dir.zip")) {
            rest = toPath.substring(0, toPath.indexOf(".dir.zip"));
        } else {
            rest = toPath;
        }
        String destPath = rest;
        int x = 0;

        while (serviceContext.storeDir.findFile(destPath) != null) {
            x++;
            if (destPath.contains(".")) {
                destPath = rest.substring(0, rest.lastIndexOf("."))
                        + "(" + x + ")"
                        + rest.substring(rest.lastIndexOf("."));
            } else {
                destPath = rest + "(" + x + ")";
            }
        }

        DocumentFile destDoc = serviceContext.storeDir.createDirectory(destPath);

        byte[] buffer = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = zis.getNextEntry();

            // Each entry gets its parent folders, then a file named by its last path segment; in
            // mode 2 the entry's bytes go through an EncryptedOutputStream.
            while (ze != null) {
                String fileName = ze.getName();
                DocumentFile destinationDoc = findOrCreateDirectory(destDoc, fileName);
                String name = fileName.substring(fileName.replace("\\", "/").lastIndexOf("/") + 1);
                destinationDoc = destinationDoc.createFile("", name);
                FileOutputStream fos = (FileOutputStream) serviceContext.getApplicationContext().getContentResolver().openOutputStream(destinationDoc.getUri());
                OutputStream outputStream;

                if (mode == 2) {
                    outputStream = new EncryptedOutputStream(fos, password);
                } else {
                    outputStream = fos;
                }

                int len;
                // ZipInputStream.read returns -1 at the end of the current entry, which ends this
                // copy loop.
                while ((len = zis.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }

                outputStream.close();

                //close this ZipEntry
                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            //close last ZipEntry
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static boolean isMediaFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && (mimeType.startsWith("image") || mimeType.startsWith("video"));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MainActivity.closeMode = 2;
        super.onTaskRemoved(rootIntent);
    }
}
