/*
 * Static facade that drives one UVC USB camera for an Activity. init stores the context, creates
 * the USBMonitor once, and builds a UVCCameraHandler from the preview and still sizes; start and
 * stop then register and unregister the monitor around the view's resume and pause. Connecting
 * runs from USB to handler to listener: the monitor calls onDeviceListener.onConnect, which opens
 * the handler, and CameraListener.onOpen starts the preview. Recording starts only after the
 * DLgMgr notice closes, and each start launches a MonitorThread that stops recording when storage
 * runs low. setResolution and setStillSize take effect only at the next init, and start, stop,
 * pause, InitStill and startPreview assume init has already run.
 */
package jp.co.velbemex.usbcameracommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.co.velbemex.common.BaseActivity;
import jp.co.velbemex.usb.CameraDialog;
import jp.co.velbemex.usb.IFrameCallback;
import jp.co.velbemex.usb.IPCMCallback;
import jp.co.velbemex.usb.IStillImageCallback;
import jp.co.velbemex.usb.USBMonitor;
import jp.co.velbemex.widget.CameraViewInterface;

public class VelbemexUvcCam {
    private static final String TAG = "VelbemexUvcCam";
    /**
     * Controls the verbose logs and the Bluetooth headset toast.
     */
    public static boolean DEBUG = false;

    static Context mContext;
    /**
     * Created in init with new Handler(), so it is bound to the Looper of the thread that calls
     * init.
     */
    static Handler mHandler;
    private static int mPrevWidth = 640;
    private static int mPrevHeight = 480;
    /**
     * -1 is passed unchanged to createHandler unless setStillSize is called before init.
     */
    private static int mStillWidth = -1;
    private static int mStillHeight = -1;
    /**
     * false selects encoder type 1 in the createHandler call.
     */
    private static final boolean USE_SURFACE_ENCODER = false;

    private static USBMonitor mUSBMonitor = null;
    private static UVCCameraHandler mCameraHandler = null;
    private static CameraViewInterface mUVCCameraView = null;
    private static final int PREVIEW_MODE = 1;

    static private DLgMgr mDLgMgr = new DLgMgr();

    /**
     * Only onConnect acts: it opens the static handler, so init must have created the handler
     * first.
     */
    public static class onDeviceListener implements USBMonitor.OnDeviceConnectListener {
        @Override
        public void onAttach(final UsbDevice device) {
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            // 指定したデバイスと接続確立したというコールバック
            mCameraHandler.open(ctrlBlock);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            // 指定したデバイスと接続解除したというコールバック
        }

        @Override
        public void onCancel(final UsbDevice device) {
            // ユーザーが使用許可のダイアログに対しキャンセルしたことを示す
        }

        @Override
        public void onDettach(final UsbDevice device) {
            // USBデバイスの抜き差しを感知した際のコールバック
        }
    }

    /**
     * Default camera callbacks that a caller subclasses. Overriding onOpen or onStartRecording
     * without calling super drops the automatic preview start or the storage monitor.
     */
    public static abstract class CameraListener implements CameraCallback {
        public void onOpen() {
            if (DEBUG) Log.v(TAG, "onOpen");
            startPreview();
        }

        public void onClose() {
        }

        public void onStartPreview() {
        }

        public void onStopPreview() {
        }

        /**
         * Each recording start launches a new thread bound to the current handler; that thread
         * ends once recording stops.
         */
        public void onStartRecording() {
            (new MonitorThread(mCameraHandler)).start();
        }

        public void onStopRecording() {
        }

        public void onError(final Exception e) {
        }
    }

    public static USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    /**
     * Returns false without changing any state when the context or view is null or a stored
     * preview size is not positive. The context is cast to Activity for createHandler, so a
     * non-Activity context throws ClassCastException.
     */
    public static boolean init(Context ctx,
                               CameraViewInterface cameraView,
                               IFrameCallback videoCallback,
                               IPCMCallback audioCallback,
                               CameraListener cameraCallback,
                               IStillImageCallback stillImageCallback,
                               USBMonitor.OnDeviceConnectListener deviceListener) {
        if (ctx == null) {
            return false;
        }
        if (cameraView == null) {
            return false;
        }
        if (mPrevWidth <= 0) {
            return false;
        }
        if (mPrevHeight <= 0) {
            return false;
        }
        mContext = ctx;

        mHandler = new Handler();

        // Built only once, so later init calls keep the first deviceListener until destroy clears
        // the monitor.
        if (mUSBMonitor == null) {
            mUSBMonitor = new USBMonitor(mContext, deviceListener);
        }

        mUVCCameraView = cameraView;
        // 640 / 480 gives an aspect ratio of about 1.333.
        mUVCCameraView.setAspectRatio(((float) mPrevWidth) / ((float) mPrevHeight));
        mCameraHandler = UVCCameraHandler.createHandler((Activity) mContext, mUVCCameraView,
                USE_SURFACE_ENCODER ? 0 : 1, mPrevWidth, mPrevHeight, PREVIEW_MODE,
                mStillWidth, mStillHeight,
                videoCallback, audioCallback, cameraCallback, stillImageCallback);

        return true;
    }

    /**
     * True only when the handler returns 0. There is no null check, so init must have run.
     */
    public static boolean InitStill(String strPath, String strName, int ImageType) {
        return mCameraHandler.InitStill(strPath, strName, ImageType) == 0;
    }

    /**
     * Stored only; init rejects values of zero or less.
     */
    public static void setResolution(int width, int height) {
        mPrevWidth = width;
        mPrevHeight = height;
    }

    public static void setStillSize(int width, int height) {
        mStillWidth = width;
        mStillHeight = height;
    }

    public static void start() {
        mUSBMonitor.register();
        if (mUVCCameraView != null)
            mUVCCameraView.onResume();
    }

    /**
     * Acts only while recording: it stops recording, then after 1000 ms on mHandler turns off SCO,
     * closes the camera and ends the process. When not recording it does nothing.
     */
    public static void pause() {
        if (mCameraHandler.isRecording()) {
            mCameraHandler.stopRecording();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "===========================================> exit");
                    disconnect(true);
                    System.exit(0);
                }
            }, 1000);
        }
    }

    /**
     * Bluetooth state is only logged; the process ends only when none of the three dialog flags is
     * set.
     */
    private static void exit() {
        Log.v(TAG, "BluetoothMgr.getInstance().isEnable() " + BluetoothMgr.getInstance().isEnable());
        Log.v(TAG, "BaseActivity.isShowDlg() " + BaseActivity.isShowDlg());
        Log.v(TAG, "CameraDialog.isShowDlg() " + CameraDialog.isShowDlg());
        Log.v(TAG, "USBMonitor.isShowDlg() " + USBMonitor.isShowDlg());
        if (!BaseActivity.isShowDlg()
                && !CameraDialog.isShowDlg()
                && !USBMonitor.isShowDlg()
        ) {

            Log.v(TAG, "###################################### System.exit(0) #########################");
            System.exit(0);
        }

    }

    /**
     * Reverses start, and also closes the camera handler first.
     */
    public static void stop() {
        mCameraHandler.close();
        if (mUVCCameraView != null)
            mUVCCameraView.onPause();

        mUSBMonitor.unregister();
    }

    /**
     * Null-checked, so it can be called more than once; after it, init builds a new monitor and
     * handler.
     */
    public static void destroy() {

        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }

        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraView = null;
    }

    public static boolean isRecording() {
        if (mCameraHandler == null) return false;
        return mCameraHandler.isRecording();
    }

    // 動画撮影
    public static boolean startRecording(final String path) {
        if (mCameraHandler == null) return false;
        if (isRecording()) return false;

        if (mContext == null) return false;

        // Returns right after the notice is requested. Recording begins in the callback whether
        // the user pressed OK or cancelled (fOk is ignored), or at once if "never show" is saved.
        mDLgMgr.showRecStartMsg(mContext, R.string.msg_record_start, R.string.checkbox_record_start, new DLgMgr.OnDlgCloseListener() {
            @Override
            public void onClose(boolean fOk) {
                mCameraHandler.startRecording(path);
            }
        });

        return true;
    }

    public static boolean stopRecording() {
        if (mCameraHandler == null) return false;

        // Returns true even when nothing was recording.
        mCameraHandler.stopRecording();

        return true;
    }


    public static boolean isOpened() {
        if (mCameraHandler == null) return false;
        return mCameraHandler.isOpened();
    }

    /**
     * Refused while recording; otherwise the handler is triggered and the image reaches the
     * still-image callback given to init.
     */
    public static boolean captureStillImage() {
        if (mCameraHandler == null) return false;
        if (isRecording()) return false;

        mCameraHandler.CaptureStillTrigger();

        return true;
    }

    /**
     * Also refused while recording; otherwise the handler captures a still to the given path.
     */
    public static boolean captureImageInMovie(String path) {
        if (mCameraHandler == null) return false;
        if (isRecording()) return false;

        mCameraHandler.captureStill(path);

        return true;
    }

    /**
     * Always returns true. Each Bluetooth connection change switches SCO audio to match, then
     * shows the USB camera chooser 100 ms later on mHandler, so init must have run.
     */
    public static boolean connect() {
        BluetoothMgr.getInstance().init(mContext, new BluetoothMgr.ConnectChangeListener() {
            @Override
            public void onChange(boolean fConnected) {
                Log.v(TAG, "BluetoothMgr.getInstance().init -------> onChange( " + fConnected + " )");
                BluetoothMgr.scoEnable(mContext, fConnected);
                if (DEBUG) {
                    if (fConnected) {
                        Toast.makeText(mContext, "BT Headset", Toast.LENGTH_SHORT).show();
                    }
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraDialog.showDialog((Activity) mContext);
                    }
                }, 100);
            }
        });

        return true;
    }

    /**
     * False only when there is no handler; otherwise the camera is closed and true is returned.
     */
    public static boolean disconnect(boolean bCloseAudio) {
        if (mCameraHandler == null) return false;

        // With bCloseAudio, SCO audio is switched off before the camera is closed.
        if (bCloseAudio) BluetoothMgr.scoEnable(mContext, false);

        mCameraHandler.close();

        return true;
    }

    /**
     * Wraps the view's SurfaceTexture in a new Surface on each call; only the view is
     * null-checked, not the handler.
     */
    public static boolean startPreview() {
        if (mUVCCameraView == null) return false;

        SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
        mCameraHandler.startPreview(new Surface(st));

        return true;
    }

    /**
     * Same result as isOpened.
     */
    public static boolean isActive() {
        return mCameraHandler != null && mCameraHandler.isOpened();
    }

    public static boolean checkSupportFlag(final int flag) {
        if (mCameraHandler == null) return false;
        return mCameraHandler.checkSupportFlag(flag);
    }

    public static int getValue(final int flag) {
        // -1 means no handler exists; other values come from the handler.
        if (mCameraHandler == null) return -1;
        return mCameraHandler.getValue(flag);
    }

    public static int setValue(final int flag, final int value) {
        if (mCameraHandler == null) return -1;
        return mCameraHandler.setValue(flag, value);
    }

    public static int resetValue(final int flag) {
        if (mCameraHandler == null) return -1;
        return mCameraHandler.resetValue(flag);
    }

    public static List<jp.co.velbemex.usb.Size> getSupportedSizeList() {
        // null rather than an empty list when there is no handler.
        if (mCameraHandler == null) return null;
        return mCameraHandler.getSupportedSizeList();
    }

    public static List<jp.co.velbemex.usb.Size> getSupportedSizeListStill() {
        if (mCameraHandler == null) return null;
        return mCameraHandler.getSupportedSizeListStill();
    }

    public static void setAutoFocus(boolean enable) {
        if (mCameraHandler == null) return;
        mCameraHandler.setAutoFocus(enable);
    }

    // ストレージの残容量を監視して、足りなくなったら録画を止める
    private static final class MonitorThread extends Thread {
        /**
         * Polls storage while the handler reports that it is recording, and stops recording once
         * less than the limit is available.
         */
        private UVCCameraHandler mHandler = null;
        private String mStoragePath;

        public MonitorThread(UVCCameraHandler handler) {
            super();
            mHandler = handler;
            // Free space is measured on the data directory, whatever path was passed to
            // startRecording.
            mStoragePath = Environment.getDataDirectory().getAbsolutePath();
        }

        @Override
        public void run() {
            Log.v(TAG, "MonitorThread.run-start");

            // With 15,000,000 bytes free, recording stops and the loop ends; with 25,000,000 free,
            // the thread sleeps 5 s and checks again. A failed StatFs gives -1, which never stops
            // recording.
            final long limit = 20000000;
            while (mHandler.isRecording()) {
                final long free = getStorageFreeAreaSize();
                if (0 <= free && free < limit) {
                    Log.v(TAG, "Stop recording");
                    if (mHandler.isRecording()) {
                        mHandler.stopRecording();
                    }
                    break;
                } else {
                    if (mHandler.isRecording()) {
                        Sleeping(5000);
                    }
                }
            }
            Log.v(TAG, "MonitorThread.run-end");
        }

        /**
         * Checks every 100 ms so the thread exits soon after recording stops, instead of sleeping
         * out the full period. Interruptions are ignored.
         */
        private void Sleeping(long t) {
            final long t0 = System.currentTimeMillis();
            while (t0 + t > System.currentTimeMillis() && mHandler.isRecording()) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Returns the bytes available to this app, or -1 if StatFs throws.
         */
        private long getStorageFreeAreaSize() {
            long size = 0;
            try {
                StatFs statFs = new StatFs(mStoragePath);

                if (DEBUG) {
                    Log.v(TAG, "total " + statFs.getTotalBytes());
                    Log.v(TAG, "free " + statFs.getFreeBytes());
                    Log.v(TAG, "available " + statFs.getAvailableBytes());
                }

                size = statFs.getAvailableBytes();
            } catch (Exception ex) {
                size = -1;
            }
            return size;
        }
    }

    /**
     * Shows a notice with an optional "don't show again" checkbox and reports how it was closed.
     * The checkbox choice is kept under the key "never_show" in the default PrefValue file.
     */
    static public class DLgMgr {
        public void showRecStartMsg(final Context c, int idMsg, int idCheckBoxText, final OnDlgCloseListener listener) {

            // 「今後表示しない」が保存済みなら、ダイアログを出さずに閉じた扱いにする
            if (getPrefValue(c, 0) == 1) {
                if (listener != null) {
                    listener.onClose(false);
                }
                return;
            }

            LinearLayout layoutMain;
            TextView textView;
            LinearLayout.LayoutParams params;
            final CheckBox checkBox;

            // Margins are 10 dp in pixels; at density 2.0 that is 20 px.
            float sd = c.getResources().getDisplayMetrics().density;
            int mg_x = (int) (10 * sd);
            int mg_y = (int) (10 * sd);

            AlertDialog.Builder ab = new AlertDialog.Builder(c);

            layoutMain = new LinearLayout(c);
            layoutMain.setOrientation(LinearLayout.VERTICAL);
            layoutMain.setGravity(Gravity.LEFT);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            layoutMain.setLayoutParams(params);
            ab.setView(layoutMain);

            // An id of 0 leaves out the message view.
            if (idMsg != 0) {
                textView = new TextView(c);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(params);
                params.setMargins(mg_x, mg_y, mg_x, mg_y);
                textView.setLayoutParams(params);
                textView.setText(idMsg);
                layoutMain.addView(textView);
            }

            if (idCheckBoxText != 0) {
                checkBox = new CheckBox(c);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                checkBox.setLayoutParams(params);
                params.setMargins(mg_x, mg_y, mg_x, mg_y);
                checkBox.setLayoutParams(params);

                checkBox.setText(idCheckBoxText);
                layoutMain.addView(checkBox);
            } else {
                // Without a checkbox, writeCheckState stores nothing, so the saved choice stays
                // unchanged.
                checkBox = null;
            }

            // Only the OK button reports true; in both paths the checkbox state is saved before
            // the listener runs.
            ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    writeCheckState(c, checkBox);
                    if (listener != null) {
                        listener.onClose(true);
                    }
                }
            });

            // Back or an outside touch ends up here and reports false.
            ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    writeCheckState(c, checkBox);
                    if (listener != null) {
                        listener.onClose(false);
                    }
                }
            });

            AlertDialog dialog = ab.create();
            dialog.show();
        }

        private void writeCheckState(Context c, CheckBox checkBox) {
            if (checkBox != null) {
                // Checked stores 1, which makes later calls skip the dialog.
                setPrefValue(c, checkBox.isChecked() ? 1 : 0);
            }
        }


        private int getPrefValue(Context c, int defaultValue) {
            // A new PrefValue on each call, always with its default file name.
            PrefValue pref = new PrefValue(c);
            return pref.getInt("never_show", defaultValue);
        }

        private void setPrefValue(Context c, int value) {
            PrefValue pref = new PrefValue(c);
            pref.setInt("never_show", value);
        }

        public interface OnDlgCloseListener {
            void onClose(boolean fOk);
        }
    }
}
