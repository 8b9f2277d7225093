/*
 * Lets UVCCameraHandler report opening, preview, recording and closing, each after it happens, and
 * any failures through onError.
 */
package jp.co.velbemex.usbcameracommon;

/**
 * Told of each change of the camera's state by UVCCameraHandler.
 */
public interface CameraCallback {
    void onOpen();

    void onClose();

    void onStartPreview();

    void onStopPreview();

    void onStartRecording();

    void onStopRecording();

    void onError(Exception e);
}
