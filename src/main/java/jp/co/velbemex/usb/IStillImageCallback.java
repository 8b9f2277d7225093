/*
 * Called by UVCCameraHandler for triggered stills, before any file is written.
 */
package jp.co.velbemex.usb;

import android.graphics.Bitmap;

/**
 * Receives each still the camera takes, at the still size.
 */
public interface IStillImageCallback {
    void onStillImage(Bitmap image);
}
