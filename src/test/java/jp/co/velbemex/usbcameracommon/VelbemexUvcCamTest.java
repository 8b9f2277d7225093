/*
 * Runs VelbemexUvcCam end to end with the UVCCamera and media store stubs. A fake camera is
 * attached, and init routes frames, PCM blocks, listener events and stills into this test's lists.
 * start and connect then bring up the device dialog, and picking its item opens the camera and
 * starts preview. Tests check event order, frame sizes, controls, recording into a published media
 * store item and still capture. Callbacks arrive on camera and audio threads, hence the Vectors.
 * tearDown destroys the camera and puts the resolution back to 640x480, because both are static
 * and would carry over into the next test.
 */
package jp.co.velbemex.usbcameracommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import jp.co.velbemex.usb.USBMonitor;
import jp.co.velbemex.usb.UVCCamera;
import jp.co.velbemex.widget.CameraViewInterface;

@RunWith(RobolectricTestRunner.class)
public class VelbemexUvcCamTest {
    /**
     * Listener calls in arrival order, compared against exact lists.
     */
    private final List<String> events = new Vector<>();
    private final List<Integer> frames = new Vector<>();
    private final List<Integer> pcm = new Vector<>();
    private final List<Bitmap> stills = new Vector<>();
    private Activity activity;
    private UsbDevice device;

    private final VelbemexUvcCam.CameraListener listener = new VelbemexUvcCam.CameraListener() {
        // Only onOpen and onStartRecording also run the base listener's code; the other overrides
        // replace it with just the record.
        @Override public void onOpen() { events.add("onOpen"); super.onOpen(); }
        @Override public void onClose() { events.add("onClose"); }
        @Override public void onStartPreview() { events.add("onStartPreview"); }
        @Override public void onStopPreview() { events.add("onStopPreview"); }
        @Override public void onStartRecording() { events.add("onStartRecording"); super.onStartRecording(); }
        @Override public void onStopRecording() { events.add("onStopRecording"); }
        @Override public void onError(Exception e) { events.add("onError"); }
    };

    private final CameraViewInterface view = new CameraViewInterface() {
        // A SurfaceTexture with texture name 0, which gives preview a surface; the camera stub
        // draws nothing into it.
        private final SurfaceTexture texture = new SurfaceTexture(0);
        @Override public void setAspectRatio(float aspectRatio) { }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public SurfaceTexture getSurfaceTexture() { return texture; }
    };

    @Before
    public void setUp() {
        // A live activity is needed for the dialogs, the receivers and the content resolver.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidSide.setUpMediaStoreAndEncoders();
        // 400 MB free, so the storage monitor lets a recording run.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        VelbemexUvcCam.destroy();
        VelbemexUvcCam.setResolution(640, 480);
    }

    private void start(boolean hasPermission, USBMonitor.OnDeviceConnectListener deviceListener) {
        // The camera is attached before init, so it is already listed by UsbManager when the
        // monitor starts.
        device = AndroidSide.attachCamera(activity, hasPermission);
        assertTrue(VelbemexUvcCam.init(activity, view, frame -> frames.add(frame.length),
                (data, size, bit, channels, rate) -> pcm.add(size), listener, stills::add, deviceListener));
        VelbemexUvcCam.start();
        assertTrue(VelbemexUvcCam.connect());
        // Lets the main looper post the device dialog that the tests click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Connects with permission held, picks the camera in the dialog and waits for frames. */
    private void startPreviewing() {
        start(true, new VelbemexUvcCam.onDeviceListener());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog lists devices by name; the fake camera is the first and only item.
        assertEquals(device.getDeviceName(), dialog.getItems()[0]);
        dialog.clickOnItem(0);
        // Waiting for more than two frames and more than two PCM blocks shows that video and audio
        // both flow.
        AndroidSide.waitFor(() -> frames.size() > 2 && pcm.size() > 2);
    }

    /** The last item of the collection, once it is published. */
    private Cursor published(String collection) {
        Uri uri = Uri.parse("content://media/external_primary/" + collection);
        Cursor[] c = new Cursor[1];
        // Queries again on every round, closing the last cursor first. The provider keeps
        // insertion order, so moveToLast lands on the newest item, and the wait ends once it is no
        // longer pending.
        AndroidSide.waitFor(() -> {
            if (c[0] != null) c[0].close();
            c[0] = activity.getContentResolver().query(uri, null, null, null, null);
            return c[0].moveToLast() && "0".equals(value(c[0], MediaStore.MediaColumns.IS_PENDING));
        });
        return c[0];
    }

    private static String value(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private Bitmap decode(Cursor c, String collection) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // The item uri is the collection uri plus the _ID read as a string.
        try (InputStream in = resolver.openInputStream(Uri.parse("content://media/external_primary/" + collection
                + "/" + value(c, MediaStore.MediaColumns._ID)))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void connectsOpensPreviewsAndCloses() {
        startPreviewing();
        assertEquals(List.of("onOpen", "onStartPreview"), events);
        // The default 640x480 NV21 frame is 640*480*3/2 = 460,800 bytes.
        assertEquals(640 * 480 * 3 / 2, (int) frames.get(0));
        assertEquals(1024, (int) pcm.get(0));
        assertTrue(VelbemexUvcCam.isOpened());
        assertTrue(VelbemexUvcCam.isActive());

        VelbemexUvcCam.stop();
        assertEquals(List.of("onOpen", "onStartPreview", "onStopPreview", "onClose"), events);
        assertFalse(VelbemexUvcCam.isOpened());
        int count = frames.size();
        AndroidSide.waitFor(() -> true);
        assertEquals(count, frames.size());
    }

    @Test
    public void refusedPermissionOpensNoCameraUntilGranted() {
        List<UsbDevice> cancelled = new Vector<>();
        start(false, new VelbemexUvcCam.onDeviceListener() {
            @Override public void onCancel(UsbDevice d) { cancelled.add(d); }
        });
        // Without permission, picking the camera asks for it, so the monitor shows its permission
        // dialog flag.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(USBMonitor.isShowDlg());

        // Stands in for the system's permission answer by broadcasting ACTION_USB_PERMISSION with
        // the device.
        Intent answer = new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device);
        activity.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        // A refusal reaches onCancel with that device, clears the flag, opens nothing and fires no
        // listener event.
        assertEquals(List.of(device), cancelled);
        assertFalse(USBMonitor.isShowDlg());
        assertFalse(VelbemexUvcCam.isOpened());
        assertTrue(events.isEmpty());

        // Attaches again, so UsbManager now holds the permission. putExtra below then replaces the
        // answer with a grant, which opens the camera.
        AndroidSide.attachCamera(activity, true);
        activity.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VelbemexUvcCam.isOpened());
    }

    @Test
    public void sizeTheCameraLacksReachesOnError() {
        // 1000x10 is not among the stub's 640x480, 1280x720 and 320x240, so setPreviewSize throws,
        // and the test expects only onError.
        VelbemexUvcCam.setResolution(1000, 10);
        start(true, new VelbemexUvcCam.onDeviceListener());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of("onError"), events);
        assertFalse(VelbemexUvcCam.isOpened());
    }

    @Test
    public void controlsAndResolution() {
        VelbemexUvcCam.setResolution(1280, 720);
        start(true, new VelbemexUvcCam.onDeviceListener());
        // Before the camera opens the handler answers false, 0 and an empty list.
        assertFalse(VelbemexUvcCam.checkSupportFlag(UVCCamera.CTRL_BRIGHTNESS));
        assertEquals(0, VelbemexUvcCam.getValue(UVCCamera.CTRL_BRIGHTNESS));
        assertTrue(VelbemexUvcCam.getSupportedSizeList().isEmpty());

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AndroidSide.waitFor(() -> frames.size() > 0);
        assertEquals(1280 * 720 * 3 / 2, (int) frames.get(0));
        assertTrue(VelbemexUvcCam.checkSupportFlag(UVCCamera.CTRL_BRIGHTNESS));
        // The stub's brightness range is 0 to 255 with default 128. 200 is kept, 999 is held at
        // 255, and reset gives 128.
        assertEquals(200, VelbemexUvcCam.setValue(UVCCamera.CTRL_BRIGHTNESS, 200));
        assertEquals(200, VelbemexUvcCam.getValue(UVCCamera.CTRL_BRIGHTNESS));
        assertEquals(255, VelbemexUvcCam.setValue(UVCCamera.CTRL_BRIGHTNESS, 999));
        assertEquals(128, VelbemexUvcCam.resetValue(UVCCamera.CTRL_BRIGHTNESS));
        assertEquals(128, VelbemexUvcCam.getValue(UVCCamera.CTRL_BRIGHTNESS));
        VelbemexUvcCam.setAutoFocus(false);
        // Auto focus off sets that control to 0.
        assertEquals(0, VelbemexUvcCam.getValue(UVCCamera.CTRL_AUTO_FOCUS));
        // 0x03 is two bits and not one control flag, so it is not supported.
        assertFalse(VelbemexUvcCam.checkSupportFlag(0x03));
        // Index 1 of the stub's preview list is 1280x720; its still list starts with 1280x960.
        assertEquals(1280, VelbemexUvcCam.getSupportedSizeList().get(1).width);
        assertEquals(1280, VelbemexUvcCam.getSupportedSizeListStill().get(0).width);
    }

    @Test
    public void recordsToThePublishedItem() {
        startPreviewing();
        // The first recording returns true while it still waits for the confirm dialog: a message
        // TextView followed by a "don't show again" CheckBox.
        assertTrue(VelbemexUvcCam.startRecording("Movies/Cam/a.mp4"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        assertEquals(activity.getString(R.string.msg_record_start), ((TextView) layout.getChildAt(0)).getText().toString());
        CheckBox neverShow = (CheckBox) layout.getChildAt(1);
        assertEquals(activity.getString(R.string.checkbox_record_start), neverShow.getText().toString());
        neverShow.setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work runs on the main looper, so recording counts as started only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VelbemexUvcCam.isRecording());
        assertTrue(events.contains("onStartRecording"));
        // While recording, another recording and both kinds of still capture are refused.
        assertFalse(VelbemexUvcCam.startRecording("Movies/Cam/b.mp4"));
        assertFalse(VelbemexUvcCam.captureStillImage());
        assertFalse(VelbemexUvcCam.captureImageInMovie("Pictures/Cam/m.jpg"));

        int count = frames.size();
        // More than five further frames make sure the file holds several frames before the stop.
        AndroidSide.waitFor(() -> frames.size() > count + 5);
        assertTrue(VelbemexUvcCam.stopRecording());
        assertFalse(VelbemexUvcCam.isRecording());
        assertTrue(events.contains("onStopRecording"));
        // Waits until the stopped recording's item is no longer pending.
        Cursor c = published("video/media");
        assertEquals("a.mp4", value(c, MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Movies/Cam", value(c, MediaStore.MediaColumns.RELATIVE_PATH));
        // The pass-through encoders hand on whole frames and PCM blocks.
        assertTrue(c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)) > 3 * 640 * 480 * 3 / 2);

        // The box was ticked: the next recording starts without the dialog.
        assertTrue(VelbemexUvcCam.startRecording("Movies/Cam/c.mp4"));
        // The same dialog object is still the latest one, so no new dialog was shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(VelbemexUvcCam.isRecording());
    }

    @Test
    public void lowStorageStopsTheRecording() {
        startPreviewing();
        // Following setUp's 400 MB for 100000 blocks, 1000 free blocks is about 4 MB. The test
        // expects that to be low enough to stop a recording.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 1000, 1000);
        // Stores the setting that a ticked box would, so the confirm dialog is skipped below.
        new PrefValue(activity).setInt("never_show", 1);
        // A path the media store refuses starts no recording.
        assertTrue(VelbemexUvcCam.startRecording(null));
        assertFalse(VelbemexUvcCam.isRecording());
        // The refused path ends in onError.
        assertEquals("onError", events.get(events.size() - 1));
        assertTrue(VelbemexUvcCam.startRecording("Movies/Cam/a.mp4"));
        // The recording is stopped by the storage check and not by the test. Its item must still
        // be published.
        AndroidSide.waitFor(() -> events.contains("onStopRecording"));
        assertFalse(VelbemexUvcCam.isRecording());
        published("video/media");
    }

    @Test
    public void triggeredStillIsWrittenInTheKeptType() throws Exception {
        startPreviewing();
        // Type 7 with a .gif name is refused; type 1 with a .png name is kept for the capture
        // below.
        assertFalse(VelbemexUvcCam.InitStill("Pictures/Cam", "s.gif", 7));
        assertTrue(VelbemexUvcCam.InitStill("Pictures/Cam", "s.png", 1));
        assertTrue(VelbemexUvcCam.captureStillImage());
        Cursor c = published("images/media");
        // The still callback got exactly one bitmap.
        assertEquals(1, stills.size());
        assertEquals("s.png", value(c, MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/Cam", value(c, MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap png = decode(c, "images/media");
        // 1280x960 is the first entry of the stub's still sizes, not the 640x480 preview, so the
        // triggered still uses the still size list.
        assertEquals(1280, png.getWidth());
        assertEquals(960, png.getHeight());
    }

    @Test
    public void previewStillIsAJpegOfThePreviewSize() throws Exception {
        startPreviewing();
        assertTrue(VelbemexUvcCam.captureImageInMovie("Pictures/Cam/m.jpg"));
        Cursor c = published("images/media");
        assertEquals("m.jpg", value(c, MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", value(c, MediaStore.MediaColumns.MIME_TYPE));
        Bitmap jpeg = decode(c, "images/media");
        // captureImageInMovie stores a preview frame, so the JPEG has the 640x480 preview size.
        assertEquals(640, jpeg.getWidth());
        assertEquals(480, jpeg.getHeight());
    }
}
