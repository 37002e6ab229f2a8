/*
 * Unpacks a ZIP into a fresh staging folder, finds the game root inside, then swaps it in as the
 * game folder, keeping the prior copy as game-previous until the swap succeeds. valid defines a
 * game root, recover completes an interrupted swap, and extract runs the sequence, always removing
 * staging at the end. Callers abort by throwing from Progress or Validator, or by interrupting the
 * thread.
 */
package org.dormenex.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Extracts Juiced game data from a ZIP archive into app storage. */
public final class GameDataImport {
    private static final long MAX_BYTES = 6L * 1024 * 1024 * 1024;
    private static final Set<String> OMIT = new HashSet<>(Arrays.asList(
            "exe", "dll", "bat", "cmd", "lnk", "msi", "com"));

    /**
     * Called every 20 files, whenever the total crosses a MiB, and once at the end; throwing stops
     * the import before existing data is moved.
     */
    public interface Progress {
        void update(int files, long bytes) throws IOException;
    }

    /**
     * Runs on the found root before any existing data is moved.
     */
    public interface Validator {
        void check(File gameDir) throws IOException;
    }

    /**
     * Case-insensitive: needs a tracks directory plus carmodels.dat and scripts.dat files; an
     * unlistable dir is not a root.
     */
    public static boolean valid(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        boolean tracks = false, cars = false, scripts = false;
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            tracks |= name.equals("tracks") && child.isDirectory();
            cars |= name.equals("carmodels.dat") && child.isFile();
            scripts |= name.equals("scripts.dat") && child.isFile();
        }
        return tracks && cars && scripts;
    }

    /**
     * Handles a stop after game was renamed to game-previous but before new data took its place,
     * by renaming the old copy back.
     */
    public static void recover(File filesDir) throws IOException {
        File data = new File(filesDir, "game");
        File old = new File(filesDir, "game-previous");
        if (!data.exists() && old.exists() && !old.renameTo(data)) {
            throw new IOException("Cannot restore previous game data");
        }
    }

    public static void extract(InputStream input, File filesDir, Progress progress) throws IOException {
        extract(input, filesDir, progress, dir -> { });
    }

    /**
     * Synchronized on the class so two imports never share staging or swap at once.
     */
    public static synchronized void extract(InputStream input, File filesDir,
                                            Progress progress, Validator validator) throws IOException {
        File staging = new File(filesDir, "import-staging");
        File data = new File(filesDir, "game");
        File old = new File(filesDir, "game-previous");
        if (!data.exists() && old.exists() && !old.renameTo(data)) {
            throw new IOException("Cannot restore previous data");
        }
        delete(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create import staging folder");
        try {
            // The trailing separator makes the prefix test also reject siblings such as
            // import-staging2.
            String root = staging.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[131072];
            int files = 0, entryCount = 0; long bytes = 0;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (++entryCount > 100_000) throw new IOException("Archive has too many entries");
                    String path = entry.getName().replace('\\', '/');
                    File out = new File(staging, path);
                    if (path.startsWith("/") || !out.getCanonicalPath().startsWith(root)) {
                        throw new IOException("Unsafe archive path: " + path);
                    }
                    // Lowercased, so Setup.EXE is skipped; a path without a dot yields the whole
                    // path as ext.
                    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                    if (OMIT.contains(ext)) continue;
                    if (entry.isDirectory()) {
                        if (!out.isDirectory() && !out.mkdirs())
                            throw new IOException("Cannot create directory");
                        continue;
                    }
                    File parent = out.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("Cannot create directory");
                    if (out.exists()) throw new IOException("Duplicate archive path: " + path);
                    int read;
                    try (OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
                        while ((read = zip.read(buffer)) != -1) {
                            bytes += read;
                            if (bytes > MAX_BYTES) throw new IOException("Archive exceeds 6 GiB safety limit");
                            if (Thread.currentThread().isInterrupted()) throw new IOException("Import cancelled");
                            // One read is at most 128 KiB, so the remainder is below read only
                            // when the total crosses a 16 MiB multiple: 16,700,000 plus 131,072
                            // gives remainder 53,856, so space is checked. Progress uses the same
                            // test per MiB.
                            if (bytes % (16 << 20) < read && filesDir.getUsableSpace() < (32 << 20)) {
                                throw new IOException("Not enough storage. Free space and try again.");
                            }
                            output.write(buffer, 0, read);
                            if (bytes % (1 << 20) < read) progress.update(files, bytes);
                        }
                    }
                    if (++files % 20 == 0) progress.update(files, bytes);
                }
                progress.update(files, bytes);
            }
            // The root is staging itself or exactly one direct child; a second qualifying child is
            // an error.
            File gameDir = valid(staging) ? staging : null;
            File[] entries = staging.listFiles();
            if (gameDir == null && entries != null) for (File entry : entries) {
                if (valid(entry)) {
                    if (gameDir != null) throw new IOException("Archive contains multiple game folders");
                    gameDir = entry;
                }
            }
            if (gameDir == null) throw new IOException("No Juiced data found: need tracks/, carmodels.dat and scripts.dat");
            validator.check(gameDir);
            // Drop any stale backup, move current data aside, move the new root in; if that rename
            // fails the backup goes back.
            delete(old);
            if (data.exists() && !data.renameTo(old)) throw new IOException("Cannot preserve existing data");
            if (!gameDir.renameTo(data)) {
                if (old.exists()) old.renameTo(data);
                throw new IOException("Cannot activate imported data");
            }
            delete(old);
        } finally {
            // If gameDir was staging it has been renamed away, and delete returns for a missing
            // file.
            delete(staging);
        }
    }

    private static void delete(File file) throws IOException {
        if (!file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        // Children go first because a folder must be empty to delete.
        if (!file.delete()) throw new IOException("Cannot remove staging file: " + file);
    }
}
