/*
 * Exports and restores save data under a save root as a ZIP. export writes a marker entry and then
 * the saves, ModSaves and reg.cf1 items. restore unpacks an archive into save-import through
 * ModStore.unpack, checks the marker and the top-level names, then replaces those items. Before
 * replacing anything it snapshots them into save-previous and creates a ready file there. While
 * ready exists, recover copies the snapshot back.
 */
package org.dormenex.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SaveBackup {
    /**
     * The only top-level items exported, accepted in a restore, and replaced.
     */
    private static final String[] ROOTS = {"saves", "ModSaves", "reg.cf1"};

    /**
     * Entry names join folder names with "/", e.g. saves/slot1/data; empty folders produce no
     * entry.
     */
    private static void zip(File item, String prefix, ZipOutputStream output) throws IOException {
        if (item.isDirectory()) {
            File[] children = item.listFiles();
            if (children == null) throw new IOException("Cannot read saves");
            for (File child : children) zip(child, prefix + "/" + child.getName(), output);
        } else {
            output.putNextEntry(new ZipEntry(prefix));
            try (InputStream input = new FileInputStream(item)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            output.closeEntry();
        }
    }

    static void export(File saveRoot, OutputStream raw) throws IOException {
        try (ZipOutputStream output = new ZipOutputStream(raw)) {
            // An empty marker entry comes first; restore rejects archives without it.
            output.putNextEntry(new ZipEntry("dormenex-save-backup-v1"));
            output.closeEntry();
            for (String name : ROOTS) {
                File value = new File(saveRoot, name);
                if (value.exists()) zip(value, name, output);
            }
        }
    }

    /** Rolls an interrupted restore back to the saves copied before it began. */
    static void recover(File saveRoot) throws IOException {
        File previous = new File(saveRoot, "save-previous");
        // The ready file exists only between a complete snapshot and the commit.
        File prepared = new File(previous, "ready");
        if (prepared.exists()) {
            for (String name : ROOTS) {
                File current = new File(saveRoot, name), backup = new File(previous, name);
                // A root absent from the snapshot stays deleted, matching its absence when the
                // restore began.
                ModStore.delete(current);
                if (backup.exists()) ModStore.copy(backup, current);
            }
            if (!prepared.delete()) throw new IOException("Cannot finish save recovery");
        }
        // Without ready, save-previous is a partial or finished snapshot and is simply discarded.
        ModStore.delete(previous);
    }

    static void restore(File saveRoot, InputStream backup) throws IOException {
        recover(saveRoot);
        File staging = new File(saveRoot, "save-import");
        File previous = new File(saveRoot, "save-previous");
        ModStore.delete(staging); staging.mkdirs();
        try {
            ModStore.unpack(backup, staging,
                    bytes -> ImportJob.progress("Reading backup · " + bytes / 1_048_576 + " MiB"));
            if (!new File(staging, "dormenex-save-backup-v1").isFile()) {
                throw new IOException("Not an DormeNex save backup");
            }
            // Only top-level names are checked here; unpack has already confined every path to
            // staging.
            for (File item : staging.listFiles()) {
                if (!Arrays.asList(ROOTS).contains(item.getName())
                        && !item.getName().equals("dormenex-save-backup-v1")) {
                    throw new IOException("Unexpected backup entry");
                }
            }
            // The snapshot starts only after the archive passes every check, so a rejected archive
            // leaves the saves untouched.
            previous.mkdirs();
            for (String name : ROOTS) {
                File current = new File(saveRoot, name);
                if (current.exists()) ModStore.copy(current, new File(previous, name));
            }
            // ready is created last, so a partial snapshot is never used for rollback.
            if (!new File(previous, "ready").createNewFile()) {
                throw new IOException("Cannot prepare save recovery");
            }
            try {
                for (String name : ROOTS) {
                    File current = new File(saveRoot, name), incoming = new File(staging, name);
                    ModStore.delete(current);
                    if (incoming.exists()) ModStore.copy(incoming, current);
                }
                // Removing ready is the commit point; a failure before it rolls back to the
                // snapshot.
                if (!new File(previous, "ready").delete()) {
                    throw new IOException("Cannot commit saves");
                }
            } catch (IOException failure) {
                recover(saveRoot); throw failure;
            }
            ModStore.delete(previous);
        } finally { ModStore.delete(staging); }
    }
}
