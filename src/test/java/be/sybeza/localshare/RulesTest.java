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
    public void samePasswordGivesSameKeysAndEncoding() {
        BigInteger[] keys = CryptoUtil.generateRsaKeys(CryptoUtil.seedFromString("secret12"));
        assertArrayEquals(keys, CryptoUtil.generateRsaKeys(CryptoUtil.seedFromString("secret12")));
        String encoded = CryptoUtil.encodeChunks("secret12", keys[0].intValue(), keys[1]);
        assertEquals(encoded, CryptoUtil.encodeChunks("secret12", keys[0].intValue(), keys[1]));
        assertNotEquals(encoded, CryptoUtil.encodeChunks("secret13", keys[0].intValue(), keys[1]));
        assertNotEquals(keys[1], CryptoUtil.generateRsaKeys(CryptoUtil.seedFromString("other password"))[1]);
    }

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
            assertEquals(16, DecryptedInputStream.normalizeKey(key).getBytes(StandardCharsets.ISO_8859_1).length);
            assertArrayEquals(key, data, roundTrip(data, key, key));
        }
        byte[] block = new byte[MainActivity.bufferSize];
        assertArrayEquals(block, roundTrip(block, "short", "short"));
        try {
            roundTrip(data, "short", "wrong");
            throw new AssertionError("a wrong key was taken");
        } catch (IOException e) {
            assertEquals("Wrong password", e.getMessage());
        }
    }

    @Test
    public void packageAnnouncedInPartsIsAssembledWithItsNames() throws Exception {
        String[] parts = {"Phone-40000-1-2-0/notes?v2.txt-20/c.png-30", "Phone-40000-0-2-0/a.bin-10"};
        Thread device = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                for (int i = 0; i < 100 && !Thread.interrupted(); i++) {
                    for (String part : parts) {
                        Host.announce(socket, part, InetAddress.getLoopbackAddress());
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the listener has what it needs
            }
        });
        Host.waitForPortFree();
        device.start();
        PackageDiscovery discovery = new PackageDiscovery();
        device.interrupt();
        discovery.stopListening();
        assertEquals(1, discovery.completePackages.size());
        SharedPackage sharedPackage = discovery.completePackages.get(0);
        assertEquals("Phone", sharedPackage.name);
        assertArrayEquals(new String[]{"a.bin", "notes-v2.txt", "c.png"}, sharedPackage.getFileNames());
        assertTrue(discovery.acceptPackage(sharedPackage));
        assertEquals(40000, discovery.port);
        assertArrayEquals(SendService.computeTotals(sharedPackage.getFileNames(), new long[]{10, 20, 30}), discovery.fileOffsets);
        assertFalse(sharedPackage.assemble());
    }

    @Test
    public void totalsHoldProgressThenSizes() {
        assertArrayEquals(new long[]{0, 0, 0, 10, 20, 30}, SendService.computeTotals(new String[]{"a", "b"}, new long[]{10, 20}));
    }

    @Test
    public void sizesAreWrittenInTheirTier() {
        long[] sizes = {999, 1000, 65659, 1500000, 2500000000L, 3000000000000L};
        int[] tiers = {1, 2, 2, 3, 4, 5};
        String[] texts = {"999 B", "1 kB", "65 kB", "1.5 MB", "2.5 GB", "3.0 TB"};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(tiers[i], MainActivity.sizeTier(sizes[i]));
            assertEquals(texts[i], MainActivity.formatSize(sizes[i], 0));
        }
        // progress is written in the tier of the total: 1234567 of some MB
        assertEquals("1.2", MainActivity.formatSize(1234567, 3));
        assertEquals("65", MainActivity.formatSize(65659, 2));
        assertEquals("0.5", MainActivity.formatSize(500000000, 4));
    }
}
