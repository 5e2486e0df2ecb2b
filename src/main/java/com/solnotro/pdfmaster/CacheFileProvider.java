/*
 * Serves files from the app's cache directory to other apps through content URIs that hold this
 * authority and a file name. uriFor builds the URI from a file's name. openFile, getType and query
 * all map a URI back to a file through fileOf, which joins the URI's last path segment to the
 * cache directory. Reads get a read-only descriptor, and insert, delete and update change nothing.
 */
package com.solnotro.pdfmaster;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the app's cache files, read-only, to the apps that a share grants them to. */
public class CacheFileProvider extends ContentProvider {

    static final String AUTHORITY = "com.solnotro.pdfmaster.files";

    /**
     * Only the name is kept, so f must sit directly in the cache directory for fileOf to find it
     * again.
     */
    public static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(f.getName()).build();
    }

    private File fileOf(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode asked for is not consulted.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        File f = fileOf(uri);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
