/*
 * Drives ExampleActivity through one whole session on Robolectric's main looper. It sets up the
 * activity, picks the first USB device in the dialog, waits for a frame, records for about a
 * second, takes a still and waits for the still to be published. Then it pauses and destroys the
 * activity. Afterwards it prints the frame and PCM counts and every media store row with its
 * folder, name and size.
 */
package jp.co.velbemex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

import jp.co.velbemex.usbcameracommon.AndroidSide;

/**
 * Runs ExampleActivity under Robolectric, which plays the Android side only: a USB camera with
 * permission, the media store stand-in and encoders. Prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        AndroidSide.setUpMediaStoreAndEncoders();
        // Gives the data directory 100000 blocks, all free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
        // setup runs create, start and resume, so VelbemexUvcCam.start has run before the camera
        // is attached.
        ExampleActivity activity = controller.setup().get();
        AndroidSide.attachCamera(activity, true);

        activity.connect();
        // Lets the main looper run its posted work so that the device dialog is showing; item 0 is
        // the first device listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AndroidSide.waitFor(() -> activity.frames.get() > 0);

        activity.record(true);
        // A dialog is up after record(true); the test presses its positive button and idles the
        // looper so that the click is handled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Real time, not looper time, so that frames and PCM keep arriving for about a second of
        // recording.
        Thread.sleep(1000);
        activity.record(false);
        activity.still();
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Waits until the first image row is no longer pending, that is, until the still has been
        // written and published.
        AndroidSide.waitFor(() -> {
            try (Cursor c = activity.getContentResolver().query(images, null, null, null, null)) {
                return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)) == 0;
            }
        });
        controller.pause().destroy();

        System.out.println("frames: " + activity.frames.get() + ", PCM blocks: " + activity.pcmBlocks.get());
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://media"), null, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)) + "/"
                        + c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) + ": "
                        + c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)) + " bytes");
            }
        }
    }
}
