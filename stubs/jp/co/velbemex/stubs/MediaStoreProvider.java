/*
 * Stand-in for Android's media store provider (the "media" authority), a host part that
 * Robolectric lacks. Each inserted item keeps its values and a file of its own; update merges new
 * values in. Tests and the example register it with Robolectric.setupContentProvider.
 */
package jp.co.velbemex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE};

    // Item uri -> its values, in the order of insertion.
    private final Map<String, ContentValues> mItems = new LinkedHashMap<>();
    private long mLastId = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Stores only the values given; Android's media store also fills in columns of its own,
        // such as the date added.
        Uri item = ContentUris.withAppendedId(uri, ++mLastId);
        mItems.put(item.toString(), new ContentValues(values));
        return item;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues item = mItems.get(uri.toString());
        if (item == null) {
            return 0;
        }
        item.putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!mItems.containsKey(uri.toString())) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Lists the item that uri names, or every item below a collection's uri, with its file's size.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Ignores projection, selection, arguments and sort order and always returns these six
        // columns, whereas Android's media store applies them.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Map.Entry<String, ContentValues> e : mItems.entrySet()) {
            if (e.getKey().equals(uri.toString()) || e.getKey().startsWith(uri + "/")) {
                Uri item = Uri.parse(e.getKey());
                ContentValues v = e.getValue();
                cursor.addRow(new Object[]{item.getLastPathSegment(), v.get(COLUMNS[1]), v.get(COLUMNS[2]),
                        v.get(COLUMNS[3]), v.get(COLUMNS[4]), file(item).length()});
            }
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues item = mItems.get(uri.toString());
        return item == null ? null : item.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return mItems.remove(uri.toString()) == null ? 0 : 1;
    }

    private File file(Uri item) {
        return new File(getContext().getCacheDir(), "media-" + item.getLastPathSegment());
    }
}
