/*
 * Checks two pieces. FileAccess writes media store items through the stub provider, and
 * AudioCallbackManager hands microphone PCM, read through ShadowAudioRecord, to a callback. The
 * helpers query a collection and read one column of the current row as a string. They also read an
 * item's bytes back through its _ID. tearDown releases the audio singleton, so no recording thread
 * lives on into the next test.
 */
package jp.co.velbemex.usbcameracommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The manager is a singleton that outlives each test instance, so it must be released here
        // and not only inside the audio test.
        AudioCallbackManager.getInstance().release();
    }

    private Cursor item(Uri uri) {
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        // Fails when the collection is empty instead of handing back an empty cursor, and leaves
        // the cursor on the first row for value.
        assertTrue(c.moveToFirst());
        return c;
    }

    private static String value(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private byte[] content(Uri collection, Cursor c) throws Exception {
        // The item uri is the collection uri plus the row's _ID. The stub provider maps that uri
        // to the item's own file.
        try (InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(collection,
                c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void fileAccessWritesAndPublishesMediaStoreItems() throws Exception {
        // The provider must be registered before FileAccess inserts its first item.
        AndroidSide.setUpMediaStoreAndEncoders();
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        FileAccess video = new FileAccess();
        assertTrue(video.openVideoFileWrit(context, "Movies/Cam/a.mp4", "video/mp4"));
        new FileOutputStream(video.getFD()).write(new byte[]{1, 2, 3});
        Cursor c = item(videos);
        assertEquals("a.mp4", value(c, MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", value(c, MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/Cam", value(c, MediaStore.MediaColumns.RELATIVE_PATH));
        // The test expects the item to stay pending ("1") while it is open and to read "0" only
        // after close.
        assertEquals("1", value(c, MediaStore.MediaColumns.IS_PENDING));
        video.close();
        c = item(videos);
        assertEquals("0", value(c, MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(new byte[]{1, 2, 3}, content(videos, c));

        FileAccess image = new FileAccess();
        assertTrue(image.openImageFileWrit(context, "Pictures/Cam/b.jpg", "image/jpeg"));
        image.getOutputStream().write(new byte[]{4, 5});
        // Opening the next item publishes this one.
        assertTrue(image.openImageFileWrit(context, "c.png", "image/png"));
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        c = item(images);
        assertEquals("b.jpg", value(c, MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/Cam", value(c, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("0", value(c, MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(new byte[]{4, 5}, content(images, c));
        assertTrue(c.moveToNext());
        // The second row is c.png, whose path has no folder, so the test expects no RELATIVE_PATH
        // for it.
        assertNull(value(c, MediaStore.MediaColumns.RELATIVE_PATH));

        // A null path or a null MIME type makes the open calls return false.
        assertFalse(image.openImageFileWrit(context, null, "image/png"));
        assertFalse(video.openVideoFileWrit(context, "Movies/d.mp4", null));
    }

    @Test
    public void microphonePcmReachesTheCallbackUntilRelease() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Every block holds the bytes 0, 1, 2 and so on. A 1024-byte block therefore ends
                // with (byte) 1023, which is -1.
                for (int i = 0; i < sizeInBytes; i++) buffer.put(i, (byte) i);
                return sizeInBytes;
            }
        });
        // Vector, because the callback adds from the recording thread while the test thread reads.
        List<String> blocks = new Vector<>();
        AudioCallbackManager.getInstance().setCallback((data, size, bit, channels, rate) -> {
            blocks.add(size + " " + bit + " " + channels + " " + rate + " " + data[0] + " " + data[size - 1]);
            // The throw on the first block checks that a failing callback does not stop delivery,
            // which is why the assertion looks at the third block.
            if (blocks.size() == 1) throw new IllegalStateException("the first block fails");
        });
        AudioCallbackManager.getInstance().start();
        AndroidSide.waitFor(() -> blocks.size() >= 3);
        // Reads as 1024 bytes, 16 bits, 1 channel and 44100 Hz, then first byte 0 and last byte
        // -1.
        assertEquals("1024 16 1 44100 0 -1", blocks.get(2));

        AudioCallbackManager.getInstance().release();
        int count = blocks.size();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // No block may arrive in the 50 ms after release.
        assertEquals(count, blocks.size());
    }
}
