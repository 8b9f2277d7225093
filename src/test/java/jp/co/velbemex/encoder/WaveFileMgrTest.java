/*
 * Checks WaveFileMgr's WaveFile writing, chunk search and failed create. It then checks
 * WAVEFILEFORMAT's derived fields, its refused formats and the sample helpers, all by reading the
 * written bytes back or asserting the returned values.
 */
package jp.co.velbemex.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

// Robolectric for android.util.Log, which WaveFileMgr logs through.
@RunWith(RobolectricTestRunner.class)
public class WaveFileMgrTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The four ASCII bytes of a chunk ID, starting at offset at.
     */
    private static String id(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void writesAWaveFileWithItsSizesPatched() throws Exception {
        WaveFileMgr.WAVEFILEFORMAT wf = new WaveFileMgr.WAVEFILEFORMAT(1, 44100);
        byte[] pcm = new byte[88200];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        File file = tmp.newFile("a.wav");
        WaveFileMgr.WaveFile wave = new WaveFileMgr.WaveFile();
        assertTrue(wave.createFile(file.getPath(), wf));
        // Four writes of 22050 bytes add up to the 88200 bytes checked below.
        for (int i = 0; i < 4; i++) wave.writeData(Arrays.copyOfRange(pcm, i * 22050, (i + 1) * 22050));
        assertTrue(wave.closeFile());
        assertFalse(wave.isOpen());
        // Written after close; the length check below shows that it adds nothing.
        wave.writeData(pcm);

        byte[] b = Files.readAllBytes(file.toPath());
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 88200, b.length);
        assertEquals("RIFF", id(b, 0));
        // The RIFF size is the file length less its first 8 bytes: 44 + 88200 - 8 = 88236.
        assertEquals(88236, le.getInt(4));
        assertEquals("WAVE", id(b, 8));
        assertEquals("fmt ", id(b, 12));
        assertEquals(16, le.getInt(16));
        // Bytes 20 to 35 must equal the format's own 16-byte form.
        assertArrayEquals(wf.getByte(), Arrays.copyOfRange(b, 20, 36));
        assertEquals("data", id(b, 36));
        assertEquals(88200, le.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(b, 44, b.length));

        WaveFileMgr.WaveFile open = new WaveFileMgr.WaveFile();
        assertTrue(open.createFile(tmp.newFile("b.wav").getPath(), wf));
        // On another thread, so that a walk that never ends fails the test instead of hanging it.
        assertEquals(16L, (long) CompletableFuture.supplyAsync(() -> open.seekChunk("fmt ")).get(5, TimeUnit.SECONDS));
        // On a file just created, the fmt chunk gives 16 and a chunk the file lacks gives 0.
        assertEquals(0L, (long) CompletableFuture.supplyAsync(() -> open.seekChunk("LIST")).get(5, TimeUnit.SECONDS));
        open.closeFile();

        WaveFileMgr.WaveFile nowhere = new WaveFileMgr.WaveFile();
        // A folder that doesn't exist makes createFile fail and leaves the file closed.
        assertFalse(nowhere.createFile(new File(tmp.getRoot(), "no/such.wav").getPath(), wf));
        assertFalse(nowhere.isOpen());
    }

    @Test
    public void refusedFormatIsKeptAndSampleHelpersRound() {
        WaveFileMgr.WAVEFILEFORMAT wf = new WaveFileMgr.WAVEFILEFORMAT(2, 48000);
        // 48000 samples a second times a 4-byte block; the block is 2 channels of 2 bytes each.
        assertEquals(192000, wf.nAvgBytesPerSec);
        assertEquals(4, wf.nBlockAlign);
        // 3 channels and 44000 Hz are both refused, and the format keeps its earlier values.
        assertFalse(wf.setFormat(3, 44100));
        assertFalse(wf.setFormat(1, 44000));
        assertEquals(2, wf.nChannels);
        assertEquals(48000, wf.nSamplesPerSec);

        assertEquals(12, WaveFileMgr.timeToSample(1, new WaveFileMgr.WAVEFILEFORMAT(1, 11025)));
        assertEquals(1000.0, WaveFileMgr.sampleToTime(44100, new WaveFileMgr.WAVEFILEFORMAT()), 0);
        byte[] buffer = new byte[44];
        // Sample 10 of channel 1, with 4-byte blocks and 2-byte samples, lands at 10*4 + 1*2 = 42,
        // low byte 0x34 first.
        assertTrue(WaveFileMgr.writeWaveDataSample(buffer, (short) 0x1234, 10, 1, wf));
        assertEquals(0x34, buffer[42]);
        assertEquals(0x12, buffer[43]);
    }
}
