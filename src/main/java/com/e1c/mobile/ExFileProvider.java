/*
 * Maps local file paths to content: URIs under AUTHORITY and back again, so another app given such
 * a URI can open the file. getUri puts the file's absolute path into the URI path, and openFile,
 * getType and query turn that path back into a File through toFile. Files are opened read-only
 * whatever mode is asked for, and insert, update and delete always throw.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

// Lets other apps read the app's local files through content: URIs.
public class ExFileProvider extends ContentProvider {
    static final String AUTHORITY = "com.e1c.mobile.ExFileProvider";

    // A content: URI of this provider for a local file (a path or a file: URI); anything else as it is.
    static Uri getUri(Context context, String path) {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equalsIgnoreCase("file"))
            return uri;
        File file = new File(scheme == null ? path : uri.getPath());
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(file.getAbsolutePath()).build();
    }

    private static File toFile(Uri uri) {
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // For example, ".../Report.PDF" gives the extension "pdf", which is looked up in lower
        // case; a name with no dot gives null.
        String name = toFile(uri).getName();
        int extPos = name.lastIndexOf('.');
        if (extPos < 0)
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(extPos + 1).toLowerCase());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = toFile(uri);
        // Callers that ask for no columns get the display name and the size.
        if (projection == null)
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Object[] row = new Object[projection.length];
        // Columns other than those two stay null in the row. A file that does not exist reports
        // size 0, as File.length does.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i]))
                row[i] = file.length();
        }
        // The cursor always has exactly one row, even for a file that does not exist.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
