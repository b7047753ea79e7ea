/*
 * Runs a foreground service that offers a set of files to one receiver on the local network and
 * streams them over TCP. onStartCommand builds a notification and starts a worker thread. That
 * thread picks a TCP port and packs the file list into 576-byte UDP announcement packets.
 * Announcer repeats those packets to port 9876 until a receiver connects. After an optional
 * password exchange, each file goes out in whole buffers, then an end marker and a 100-byte length
 * field. DirectoryProgress and NotificationUpdater read the shared static progress array from
 * their own threads, and the static flags sending, searching and stopped coordinate all of these
 * threads.
 */
package be.sybeza.localshare;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the transfer state in static fields, so fileNames, fileSizes and progress must be set
 * before the service is started. onStartCommand reads them at once to title the notification.
 */
public class SendService extends Service {

    /**
     * Cleared when the worker thread finishes, whether or not the transfer succeeded;
     * NotificationUpdater stops once it is false.
     */
    public static boolean sending = true;
    /**
     * True while the worker waits for a connection. Announcer broadcasts only while it stays true,
     * and if it is cleared when an accept fails, the worker gives up and closes the listening
     * socket.
     */
    static boolean searching = true;
    /**
     * Set to end the transfer early. The accept loop, the per-file loop and the helper threads all
     * check it, and the worker also sets it when it finishes.
     */
    public static boolean stopped;
    /**
     * Layout built by computeTotals: per-file sent counts, then the overall sent count, then
     * per-file sizes, then the total size.
     */
    public static long[] progress;
    /**
     * Every later step leaves the value "Canceled" as it is, so a canceled run is never relabelled
     * as sending or done.
     */
    public static String status = "Setting up";

    /**
     * Indexed the same way as fileNames and streams.
     */
    public static long[] fileSizes;
    public static String[] fileNames;
    /**
     * Used only for names ending in .dir.zip. Each entry carries the documents and entry names
     * zipped on the fly, plus the size used for the padding after the archive.
     */
    public static MainActivity.FileItem[] fileEntries;
    /**
     * One open stream per regular file; each is read once and closed after sending.
     */
    public static InputStream[] streams;


    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    private int pendingCount = 0;

    public static String getLocalIpPrefix() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (!intf.isLoopback() && intf.isUp()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        String addressString = inetAddress.getHostAddress();
                        if (inetAddress instanceof Inet4Address && isNumeric(addressString.substring(0, 2))) {
                            String retour = addressString.substring(0, addressString.lastIndexOf(".") + 1);
                            return retour;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            throw new RuntimeException(ex);
        }
        String ip = " "; // no suitable address found: yields an empty prefix

        String retour = ip.substring(0, ip.lastIndexOf(".") + 1);
        return retour;
    }

    private static int lastValue;
    /**
     * Copies one document into the zip stream as a single entry, reading in chunks of the app's
     * buffer size until end of stream. Mode 2 first wraps the input so its bytes are decrypted
     * with a key normalized from the stored password. The worker passes its security mode here, so
     * mode 2 matches the AES File Encryption setting.
     */
    public static void writeZipEntry(Context context, DocumentFile doc, ZipOutputStream zos, String entryName, int transferMode) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream is = contentResolver.openInputStream(doc.getUri());

        if (transferMode == 2) {
            is = new DecryptedInputStream(is, DecryptedInputStream.normalizeKey(MainActivity.prefs.getString("password", "SGD123")));
        }


        // The entry must be opened before its bytes are written and closed before the next one
        // opens; ZipOutputStream rejects writes when no entry is open.
        ZipEntry zipEntry = new ZipEntry(entryName);
        zos.putNextEntry(zipEntry);


        byte[] buffer = new byte[MainActivity.bufferSize];
        int len;
        while ((len = is.read(buffer)) >= 0) {
            zos.write(buffer, 0, len);
        }

        zos.closeEntry();
        is.close();

    }

    /**
     * Accepts anything Integer.parseInt accepts, including a leading minus sign; any exception,
     * null input included, gives false.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the shared progress array for n files. Indexes 0 to n-1 hold bytes sent per file, n
     * the total sent, n+1 to 2n each file's size, and the last slot the total size. For sizes 5
     * and 7 the result is [0, 0, 0, 5, 7, 12]. sizes is expected to be as long as fileNames.
     */
    public static long[] computeTotals(String[] fileNames, long[] sizes) {


        long[] totals = new long[2 * fileNames.length + 2];
        for (int x = 0; x < sizes.length; x++) {
            totals[totals.length - 1] += sizes[x];
            totals[fileNames.length+1 + x] = sizes[x];
        }
        System.out.println("total size calculated: " + totals[totals.length - 1]);
        return totals;
    }


    /**
     * Returns the IP of the first ARP table entry whose hardware address has the six
     * colon-separated pairs shape and is not all zeros. When there is none, or the table cannot be
     * read, it returns an empty string. Fields are split on runs of spaces and the fourth is taken
     * as the hardware address; a header line does not match the pattern and is passed over.
     */
    public static String findArpPeerAddress() {
        String ret = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {

                    String ip = splitted[0];
                    String mac = splitted[3];

                    if (mac.matches("..:..:..:..:..:..")) {
                        if (!mac.matches("00:00:00:00:00:00")) {

                            Log.d("DEBUG", "Correct:" + mac + ":" + ip);
                            ret = ip;
                            break;
                        } else {
                            Log.d("DEBUG", "Wrong:" + mac + ":" + ip);
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            try {
                // If the file could not be opened, br is still null here; the resulting exception
                // is caught and printed.
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }


    /**
     * Lists every ARP entry after the header line that answers a reachability probe within one
     * second. Probes run one after another, so the call can take about a second per entry. Any
     * failure ends the scan and returns the hosts found so far.
     */
    public static List<String> listReachableHosts() {

        List<String> hosts = new ArrayList<>();

        BufferedReader br = null;
        try {
            boolean firstLine = true;

            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                if (firstLine) {
                    // skip the header line
                    firstLine = false;
                    continue;
                }

                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {

                    String ip = splitted[0];
                    String mac = splitted[3];

                    boolean reachable = InetAddress.getByName(splitted[0]).isReachable(1000);
                    if (reachable) {
                        Log.d("Device Information", ip + " : " + mac);
                        hosts.add(ip);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hosts;
    }




    /**
     * Returns null, so clients cannot bind; the service is driven only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Shows the foreground notification, starts the worker thread and returns at once.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed. fileNames
     * and progress must already be set, because the notification title reads them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        String input = intent.getStringExtra("inputExtra");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications posted on Android O and later need a channel; the builders below use
            // this same id.
            NotificationChannel serviceChannel = new NotificationChannel(
                    "SendingChannel",
                    "Send Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
        Intent intentNot = new Intent(this, MainActivity.class);
        try {
            // Tapping the notification opens the main screen. If building it fails, the catch
            // below builds the same notification without a tap action.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentNot, 0);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this, "SendingChannel")
                    .setContentTitle("Sending " + fileNames.length + " file" + ( fileNames.length > 1 ? "s" : "" ) + " (" + MainActivity.formatSize(progress[progress.length - 1], 0) + ")")
                    .setContentText("waiting for receiver...")
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setContentIntent(pendingIntent);
        }catch (Exception ex){
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this, "SendingChannel")
                    .setContentTitle("Sending " + fileNames.length + " file" + ( fileNames.length > 1 ? "s" : "" ) + " (" + MainActivity.formatSize(progress[progress.length-1], 0) + ")")
                    .setContentText("waiting for receiver...")
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
        }
        // The Cancel action reopens the main screen with closeApp set to 1 as an intent extra; the
        // same flag is also put in the bundle passed as activity options.
        Intent cancelIntent = new Intent(getApplicationContext(), MainActivity.class);
        cancelIntent.putExtra("closeApp", 1);
        Bundle bundle = new Bundle();
        bundle.putInt("closeApp", 1);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.addAction(new NotificationCompat.Action(0, "Cancel", PendingIntent.getActivity(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT, bundle)));
        }
        Notification notification = notificationBuilder.build();
        // Id 1 is reused by every later notify call, so updates replace this notification instead
        // of adding new ones.
        startForeground(1, notification);

        // Marks a send in progress: 0 becomes 1 and any other mode becomes 3. The worker maps 1
        // back to 0 and 3 back to 2 when it ends.
        if(MainActivity.transferMode == 0) {
            MainActivity.transferMode = 1;
        }else {
            MainActivity.transferMode = 3;
        }

        new Thread(new Runnable(){

            @Override
            @SuppressLint("RestrictedApi")
            public void run() {
                // Reset so that Announcer, started below, keeps running until a connection is
                // accepted.
                searching = true;
                // Breaking out of this labelled block skips the rest of the transfer but still
                // runs the cleanup after it.
                transfer:
                {
                    try {
                        // Unbound UDP socket used only by Announcer to broadcast the file list; it
                        // is closed once a receiver is connected.
                        DatagramSocket serverSocket = new DatagramSocket() ;
                        int port;
                        int securityMode = 0;

                        try {

                            // The security mode goes into every announcement: 0 for none, 1 when
                            // the receiver must prove the password, 2 when files are decrypted
                            // before sending.
                            if(MainActivity.prefs.getString("security", "None").equals("Password Authorization")){
                                securityMode = 1;
                            }else if(MainActivity.prefs.getString("security", "None").equals("AES File Encryption")){
                                securityMode = 2;
                            }

                            if(!MainActivity.prefs.getBoolean("fixed_id", false)){
                                // Without a fixed id, the port is random from 10000 to 64999.
                                port = (new Random().nextInt(55000) + 10000);
                            }else{
                                try {
                                    port = Integer.parseInt(MainActivity.prefs.getString("send_id", "10000"));
                                }catch (Exception ex) {
                                    // A fixed id that is not a number is summed character by
                                    // character as bytes, and the sum seeds Random. The same text
                                    // therefore always yields the same port, from 1024 to 65534.
                                    String badPort = MainActivity.prefs.getString("send_id", "10000");
                                    int out = 0;
                                    for(int x = 0;x < badPort.length();x++){
                                        out += (byte)badPort.charAt(x);
                                    }
                                    port = (new Random(out).nextInt(64511) + 1024);
                                }

                                // Numeric ids outside 1024..65535 are remapped the same way,
                                // seeded with the number itself, so 80, for example, always maps
                                // to the same in-range port.
                                if(!(port >= 1024 && port <= 65535)){
                                    port = (new Random(port).nextInt(64511) + 1024);
                                }
                            }

                            // 9876 is the UDP port the announcements are sent to, so the TCP port
                            // is moved off it.
                            if(port == 9876){
                                port++;
                            }

                            // 576 bytes is the fixed announcement size. The header is measured
                            // with 999998 and 999999 in the packet index and count places, so the
                            // budget leaves room for six-digit numbers there.
                            int availableChars = 576;
                            availableChars -= (MainActivity.prefs.getString("display_name", MainActivity.bluetoothName).replace("-", "") +"-"+port+"-" + "999998" + "-" + "999999" + "-" + securityMode).getBytes().length;
                            String line = "";
                            // Counts packets with the same splitting rule as the loop below: when
                            // adding an entry goes past the budget, that entry starts a new
                            // packet. Two 300-byte entries with a budget of 500 give 2 packets.
                            int n_packets = 1;
                            for(int y = 0; y < fileNames.length; y++){
                                line += "/" + fileNames[y] + "-" + fileSizes[y];
                                if(line.getBytes().length > availableChars){
                                    line = "/" + fileNames[y] + "-" + fileSizes[y];
                                    n_packets++;
                                }
                            }

                            System.out.println("Number of packages: " + n_packets);


                            ArrayList<DatagramPacket> packages = new ArrayList<>();
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                            // Reads the hotspot state through a non-public WifiManager method
                            // found by reflection. If that lookup fails, the exception ends the
                            // worker before anything is announced.
                            Method method = wm.getClass().getDeclaredMethod("getWifiApState");
                            method.setAccessible(true);

                            int actualState = (Integer) method.invoke(wm, (Object[]) null);

                            // Treated as tethering unless the active network is connected and
                            // Wi-Fi is enabled.
                            boolean tethering = true;
                            if (networkInfo != null && networkInfo.isConnected()) {
                                final int network = wm.getWifiState();
                                if ((network == WifiManager.WIFI_STATE_ENABLED)) {
                                    System.out.println("on network");
                                    tethering = false;
                                }
                            }

                            InetAddress broadcast;
                            // When tethering and the state is not 13, packets go straight to the
                            // first ARP peer if there is one. Otherwise they go to the .255
                            // address of the local prefix.
                            if(tethering && actualState != 13 && !findArpPeerAddress().equals("")) {
                                broadcast = InetAddress.getByName(findArpPeerAddress());
                                System.out.println("Tethering");
                            }else{
                                broadcast = InetAddress.getByName(getLocalIpPrefix() + "255");
                                if(actualState == 13){
                                    System.out.println("On hotspot");
                                }
                            }


                            int p_n = 0;
                            // Header format: display name with hyphens removed, port, packet
                            // index, packet count and security mode, joined by hyphens. Hyphens in
                            // file names become ? so that in the packet text hyphens only separate
                            // fields.
                            line = MainActivity.prefs.getString("display_name", MainActivity.bluetoothName).replace("-", "") +"-"+port+"-" + p_n + "-" + n_packets + "-" + securityMode;
                            String cLine = "";
                            for(int y = 0; y < fileNames.length; y++){
                                cLine += "/"+ fileNames[y].replace("-", "?") +"-"+fileSizes[y];
                                // When the latest entry overflows the budget, everything before it
                                // is sent as one packet, and that entry starts the next packet
                                // with the index raised.
                                if(cLine.getBytes().length > availableChars){
                                    line += cLine.substring(0, cLine.lastIndexOf("/"));
                                    byte[] sendData = new byte[576];
                                    byte[] sendStringAsByteArray = line.getBytes();
                                    // The text is right-aligned in the 576-byte buffer, with zero
                                    // bytes before it.
                                    System.arraycopy(sendStringAsByteArray, 0, sendData, 576-sendStringAsByteArray.length, sendStringAsByteArray.length);
                                    DatagramPacket sendPacket = new DatagramPacket(sendData, 576, broadcast, 9876);
                                    packages.add(sendPacket);
                                    cLine = "/" + fileNames[y].replace("-", "?") + "-" + fileSizes[y];
                                    p_n++;
                                    line = MainActivity.prefs.getString("display_name", MainActivity.bluetoothName).replace("-", "") +"-"+port+"-" + p_n + "-" + n_packets + "-" + securityMode;
                                }
                            }
                            // The remaining entries always form the last packet.
                            line += cLine;

                            byte[] sendData = new byte[576];
                            byte[] sendStringAsByteArray = line.getBytes();
                            System.arraycopy(sendStringAsByteArray, 0, sendData, 576-sendStringAsByteArray.length, sendStringAsByteArray.length);
                            DatagramPacket sendPacket = new DatagramPacket(sendData, 576, broadcast, 9876);
                            packages.add(sendPacket);

                            serverSocket.setSendBufferSize(MainActivity.bufferSize);
                            status = "Waiting for receiver...";
                            System.out.println("waiting");

                            // Broadcasting runs on its own thread while this one blocks in accept.
                            new Thread(new Announcer(packages, serverSocket)).start();
                            ServerSocket welcomeSocket = new ServerSocket(port);
                            // Accept times out every 1.5 seconds so the loop can notice stopped,
                            // or a cleared searching flag.
                            welcomeSocket.setSoTimeout(1500);
                            CountingOutputStream outc = null;
                            Socket connectionSocket = null;
                            // Leaves with connectionSocket and outc set to the accepted receiver;
                            // without password mode, the first connection is taken as it is.
                            while (!stopped) {
                                try {
                                    connectionSocket = welcomeSocket.accept();
                                    outc = new CountingOutputStream(connectionSocket.getOutputStream());
                                    OutputStreamWriter out = new OutputStreamWriter(outc);
                                    if (securityMode != 1) break;
                                    System.out.println("Connected and Checking");
                                    connectionSocket.setSoTimeout(3000);
                                    InputStream is = connectionSocket.getInputStream();
                                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                                    System.out.println("Streams created");



                                    // Password mode: a key pair derived from the stored password
                                    // is sent as two decimal numbers on one line, and the receiver
                                    // must answer with the password encoded under it. keys[0] must
                                    // fit in an int, because it is parsed as one.
                                    BigInteger[] keys = CryptoUtil.generateRsaKeys(CryptoUtil.seedFromString(MainActivity.prefs.getString("password", "SGD123")));
                                    System.out.println("Keys created");
                                    out.write(keys[0].toString()+","+keys[1].toString()+"\n");
                                    out.flush();
                                    System.out.println("Writing keys");
                                    String recieved = in.readLine();
                                    System.out.println("Reading line");
                                    String comp = CryptoUtil.encodeChunks(MainActivity.prefs.getString("password", "SGD123"), Integer.parseInt(keys[0].toString()), keys[1]);
                                    // A match is answered with 1 and the connection is kept. A
                                    // mismatch is answered with 0, the connection is closed, and
                                    // the loop waits for another receiver. A 3-second read timeout
                                    // or a closed stream lands in the catch below and also keeps
                                    // waiting.
                                    if(recieved.equals(comp)){
                                        out.write("1\n");
                                        out.flush();
                                        System.out.println("writing 1");
                                        System.out.println("Correct password entered");
                                        connectionSocket.setSoTimeout(0);
                                        System.out.println("done good");
                                        break;
                                    }else{
                                        System.out.println("Wrong password entered");
                                        try{
                                            Toast.makeText(getApplicationContext(), "Wrong password was entered", Toast.LENGTH_LONG).show();
                                        }catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        out.write("0\n");
                                        out.flush();
                                        System.out.println("Writing 0");
                                    }
                                    try{outc.close(); is.close(); connectionSocket.close();}catch (Exception ex){}
                                    System.out.println("done bad");

                                } catch (Exception e) {
                                    // Also reached on every accept timeout. Only when searching
                                    // has been cleared does the worker give up and skip the
                                    // transfer.
                                    try { connectionSocket.close(); } catch (Exception ex) {}
                                    if(!searching) {
                                        welcomeSocket.close();
                                        System.out.println("stopped searching");
                                        break transfer;
                                    }
                                }

                            }
                            // Stops Announcer and releases both sockets, once a receiver is
                            // connected or stopped is set.
                            searching = false;
                            try { welcomeSocket.close(); } catch (Exception ex){ ex.printStackTrace(); }

                            try { serverSocket.close();} catch (Exception ex){ ex.printStackTrace(); }

                            if (!status.equals("Canceled")) status = "Sending...";

                            // The notification switches to a progress bar at 0 percent; from here
                            // on, NotificationUpdater raises it.
                            notificationBuilder.setProgress(100, 0, false);
                            notificationBuilder.setContentText("0/" + MainActivity.formatSize(progress[progress.length-1],0));
                            notificationBuilder.setContentTitle("Sending " + fileNames.length + " file" + (fileNames.length > 1 ? "s" : ""));
                            Notification notification = notificationBuilder.build();
                            if(!stopped) notificationManager.notify(1, notification);

                            new Thread(new NotificationUpdater(SendService.this)).start();

                            // A stop during the search still ends here, after the updater thread
                            // was started; that thread exits at once because stopped is set.
                            if (stopped) {
                                break transfer;
                            }

                            // start marker for the receiver
                            try{Thread.sleep(500); }catch (Exception ex){ ex.printStackTrace();}
                            // After a half-second pause, a start marker is sent, zero-padded to
                            // exactly one buffer. Every block on the stream is then bufferSize
                            // bytes long, except the 100-byte length fields.
                            String startReceiving = "☆☆";
                            byte[] bytesToSend = Arrays.copyOf(startReceiving.getBytes("ISO-8859-1"), MainActivity.bufferSize);
                            outc.write(bytesToSend);




                            // Stream layout per regular file: its data in whole buffers, then a
                            // marker buffer, then the byte count of the final read as
                            // right-aligned decimal text in 100 bytes.
                            for(int files = 0; files < fileNames.length; files++) {
                                if (!stopped) {
                                    // Directories are zipped while being sent, so their progress
                                    // comes from counting the bytes written to the stream.
                                    if(fileNames[files].endsWith(".dir.zip")){
                                        // The counter is static and shared, so it is reset before
                                        // each directory; DirectoryProgress copies it into
                                        // progress every 10 ms.
                                        CountingOutputStream.bytesWritten = 0;
                                        boolean[] progressUpdating = new boolean[]{true};
                                        int[] bytesSetAway = new int[]{0};

                                        new Thread(new DirectoryProgress(progressUpdating, files, bytesSetAway)).start();

                                        ZipOutputStream zos = new ZipOutputStream(outc);
                                        zos.setLevel(ZipOutputStream.STORED);

                                        for(int x = 0; x < fileEntries[files].documents.length; x++) {
                                            writeZipEntry(SendService.this, fileEntries[files].documents[x], zos, fileEntries[files].entryNames[x], securityMode);
                                            System.out.println("zip: " + securityMode);
                                        }

                                        // finish writes the end of the archive without closing
                                        // outc, which the remaining files still use.
                                        zos.finish();
                                        zos.flush();
                                        outc.flush();
                                        System.out.println("Done zos");



                                        // Stops DirectoryProgress, then waits up to 5 seconds for
                                        // it to move the counted bytes into bytesSetAway and reach
                                        // this entry's expected size.
                                        progressUpdating[0] = false;
                                        long t0 = System.currentTimeMillis();
                                        while(bytesSetAway[0] < progress[(fileNames.length)+1 + files]) {
                                            if (System.currentTimeMillis() - 5000   >= t0) {
                                                break;
                                            } else {
                                                Thread.sleep(1);
                                            }

                                        }

                                        if(bytesSetAway[0] < progress[(fileNames.length)+1 + files]) System.out.println("Wrong way");

                                        try{Thread.sleep(20);}catch (Exception ex){ }
                                        System.out.println("end written");
                                        // Pads with zeros up to the next buffer boundary, based on
                                        // the entry's size. With a size of 10000 and a buffer of
                                        // 4096, 10000 % 4096 is 1808, so 2288 zero bytes follow. A
                                        // size that is an exact multiple gets a full buffer of
                                        // zeros.
                                        byte[] remainder = new byte[(int) (MainActivity.bufferSize - ((fileEntries[files].size) % MainActivity.bufferSize))];
                                        outc.write(remainder);

                                        System.out.println("Sent last bytes: " + (int) (MainActivity.bufferSize - ((fileEntries[files].size) % MainActivity.bufferSize)));
                                        String endSending = "☆☆";
                                        byte[] endBytes = Arrays.copyOf(endSending.getBytes("ISO-8859-1"), MainActivity.bufferSize);
                                        outc.write(endBytes);
                                        outc.flush();
                                        System.out.println("End written");
                                        // The length field holds the size modulo the buffer size
                                        // (1808 in the example above) as decimal text,
                                        // right-aligned in 100 bytes with zero bytes in front.
                                        byte[] sizeLong = String.valueOf((fileEntries[files].size) % MainActivity.bufferSize).getBytes("ISO-8859-1");
                                        byte[] sendLong = new byte[100];
                                        System.arraycopy(sizeLong, 0, sendLong, 100-sizeLong.length, sizeLong.length);
                                        outc.write(sendLong);
                                        System.out.println("write size long");

                                        continue;
                                    }

                                    // Keeps the byte count of the last read, which is sent after
                                    // the end marker.
                                    int x = 0;

                                    InputStream fis = null;
                                    byte[] buffer = new byte[MainActivity.bufferSize];
                                    try {

                                        fis = streams[files];

                                    } catch(Exception ex){
                                        ex.printStackTrace();
                                    }
                                    // Each pass fills the buffer unless the stream ends, then
                                    // writes the whole buffer. For 10000 bytes and a 4096 buffer,
                                    // the reads give 4096, 4096 and 1808: three full buffers go
                                    // out and x ends as 1808. An empty file skips the loop and
                                    // sends 0.
                                    while (progress[files] < progress[(fileNames.length)+1 + files] && !stopped) {
                                        try {
                                            x = fis.read(buffer);
                                            // read may return fewer bytes than asked, so this
                                            // keeps reading into the rest of the buffer until it
                                            // is full or the stream ends.
                                            for (int more; x > 0 && x < buffer.length && (more = fis.read(buffer, x, buffer.length - x)) != -1; ) x += more;
                                            long t = System.currentTimeMillis();
                                            if (x != -1) {
                                                // The full buffer is written even after a short
                                                // read, so every data block is bufferSize bytes
                                                // long; only the final count tells how many bytes of
                                                // the last block belong to the file.
                                                outc.write(buffer);
                                                // The per-file and overall sent counts advance by
                                                // the real byte count, not by the buffer length.
                                                progress[files]+= x;
                                                progress[(fileNames.length)] += x;
                                            } else break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                    try {
                                        fis.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (progress[files] < progress[(fileNames.length)+1 + files]) { // stopped, or the file ended early or could not be read:
                                        connectionSocket.close(); // no end marker, so the receiver keeps no part of it
                                        throw new IOException("File not sent whole");
                                    }
                                    // end-of-file marker, followed by the byte count of the last read
                                    outc.write(Arrays.copyOf("☆☆".getBytes("ISO-8859-1"), MainActivity.bufferSize));
                                    // With a 4096 buffer and a 10000-byte file, this field holds
                                    // 1808.
                                    byte[] bfrLong = String.valueOf(x).getBytes( "ISO-8859-1");
                                    byte[] sendBfrLong = new byte[100];
                                    System.arraycopy(bfrLong, 0, sendBfrLong, 100-bfrLong.length, bfrLong.length);
                                    outc.write(sendBfrLong);
                                } else {
                                    break;
                                }
                            }
                            // Closing here ends the stream after the last file's length field.
                            try {outc.close(); connectionSocket.close();} catch (Exception ex) { ex.printStackTrace(); }
                            if (!status.equals("Canceled")) status = "Done sending";
                            System.out.println("Done sending");
                            sending = false;
                        } catch (Exception e) {
                            sending = false;
                            e.printStackTrace();
                            System.out.println("Something went wrong");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println("end");
                }
                sending = false; // also when stopped before the transfer began: the sending screen stops following it
                // Restores the mode saved at the start: 1 goes back to 0 and 3 goes back to 2.
                if (MainActivity.transferMode == 1) {
                    MainActivity.transferMode = 0;
                }
                if (MainActivity.transferMode == 3) {
                    MainActivity.transferMode = 2;
                }
                // Set in every outcome, so that Announcer, NotificationUpdater and the accept loop
                // all stop.
                stopped = true;
                SendService.this.stopSelf();
                if(!status.equals("Canceled")) {
                    // Close modes 1 and 2 replace the progress notification with a final summary
                    // that has no tap action and no buttons; other modes leave it as it is.
                    if (MainActivity.closeMode == 1 || MainActivity.closeMode == 2) {
                        notificationBuilder.setContentIntent(null);
                        notificationBuilder.setContentTitle(status.equals("Done sending") ? "Done sending" : "Error while sending");
                        int failed = 0;

                        // Counts the files whose sent count reached their size, using the progress
                        // layout from computeTotals.
                        for(int x = 0; x < fileNames.length; x++){
                            if(progress[x] == progress[x+fileNames.length + 1]) failed++;
                        }

                        notificationBuilder.setContentText(status.equals("Done sending") ? ("Successfully sent " + fileNames.length + " files") : "Failed to send all files, sent " + (failed) + " of " + fileNames.length + " files");
                        notificationBuilder.setProgress(0, 0, false);
                        // mActions is a restricted support-library field, which is why run
                        // suppresses RestrictedApi; clearing it removes the Cancel button.
                        notificationBuilder.mActions.clear();
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(1, notification);
                    }
                }
                // Close mode 2, which onTaskRemoved sets, ends the process once no send mode
                // remains.
                if (MainActivity.transferMode == 0 && MainActivity.closeMode == 2){
                    System.exit(0);
                }
            }
        }).start();

        return START_NOT_STICKY;

}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Records that the app's task is gone, so the worker exits the process when the transfer
        // ends.
        MainActivity.closeMode = 2;
        super.onTaskRemoved(rootIntent);
    }

    // Broadcasts the announcement packets until a receiver connects or sending stops
    static final class Announcer implements Runnable {
        /**
         * The announcement packets in order, already addressed to port 9876.
         */
        final ArrayList<DatagramPacket> packets;
        final DatagramSocket socket;
        Announcer(ArrayList<DatagramPacket> packets, DatagramSocket socket) {
            this.packets = packets;
            this.socket = socket;
        }

        @Override
        public final void run() {
            // Sends every packet 5 ms apart, pauses 100 ms and repeats, until a receiver connects
            // or the transfer is stopped.
            while (SendService.searching && !SendService.stopped) {
                try {
                    for (int x = 0; x < packets.size(); x++) {
                        socket.send(packets.get(x));
                        // Ends the round early once a connection is accepted, so no more packets
                        // go out on a socket that is being closed.
                        if (!SendService.searching) break;
                        Thread.sleep(5);
                    }
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Send errors, including those after the socket was closed, are printed and
                    // retried after 100 ms until the flags end the loop.
                    try { Thread.sleep(100); } catch (Exception e) {}
                }
            }
            System.out.println("end of sending preview");
        }
    }

    // Shows the sending progress in the notification, once a second
    static final class NotificationUpdater implements Runnable {
        final SendService service;
        NotificationUpdater(SendService service) {
            this.service = service;
        }

        @Override
        public final void run() {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            int pastProg = 0;
            // Index length/2 - 1 is the overall sent count and the last index is the total size;
            // for 2 files the array has 6 slots, so these are 2 and 5.
            while (SendService.sending && !SendService.stopped) {
                try {
                    // The notification is rebuilt only when the whole percentage grows, and after
                    // each rebuild the loop waits a second.
                    if (pastProg < (SendService.progress[(SendService.progress.length / 2) - 1] * 100 / SendService.progress[(SendService.progress.length - 1)])) {
                        pastProg = (int) (SendService.progress[(SendService.progress.length / 2) - 1] * 100 / SendService.progress[(SendService.progress.length - 1)]);
                        service.notificationBuilder.setProgress(100, pastProg, false);
                        // The text shows the bytes sent, in the unit chosen for the total, over
                        // the total size.
                        service.notificationBuilder.setContentText(MainActivity.formatSize(SendService.progress[(SendService.progress.length / 2) - 1], MainActivity.sizeTier(SendService.progress[(SendService.progress.length - 1)])) + "/" + MainActivity.formatSize(SendService.progress[(SendService.progress.length - 1)], 0));
                        Notification notification = service.notificationBuilder.build();
                        if (!SendService.stopped) {
                            service.notificationManager.notify(1, notification);
                        }
                        Thread.sleep(1000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
            System.out.println("end of thread");
        }
    }

    // Follows the bytes of a directory's zip as they are written, into progress
    static final class DirectoryProgress implements Runnable {
        /**
         * Shared with the worker, which clears element 0 to end the polling.
         */
        final boolean progressUpdating[];
        final int fileIndex;
        /**
         * Shared with the worker, which waits until this reaches the directory's expected size.
         */
        final int bytesSetAway[];
        DirectoryProgress(boolean[] progressUpdating, int fileIndex, int bytesSetAway[]) {
            this.progressUpdating = progressUpdating;
            this.fileIndex = fileIndex;
            this.bytesSetAway = bytesSetAway;
        }

        @Override
        public final void run() {
            // The overall progress before this directory, so the counter is added to it instead of
            // replacing it.
            long startProgress = SendService.progress[(SendService.fileNames.length)];
            while(progressUpdating[0]) {
                SendService.progress[(fileIndex)] = CountingOutputStream.bytesWritten;
                SendService.progress[(SendService.fileNames.length)] = CountingOutputStream.bytesWritten + startProgress;
                try{Thread.sleep(10);}catch (Exception ex){ }
            }
            SendService.progress[(fileIndex)] = CountingOutputStream.bytesWritten;
            SendService.progress[(SendService.fileNames.length)] = startProgress + CountingOutputStream.bytesWritten;
            // Subtracts the amount read instead of zeroing the counter, so bytes counted between
            // the read and this line stay in it.
            int written = CountingOutputStream.bytesWritten;
            CountingOutputStream.bytesWritten -= written;
            bytesSetAway[0] += written;
            System.out.println("Sent: " + bytesSetAway[0]);
            System.out.println("Expected: " + SendService.progress[(SendService.fileNames.length)+1 + fileIndex]);
        }
    }
}
