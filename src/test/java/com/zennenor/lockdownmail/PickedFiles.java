/*
 * Test content provider that hands out numbered entries of one static file list. add appends a
 * file and builds a URI whose first segment is its index and whose last segment is the chosen
 * display name. query and openFile map that index back to the file. The list is shared by every
 * instance and authority, while typed belongs to each instance.
 */
package com.zennenor.lockdownmail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file manager or mail app as the tests need it: serves files under content://AUTHORITY/index/name
 * with their display name, size and _data path, with a MIME type unless it is created untyped.
 */
public class PickedFiles extends ContentProvider {
    private static final List<File> FILES = new ArrayList<>();
    boolean typed = true;

    static Uri add(String authority, String displayName, File file) {
        FILES.add(file);
        return Uri.parse("content://" + authority + "/" + (FILES.size() - 1) + "/" + displayName);
    }

    /** Synchronized, so that a test holding this class's lock keeps a reader waiting. */
    private static synchronized File file(Uri uri) {
        // A first segment that is not a number throws NumberFormatException.
        int index = Integer.parseInt(uri.getPathSegments().get(0));
        return index < FILES.size() ? FILES.get(index) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; every query returns these three
        // columns, with one row or none.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size", "_data"});
        File file = file(uri);
        if (file != null)
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file.length(), file.getPath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // null models a provider that reports no type.
        return typed ? "application/octet-stream" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
