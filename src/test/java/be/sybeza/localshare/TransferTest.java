/*
 * Runs whole transfers between two MainActivity instances in the same Robolectric host: one sends
 * picked files or a picked directory, another listens, opens a package from its list and receives.
 * Each test waits on the speed text of one or both screens before checking what landed in the
 * downloads folder or a chosen one. Some tests play the other device themselves, with an
 * announcement string or a bare ServerSocket, to reach failure paths. Between rounds within one
 * test, reset with a fresh folder, and stopAll where a round failed, come before the next sender
 * starts.
 */
package be.sybeza.localshare;

import static be.sybeza.localshare.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Two devices in one host: one sends, the other listens, picks the package and receives. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends HostCase {
    /**
     * big spans five buffers plus 123 bytes, so it crosses several buffer boundaries and ends on a
     * partial buffer, while small fits in one.
     */
    private final byte[] big = bytes(MainActivity.bufferSize * 5 + 123), small = bytes(1000);

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the contents repeatable and different for the two arrays.
        new Random(size).nextBytes(data);
        return data;
    }

    private MainActivity send() throws Exception {
        return Host.send(file("big.bin", big), file("small.txt", small));
    }

    private void assertStored(File dir, String bigName, String smallName) throws Exception {
        assertArrayEquals(big, Files.readAllBytes(new File(dir, bigName).toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(dir, smallName).toPath()));
    }

    @Test
    public void plainFilesArriveByteForByteAndAgainAsCopies() throws Exception {
        // The second round sends the same files again and expects them stored with (1) before the
        // extension.
        for (String suffix : new String[]{"", "(1)"}) {
            Picked.piped = !suffix.isEmpty(); // the copies come through a pipe, in short reads
            MainActivity sender = send();
            MainActivity receiver = listen(1);
            // The single package listed shows its two files in its subtitle.
            assertEquals("#Files: 2", ((MainActivity.FileItem) list(receiver).getItemAtPosition(0)).subtitle);
            open(receiver, 0, null);
            receive(receiver);
            waitFor(() -> text(receiver, R.id.speed).equals("Done") && text(sender, R.id.speed).equals("Done"));
            assertStored(downloads(), "big" + suffix + ".bin", "small" + suffix + ".txt");
            receiver.onBackPressed();
            reset(tmp.newFolder());
        }
    }

    @Test
    public void directStoreWritesToTheChosenLocation() throws Exception {
        // With a download path set, direct_store on and confirmation_needed off, ReceiveService is
        // run directly rather than through receive, and both files must appear in the chosen
        // folder.
        File target = tmp.newFolder("target");
        set("download_path", tree(target).toString());
        set("direct_store", true);
        set("confirmation_needed", false);
        send();
        MainActivity receiver = listen(1);
        open(receiver, 0, null);
        runService(ReceiveService.class);
        waitFor(() -> text(receiver, R.id.speed).equals("Done"));
        assertStored(target, "big.bin", "small.txt");
    }

    @Test
    public void twoSendersGiveTwoPackages() throws Exception {
        send();
        // The second package is announced by string under the name Tablet, so the list must count
        // two.
        MainActivity receiver = listenWith("Tablet-23456-0-1-0/notes?v2.txt-10", 2);
        assertEquals("#Packages: 2", text(receiver, R.id.filecount));
        receiver.onBackPressed();
    }

    @Test
    public void aPackageWithAnEmptyFileCanBeFollowed() throws Exception {
        MainActivity receiver = listenWith("Tablet-23459-0-1-0/empty.txt-0", 1);
        open(receiver, 0, null);
        receive(receiver); // no device serves it: the list shows the attempt until the connection fails
        waitFor(() -> text(receiver, R.id.speed).equals("Lost connection"));
    }

    @Test
    public void passwordAuthorization() throws Exception {
        set("security", "Password Authorization");
        set("password", "secret12");
        MainActivity sender = send();
        MainActivity receiver = listen(1);
        // A wrong password is refused with a toast and nothing reaches the downloads folder; the
        // right one on the same receiver then succeeds.
        open(receiver, 0, "wrong");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(downloads(), "big.bin").exists());

        open(receiver, 0, "secret12");
        runService(ReceiveService.class);
        waitFor(() -> text(receiver, R.id.speed).equals("Done") && text(sender, R.id.speed).equals("Done"));
        assertStored(downloads(), "big.bin", "small.txt");
    }

    @Test
    public void aesFileEncryption() throws Exception {
        set("security", "AES File Encryption");
        set("password", "secret12");
        // With AES a wrong password shows in the receiver's speed text; that round is stopped and
        // reset before the right password runs.
        for (String password : new String[]{"wrong", "secret12"}) {
            MainActivity sender = send();
            MainActivity receiver = listen(1);
            open(receiver, 0, password);
            receive(receiver);
            if (password.equals("wrong")) {
                waitFor(() -> text(receiver, R.id.speed).equals("Wrong password"));
                assertFalse(new File(downloads(), "big.bin").exists());
                stopAll();
                receiver.onBackPressed();
                reset(tmp.newFolder());
            } else {
                waitFor(() -> text(receiver, R.id.speed).equals("Done") && text(sender, R.id.speed).equals("Done"));
                assertStored(downloads(), "big.bin", "small.txt");
            }
        }

        // a directory is decrypted as it is stored: a wrong password shows there too
        stopAll();
        reset(tmp.newFolder());
        sendDirectory();
        MainActivity receiver = listen(1);
        open(receiver, 0, "wrong");
        receive(receiver);
        // Matching Done or Wrong password ends the wait either way, so the next line, not the
        // wait, decides the result.
        waitFor(() -> text(receiver, R.id.speed).matches("Done|Wrong password"));
        assertEquals("Wrong password", text(receiver, R.id.speed));
    }

    /** A file that does not arrive whole is neither stored nor shown as done. */
    @Test
    public void brokenTransfersStoreNothing() throws Exception {
        // another device drops the connection in the middle of a file
        try (ServerSocket device = new ServerSocket(23458)) {
            MainActivity receiver = listenWith("Tablet-23458-0-1-0/part.bin-100000", 1);
            open(receiver, 0, null);
            receive(receiver);
            // The socket plays a device announcing part.bin of 100000 bytes: it sends one buffer
            // that starts with the ISO-8859-1 bytes of the string and is zero padded, then 1000
            // more bytes, and closes far short of 100000.
            try (Socket connection = device.accept()) {
                connection.getOutputStream().write(Arrays.copyOf("☆☆".getBytes("ISO-8859-1"), MainActivity.bufferSize));
                connection.getOutputStream().write(new byte[1000]);
            }
            // The receiver must show Lost connection and keep no partial file.
            waitFor(() -> text(receiver, R.id.speed).equals("Lost connection"));
            assertFalse(new File(downloads(), "part.bin").exists());
        }

        // the sending device stops in the middle of the file (its stop sign; in this one host its dialog would stop the receiver too)
        reset(tmp.newFolder());
        // Piped input gives the sender short reads; stopped is set only once progress[0] has moved
        // past 0, so the stop lands after the file has started.
        Picked.piped = true;
        MainActivity stopped = Host.send(file("big.bin", big));
        MainActivity receiver = listen(1);
        open(receiver, 0, null);
        receive(receiver);
        waitFor(() -> SendService.progress[0] > 0);
        SendService.stopped = true;
        // As above, waiting on Done or Lost connection leaves the verdict to the assertion below.
        waitFor(() -> text(stopped, R.id.speed).equals("Error") && text(receiver, R.id.speed).matches("Done|Lost connection"));
        assertEquals("Lost connection", text(receiver, R.id.speed));
        assertFalse(new File(downloads(), "big.bin").exists());

        // the file is shortened after it was picked: both ends stop and say so
        reset(tmp.newFolder());
        MainActivity sender = start();
        pick(sender, file("log.txt", big));
        waitFor(() -> list(sender).getCount() == 1);
        // The picked file is overwritten with the 1000 small bytes after the list has it and
        // before sending starts, so it no longer matches what was picked.
        Files.write(new File(Picked.dir, "log.txt").toPath(), small);
        sender.findViewById(R.id.button).performClick();
        runService(SendService.class);
        MainActivity other = listen(1);
        open(other, 0, null);
        receive(other);
        waitFor(() -> text(sender, R.id.speed).equals("Error") && text(other, R.id.speed).equals("Lost connection"));
        assertFalse(new File(downloads(), "log.txt").exists());
    }

    /** Picks the folder photos, with a subfolder, as a directory (request 123) and sends it. */
    private MainActivity sendDirectory() throws Exception {
        // The tree is photos/trip/big.bin and photos/small.txt, and the picked directory shows as
        // one list item.
        File dir = new File(tmp.newFolder(), "photos");
        new File(dir, "trip").mkdirs();
        Files.write(new File(dir, "trip/big.bin").toPath(), big);
        Files.write(new File(dir, "small.txt").toPath(), small);
        MainActivity sender = start();
        sender.onActivityResult(123, android.app.Activity.RESULT_OK, new android.content.Intent().setData(tree(dir)));
        waitFor(() -> list(sender).getCount() == 1);
        sender.findViewById(R.id.button).performClick();
        runService(SendService.class);
        return sender;
    }

    @Test
    public void directoryArrivesAsTheSameTree() throws Exception {
        MainActivity sender = sendDirectory();
        MainActivity receiver = listen(1);
        open(receiver, 0, null);
        receive(receiver);
        waitFor(() -> text(receiver, R.id.speed).equals("Done") && text(sender, R.id.speed).equals("Done"));
        // The directory arrives under its own name with its subfolder kept, and each file holds
        // the same bytes as sent.
        assertStored(new File(downloads(), "photos"), "trip/big.bin", "small.txt");
        assertTrue(new File(downloads(), "photos/trip").isDirectory());
    }
}
