/*
 * Reads and writes single int, float and String values in one private SharedPreferences file,
 * which is reopened by name on each call. Each getter returns the caller's errorValue when there
 * is no context or no entry. Each setter commits at once, so the value is stored before the call
 * returns.
 */
package jp.co.velbemex.usbcameracommon;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefValue {
    private Context mContext = null;
    /**
     * Default file name; setPrefName switches every later read and write to another file.
     */
    private String mPrefName = "jp.co.velbemex.usbcameracommon.settings";

    public PrefValue(Context c) {
        mContext = c;
    }

    public void setPrefName(String name) {
        mPrefName = name;
    }

    public String getPrefName() {
        return mPrefName;
    }

    public int getInt(String name, int errorValue) {
        int ret = errorValue;
        SharedPreferences sp = openRead(getPrefName());
        if (sp != null) {
            // SharedPreferences throws ClassCastException if the key was stored with a different
            // type.
            ret = sp.getInt(name, errorValue);
            closeRead(sp);
        }
        return ret;
    }

    /**
     * Does nothing when there is no context.
     */
    public void setInt(String name, int value) {
        final SharedPreferences.Editor ed = openWrite(getPrefName());
        if (ed != null) {
            ed.putInt(name, value);
            closeWrite(ed);
        }
    }

    public float getFloat(String name, float errorValue) {
        float ret = errorValue;
        SharedPreferences sp = openRead(getPrefName());
        if (sp != null) {
            ret = sp.getFloat(name, errorValue);
            closeRead(sp);
        }
        return ret;
    }

    public void setFloat(String name, float value) {
        final SharedPreferences.Editor ed = openWrite(getPrefName());
        if (ed != null) {
            ed.putFloat(name, value);
            closeWrite(ed);
        }
    }

    public String getString(String name, String errorValue) {
        String ret = errorValue;
        SharedPreferences sp = openRead(getPrefName());
        if (sp != null) {
            ret = sp.getString(name, errorValue);
            closeRead(sp);
        }
        return ret;
    }

    public void setString(String name, String value) {
        final SharedPreferences.Editor ed = openWrite(getPrefName());
        if (ed != null) {
            ed.putString(name, value);
            closeWrite(ed);
        }
    }

    private SharedPreferences openRead(String name) {
        if (getContext() == null) {
            return null;
        }
        SharedPreferences sp = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Reads need no release; this keeps the open and close pairing symmetric with writes.
     */
    private void closeRead(SharedPreferences sp) {
        // nothing
    }

    private SharedPreferences.Editor openWrite(String name) {
        SharedPreferences.Editor ret = null;
        if (getContext() != null) {
            SharedPreferences sp = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            if (sp != null) {
                ret = sp.edit();
            }
        }
        return ret;
    }

    /**
     * commit() writes synchronously on the calling thread; its boolean result is not checked.
     */
    private void closeWrite(SharedPreferences.Editor ed) {
        if (ed != null) {
            ed.commit();
        }
    }

    private Context getContext() {
        return mContext;
    }
}
