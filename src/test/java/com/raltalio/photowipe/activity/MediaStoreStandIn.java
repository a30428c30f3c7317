/*
 * Serves the media authority in memory. insert keeps a copy of each row in a list and returns the
 * given uri with the row's 1-based position appended. query reads that id back and answers that
 * single row with the requested columns. Rows are never removed or changed; delete and update
 * report zero rows and getType gives null.
 */
package com.raltalio.photowipe.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), the host's part: a row per
 * insert, given a file under Pictures as the real one does; a row uri's query answers the
 * columns it holds.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // A row without DATA gets a path in the public Pictures directory named after its TITLE,
        // so a later query for DATA still has a file path.
        if (!row.containsKey(MediaStore.Images.Media.DATA)) {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            row.put(MediaStore.Images.Media.DATA, new File(pictures, row.getAsString(MediaStore.Images.Media.TITLE)).getPath());
        }
        rows.add(row);
        // The id is the list size after adding, so the first row gets 1 and query subtracts 1 to
        // reach index 0.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // An id that was never returned by insert makes get throw IndexOutOfBoundsException.
        ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
        Object[] values = new Object[projection.length];
        // ContentValues.get gives null for a column the row lacks, so such a column comes out
        // null.
        for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
