/*
 * Used by UVCCameraHandler both for the preview stream and for a single triggered still.
 */
package jp.co.velbemex.usb;

/**
 * Receives each preview frame, NV21 at the preview size.
 */
public interface IFrameCallback {
    void onFrame(byte[] frame);
}
