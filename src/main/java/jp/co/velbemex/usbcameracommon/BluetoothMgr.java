/*
 * Tracks whether a Bluetooth headset is connected and switches audio to and from its SCO link.
 * init asks for the headset profile proxy, and the profile listener then stores the proxy and the
 * devices connected at that moment and reports the result to one ConnectChangeListener. scoEnable
 * turns the SCO route on or off through AudioManager, and starts or stops voice recognition on the
 * first connected device. It also records the choice, so onPause and onResume can drop and restore
 * the route. All state lives in the singleton that is created on first use.
 */
package jp.co.velbemex.usbcameracommon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.List;

public class BluetoothMgr {
    private static final String TAG = "BluetoothMgr";
    private static BluetoothMgr _bluetoothMgr = null;
    /**
     * The instance is created on the first call; every static helper below goes through it.
     */
    public static BluetoothMgr getInstance() {
        if(_bluetoothMgr == null)
            _bluetoothMgr = new BluetoothMgr();
        return _bluetoothMgr;
    }

    private BluetoothHeadset mBluetoothHeadset = null;
    private boolean mConnectedBtHeadset = false;
    private ConnectChangeListener mConnectChangeListener = null;
    /**
     * A snapshot taken in onServiceConnected; it is null when no device was connected at that
     * time.
     */
    private List<BluetoothDevice> mConnectedDevice = null;
    /**
     * Set only by scoEnable; onPause and onResume read it without changing it.
     */
    private boolean mEnable = false;

    public interface ConnectChangeListener {
        public void onChange(boolean connected);
    }

    @SuppressLint("MissingPermission")
    public void init(Context c, ConnectChangeListener l ) {
        mConnectChangeListener = l;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The result arrives later through mProfileListener, which already exists because
            // field initializers run before init can be called.
            if(bluetoothAdapter.getProfileProxy(c, mProfileListener, BluetoothProfile.HEADSET)) {
                Log.v(TAG, "getProfileProxy ok");
            }
        } else {
            Log.v(TAG, "bluetooth disabled");

            // With Bluetooth off, the listener is told at once; the value is false unless a proxy
            // from an earlier init is still held with a connected device.
            if (mConnectChangeListener != null) {
                mConnectChangeListener.onChange(isBluetoothHeadsetConnected());
            }
        }
    }

    @SuppressLint("MissingPermission")
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if(profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;

                // 接続状態取得
                List<BluetoothDevice> devices =  mBluetoothHeadset.getConnectedDevices();

                // Only the devices connected when the proxy arrives are stored.
                if( devices.size() > 0 ) {
                    mConnectedBtHeadset = true;
                    mConnectedDevice = devices;
                } else {
                    mConnectedBtHeadset = false;
                    mConnectedDevice = null;
                }

                if (mConnectChangeListener != null) {
                    mConnectChangeListener.onChange(isBluetoothHeadsetConnected());
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            if(profile == BluetoothProfile.HEADSET) {
                // The device list and flag keep their values, but isBluetoothHeadsetConnected
                // becomes false because the proxy is null.
                mBluetoothHeadset = null;

                if (mConnectChangeListener != null) {
                    mConnectChangeListener.onChange(isBluetoothHeadsetConnected());
                }
            }
        }
    };

    public boolean isBluetoothHeadsetConnected() {
        return mBluetoothHeadset != null && mConnectedBtHeadset;
    }

    public List<BluetoothDevice> getConnectedDevice() {
        return mConnectedDevice;
    }

    @SuppressLint("MissingPermission")
    public void startRec() {
        if (isBluetoothHeadsetConnected() && mBluetoothHeadset != null) {
            // Voice recognition targets only the first stored device.
            if (mConnectedDevice != null && mConnectedDevice.size() > 0 ) {
                mBluetoothHeadset.startVoiceRecognition(mConnectedDevice.get(0));
            }
        }

    }

    @SuppressLint("MissingPermission")
    public void stopRec() {
        if (isBluetoothHeadsetConnected() && mBluetoothHeadset != null) {
            if( mConnectedDevice != null && mConnectedDevice.size() > 0 ) {
                mBluetoothHeadset.stopVoiceRecognition(mConnectedDevice.get(0));
            }
        }

    }

    public void enable(boolean f) {
        mEnable = f;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public static void scoEnable(Context c, boolean f) {
        Log.v(TAG, "----------- scoEnable( " + f + " )");
        BluetoothMgr.getInstance().enableBtHeadset(c, f);
        BluetoothMgr.getInstance().enable(f);
    }

    public static void onPause(Context c) {
        Log.d(TAG, "onPause ************************************** " + BluetoothMgr.getInstance().isEnable());
        // Drops the route only when the last scoEnable call passed true, leaving mEnable set so
        // that onResume turns the route back on.
        if( BluetoothMgr.getInstance().isEnable() ) {
            BluetoothMgr.getInstance().enableBtHeadset(c, false);
        }
    }

    public static void onResume(Context c) {
        Log.d(TAG, "onResume ************************************** " + BluetoothMgr.getInstance().isEnable());
        if( BluetoothMgr.getInstance().isEnable() ) {
            BluetoothMgr.getInstance().enableBtHeadset(c, true);
        }
    }

    private void enableBtHeadset(Context c, boolean f) {
        // Turning on sets call mode, starts SCO and routes audio to it before starting voice
        // recognition; turning off undoes these steps and returns to MODE_NORMAL.
        AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (f) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            startRec();
        } else {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            stopRec();
        }
    }

    /**
     * Once started, it calls startRec on each one-second tick for ten seconds, repeating the
     * voice-recognition request.
     */
    private static CountDownTimer mCountDown = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            BluetoothMgr.getInstance().startRec();
            Log.d(TAG, "onTick startVoiceRecognition   " + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish");
        }
    };

}
