/*
 * Puts the camera's preview on a CameraView that fills the activity, and counts the frames and PCM
 * blocks the library hands back. onCreate passes the view and the callbacks to
 * VelbemexUvcCam.init. Resume, pause and destroy then start, stop and destroy the library in turn.
 * connect, record and still are called from outside, as ExampleRun does, and ExampleRun also reads
 * the two counters.
 */
package jp.co.velbemex.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.velbemex.usbcameracommon.VelbemexUvcCam;
import jp.co.velbemex.widget.CameraViewInterface;

/**
 * One short use of the library: the camera's preview on a view of its own, its frames and the
 * microphone's PCM counted, a recording and a still from small methods of its own.
 */
public class ExampleActivity extends Activity {
    /**
     * Atomic, because the counts are raised inside the library's callbacks and read by ExampleRun
     * from its own thread.
     */
    final AtomicInteger frames = new AtomicInteger();
    final AtomicInteger pcmBlocks = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraView view = new CameraView(this);
        setContentView(view);
        // The still callback ignores its bitmap. The anonymous CameraListener compiles with an
        // empty body only because it leaves nothing abstract.
        VelbemexUvcCam.init(this, view,
                frame -> frames.incrementAndGet(),
                (data, size, bit, channels, samplingRate) -> pcmBlocks.incrementAndGet(),
                new VelbemexUvcCam.CameraListener() {
                },
                image -> { },
                new VelbemexUvcCam.onDeviceListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        VelbemexUvcCam.start();
    }

    @Override
    protected void onPause() {
        VelbemexUvcCam.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        VelbemexUvcCam.destroy();
        super.onDestroy();
    }

    /** Shows the camera dialog; the camera picked there opens and previews. */
    public void connect() {
        VelbemexUvcCam.connect();
    }

    public void record(boolean start) {
        if (start) {
            VelbemexUvcCam.startRecording("Movies/Example/movie.mp4");
        } else {
            VelbemexUvcCam.stopRecording();
        }
    }

    public void still() {
        // Sets the folder, name and type first, then triggers the capture that uses them.
        VelbemexUvcCam.InitStill("Pictures/Example", "still.jpg", 0);
        VelbemexUvcCam.captureStillImage();
    }

    /** A TextureView that hands out its SurfaceTexture, or one of its own before it has one. */
    static class CameraView extends TextureView implements CameraViewInterface {
        private SurfaceTexture mTexture;
        private float mAspectRatio = 0;

        CameraView(Context context) {
            super(context);
        }

        @Override
        public void setAspectRatio(float aspectRatio) {
            mAspectRatio = aspectRatio;
            // requestLayout makes onMeasure run again with the new ratio.
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // A ratio of 0, the default, keeps the parent's size and avoids a division by zero.
            // Otherwise the width is kept and the height is truncated, e.g. width 1280 with ratio
            // 2 gives height 640.
            if (mAspectRatio > 0) {
                setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / mAspectRatio));
            }
        }

        /**
         * Empty: the interface requires both hooks, and this view keeps no state to pause.
         */
        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            // Before the view is attached and drawn it has no texture of its own, so a detached
            // SurfaceTexture(0) is made once and kept, and every call until then returns that same
            // one; from then on the view's own texture is returned.
            if (super.getSurfaceTexture() != null) {
                return super.getSurfaceTexture();
            }
            if (mTexture == null) {
                mTexture = new SurfaceTexture(0);
            }
            return mTexture;
        }
    }
}
