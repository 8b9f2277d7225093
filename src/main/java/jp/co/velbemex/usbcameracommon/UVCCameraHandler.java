/*
 * Wraps one UVCCamera opened on a USB control block. open starts the camera and
 * AudioCallbackManager. startPreview wires mOnFrame, which keeps the newest frame, passes it on
 * and, while recording, feeds the H.264 encoder; mOnPCM does the same for audio with the AAC
 * encoder. The recording state (file, muxer, both encoders, start time) is written only under
 * mSync, both by the callbacks and by the start and stop calls. close ends any recording before it
 * stops the preview, audio and camera, so open and close can be repeated.
 */
package jp.co.velbemex.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.usb.IFrameCallback;
import jp.co.velbemex.usb.IPCMCallback;
import jp.co.velbemex.usb.IStillImageCallback;
import jp.co.velbemex.usb.Size;
import jp.co.velbemex.usb.USBMonitor;
import jp.co.velbemex.usb.UVCCamera;
import jp.co.velbemex.widget.CameraViewInterface;

/**
 * Runs one camera: its preview, its frames and the microphone's PCM to the caller's callbacks,
 * recordings to MP4 and stills, written through FileAccess. Each call works on the caller's
 * thread; frames come on the camera's thread and PCM on AudioCallbackManager's.
 */
public class UVCCameraHandler {
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int FRAME_RATE = 30;
    /**
     * How long, in microseconds (10 ms), each encoder waits for a buffer; see encode and drain.
     */
    private static final long TIMEOUT_US = 10000;

    private final Activity mActivity;
    private final int mWidth;
    private final int mHeight;
    private final int mPreviewMode;
    private final int mStillWidth;
    private final int mStillHeight;
    private final IFrameCallback mFrameCallback;
    private final IPCMCallback mPCMCallback;
    private final CameraCallback mCallback;
    private final IStillImageCallback mStillImageCallback;

    /**
     * Non-null exactly while a camera is open; the control methods give a neutral value while it
     * is null.
     */
    private UVCCamera mUVCCamera;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    /**
     * Volatile: mOnFrame writes each frame and captureStill reads it on the caller's thread.
     */
    private volatile byte[] mLastFrame;

    // Triggered stills: the folder, the name and the type kept by InitStill.
    private String mStillPath;
    private String mStillName;
    private Bitmap.CompressFormat mStillFormat;

    // The recording, guarded by mSync; a non-null mFile means a recording runs.
    private final Object mSync = new Object();
    /**
     * Volatile so that isRecording can read it without taking mSync.
     */
    private volatile FileAccess mFile;
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted;
    private Encoder mVideoEncoder;
    private Encoder mAudioEncoder;
    /**
     * The recording's zero time. Both tracks take their timestamps from it, so audio and video
     * share one clock.
     */
    private long mStartUs;

    private UVCCameraHandler(Activity activity, int width, int height, int format,
                             int stillWidth, int stillHeight, IFrameCallback frameCallback,
                             IPCMCallback pcmCallback, CameraCallback callback,
                             IStillImageCallback stillImageCallback) {
        mActivity = activity;
        mWidth = width;
        mHeight = height;
        mPreviewMode = format;
        mStillWidth = stillWidth;
        mStillHeight = stillHeight;
        mFrameCallback = frameCallback;
        mPCMCallback = pcmCallback;
        mCallback = callback;
        mStillImageCallback = stillImageCallback;
    }

    /**
     * The view is drawn on through the Surface given to startPreview, and encoderType 1 encodes
     * the frames as buffers, the only way this handler records.
     */
    public static UVCCameraHandler createHandler(Activity activity, CameraViewInterface cameraView,
                                                 int encoderType, int width, int height, int format,
                                                 int stillWidth, int stillHeight,
                                                 IFrameCallback frameCallback, IPCMCallback pcmCallback,
                                                 CameraCallback callback, IStillImageCallback stillImageCallback) {
        return new UVCCameraHandler(activity, width, height, format, stillWidth, stillHeight,
                frameCallback, pcmCallback, callback, stillImageCallback);
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        // Closing first lets open be called again: the previous camera, its block and any
        // recording are released.
        close();
        try {
            UVCCamera camera = new UVCCamera();
            camera.open(ctrlBlock);
            camera.setPreviewSize(mWidth, mHeight, mPreviewMode);
            mUVCCamera = camera;
            // Assigned only after the camera is open and sized. A failure therefore leaves
            // isOpened false, and the given block is closed.
            mCtrlBlock = ctrlBlock;
        } catch (Exception e) {
            ctrlBlock.close();
            mCallback.onError(e);
            return;
        }
        // Audio starts only on success and before onOpen, so PCM can reach the caller from then
        // on.
        AudioCallbackManager.getInstance().setCallback(mOnPCM);
        AudioCallbackManager.getInstance().start();
        mCallback.onOpen();
    }

    public void startPreview(Surface surface) {
        if (mUVCCamera == null) return;
        mUVCCamera.setPreviewDisplay(surface);
        // The frame callback is set before the preview starts, so the first frame is not missed.
        mUVCCamera.setFrameCallback(mOnFrame);
        mUVCCamera.startPreview();
        mCallback.onStartPreview();
    }

    public void close() {
        // Ends any recording first, before the preview and audio stop feeding it; this runs even
        // when nothing is open.
        stopRecording();
        if (mUVCCamera == null) return;
        mUVCCamera.stopPreview();
        mCallback.onStopPreview();
        AudioCallbackManager.getInstance().release();
        mUVCCamera.close();
        mCtrlBlock.close();
        mUVCCamera = null;
        mCtrlBlock = null;
        // Cleared so that captureStill writes nothing once the camera is closed.
        mLastFrame = null;
        mCallback.onClose();
    }

    public void release() {
        close();
    }

    public boolean isOpened() {
        return mUVCCamera != null;
    }

    public boolean isRecording() {
        return mFile != null;
    }

    /**
     * Records the camera's frames as H.264 and the microphone's PCM as AAC into an MP4 item of the
     * media store at path.
     */
    public void startRecording(String path) {
        synchronized (mSync) {
            // Does nothing before open or during a recording.
            if (mUVCCamera == null || isRecording()) return;
            // Set before anything can fail, because endRecording in the catch closes mFile without
            // checking it.
            mFile = new FileAccess();
            try {
                if (!mFile.openVideoFileWrit(mActivity, path, "video/mp4")) {
                    throw new IOException("can't write " + path);
                }
                mMuxer = new MediaMuxer(mFile.getFD(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                MediaFormat video = MediaFormat.createVideoFormat(VIDEO_MIME, mWidth, mHeight);
                video.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                // For example, 1280 x 720 x 30 / 4 = 6,912,000 bits per second; the int product
                // stays in range even at 4096 x 2160.
                video.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * FRAME_RATE / 4);
                video.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                // One key frame every second.
                video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                mVideoEncoder = new Encoder(video);
                AudioCallbackManager audio = AudioCallbackManager.getInstance();
                // The audio track takes the rate, channel count and bit rate that
                // AudioCallbackManager reports.
                MediaFormat pcm = MediaFormat.createAudioFormat(AUDIO_MIME, audio.getSampleRate(), audio.getChannel());
                pcm.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                pcm.setInteger(MediaFormat.KEY_BIT_RATE, audio.getBitRate());
                mAudioEncoder = new Encoder(pcm);
                // Set last and still under mSync; the callbacks can't encode until the lock is
                // released, so every timestamp is counted from here.
                mStartUs = System.nanoTime() / 1000;
            } catch (Exception e) {
                // Releases whatever was built so far and clears mFile, so isRecording is false
                // again.
                endRecording();
                mCallback.onError(e);
                return;
            }
        }
        // The listener is told outside mSync, so it doesn't hold up the frame and PCM callbacks;
        // stopRecording does the same.
        mCallback.onStartRecording();
    }

    public void stopRecording() {
        synchronized (mSync) {
            if (!isRecording()) return;
            endRecording();
        }
        mCallback.onStopRecording();
    }

    // Under mSync. Ends the encoders and the muxer, then closes (publishes) the item.
    private void endRecording() {
        // Each end sends end of stream and drains, so the final samples reach the muxer before it
        // stops.
        if (mVideoEncoder != null) mVideoEncoder.end();
        if (mAudioEncoder != null) mAudioEncoder.end();
        // A muxer whose two tracks never both got a format was never started, so it is only
        // released.
        if (mMuxerStarted) mMuxer.stop();
        if (mMuxer != null) mMuxer.release();
        mFile.close();
        // Once these are null, the callbacks find no encoders and encode nothing more.
        mVideoEncoder = null;
        mAudioEncoder = null;
        mMuxer = null;
        mMuxerStarted = false;
        mFile = null;
    }

    /**
     * Keeps the folder, the name and the type (0 JPEG, 1 PNG) of the stills CaptureStillTrigger
     * takes. Returns 0, or -1 for another type.
     */
    public int InitStill(String strPath, String strName, int ImageType) {
        if (ImageType != 0 && ImageType != 1) return -1;
        mStillPath = strPath;
        mStillName = strName;
        // Relies on CompressFormat's declaration order, JPEG first and PNG second.
        mStillFormat = Bitmap.CompressFormat.values()[ImageType];
        return 0;
    }

    /**
     * Asks the camera for a still at the still size, or at its first still size while that is -1.
     */
    public void CaptureStillTrigger() {
        if (mUVCCamera == null) return;
        // Any width below 0 selects the first listed still size. size is captured by the callback,
        // so the bitmap is decoded at the requested size, not at the preview size.
        Size size = mStillWidth < 0 ? mUVCCamera.getSupportedSizeListStill().get(0)
                : new Size(mStillWidth, mStillHeight);
        mUVCCamera.triggerStill(size.width, size.height, new IFrameCallback() {
            @Override
            public void onFrame(byte[] frame) {
                Bitmap still = nv21ToBitmap(frame, size.width, size.height);
                if (mStillImageCallback != null) mStillImageCallback.onStillImage(still);
                // The still always goes to the callback, but goes to a file only after InitStill,
                // which sets name, folder and format together. For example, folder
                // "Pictures/Example" and name "still.jpg" give "Pictures/Example/still.jpg".
                if (mStillName != null) {
                    writeImage(still, mStillFormat, new File(mStillPath, mStillName).getPath());
                }
            }
        });
    }

    /**
     * Writes the current preview frame as a JPEG at path.
     */
    public void captureStill(String path) {
        // Read once into a local, so a close between the check and the use can't null it.
        byte[] frame = mLastFrame;
        if (frame == null) return;
        writeImage(nv21ToBitmap(frame, mWidth, mHeight), Bitmap.CompressFormat.JPEG, path);
    }

    private void writeImage(Bitmap image, Bitmap.CompressFormat format, String path) {
        FileAccess file = new FileAccess();
        String mime = format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg";
        // && skips compress when the item couldn't be opened. Quality 95 applies to JPEG; PNG is
        // lossless and ignores it.
        boolean written = file.openImageFileWrit(mActivity, path, mime)
                && image.compress(format, 95, file.getOutputStream());
        // close is evaluated first and so always runs, even after a failed open or compress;
        // either failure is reported through onError.
        if (!file.close() || !written) {
            mCallback.onError(new IOException("can't write " + path));
        }
    }

    /**
     * These pass through to the camera, or give false, 0 or an empty list while none is open.
     */
    public boolean checkSupportFlag(int flag) {
        return mUVCCamera != null && mUVCCamera.checkSupportFlag(flag);
    }

    public int getValue(int flag) {
        return mUVCCamera != null ? mUVCCamera.getValue(flag) : 0;
    }

    public int setValue(int flag, int value) {
        return mUVCCamera != null ? mUVCCamera.setValue(flag, value) : 0;
    }

    public int resetValue(int flag) {
        return mUVCCamera != null ? mUVCCamera.resetValue(flag) : 0;
    }

    public void setAutoFocus(boolean enable) {
        if (mUVCCamera != null) mUVCCamera.setAutoFocus(enable);
    }

    public List<Size> getSupportedSizeList() {
        return mUVCCamera != null ? mUVCCamera.getSupportedSizeList() : new ArrayList<Size>();
    }

    public List<Size> getSupportedSizeListStill() {
        return mUVCCamera != null ? mUVCCamera.getSupportedSizeListStill() : new ArrayList<Size>();
    }

    private final IFrameCallback mOnFrame = new IFrameCallback() {
        @Override
        public void onFrame(byte[] frame) {
            // Newest frame first, then the caller's callback outside the lock, then the encoder
            // under mSync while a recording runs.
            mLastFrame = frame;
            if (mFrameCallback != null) mFrameCallback.onFrame(frame);
            synchronized (mSync) {
                if (mVideoEncoder != null) mVideoEncoder.encode(frame, frame.length, false);
            }
        }
    };

    private final IPCMCallback mOnPCM = new IPCMCallback() {
        @Override
        public void onPCM(byte[] data, int size, int bit, int channels, int samplingRate) {
            if (mPCMCallback != null) mPCMCallback.onPCM(data, size, bit, channels, samplingRate);
            synchronized (mSync) {
                // Only the first size bytes are encoded.
                if (mAudioEncoder != null) mAudioEncoder.encode(data, size, false);
            }
        }
    };

    /**
     * An NV21 frame (full luma, then interleaved V and U at half resolution) as an ARGB bitmap,
     * with the BT.601 conversion.
     */
    static Bitmap nv21ToBitmap(byte[] frame, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The V/U plane starts after the width*height luma bytes, so the frame needs
                // width*height*3/2 bytes. One chroma row serves two luma rows, and x & ~1 rounds x
                // down to its pair. For example, with width 4 and height 2, pixel (3,1) reads V at
                // 8 + 0*4 + 2 = 10 and U at 11.
                int c = width * height + (y / 2) * width + (x & ~1);
                float lum = (frame[y * width + x] & 0xff) - 16;
                float v = (frame[c] & 0xff) - 128;
                float u = (frame[c + 1] & 0xff) - 128;
                // Fixed coefficients on luma offset by 16 and chroma centred at 128.
                int r = clamp(1.164f * lum + 1.596f * v);
                int g = clamp(1.164f * lum - 0.813f * v - 0.391f * u);
                int b = clamp(1.164f * lum + 2.018f * u);
                // Opaque alpha, then 8 bits each of red, green and blue.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Truncates toward zero, then bounds the result: 300.7 gives 255, and -5.2 gives -5 and
        // then 0.
        return Math.max(0, Math.min(255, (int) value));
    }

    /**
     * One track of the recording: raw buffers in, encoded samples out to the muxer. Used under
     * mSync only.
     */
    private final class Encoder {
        private final MediaCodec mCodec;
        /**
         * -1 until the codec's output format arrives and the track is added to the muxer.
         */
        private int mTrack = -1;

        Encoder(MediaFormat format) throws IOException {
            // Throws IOException when no encoder handles the type; startRecording turns that into
            // onError.
            mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        }

        void encode(byte[] data, int size, boolean eos) {
            // Waits up to 10 ms for an input buffer. If none comes, this block is dropped, but
            // output is still drained.
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = mCodec.getInputBuffer(index);
                input.clear();
                // A block larger than the buffer is cut to what fits.
                int n = Math.min(size, input.remaining());
                input.put(data, 0, n);
                // Microseconds since mStartUs; for example, a frame 2.5 s into the recording gets
                // 2,500,000.
                mCodec.queueInputBuffer(index, 0, n, System.nanoTime() / 1000 - mStartUs,
                        eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            drain(eos);
        }

        /**
         * Hands what the codec has encoded to the muxer. The muxer starts once both tracks are
         * added; samples before that are dropped. At the end of the stream it waits for the last.
         */
        private void drain(boolean eos) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                // While running, the loop only polls. At end of stream each poll waits up to 10
                // ms, and 10 ms with no output also ends the loop.
                int index = mCodec.dequeueOutputBuffer(info, eos ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
                    // Starts the muxer on whichever track's format arrives second; both encoders
                    // exist by then, since neither encodes until startRecording releases mSync.
                    if (mAudioEncoder != null && mVideoEncoder.mTrack >= 0 && mAudioEncoder.mTrack >= 0) {
                        mMuxer.start();
                        mMuxerStarted = true;
                    }
                } else if (index >= 0) {
                    if (mMuxerStarted && info.size > 0
                            && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        mMuxer.writeSampleData(mTrack, mCodec.getOutputBuffer(index), info);
                    }
                    // Every output buffer goes back to the codec, written or not, or the codec
                    // runs out of them.
                    mCodec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                }
            }
        }

        void end() {
            // An empty block flagged as end of stream is drained up to the codec's last sample
            // before the codec is stopped and released.
            encode(new byte[0], 0, true);
            mCodec.stop();
            mCodec.release();
        }
    }
}
