/*
 * Creates a pending MediaStore item on primary external storage and keeps it open for writing,
 * then publishes it on close. A video item is opened as a read-write ParcelFileDescriptor, and an
 * image item is opened as an OutputStream. Both open methods first call close(), so any item that
 * is still open is published before a new one starts. The fields filled on a successful open
 * (content values, context, uri and type) are what close() later uses to clear IS_PENDING. A
 * non-null mContentValue marks an open item.
 */
package jp.co.velbemex.usbcameracommon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;

public class FileAccess {
    private ContentValues mContentValue = null;
    private ParcelFileDescriptor mParcelFD = null;
    private FileDescriptor mFD = null;
    private Context mContext = null;
    private Uri mUri = null;
    private OutputStream mOutputStream = null;
    private Type mType = Type.Unknown;

    private enum Type {Unknown, Video, Image, Audio}


    public FileAccess() {
    }

    /**
     * Returns true only after the item is inserted and both the ParcelFileDescriptor and its
     * FileDescriptor are non-null. The caller writes through getFD() or getParcelFD(), and close()
     * then publishes the item.
     */
    public boolean openVideoFileWrit(Context c, String fullPath, String strMimeType) {
        close();
        if (c == null)
            return false;
        if (fullPath == null)
            return false;
        if (strMimeType == null)
            return false;

        // For "Movies/Cam/a.mp4" the name is "a.mp4" and the folder is "Movies/Cam". A bare
        // "a.mp4" has a null parent, so RELATIVE_PATH is left out and MediaStore picks the folder.
        String strFileName = pathToFileName(fullPath);
        String strFolder = pathToFolder(fullPath);

        try {
            ContentResolver resolver;

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, strFileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, strMimeType);
            if (strFolder != null && strFolder.length() > 0) {
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, strFolder);
            }
            // IS_PENDING 1 keeps the item hidden from other apps while it is written; close() sets
            // it back to 0.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);

            resolver = c.getApplicationContext().getContentResolver();

            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            Uri uri = resolver.insert(collection, contentValues);

            try {
                // Any exception here returns false before the fields are stored, so a later
                // close() finds no open item to publish.
                mParcelFD = c.getContentResolver().openFileDescriptor(uri, "rw");
                mFD = mParcelFD.getFileDescriptor();
            } catch (Exception e) {
                return false;
            }

            if (mParcelFD == null) {
                return false;
            }
            if (mFD == null) {
                return false;
            }
            // The fields are stored only after every check has passed, which keeps close() from
            // acting on a half-opened item.
            mContentValue = contentValues;
            mContext = c;
            mUri = uri;
            mType = Type.Video;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same flow as the video variant, but it uses the Images collection and opens an OutputStream
     * instead of a descriptor, so close() has a stream to flush.
     */
    public boolean openImageFileWrit(Context c, String fullPath, String strMimeType) {
        close();
        if (c == null)
            return false;
        if (fullPath == null)
            return false;
        if (strMimeType == null)
            return false;

        String strFileName = pathToFileName(fullPath);
        String strFolder = pathToFolder(fullPath);

        try {
            ContentResolver resolver;

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, strFileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, strMimeType);
            if (strFolder != null && strFolder.length() > 0) {
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, strFolder);
            }
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

            resolver = c.getApplicationContext().getContentResolver();

            Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            Uri uri = resolver.insert(collection, contentValues);

            try {
                mOutputStream = c.getContentResolver().openOutputStream(uri);
            } catch (Exception e) {
                return false;
            }

            if (mOutputStream == null) {
                return false;
            }

            mContentValue = contentValues;
            mContext = c;
            mUri = uri;
            mType = Type.Image;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when the image stream fails to flush or close; the item is then left pending,
     * not published.
     */
    public boolean close() {
        // Stays true unless flushing or closing the stream fails.
        boolean r = true;
        if (mContentValue != null) {
            try {
                String key = "";
                if (mOutputStream != null) {
                    try {
                        mOutputStream.flush();
                        mOutputStream.close();
                    } catch (Exception e) {
                        r = false;
                        // Rethrowing skips the IS_PENDING update below, which leaves the item
                        // pending.
                        throw e;
                    }
                }

                if (mType == Type.Video) {
                    key = MediaStore.Video.Media.IS_PENDING;
                } else if (mType == Type.Image) {
                    key = MediaStore.Images.Media.IS_PENDING;
                }

                // The whole original ContentValues, with IS_PENDING switched to 0, is written back
                // to the uri, which publishes the item.
                mContentValue.put(key, 0);
                mContext.getContentResolver().update(mUri, mContentValue, null, null);
                mContentValue.clear();
            } catch (Exception e) {
            }
        }

        // Cleared in every case, so a second close() is a no-op for the MediaStore row.
        mContentValue = null;
        if (mParcelFD != null) {
            try {
                mParcelFD.close();
            } catch (Exception e) {
            }
        }
        mParcelFD = null;

        mOutputStream = null;
        return r;
    }


    public ContentValues getContentValues() {
        return mContentValue;
    }

    public ParcelFileDescriptor getParcelFD() {
        return mParcelFD;
    }

    public FileDescriptor getFD() {
        return mFD;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }


    /**
     * Uses java.io.File parsing only; the path is not checked against the file system.
     */
    static public String pathToFileName(String strPath) {
        return (new File(strPath)).getName();
    }

    static public String pathToFolder(String strPath) {
        return (new File(strPath)).getParent();
    }

}
