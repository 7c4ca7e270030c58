// Stand-in for the system's storage provider behind the folder picker: a
// content provider over the folders on disk, whose document ids are absolute
// paths. It answers the DocumentsContract queries (a document, or a folder's
// children) and the reads that DrabeMexActivity makes, and writes nothing.
package com.drabemex.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.robolectric.Robolectric;

public class FolderDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    // Registers the provider and gives the tree URI that the picker hands
    // back when dir is picked.
    static Uri register(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File document = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!"children".equals(uri.getLastPathSegment())) {
            addRow(cursor, projection, document);
            return cursor;
        }
        File[] children = document.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                addRow(cursor, projection, child);
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] columns, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (Document.COLUMN_DOCUMENT_ID.equals(column)) {
                row.add(file.getAbsolutePath());
            } else if (Document.COLUMN_DISPLAY_NAME.equals(column)) {
                row.add(file.getName());
            } else if (Document.COLUMN_MIME_TYPE.equals(column)) {
                // Every file reports application/octet-stream in this stub, whereas the system
                // storage provider derives a MIME type from the file's extension.
                row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            } else if (Document.COLUMN_SIZE.equals(column)) {
                row.add(file.isDirectory() ? null : file.length());
            } else {
                row.add(null);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and every file opens read-only, whereas the system provider
        // opens in the requested mode.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
