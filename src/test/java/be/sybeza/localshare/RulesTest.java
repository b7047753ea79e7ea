/*
 * Checks the building blocks a transfer uses, each test on its own: the password encoding made
 * with fresh keys, the AES stream pair, the datagram announcement that PackageDiscovery assembles,
 * the totals array and the size texts. The AES tests pair a DecryptedInputStream with an
 * EncryptedOutputStream under the same normalized key and expect the original bytes back, so they
 * test the two classes only as a pair. The announcement test starts a device thread after
 * Host.waitForPortFree and only then builds the PackageDiscovery that must collect both parts.
 */
package be.sybeza.localshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the transfers rest on: keys, the AES streams, the announcement, the totals and sizes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void eachExchangeGetsFreshLargeKeysAndTheSamePasswordTheSameEncoding() {
        BigInteger[] keys = CryptoUtil.generateRsaKeys(CryptoUtil.seedFromString("secret12"));
        // The same seed string gives a different keys[1] on the next call, so the seed alone does
        // not fix the keys, and keys[1] must still be at least 2047 bits long.
        assertNotEquals(keys[1], CryptoUtil.generateRsaKeys(CryptoUtil.seedFromString("secret12"))[1]);
        assertTrue(keys[1].bitLength() >= 2047);
        // encodeChunks must give the same text for one password and key pair, and a different one
        // when a single character changes, as with secret12 against secret13.
        String encoded = CryptoUtil.encodeChunks("secret12", keys[0].intValue(), keys[1]);
        assertEquals(encoded, CryptoUtil.encodeChunks("secret12", keys[0].intValue(), keys[1]));
        assertNotEquals(encoded, CryptoUtil.encodeChunks("secret13", keys[0].intValue(), keys[1]));
    }

    /**
     * Feeds data through DecryptedInputStream under sendKey and writes what it yields into
     * EncryptedOutputStream under receiveKey; with equal keys the two undo each other and the
     * stored bytes equal the input. The reader yields exactly data.length rounded up by
     * roundUpToBlock, so the loop counts to that figure, and the extra read after it proves the
     * stream ends right there.
     */
    private static byte[] roundTrip(byte[] data, String sendKey, String receiveKey) throws IOException {
        InputStream in = new DecryptedInputStream(new ByteArrayInputStream(data), DecryptedInputStream.normalizeKey(sendKey));
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        OutputStream out = new EncryptedOutputStream(stored, EncryptedOutputStream.normalizeKey(receiveKey));
        byte[] buffer = new byte[MainActivity.bufferSize];
        long sent = 0;
        while (sent < DecryptedInputStream.roundUpToBlock(data.length)) {
            int n = in.read(buffer);
            out.write(buffer, 0, n);
            sent += n;
        }
        assertEquals(-1, in.read(buffer));
        out.close();
        return stored.toByteArray();
    }

    @Test
    public void aesStreamsRoundTripForKeysOfEveryLength() throws IOException {
        byte[] data = new byte[MainActivity.bufferSize + 100];
        new Random(1).nextBytes(data);
        for (String key : new String[]{"short", "sixteen-bytes-16", "a password longer than sixteen bytes"}) {
            // Whatever its length, a password becomes a 16-byte key once encoded as ISO-8859-1,
            // the AES-128 key length, for one shorter than, one equal to and one longer than 16
            // bytes.
            assertEquals(16, DecryptedInputStream.normalizeKey(key).getBytes(StandardCharsets.ISO_8859_1).length);
            assertArrayEquals(key, data, roundTrip(data, key, key));
        }
        // A whole buffer of zero bytes, exactly bufferSize long, must also come back unchanged.
        byte[] block = new byte[MainActivity.bufferSize];
        assertArrayEquals(block, roundTrip(block, "short", "short"));
        // With different keys on the two sides the round trip must fail with an IOException whose
        // message is Wrong password; returning normally reaches the AssertionError.
        try {
            roundTrip(data, "short", "wrong");
            throw new AssertionError("a wrong key was taken");
        } catch (IOException e) {
            assertEquals("Wrong password", e.getMessage());
        }
    }

    /** A source that hands out at most 1000 bytes a read, as a pipe or socket does. */
    private static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                // Capping len at 1000 makes every read shorter than a full buffer, so the
                // decrypting stream has to gather its data over several source reads.
                return super.read(b, off, Math.min(len, 1000));
            }
        };
    }

    @Test
    public void aesStreamsKeepTheDataWhateverTheReadsAndWrites() throws IOException {
        // Two buffers plus 100 bytes, so the data spans more than one buffer of reads and writes
        // and ends on a partial one.
        byte[] data = new byte[MainActivity.bufferSize * 2 + 100];
        new Random(2).nextBytes(data);
        String key = DecryptedInputStream.normalizeKey("secret12");
        // short reads from the source, in whole and ranged reads with an offset
        for (int off : new int[]{-1, 16}) {
            InputStream in = new DecryptedInputStream(trickle(data), key);
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            try (OutputStream out = new EncryptedOutputStream(stored, key)) {
                // The buffer is 32 bytes longer than bufferSize so a ranged read of bufferSize
                // bytes at index 16 fits. With off -1 the plain read(buffer) form is used and
                // Math.max writes from index 0; with off 16 the stream must honour both offset and
                // range. The loop runs until -1 rather than counting bytes.
                byte[] buffer = new byte[MainActivity.bufferSize + 32];
                for (int n; (n = off < 0 ? in.read(buffer) : in.read(buffer, off, MainActivity.bufferSize)) != -1; ) out.write(buffer, Math.max(off, 0), n);
            }
            assertArrayEquals("offset " + off, data, stored.toByteArray());
        }

        // a byte at a time, read and written
        InputStream in = new DecryptedInputStream(new ByteArrayInputStream(data), key);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (OutputStream out = new EncryptedOutputStream(stored, key)) {
            // The single-byte read() and write(int) paths must give the same bytes as the array
            // paths.
            for (int b; (b = in.read()) != -1; ) out.write(b);
        }
        assertArrayEquals(data, stored.toByteArray());

        // a last block larger than the reader's range is an error, not an early end
        InputStream small = new DecryptedInputStream(new ByteArrayInputStream(new byte[39]), key);
        // The loop can only end by an IOException: if read ever returned -1 on these 39 bytes read
        // at most 20 at a time, the AssertionError below would fire.
        try {
            while (small.read(new byte[20], 0, 20) != -1) ;
            throw new AssertionError("the last block was dropped");
        } catch (IOException e) {
            // reported
        }
    }

    @Test
    public void packageAnnouncedInPartsIsAssembledWithItsNames() throws Exception {
        // Each announcement holds the name, the port, two numbers that order the parts (1-2 and
        // 0-2), a further 0, then a name and size per file. The assertions below show part 0 with
        // a.bin placed first though it arrives later, and the ? in notes?v2.txt turned into -.
        String[] parts = {"Phone-40000-1-2-0/notes?v2.txt-20/c.png-30", "Phone-40000-0-2-0/a.bin-10"};
        // Plays a device: every 50 ms, for at most 100 rounds, it announces part 1 through
        // Host.announce, and from the sixth round on it also sends part 0. Interrupting it ends
        // the loop, or, during sleep, throws InterruptedException, which the catch swallows.
        Thread device = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                for (int i = 0; i < 100 && !Thread.interrupted(); i++) {
                    Host.announce(socket, parts[0], InetAddress.getLoopbackAddress());
                    // once the listener has had the long datagram, part 0 comes in a short one, unpadded
                    if (i >= 5) socket.send(new DatagramPacket(parts[1].getBytes(), parts[1].length(), InetAddress.getLoopbackAddress(), 9876));
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the listener has what it needs
            }
        });
        Host.waitForPortFree();
        device.start();
        // The assertions run right after the constructor and stopListening return, so the package
        // has to be whole by then.
        PackageDiscovery discovery = new PackageDiscovery();
        device.interrupt();
        discovery.stopListening();
        assertEquals(1, discovery.completePackages.size());
        SharedPackage sharedPackage = discovery.completePackages.get(0);
        assertEquals("Phone", sharedPackage.name);
        assertArrayEquals(new String[]{"a.bin", "notes-v2.txt", "c.png"}, sharedPackage.getFileNames());
        assertTrue(discovery.acceptPackage(sharedPackage));
        assertEquals(40000, discovery.port);
        // Accepting fills fileOffsets with the totals of the three files in assembled order: for
        // sizes 10, 20 and 30 that is 0, 0, 0, 0, 10, 20, 30, 60.
        assertArrayEquals(SendService.computeTotals(sharedPackage.getFileNames(), new long[]{10, 20, 30}), discovery.fileOffsets);
        assertFalse(sharedPackage.assemble());
    }

    @Test
    public void totalsHoldProgressThenSizes() {
        // For two files: three progress values at zero, then each file's size and their sum, 10 +
        // 20 = 30.
        assertArrayEquals(new long[]{0, 0, 0, 10, 20, 30}, SendService.computeTotals(new String[]{"a", "b"}, new long[]{10, 20}));
    }

    @Test
    public void sizesAreWrittenInTheirTier() {
        // The tier steps up at 1000, a million, a billion and a trillion bytes: 999 is tier 1 and
        // 1000 already tier 2. Whole kB drop the rest (65659 gives 65 kB, not 66), while MB and
        // larger keep one decimal, as 3.0 TB shows.
        long[] sizes = {999, 1000, 65659, 1500000, 2500000000L, 3000000000000L};
        int[] tiers = {1, 2, 2, 3, 4, 5};
        String[] texts = {"999 B", "1 kB", "65 kB", "1.5 MB", "2.5 GB", "3.0 TB"};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(tiers[i], MainActivity.sizeTier(sizes[i]));
            assertEquals(texts[i], MainActivity.formatSize(sizes[i], 0));
        }
        // progress is written in the tier of the total: 1234567 of some MB
        assertEquals("1.2", MainActivity.formatSize(1234567, 3));
        // With a tier given, the number is written alone in that tier's unit: 65659 in tier 2
        // gives 65, and 500000000 in tier 4 gives 0.5.
        assertEquals("65", MainActivity.formatSize(65659, 2));
        assertEquals("0.5", MainActivity.formatSize(500000000, 4));
    }
}
