/*
 * Test-only DocumentsProvider that maps each document id onto a path below the static root, so a
 * picked tree URI can be listed and opened from real files. The nested shadow reroutes
 * Robolectric's five-argument query to the Bundle form. A test must set root and register the
 * provider under AUTHORITY before the launcher queries it.
 */
package org.dormenex.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Serves the folders below root as document trees, standing for the system's folder picker; a
 * document's id is its path below root.
 */
public class FolderProvider extends DocumentsProvider {
    /**
     * Must match the authority in the ProviderInfo a test registers and the tree URIs it builds.
     */
    static final String AUTHORITY = "org.dormenex.test.documents";
    /**
     * Static because Robolectric builds the provider instance, so a test sets this before
     * registering it.
     */
    static File root;

    /**
     * Passes a query on to the provider as Android does since 8.0, with its arguments in a Bundle:
     * Robolectric's resolver calls the older form, which a DocumentsProvider refuses.
     */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
            // The cancellation signal is null. createSqlQueryBundle packs the selection, its
            // arguments and the sort order into the Bundle keys that DocumentsProvider reads.
            return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, arguments, sort), null);
        }
    }

    @Override public boolean onCreate() { return true; }

    /**
     * An empty one-column cursor, so no roots are listed and only tree URIs built directly reach
     * this provider.
     */
    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[] {"root_id"}); }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor rows = new MatrixCursor(projection);
        row(rows, id);
        return rows;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        MatrixCursor rows = new MatrixCursor(projection);
        // Child ids are the parent id, a slash and the file name, so the children of "picked"
        // include "picked/mods".
        for (String name : new File(root, parent).list()) row(rows, parent + "/" + name);
        return rows;
    }

    private static void row(MatrixCursor rows, String id) {
        File file = new File(root, id);
        // A folder is reported with the directory MIME type so it can be walked further; every
        // other file gets a generic binary type.
        rows.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent); }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // The file is always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
