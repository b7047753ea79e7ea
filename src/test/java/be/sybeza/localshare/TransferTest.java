package be.sybeza.localshare;

import static be.sybeza.localshare.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Two devices in one host: one sends, the other listens, picks the package and receives. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends HostCase {
    private final byte[] big = bytes(MainActivity.bufferSize * 2 + 123), small = bytes(1000);

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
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
        for (String suffix : new String[]{"", "(1)"}) {
            MainActivity sender = send();
            MainActivity receiver = listen(1);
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
        File target = tmp.newFolder("target");
        set("download_path", Uri.fromFile(target).toString());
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
        MainActivity receiver = listenWith("Tablet-23456-0-1-0/notes?v2.txt-10", 2);
        assertEquals("#Packages: 2", text(receiver, R.id.filecount));
        receiver.onBackPressed();
    }

    @Test
    public void passwordAuthorization() throws Exception {
        set("security", "Password Authorization");
        set("password", "secret12");
        MainActivity sender = send();
        MainActivity receiver = listen(1);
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
        for (String password : new String[]{"wrong", "secret12"}) {
            send();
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
                waitFor(() -> text(receiver, R.id.speed).equals("Done"));
                assertStored(downloads(), "big.bin", "small.txt");
            }
        }
    }

    @Test
    public void directoryArrivesAsTheSameTree() throws Exception {
        File dir = tmp.newFolder("photos");
        new File(dir, "trip").mkdir();
        Files.write(new File(dir, "trip/big.bin").toPath(), big);
        Files.write(new File(dir, "small.txt").toPath(), small);
        MainActivity sender = start();
        sender.onActivityResult(123, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(dir)));
        waitFor(() -> list(sender).getCount() == 1);
        sender.findViewById(R.id.button).performClick();
        runService(SendService.class);
        MainActivity receiver = listen(1);
        open(receiver, 0, null);
        receive(receiver);
        waitFor(() -> text(receiver, R.id.speed).equals("Done") && text(sender, R.id.speed).equals("Done"));
        assertStored(new File(downloads(), "photos"), "trip/big.bin", "small.txt");
        assertTrue(new File(downloads(), "photos/trip").isDirectory());
    }
}
