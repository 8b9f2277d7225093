/*
 * Process-wide singleton that passes an integer state to at most one registered listener; setting
 * a listener replaces the previous one, and executeListener does nothing while none is set.
 */
package jp.co.velbemex.usbcameracommon;

public class DeviceCheckManager {
    private OnChangeListener mOnChangeListener = null;

    private static DeviceCheckManager _instance = new DeviceCheckManager();

    public static DeviceCheckManager getInstance() {
        return _instance;
    }

    public void setOnChangeListener(OnChangeListener l) {
        mOnChangeListener = l;
    }

    public void executeListener(int state) {
        if (mOnChangeListener != null) {
            mOnChangeListener.onChange(state);
        }
    }

    public interface OnChangeListener {
        void onChange(int state);
    }
}
