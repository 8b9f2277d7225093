/*
 * Wraps RandomAccessFile in static calls on an HFileRW handle: open, then any mix of write, read,
 * seek and getPos, then close. All these calls move one shared file pointer, so a read right after
 * a write starts where the write ended.
 */
package jp.co.velbemex.encoder;

import java.io.RandomAccessFile;

/**
 * Random access to a binary file through a handle. Every method returns a failure value instead
 * of throwing.
 */
public class BinaryFileRW {

	/**
	 * The handle of one open file.
	 */
	public static class HFileRW {
		RandomAccessFile mFile;
	}

	/**
	 * Opens filename for reading only, or, with bReadOnly false, creates it empty (an existing file
	 * is overwritten) for writing, seeking and reading back. Returns null when it can't be opened.
	 */
	public static HFileRW open(String filename, boolean bReadOnly) {
		try {
			HFileRW h = new HFileRW();
			h.mFile = new RandomAccessFile(filename, bReadOnly ? "r" : "rw");
			if (!bReadOnly) {
				// Cuts an existing file to zero bytes, since mode rw on its own keeps the old
				// contents.
				h.mFile.setLength(0);
			}
			return h;
		} catch (Exception e) {
			return null;
		}
	}

	public static int write(HFileRW h, byte[] data) {
		return write(h, data, 0);
	}

	/**
	 * Writes the first size bytes of data, or all of it when size is 0. Returns the count written,
	 * or -1 on failure.
	 */
	public static int write(HFileRW h, byte[] data, int size) {
		try {
			// For example, a 10-byte array with size 0 writes 10 bytes. A size over data.length
			// throws inside and gives -1.
			int n = (size == 0) ? data.length : size;
			h.mFile.write(data, 0, n);
			return n;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the count read, fewer than data.length at the end of the file, or -1.
	 */
	public static int read(HFileRW h, byte[] data) {
		try {
			// RandomAccessFile also returns -1 at the end of the file, so reaching the end and
			// failing look the same.
			return h.mFile.read(data);
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean seek(HFileRW h, long pos) {
		try {
			h.mFile.seek(pos);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the position, or -1 on failure.
	 */
	public static long getPos(HFileRW h) {
		try {
			return h.mFile.getFilePointer();
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean close(HFileRW h) {
		try {
			h.mFile.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
