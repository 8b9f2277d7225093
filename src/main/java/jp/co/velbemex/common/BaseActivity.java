/*
 * A plain Activity base whose only addition is a static dialog check that always answers false.
 */
package jp.co.velbemex.common;

import android.app.Activity;

public class BaseActivity extends Activity {
    /**
     * BaseActivity shows no dialog of its own, so it never holds the process open.
     */
    public static boolean isShowDlg() {
        return false;
    }
}
