/*
 * What the library needs of a preview view: an aspect ratio to lay out by, two lifecycle hooks and
 * a SurfaceTexture.
 */
package jp.co.velbemex.widget;

import android.graphics.SurfaceTexture;

/**
 * The view the preview is drawn on. The library's caller hands it in.
 */
public interface CameraViewInterface {
    void setAspectRatio(float aspectRatio);

    void onResume();

    void onPause();

    SurfaceTexture getSurfaceTexture();
}
