/*
 * Stand-in for the UVC camera device and its driver, which can't run here. It opens over a
 * USBMonitor.UsbControlBlock, holds the sizes and control values of a plain camera, makes NV21
 * frames that change from frame to frame while its preview runs, keeps the Surface it is given
 * and draws nothing.
 */
package jp.co.velbemex.usb;

import android.view.Surface;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    public static final int CTRL_BRIGHTNESS = 0x01;
    public static final int CTRL_CONTRAST = 0x02;
    public static final int CTRL_GAIN = 0x04;
    public static final int CTRL_FOCUS = 0x08;
    public static final int CTRL_AUTO_FOCUS = 0x10;

    // For each control flag above, in order: minimum, maximum, default.
    private static final int[][] CONTROLS = {{0, 255, 128}, {0, 100, 50}, {0, 100, 0}, {0, 1000, 500}, {0, 1, 1}};
    private static final int FRAME_INTERVAL_MS = 33;

    private final int[] mValues = new int[CONTROLS.length];
    private int mWidth;
    private int mHeight;
    private Surface mSurface;
    private IFrameCallback mFrameCallback;
    private IFrameCallback mStillCallback;
    private Size mStillSize;
    private Thread mPreviewThread;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) throws IOException {
        if (ctrlBlock.getConnection() == null) {
            throw new IOException("the USB device is not open");
        }
        for (int i = 0; i < CONTROLS.length; i++) {
            mValues[i] = CONTROLS[i][2];
        }
    }

    public List<Size> getSupportedSizeList() {
        // The same three sizes for every device; a real camera's list depends on the device.
        return Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(320, 240));
    }

    public List<Size> getSupportedSizeListStill() {
        return Arrays.asList(new Size(1280, 960), new Size(640, 480));
    }

    public void setPreviewSize(int width, int height, int format) {
        for (Size size : getSupportedSizeList()) {
            if (size.width == width && size.height == height) {
                mWidth = width;
                mHeight = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height);
    }

    public void setPreviewDisplay(Surface surface) {
        mSurface = surface;
    }

    public void setFrameCallback(IFrameCallback callback) {
        mFrameCallback = callback;
    }

    public synchronized void startPreview() {
        if (mPreviewThread != null) {
            return;
        }
        // Frames are made on a thread of the stub's own every 33 ms, not read from a device, and
        // the still rides along with the next frame.
        mPreviewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int n = 0; !Thread.interrupted(); n++) {
                        if (mFrameCallback != null) {
                            mFrameCallback.onFrame(makeFrame(mWidth, mHeight, n));
                        }
                        IFrameCallback still;
                        Size size;
                        synchronized (UVCCamera.this) {
                            still = mStillCallback;
                            size = mStillSize;
                            mStillCallback = null;
                        }
                        if (still != null) {
                            still.onFrame(makeFrame(size.width, size.height, n));
                        }
                        Thread.sleep(FRAME_INTERVAL_MS);
                    }
                } catch (InterruptedException e) {
                    // the preview stops
                }
            }
        }, "UVCCamera");
        mPreviewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = mPreviewThread;
            mPreviewThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Takes one still of the given size with the next frame of the running preview; it comes to
     * callback as an NV21 frame.
     */
    public synchronized void triggerStill(int width, int height, IFrameCallback callback) {
        mStillSize = new Size(width, height);
        mStillCallback = callback;
    }

    public boolean checkSupportFlag(int flag) {
        return index(flag) >= 0;
    }

    public int getValue(int flag) {
        int i = index(flag);
        return i < 0 ? 0 : mValues[i];
    }

    /**
     * Sets the control, held within its range, and returns the value it now holds.
     */
    public int setValue(int flag, int value) {
        int i = index(flag);
        if (i < 0) {
            return 0;
        }
        mValues[i] = Math.max(CONTROLS[i][0], Math.min(CONTROLS[i][1], value));
        return mValues[i];
    }

    public int resetValue(int flag) {
        int i = index(flag);
        return i < 0 ? 0 : setValue(flag, CONTROLS[i][2]);
    }

    public void setAutoFocus(boolean enable) {
        setValue(CTRL_AUTO_FOCUS, enable ? 1 : 0);
    }

    public void close() {
        stopPreview();
        mSurface = null;
        mFrameCallback = null;
    }

    private static int index(int flag) {
        int i = Integer.numberOfTrailingZeros(flag);
        return (flag == (1 << i) && i < CONTROLS.length) ? i : -1;
    }

    /**
     * An NV21 frame whose luma ramps across the picture and moves on with n.
     */
    private static byte[] makeFrame(int width, int height, int n) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x + y + n);
            }
        }
        Arrays.fill(frame, width * height, frame.length, (byte) (128 + n));
        return frame;
    }
}
