/*
 * Builds 16-bit PCM WAVE files and converts between sample counts, milliseconds and little-endian
 * bytes. WAVEFILEFORMAT holds the fmt chunk fields, works out the byte rate and block size from
 * channel count and rate, and packs them into a reused 16-byte array. WaveFile writes a 44-byte
 * header through BinaryFileRW with zero size placeholders and remembers where the two size fields
 * sit. It then takes audio through writeData and patches both sizes in closeFile, so calls must go
 * createFile, writeData any number of times, then closeFile. seekChunk reads chunk headers back
 * from an open file, and the static helpers pack ints and samples little-endian.
 */
package jp.co.velbemex.encoder;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public class WaveFileMgr {

	public static final short WAVE_FORMAT_PCM = 1;
	/**
	 * Only these rates pass setFormat; any other rate makes it return false and leaves the format
	 * unchanged.
	 */
	public static int mSamplingRateList[] = {11025, 22050, 44100, 48000};
	
	/**
	 * WAVEファイルフォーマット構造体
	 */
	public static class WAVEFILEFORMAT {
		public short wFormatTag = WAVE_FORMAT_PCM;
		public short nChannels = 2;			// 1 or 2。
		public int nSamplesPerSec = 44100;		// サンプリングレート。11025, 22050, 44100, 48000 のどれか
		/**
		 * Bytes per second, set by setFormat as channels × rate × 2; for example 2 × 44100 × 2 =
		 * 176400.
		 */
		public int nAvgBytesPerSec;
		/**
		 * Bytes per sample frame across all channels: 2 for mono, 4 for stereo.
		 */
		public short nBlockAlign;
		public short wBitsPerSample = 16;
		/**
		 * getByte refills this same array on every call, so a returned array is overwritten by the
		 * next call on this instance.
		 */
		byte[] mByteData = null;		// getByte() 用保存用
		
		/**
		 * setFormat(1, 44100) overrides the stereo field default, so a default instance is mono
		 * 44100 Hz with a byte rate of 88200 and a block align of 2.
		 */
		public WAVEFILEFORMAT() {
			// フォーマットに合わせ必要データを計算
			setFormat(1, 44100);
			
			// バイト変換用バッファ
			mByteData = new byte[getStructSize()];
		}
		
		/**
		 * If ch or freq is rejected, the field defaults stay (stereo, 44100 Hz, 16-bit), and
		 * nAvgBytesPerSec and nBlockAlign stay 0.
		 */
		public WAVEFILEFORMAT(int ch, int freq) {
			setFormat(ch, freq);
			mByteData = new byte[getStructSize()];
		}
		
		/*
		 * 指定されたフォーマットを設定する。
		 * @param ch int 指定フォーマットのチャンネル数。
		 * @param freq int 指定するサンプリングレート。(Hz)
		 * @return boolean true : 設定に成功。false : 設定失敗
		 * @note 対応サンプリングレートは、WaveFileMgr.mSamplingRateList を参照せよ。
		 */
		public boolean setFormat(int ch, int freq) {
			boolean r = false;
			// The channel count is checked first; any value other than 1 or 2 returns false
			// without touching a field.
			if( ch == 1 || ch == 2 ) {
				boolean f = false;
				for(int i=0;i<mSamplingRateList.length;i++ ) {
					if( mSamplingRateList[i] == freq ) {
						f = true;
						break;
					}
				}
				if( f == false ) {
					return r;
				}
				
				wFormatTag = WAVE_FORMAT_PCM;
				nChannels = (short)ch;
				nSamplesPerSec = freq;
				// Bit depth is forced to 16, so the derived values below always use 2 bytes per
				// sample.
				wBitsPerSample = 16;

				nAvgBytesPerSec = nChannels*nSamplesPerSec*(wBitsPerSample/8);
				nBlockAlign = (short)(nChannels*(wBitsPerSample/8));
				r = true;
			}
			
			return r;
		}

		/*
		 * 構造体のデータサイズをバイトサイズで取得する。
		 * @param none
		 * @return int 構造体のデータサイズ(byte)
		 */
		public static int getStructSize() {
			// getByte() に合わせる
			return 16;
		}
		
		/**
		 * 構造体のデータをバイト配列に変換する。
		 * @return byte[] 構造体データのバイト表現
		 */
		public byte[] getByte() {
			// Fields go out in fmt chunk order, each low byte first; for example nSamplesPerSec
			// 44100 (0xAC44) becomes 0x44, 0xAC, 0x00, 0x00.
			int n = 0;
			mByteData[n++] = (byte) (0xff & wFormatTag);
			mByteData[n++] = (byte) ((0xff00 & wFormatTag) >>> 8);
			mByteData[n++] = (byte) (0xff & nChannels);
			mByteData[n++] = (byte) ((0xff00 & nChannels) >>> 8);
			mByteData[n++] = (byte) (0xff & nSamplesPerSec);
			mByteData[n++] = (byte) ((0xff00 & nSamplesPerSec) >>> 8);
			mByteData[n++] = (byte) ((0xff0000 & nSamplesPerSec) >>> 16);
			mByteData[n++] = (byte) ((0xff000000 & nSamplesPerSec) >>> 24);
			mByteData[n++] = (byte) (0xff & nAvgBytesPerSec);
			mByteData[n++] = (byte) ((0xff00 & nAvgBytesPerSec) >>> 8);
			mByteData[n++] = (byte) ((0xff0000 & nAvgBytesPerSec) >>> 16);
			mByteData[n++] = (byte) ((0xff000000 & nAvgBytesPerSec) >>> 24);
			mByteData[n++] = (byte) (0xff & nBlockAlign);
			mByteData[n++] = (byte) ((0xff00 & nBlockAlign) >>> 8);
			mByteData[n++] = (byte) (0xff & wBitsPerSample);
			mByteData[n++] = (byte) ((0xff00 & wBitsPerSample) >>> 8);
	
			return mByteData;
		}
	};

	
	/*
	 * Waveファイルのクラス。
	 */
	public static class WaveFile  {
		/**
		 * createFile writes the format passed to it rather than this field.
		 */
		public WAVEFILEFORMAT mWf = new WAVEFILEFORMAT();

		/**
		 * Open-file state: the handle plus the byte offsets of the RIFF size field, the first data
		 * byte and the data size field, which closeFile uses to patch the sizes.
		 */
		public class HandleFile {
			public BinaryFileRW.HFileRW mHandle = null;
			public long mRIFFSizePos = 0L;
			public long mDataTopPos = 0L;
			public long mDataSizePos = 0L;
		};

		/**
		 * Non-null exactly while a file is open; isOpen, writeData, seekChunk and closeFile all
		 * test it.
		 */
		private HandleFile mHandleFile = null;
		/*
		 * ファイルが開かれているかチェック
		 * @return boolean true :ファイルが開かれている。 false : ファイルは開かれていない。
		 */
		public boolean isOpen() {
			return mHandleFile != null;
		}
		
		/**
		 * Waveファイルを新規作成する。
		 * ファイルは上書き作成になります。
		 * createFile() -> closeFile()するまでファイルを開いた状態になります。
		 * @param filename String 作成するファイル名。
		 * @param wf WAVEFILEFORMAT Waveファイルのフォーマットを指定。
		 * @return boolean true : ファイルの作成、初期化に成功。false : 失敗。
		 */
		public boolean createFile(String filename, WAVEFILEFORMAT wf) {
			log("createFile( " + filename + " , wf )" );
			boolean r = false;

			BinaryFileRW.HFileRW h = null;
			// A null filename or format leaves h null, so the method returns false without opening
			// anything.
			if(filename != null && wf != null)
				h = BinaryFileRW.open(filename, false);
			if( h != null ) {
				byte[] buffer = new byte[4];
				long posRiffData=0;
				// RIFF
				buffer[0] = 0x52;
				buffer[1] = 0x49;
				buffer[2] = 0x46;
				buffer[3] = 0x46;
				int rr = BinaryFileRW.write(h, buffer);
				log("RIFF " + rr);
				// RIFFChankSize
				posRiffData = BinaryFileRW.getPos(h);
				// The placeholder is 36, the header size from the form type onward with no data;
				// closeFile overwrites it.
				int rsize = getRiffSize(0);
				setIntoByte(buffer, rsize);
				rr = BinaryFileRW.write(h, buffer);
				log("RIFFChankSize " + rr);
				// WAVE
				buffer[0] = 0x57;
				buffer[1] = 0x41;
				buffer[2] = 0x56;
				buffer[3] = 0x45;
				rr = BinaryFileRW.write(h, buffer);
				log("WAVE " + rr);

				// fmt 
				buffer[0] = 0x66;
				buffer[1] = 0x6d;
				buffer[2] = 0x74;
				buffer[3] = 0x20;
				rr = BinaryFileRW.write(h, buffer);
				log("fmt  " + rr);
				// fmt ChankSize
				rsize = WAVEFILEFORMAT.getStructSize();
				setIntoByte(buffer, rsize);
				rr = BinaryFileRW.write(h, buffer);
				log("fmt ChankSize " + rr);
				rr = BinaryFileRW.write(h, wf.getByte());
				log("wf " + rr);

				// data 
				buffer[0] = 0x64;
				buffer[1] = 0x61;
				buffer[2] = 0x74;
				buffer[3] = 0x61;
				rr = BinaryFileRW.write(h, buffer);
				log("data " + rr);
				// data ChankSize
				rsize = 0;
				setIntoByte(buffer, rsize);
				rr = BinaryFileRW.write(h, buffer);
				log("dataChankSize " + rr);

				// mHandleFile is set last, so isOpen stays false until the whole header is
				// written.
				mHandleFile = new HandleFile();
				mHandleFile.mHandle = h;				
				mHandleFile.mRIFFSizePos = posRiffData;
				// Data starts right after the header; in a new file this is offset 44, and the
				// data size field is 4 bytes earlier at 40.
				mHandleFile.mDataTopPos = BinaryFileRW.getPos(h);
				mHandleFile.mDataSizePos = mHandleFile.mDataTopPos-4;
				log("mDataTopPos="+mHandleFile.mDataTopPos);
				log("mDataSizePos="+mHandleFile.mDataSizePos);
				r = true;
			}
			
			if( r == false && h != null ) {
				// 失敗時にファイルオブジェクトが作成されてしまった場合
				BinaryFileRW.close(h);
			}
			log("createFile( " + filename + " , wf ) - end -> "+ r );
			return r;
		}

		/**
		 * Waveファイルを閉じる。
		 * RIFFサイズ、dataサイズを更新してから Waveファイルを閉じます。
		 * @return boolean true : ファイルクローズ成功。 false : ファイルクローズ失敗
		 */
		public boolean closeFile() {
			log("closeFile");

			boolean r = false;
			
			if (isOpen()) {
				// RIFFサイズ、dataサイズを更新する
				int size = (int) (BinaryFileRW.getPos(mHandleFile.mHandle) - mHandleFile.mDataTopPos);
				log("data size="+size);
				byte[] data = new byte[4];
				setIntoByte(data, size);
				BinaryFileRW.seek(mHandleFile.mHandle, mHandleFile.mDataSizePos);
				writeData(data);
				
				// RIFF size is the data length plus 36; for example 1000 becomes 1036.
				size = getRiffSize(size);
				setIntoByte(data,size);
				BinaryFileRW.seek(mHandleFile.mHandle, mHandleFile.mRIFFSizePos);
				writeData(data);
				
				r = BinaryFileRW.close(mHandleFile.mHandle);
				// Cleared only after both patches, because writeData writes nothing once isOpen is
				// false; a second closeFile then returns false.
				mHandleFile = null;
			}
			
			return r;
		}

		
		/**
		 * Returns 36 + dataSize, for example 0 gives 36 and 1000 gives 1036.
		 */
		public int getRiffSize(int dataSize) {
			// RIFFチャンクサイズは "WAVE" 以降のサイズ
			// WAVE			 4byte
			// fmt			 4byte
			// fmt size		 4byte
			// fmt data		 x byte
			// data 		 4byte
			// data size	 4byte
			// <DATA>		WAVEデータ

			int n = 4;
			n += 4;
			n += 4;
			n += WAVEFILEFORMAT.getStructSize();
			n += 4;
			n += 4;
			n += dataSize;
			
			return n;
		}

		
		/**
		 * Waveファイルに音声データを記録する。
		 * 一度のコールでＷａｖｅファイルに書き込み可能なバッファの保証はありません。
		 * Ｗａｖｅファイルを開いた場合は、数回に分けて、音声データを書き込むようになります。
		 * @param data byte[] 書き込み用バッファ
		 * @return long 常に 0
		 */
		public long writeData(byte[] data) {
			// closeFile writes its 4-byte size fields through this overload, which passes size 0
			// to the three-argument write.
			return writeData(data, 0);
		}
		
		/**
		 * Writes at the handle's current position, so after a seek the bytes land there and not at
		 * the end; it does nothing when closed and returns 0 in every case.
		 */
		public long writeData(byte[] data, int size) {
			long r = 0L;
			if (isOpen() ) {
				BinaryFileRW.write(mHandleFile.mHandle, data, size);
			}
			return r;
		}

		/**
		 * Rewinds to offset 0 and walks 4-byte id / 4-byte size pairs, stepping into the RIFF chunk
		 * past its 4-byte form type. Returns the size of the first id that equals chunk exactly,
		 * with the position left just after that size field. Returns 0 when closed, when chunk is
		 * null or when the file ends first.
		 */
		public long seekChunk( String chunk ) {
			long r = 0L;
			if (isOpen() ) {
				if( chunk != null ) {
					BinaryFileRW.seek(mHandleFile.mHandle, 0);
					byte[] buffer_chk = new byte[4]; 			
					byte[] buffer = new byte[4]; 
					while(true) {
						// If the id read is short, chunk_readed becomes null and the loop ends
						// with 0.
						int readed = BinaryFileRW.read(mHandleFile.mHandle, buffer_chk);
						BinaryFileRW.read(mHandleFile.mHandle, buffer);
						
						int chksize = byte2int(buffer);
						String chunk_readed = (readed == 4) ? data2string(buffer_chk) : null;
						if( chunk_readed == null ) {
							break;
						} else if( chunk_readed.equals(chunk) ) {
							r = chksize;
							break;
						}
						// Trace for a createFile output holding 1000 data bytes, searching "data":
						// RIFF with size 1036 skips only 4 bytes to offset 12, "fmt " with size 16
						// skips to 36, then "data" matches and returns 1000 with the position at
						// 44. A decoded size of 0 or less skips nothing.
						if( chksize >  0 ) {
							long pos = BinaryFileRW.getPos(mHandleFile.mHandle);
							BinaryFileRW.seek(mHandleFile.mHandle, pos + (chunk_readed.equals("RIFF") ? 4 : chksize));
						}
					}
				}
			}
			return r;
		}
	};


	// ===============================================================================================
	/**
	* 波形データの設定関連
	* 
	*/
	public static boolean writeWaveDataSample(byte[] buffer, short sample, int position, int ch, WAVEFILEFORMAT wf) {
		boolean r = false;
		if( buffer != null && wf != null ) {
			// The frame size and byte offset: stereo 16-bit at position 3, ch 1 gives s = 4 and p
			// = 14, so buffer must hold at least p + 2 bytes.
			int s = wf.nChannels * (wf.wBitsPerSample/8);
			int p = position * s + ch * (wf.wBitsPerSample/8);
			
			// The sample is stored low byte first at p, high byte at p + 1.
			buffer[p+0] = (byte) (0xff & sample);
			buffer[p+1] = (byte) ((0xff00 & sample) >>> 8);
			r = true;
		}
		return r;
	}
	
	
	public static long timeToSample( double millisec, WAVEFILEFORMAT wf ) {
		long r = 0L;
		if( wf != null ) {
			// Rounds up: 10 ms at 44100 Hz is 441 samples, and 1 ms is 44.1, which becomes 45; a
			// null wf gives 0.
			r = (long)Math.ceil(millisec * wf.nSamplesPerSec/1000.0);
		}
		return r;
	}
	
	public static double sampleToTime( long sample, WAVEFILEFORMAT wf ) {
		double r = 0;
		if( wf != null && wf.nSamplesPerSec > 0) {
			// The inverse, without rounding: 441 samples at 44100 Hz is 10.0 ms; a null wf or a
			// rate of 0 gives 0.
			r = 1000.0*sample/wf.nSamplesPerSec;
		}
		return r;
	}

	
	

	// ===============================================================================================
	/**
	* 汎用ツール関数
	* 
	*/
	public static boolean setIntoByte(byte[] data, int datavalue) {
		boolean r = false;
		// Needs at least 4 bytes and writes only the first 4, low byte first; for example 36
		// becomes 36, 0, 0, 0.
		if( data == null || data.length < 4 )
			return r;
		
		data[0] = (byte) (0xff & datavalue);
		data[1] = (byte) ((0xff00 & datavalue) >>> 8);
		data[2] = (byte) ((0xff0000 & datavalue) >>> 16);
		data[3] = (byte) ((0xff000000 & datavalue) >>> 24);
		r = true;
		return r;
	}


	public static int byte2int(byte[] data) {
		int r = 0;
		if( data != null ) {
			// Reads the first 4 bytes low byte first, the inverse of setIntoByte; an array shorter
			// than 4 throws ArrayIndexOutOfBoundsException.
			r = ((data[0] & 0xff) | ((data[1] & 0xff)<<8) | ((data[2] & 0xff)<<16) | ((data[3] & 0xff)<<24)); 
		}
		return r;
	}


	public static String data2string(byte[] data) { 
		String r = null;
		if( data != null ) {
			try {
				// Each byte becomes one US-ASCII character, so 4 id bytes give the 4-character
				// string that seekChunk compares.
				r = new String(data, StandardCharsets.US_ASCII);
			} catch (Exception e) {
				log("Exception! new String : "+e);
			}
		}
		return r;
	}


	public static void log( String s) {
		String tag = "WaveFileMgr";
		Log.v(tag, s);
	}
}
