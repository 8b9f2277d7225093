/*
 * Captures mono 16-bit 44100 Hz audio from the device on a background thread and passes each block
 * of PCM bytes to one IPCMCallback. The shared instance is driven by setCallback, then start,
 * which launches an AudioThread, and release, which sets the volatile stop flag and interrupts
 * that thread. The thread tries each audio source until an AudioRecord initializes. It then loops
 * reading up to 1024 bytes at a time into a direct buffer, copies them into a reused byte array
 * and calls callback. Start or read errors are reported to DeviceCheckManager with -1 and end the
 * loop, and the recorder is released on the way out.
 */
package jp.co.velbemex.usbcameracommon;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.velbemex.encoder.WaveFileMgr;
import jp.co.velbemex.usb.IPCMCallback;

public class AudioCallbackManager {
	private static final String TAG = "AudioCallbackManager";

	private static final int SAMPLE_RATE = 44100;
	private static final int NUM_CHANNEL = 1;
	private static final int BIT = 16;
	/**
	 * Tried in this order; the first source that yields an initialized AudioRecord is used.
	 */
	private static final int[] AUDIO_SOURCES = new int[] {
			MediaRecorder.AudioSource.DEFAULT,
			MediaRecorder.AudioSource.MIC,
			MediaRecorder.AudioSource.CAMCORDER, };
	
	private IPCMCallback mPCMCallback = null;
	private boolean mIsCapturing = true;
	/**
	 * Volatile so the capture thread sees the write from release; start resets it before launching
	 * a thread.
	 */
	protected volatile boolean mRequestStop = false;
	protected boolean mIsEOS = false;
	protected int mTrackIndex;
	private static final String MIME_TYPE = "audio/mp4a-latm";
	private AudioThread mAudioThread = null;
	
	/**
	 * Created when the class loads; getInstance always returns this one object.
	 */
	private static AudioCallbackManager mInstance = new AudioCallbackManager();
	public static AudioCallbackManager getInstance() {
		return mInstance;
	}
	
	public void setCallback(IPCMCallback callback) {
		mPCMCallback = callback;
	}
	
	public void start() {
		// A second start while a thread exists does nothing; release clears mAudioThread so that
		// start can run again.
		if( mAudioThread == null ) {
			mAudioThread = new AudioThread();
			mRequestStop = false;
			mAudioThread.start();
		}
		Log.i(TAG, "*** start  mRequestStop " +  mRequestStop );
	}
	
	public void release() {
		// Only a thread that exists and is not already stopping gets interrupted, but the flag is
		// set either way.
		boolean f = ( mRequestStop == false && mAudioThread != null );
		
		mRequestStop = true;
		Log.i(TAG, "*** release   " + f );
		
		if( f ) {
			try {
				// The 10 ms pause gives the loop time to see mRequestStop; the interrupt then
				// breaks a pending sleep(1), whose InterruptedException the loop's catch logs
				// before the recorder is stopped.
				Thread.sleep(10);
				mAudioThread.interrupt();
			} catch (Exception e) {
			}
		}

		mAudioThread = null;
	}
		
	private class AudioThread extends Thread {
		@SuppressLint("MissingPermission")
		@Override
		public void run() {
			WaveFileMgr.WaveFile waveFile = null;
			int buf_type = 0;
			final int sampleRate = getSampleRate();
			final int channel = getChannel();
			final int bit = getBit();
			final int samplesPerFrame = getSamplesPerFrame();
			final int framesPerBuffer = getFramesPerBuffer();
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			int cnt = 0;
			final int min_buffer_size = AudioRecord.getMinBufferSize(sampleRate,
					getAudioFormatChannel(), getAudioFormatPcm());
			// At 44100 Hz, 16-bit mono, samplesPerFrame is 1024 and framesPerBuffer is 25, so this
			// starts at 25600 bytes. A larger platform minimum is rounded up to a multiple of 1024
			// and doubled, for example 30000 gives (29 + 1) × 1024 × 2 = 61440.
			int buffer_size = samplesPerFrame * framesPerBuffer;
			if (buffer_size < min_buffer_size)
				buffer_size = ((min_buffer_size / samplesPerFrame) + 1)
						* samplesPerFrame * 2;

			// This 1024-byte direct buffer caps each read, so a callback gets at most 1024 bytes,
			// which is 512 mono samples.
			final ByteBuffer buf = ByteBuffer.allocateDirect(samplesPerFrame)
					.order(ByteOrder.nativeOrder());
			// The same array is reused for every callback, so a listener that keeps the data must
			// copy it before returning.
			byte[] buf1 = new byte[buffer_size];
			AudioRecord audioRecord = null;

			if ( buf_type == 0 ) {

				for (final int source : AUDIO_SOURCES) {
					try {
						audioRecord = new AudioRecord(source, sampleRate,
								getAudioFormatChannel(), getAudioFormatPcm(),
								buffer_size);
						// A source that constructs but does not reach STATE_INITIALIZED is
						// released before the next one is tried; if none succeeds, the thread ends
						// with no callback and no listener report.
						if ((audioRecord != null)
								&& (audioRecord
										.getState() != AudioRecord.STATE_INITIALIZED)) {
							audioRecord.release();
							audioRecord = null;
						}
					} catch (final Exception e) {
						audioRecord = null;
					}
					if (audioRecord != null)
						break;
				}

			} else {
				for (int i = 0; i < buffer_size; i++)
					buf1[i] = 0;
			}

			if( buf_type == 1 || audioRecord != null ) {
				try {
					if (mIsCapturing) {
						int readBytes = 0;
						if( audioRecord != null ) {
							try {
								// If startRecording throws, the listener is told -1 and the stop
								// flag keeps the loop from running.
								audioRecord.startRecording();
							} catch (final Exception e) {
								DeviceCheckManager.getInstance().executeListener(-1);
								mRequestStop = true;
							}
						}
						try {
							while( mIsCapturing 
									&& !mRequestStop
									&& !mIsEOS ) {

								sleep(1);
								if( buf_type == 0 ) {
									buf.clear();
								}

								try {
									if( buf_type == 0 ) {
										readBytes = audioRecord.read(buf, samplesPerFrame);
									}
								} catch (Exception e) {
									break;
								}

								// Only codes at or below ERROR_BAD_VALUE count as errors here: the
								// listener is told -1 and the capture ends, as when startRecording
								// fails. A read of 0 simply loops again.
								if (readBytes <= AudioRecord.ERROR_BAD_VALUE) {
									if( buf_type == 0 ) {
										Log.i(TAG, ")=================>>> readBytes  "+readBytes);
										DeviceCheckManager.getInstance().executeListener(-1);
										mRequestStop = true;
										continue;
									}
								} else if (readBytes > 0) {
									if( buf_type == 0 ) {
										// PCMデータをコールバックへ渡す
										buf.position(readBytes);
										buf.flip();
										buf.get(buf1, 0, readBytes);
										callback(buf1,readBytes,bit,channel, sampleRate);
										cnt++;
									} else {
										callback(buf1,readBytes,bit,channel, sampleRate);
										cnt++;
										if( waveFile != null ) {
											waveFile.writeData(buf1, readBytes);
										}
									}
								}
							}
						} catch (final Exception e) {
							Log.e(TAG, "AudioThread#run Exception", e);
						} finally {
							// The recorder is stopped here on both normal exit and exception,
							// before the outer finally releases it.
							if( audioRecord != null ) {
								audioRecord.stop();
							}
						}
					}
				} catch (final Exception e) {
				} finally {
					if (audioRecord != null) {
						audioRecord.release();
					}
				}
			}
		
			if( waveFile != null ) {
				waveFile.closeFile();
			}
		}
	}
		
	
	/**
	 * select the first codec that match a specific MIME type
	 * 
	 * @param mimeType
	 * @return null if no codec matched
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static final MediaCodecInfo selectAudioCodec(final String mimeType) {

		MediaCodecInfo result = null;
		// get the list of available codecs
		final int numCodecs = MediaCodecList.getCodecCount();
		LOOP: for (int i = 0; i < numCodecs; i++) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) { // skipp decoder
				continue;
			}
			// select first codec that match a specific MIME type
			final String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					result = codecInfo;
					// The labeled break leaves both loops, so the first encoder in MediaCodecList
					// order that supports mimeType wins.
					break LOOP;
				}
			}
		}
		return result;
	}

	public void callback(byte[] buffer, int size, int bit, int channels, int samplingRate) {
		if( mPCMCallback != null ) {
			try {
				// Exceptions from the listener are swallowed, so a failing callback does not end
				// capture.
				mPCMCallback.onPCM(buffer, size, bit, channels, samplingRate);
			} catch (Exception e) {
			}
		}
	}
	
	int getSampleRate() {
		return SAMPLE_RATE;
	}
	
	int getChannel() {
		return NUM_CHANNEL;
	}
	
	int getBit() {
		return BIT;
	}
	
	int getBitRate() {
		// With the fixed 44100 Hz, 16-bit mono settings the factor is 44100 × 16 × 1 / 705600 = 1,
		// so this returns 64000, and the two methods below give 1024 and 25.
		return (int) (64000f * getSampleRate() * getBit() * getChannel() / 705600f);
	}
	
	int getSamplesPerFrame() {
		// AAC 1024 samples/frame
		return (int) (1024f * getSampleRate() * getBit() * getChannel() / 705600f);
	}
	
	int getFramesPerBuffer() {
		// AAC 25 frames/buffer
		return (int) (25f * getSampleRate() * getBit() * getChannel() / 705600f);
	}
	
	int getAudioFormatPcm() {
		final int bit = getBit();
		if( bit == 32)
			return AudioFormat.ENCODING_PCM_FLOAT;
		else if( bit == 8 )
			return AudioFormat.ENCODING_PCM_8BIT;
		// BIT is 16, so this is the branch taken.
		return AudioFormat.ENCODING_PCM_16BIT;
	}
	
	int getAudioFormatChannel() {
		final int channel = getChannel();
		if( channel == 2)
			return AudioFormat.CHANNEL_IN_STEREO;
		return AudioFormat.CHANNEL_IN_MONO;
	}
	
}
