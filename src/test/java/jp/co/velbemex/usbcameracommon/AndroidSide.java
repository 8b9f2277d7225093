/*
 * Sets up the Android pieces these tests need and Robolectric lacks: a USB camera registered with
 * the shadow UsbManager, the media store provider and pass-through video and audio encoders. It
 * also supplies a polling wait that keeps the main looper running. Call attachCamera and
 * setUpMediaStoreAndEncoders before the code under test looks for devices or opens codecs. waitFor
 * is how tests let background threads and main-thread messages catch up.
 */
package jp.co.velbemex.usbcameracommon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import jp.co.velbemex.stubs.MediaStoreProvider;

/**
 * The Android side that the tests and the example run play under Robolectric: a USB camera, the
 * media store stand-in and encoders with buffers large enough for a frame.
 */
public final class AndroidSide {
    public static UsbDevice attachCamera(Context context, boolean hasPermission) {
        // The device is built without a constructor. mName, mConfigurations and mInterfaces are
        // filled by reflection, so name, configuration and interface lookups find a value and
        // empty arrays instead of null.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[0]);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    public static void setUpMediaStoreAndEncoders() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // One 1280x720 NV21 frame is 1280*720 luma bytes plus half as many chroma bytes, which is
        // 1,382,400 bytes. It serves as both the input and the output buffer size.
        int frameSize = 1280 * 720 * 3 / 2;
        // Each input buffer is copied to the output unchanged, so an "encoded" sample is as large
        // as the raw frame or PCM block.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", config);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", config);
    }

    /**
     * Runs the main looper's work until condition holds, for 5 s at the most.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is fixed once, and the condition is checked before every round. A condition
        // that already holds returns at once, without idling or sleeping.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 10 ms and runs what falls due; the real sleep
            // below gives the camera and audio threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
