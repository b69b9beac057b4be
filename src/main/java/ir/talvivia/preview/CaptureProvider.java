/*
 * Serves one fixed JPEG file in the app's cache directory under a single content URI, whatever URI
 * is asked for. openFile opens that file in the mode the caller gives, so the camera app can write
 * it and the page can later read it back through the same URI. query reports the file's name and
 * current length, and insert, update and delete are refused.
 */
package ir.talvivia.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the one photo file that the camera app writes and the page's file input then reads.
 * The camera app and the WebView reach it only through the permissions granted on PHOTO.
 */
public final class CaptureProvider extends ContentProvider {
    /**
     * query reports this URI's last path segment as the file's display name, so changing the path
     * also changes the reported name.
     */
    static final Uri PHOTO = Uri.parse("content://ir.talvivia.preview.capture/photo.jpg");

    static File photoFile(Context context) {
        return new File(context.getCacheDir(), "photo.jpg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    /**
     * The uri argument is ignored, so any path under this authority opens the same file. parseMode
     * turns "w" into create-and-truncate write flags. Opening for reading before anything has been
     * written throws FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(photoFile(getContext()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String order) {
        MatrixCursor cursor = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // File.length() returns 0 for a file that does not exist, so before any capture the
        // reported size is zero rather than an error.
        cursor.addRow(new Object[]{PHOTO.getLastPathSegment(), photoFile(getContext()).length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
