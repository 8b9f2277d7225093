/*
 * Registers one receiver for three broadcasts: its own permission answer and the system's attach
 * and detach. A device is opened in one of two ways: at once in requestPermission, when permission
 * is already held, or when a granted answer arrives. Each open connection is kept per device until
 * the device detaches or destroy runs. mIsShowDlg is static and so is shared by every monitor.
 */
package jp.co.velbemex.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Watches USB devices coming and going, asks for permission to use one and opens it. What happens
 * is told to the OnDeviceConnectListener.
 */
public final class USBMonitor {
    /**
     * Used both in the filter and in the permission intent, so the answer comes back to this
     * receiver.
     */
    public static final String ACTION_USB_PERMISSION = "jp.co.velbemex.usb.USB_PERMISSION";

    /**
     * True while the system's permission dialog waits for the user's answer.
     */
    private static boolean mIsShowDlg = false;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    /**
     * One open block per device: openDevice puts it here, the detach branch removes and closes it,
     * and destroy closes them all.
     */
    private final HashMap<UsbDevice, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    /**
     * Lets register and unregister be called twice with no effect; unregisterReceiver throws for a
     * receiver that isn't registered.
     */
    private boolean mRegistered = false;

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public static boolean isShowDlg() {
        return mIsShowDlg;
    }

    public void register() {
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            mRegistered = true;
        }
    }

    public void unregister() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    public void destroy() {
        unregister();
        // Unregisters first, so no broadcast opens or closes a block while these are being closed.
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    public List<UsbDevice> getDeviceList() {
        // A copy of the system map's values, so the caller's list stays fixed; its order is the
        // map's and is not defined.
        return new ArrayList<>(mUsbManager.getDeviceList().values());
    }

    /**
     * Opens the device at once when permission is held; otherwise the system asks the user, and
     * the answer comes as an ACTION_USB_PERMISSION broadcast.
     */
    public void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            openDevice(device);
        } else {
            mIsShowDlg = true;
            // setPackage makes the intent explicit to this app. FLAG_MUTABLE lets the system add
            // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to it.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            mUsbManager.requestPermission(device,
                    PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void openDevice(UsbDevice device) {
        // Every open reports createNew as true to the listener.
        UsbControlBlock ctrlBlock = new UsbControlBlock(mUsbManager.openDevice(device));
        mCtrlBlocks.put(device, ctrlBlock);
        mListener.onConnect(device, ctrlBlock, true);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Cleared on either answer; a refusal goes to onCancel and opens nothing.
                mIsShowDlg = false;
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openDevice(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // The listener hears of the detach first. Then, only for a device opened here, the
                // block is closed before onDisconnect receives it.
                mListener.onDettach(device);
                UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device);
                if (ctrlBlock != null) {
                    ctrlBlock.close();
                    mListener.onDisconnect(device, ctrlBlock);
                }
            }
        }
    };

    /**
     * The open connection to one device.
     */
    public static final class UsbControlBlock {
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDeviceConnection connection) {
            mConnection = connection;
        }

        /**
         * Returns null after close. Both methods lock the block, so close never runs during a read
         * and closes the connection only once.
         */
        public synchronized UsbDeviceConnection getConnection() {
            return mConnection;
        }

        public synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }
}
