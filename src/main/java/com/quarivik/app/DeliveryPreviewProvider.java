/*
 * Serves read-only access to prepared delivery files kept in the app cache's "delivery" folder
 * through a content provider. Every entry point first resolves the URI with preview, which accepts
 * only paths of the form files/<name> naming an existing file. getType, openFile and query answer
 * only for names preview accepts. Writes through the provider are refused.
 */
package com.quarivik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class DeliveryPreviewProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Returns null for any URI that does not map to an existing regular file, and the callers
     * treat that null as "not found".
     */
    private File preview(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"files".equals(segments.get(0))) return null;
        String name = segments.get(1);
        // The pattern allows only the fixed prefix, digits and one of three extensions, so the
        // name cannot contain a separator or "..". The resolved file therefore always sits
        // directly in cache/delivery.
        if (!name.matches("produk-[0-9]+\\.(pdf|epub|zip)")) return null;
        File file = new File(new File(getContext().getCacheDir(), "delivery"), name);
        return file.isFile() ? file : null;
    }

    @Override public String getType(Uri uri) {
        File file = preview(uri);
        // The MIME type comes from the file name, so an unknown or missing file yields null.
        return file == null ? null : MarketplaceScreens.deliveryMime(file.getName());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = preview(uri);
        // Only the exact mode "r" is accepted, so modes such as "rw" or "w" fail just as a missing
        // file does.
        if (!"r".equals(mode) || file == null) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        File file = preview(uri);
        if (file == null) return null;
        // With no projection, the cursor offers the two standard openable columns, the display
        // name and the size in bytes.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Builds a single row in projection order; columns other than display name and size get
        // null so the row width matches the projection.
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    /**
     * The provider is read-only, so insert, update and delete all throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
