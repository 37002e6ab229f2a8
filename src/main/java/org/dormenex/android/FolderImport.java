/*
 * Walks a document tree through ContentResolver queries, recreating each folder under the
 * destination and streaming each file into it, within depth, entry-count and size limits. The
 * public copy starts at the tree's root document and the private overload recurses once per
 * subfolder. The bytes and entries counters are never reset, so the limits cover everything one
 * instance copies.
 */
package org.dormenex.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a SAF document tree into a local folder. */
final class FolderImport {
    private static final long MAX_BYTES = 2L * 1024 * 1024 * 1024;
    private static final int MAX_ENTRIES = 30_000;
    private long bytes;
    private int entries;

    void copy(ContentResolver resolver, Uri tree, File destination) throws IOException {
        copy(resolver, tree, DocumentsContract.getTreeDocumentId(tree), destination, 0);
    }

    private void copy(ContentResolver resolver, Uri tree, String documentId,
                      File destination, int depth) throws IOException {
        // Depth 0 is the tree root, so at most 25 nested levels are copied.
        if (depth > 24) throw new IOException("Folder nesting is too deep");
        destination.mkdirs();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        try (Cursor cursor = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) throw new IOException("Folder access was lost; select it again");
            while (cursor.moveToNext()) {
                // Counted before any skip, so hidden entries and tools also use up the 30,000.
                if (++entries > MAX_ENTRIES) throw new IOException("Too many mod files");
                String child = cursor.getString(0), name = cursor.getString(1), type = cursor.getString(2);
                // A separator in a display name could point outside destination, so the whole copy
                // stops.
                if (name == null || name.contains("/") || name.contains("\\")) {
                    throw new IOException("Invalid file name");
                }
                if (name.startsWith(".") || "tools".equals(name)) continue;
                File out = ModStore.child(destination, name);
                // Two children mapping to the same local file stop the copy instead of one
                // overwriting the other.
                if (out.exists()) throw new IOException("Duplicate file name");
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
                    copy(resolver, tree, child, out, depth + 1);
                    continue;
                }
                Uri file = DocumentsContract.buildDocumentUriUsingTree(tree, child);
                try (InputStream input = resolver.openInputStream(file);
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
                    if (input == null) throw new IOException("Cannot open " + name);
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        bytes += read;
                        // Checked before writing, so the chunk crossing 2 GiB is never written.
                        // Progress shows whole MiB, e.g. 3,500,000 bytes reads as 3 MiB.
                        if (bytes > MAX_BYTES) throw new IOException("Mods exceed 2 GiB limit");
                        output.write(buffer, 0, read);
                        ImportJob.progress("Reading mods \u00b7 " + (bytes / (1024 * 1024)) + " MiB");
                    }
                }
            }
        }
    }
}
