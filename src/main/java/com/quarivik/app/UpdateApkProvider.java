/*
 * Serves one cached APK file read-only at a single fixed content URI, so another app can open it
 * by that URI. getType, openFile and query answer only for that URI, and query reports the file's
 * name and size. insert, update and delete throw.
 */
package com.quarivik.app;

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

public final class UpdateApkProvider extends ContentProvider {

    static final String MIME = "application/vnd.android.package-archive";

    static final Uri APK = Uri.parse("content://com.quarivik.app.update/quarivik.apk");

    static File file(Context context) {

        // Every read goes to this one file, and the path is resolved again on each call.
        return new File(context.getCacheDir(), "verified-quarivik-update.apk");

    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return APK.equals(uri) ? MIME : null; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)

            throws FileNotFoundException {

        // Any mode other than "r", such as "w" or "rw", is rejected, so the file can only be read
        // through this URI.
        if (!APK.equals(uri) || !"r".equals(mode))

            throw new FileNotFoundException();

        return ParcelFileDescriptor.open(file(getContext()),

                ParcelFileDescriptor.MODE_READ_ONLY);

    }

    @Override public Cursor query(Uri uri, String[] columns, String selection,

                                  String[] args, String sort) {

        if (!APK.equals(uri)) return null;

        // A null projection gets the display name and size columns.
        columns = columns == null

                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}

                : columns;

        var cursor = new MatrixCursor(columns);

        var row = cursor.newRow();

        for (var column : columns) {

            // Unknown columns get null, and size is the file's current length, 0 if the file does
            // not exist.
            row.add(column,

                    OpenableColumns.DISPLAY_NAME.equals(column) ? "quarivik.apk"

                            : OpenableColumns.SIZE.equals(column) ? file(getContext()).length()

                            : null);

        }

        return cursor;

    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

}
