/*
 * The PCM hook that UVCCameraHandler calls first, before feeding its audio encoder.
 */
package jp.co.velbemex.usb;

/**
 * Receives each block of microphone PCM. Only the first size bytes of data are valid.
 */
public interface IPCMCallback {
    void onPCM(byte[] data, int size, int bit, int channels, int samplingRate);
}
