/*
 * Builds and shows an AlertDialog that lists the monitor's devices by their device names. The
 * chosen index maps back into the same list, and requestPermission either opens the device at once
 * or asks the user. mIsShowDlg is set once the dialog shows and cleared when it is dismissed,
 * which a click on an item also does.
 */
package jp.co.velbemex.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.List;

import jp.co.velbemex.usbcameracommon.VelbemexUvcCam;

/**
 * Lists the USB devices that VelbemexUvcCam's monitor sees; picking one asks for permission to
 * use it.
 */
public class CameraDialog {
    private static boolean mIsShowDlg = false;

    public static boolean isShowDlg() {
        return mIsShowDlg;
    }

    public static void showDialog(final Activity parent) {
        final USBMonitor monitor = VelbemexUvcCam.getUSBMonitor();
        // A snapshot: the list is copied when the dialog is built, so a device plugged in later
        // isn't offered until the dialog is shown again. An empty list gives a dialog with no
        // items.
        final List<UsbDevice> devices = monitor.getDeviceList();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getDeviceName();
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(parent);
        ab.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                monitor.requestPermission(devices.get(which));
            }
        });
        ab.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsShowDlg = false;
            }
        });

        AlertDialog dialog = ab.create();
        dialog.show();
        mIsShowDlg = true;
    }
}
