/*
 * Manages the set of installed mods under a root folder. unpack extracts a ZIP stream into a
 * folder. install then builds a complete replacement set in mods-next, passes it to a
 * caller-supplied Validator, and only after that swaps it in for mods, keeping mods-previous as
 * the fallback. child keeps every entry or package name inside its parent by comparing canonical
 * paths, and copy and delete refuse symbolic links. A mod package is a subfolder with a lowercase
 * name and a mod.ini whose version is 1 and whose kind is assets or script.
 */
package org.dormenex.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Safe, transactional installed-mod storage. */
public final class ModStore {
    /**
     * Caps the number of entries in one unpack, counting directory entries too, so the 30,001st
     * entry fails.
     */
    private static final int MAX_FILES = 30_000;
    /**
     * 2,147,483,648 bytes: the cap on uncompressed bytes summed across all entries of one unpack.
     */
    public static final long LIMIT = 2L * 1024L * 1024L * 1024L;

    /**
     * Receives the running byte total after each buffer is written; an exception thrown here
     * aborts the unpack.
     */
    public interface Progress { void update(long bytes) throws IOException; }
    /**
     * The returned string is the outcome: install accepts only text starting with "OK:" and
     * otherwise throws it as the error message.
     */
    public interface Validator { String check(File candidate) throws Exception; }

    /**
     * Rejects absolute, backslash and colon names outright, then requires the canonical result to
     * lie strictly below root. For example, root /data/mods with name a/../../x resolves to
     * /data/x and fails. Appending the separator stops /data/mods2 from passing as inside
     * /data/mods, and it also rejects a name that resolves to root itself, such as ".".
     */
    public static File child(File root, String name) throws IOException {
        if (name.startsWith("/") || name.contains("\\") || name.contains(":")) {
            throw new IOException("Invalid path: " + name);
        }
        File candidate = new File(root, name);
        String parent = root.getCanonicalPath(), child = candidate.getCanonicalPath();
        if (!child.startsWith(parent + File.separator)) {
            throw new IOException("Unsafe path: " + name);
        }
        return candidate;
    }

    /**
     * Deletes depth first, because File.delete removes only empty folders; a missing target is a
     * no-op, and a symbolic link anywhere in the tree raises an exception instead of being
     * followed.
     */
    public static void delete(File target) throws IOException {
        if (!target.exists()) return;
        if (Files.isSymbolicLink(target.toPath())) {
            throw new IOException("Symbolic link not allowed");
        }
        File[] children = target.listFiles();
        // listFiles returns null for a plain file, so files go straight to delete.
        if (children != null) for (File child : children) delete(child);
        if (!target.delete()) throw new IOException("Cannot remove " + target.getName());
    }

    /**
     * Writes entries in archive order; a file already at an entry's path is overwritten by
     * FileOutputStream.
     */
    public static void unpack(InputStream raw, File root, Progress progress) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(raw))) {
            byte[] buffer = new byte[64 * 1024];
            Set<String> paths = new HashSet<>();
            long total = 0;
            int files = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++files > MAX_FILES) throw new IOException("Too many package files");
                // The path is checked before any folder or file for it is created.
                File target = child(root, entry.getName());
                // Names are compared in lowercase, so Mod.ini and mod.ini in one archive are
                // refused rather than overwriting each other on a case-insensitive filesystem.
                if (!paths.add(entry.getName().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Duplicate package path");
                }
                if (entry.isDirectory()) { target.mkdirs(); continue; }
                // Archives may list files without their folder entries, so parents are created
                // here.
                target.getParentFile().mkdirs();
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
                    int read;
                    // read returns -1 at the end of the current entry, not of the archive.
                    while ((read = zip.read(buffer)) != -1) {
                        total += read;
                        // total spans all entries, so two 1.5 GiB files fail partway through the
                        // second; the check runs before writing, so no bytes past the limit reach
                        // disk.
                        if (total > LIMIT) throw new IOException("Mods exceed 2 GiB limit");
                        output.write(buffer, 0, read);
                        progress.update(total);
                    }
                }
            }
        }
    }

    /**
     * Only the folder name and the presence of mod.ini are checked here; manifest checks contents.
     * An unreadable or non-folder root gives an empty list, and sorting by name gives install a
     * stable order.
     */
    public static List<File> packages(File root) {
        List<File> result = new ArrayList<>();
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && child.getName().matches("[a-z0-9_-]+") &&
                        new File(child, "mod.ini").isFile()) {
                    result.add(child);
                }
            }
        }
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    /**
     * A missing mod.ini surfaces as the stream's IOException; a script package must also contain
     * main.lua.
     */
    public static Properties manifest(File package_) throws IOException {
        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(
                new FileInputStream(new File(package_, "mod.ini")), StandardCharsets.UTF_8)) {
            values.load(reader);
        }
        if (!"1".equals(values.getProperty("version"))
                || !("assets".equals(values.getProperty("kind")) || "script".equals(values.getProperty("kind")))) {
            throw new IOException("Unsupported package: " + package_.getName());
        }
        if ("script".equals(values.getProperty("kind")) && !new File(package_, "main.lua").isFile()) {
            throw new IOException("Missing script: " + package_.getName());
        }
        return values;
    }

    /**
     * Skips names starting with a dot and any entry named tools at every depth, and overwrites
     * existing files; each child target passes through child so a listed name cannot leave target.
     */
    public static void copy(File source, File target) throws IOException {
        if (Files.isSymbolicLink(source.toPath())) throw new IOException("Symbolic links are not supported");
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children == null) throw new IOException("Cannot read folder");
            for (File child : children) if (!child.getName().startsWith(".")
                    && !child.getName().equals("tools")) copy(child, child(target, child.getName()));
        } else {
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Covers an install that stopped after mods was renamed away but before mods-next took its
     * place. When mods exists nothing happens, and a leftover mods-previous is removed by the next
     * successful install.
     */
    public static void recover(File root) throws IOException {
        File live = new File(root, "mods"), previous = new File(root, "mods-previous");
        if (!live.exists() && previous.exists() && !previous.renameTo(live)) {
            throw new IOException("Cannot recover mods");
        }
    }

    /**
     * copy also skips dot-names, so this cache is never carried into mods-next during install.
     */
    public static void clearDerivedModCache(File root) throws IOException {
        delete(new File(root, "mods/.cache"));
    }

    /** Validates before replacing live mods; failed installs preserve the old set. */
    public static String install(File root, File batch, Validator validator) throws Exception {
        // Restores any half-swapped set first, so the live folder merged below is the last
        // committed one.
        recover(root);
        List<File> packages = packages(batch);
        // A batch with neither packages nor its own mod.ini is treated as a wrapper, e.g. a ZIP
        // that unpacked to one top folder. The first subfolder in listFiles order that is a
        // package or holds packages becomes the batch.
        if (packages.isEmpty() && !new File(batch, "mod.ini").exists()) {
            File[] children = batch.listFiles();
            if (children != null) for (File child : children) {
                if (child.isDirectory() && (!packages(child).isEmpty() || new File(child, "mod.ini").isFile())) {
                    batch = child;
                    break;
                }
            }
        }
        // A batch with its own mod.ini is installed as one package named after the folder;
        // otherwise each package folder inside it is installed.
        packages = new File(batch, "mod.ini").isFile()
                ? Collections.singletonList(batch) : packages(batch);
        if (packages.isEmpty()) throw new IOException("No mod.ini packages found. Select the mods folder or a packaged mod ZIP.");
        File next = new File(root, "mods-next"), live = new File(root, "mods"), previous = new File(root, "mods-previous");
        // mods-next is rebuilt from nothing on each call; the finally block removes it whether the
        // install succeeds or fails.
        delete(next); next.mkdirs();
        try {
            Set<String> names = new HashSet<>();
            for (File package_ : packages) {
                // Called only for its checks, so a bad manifest aborts before anything is copied.
                manifest(package_);
                String name = package_.getName();
                // A single-package batch takes its name from its folder, which must fit the
                // package pattern; mods-import is refused even though it matches.
                if (!name.matches("[a-z0-9_-]+") || name.equals("mods-import")) {
                    throw new IOException("A single mod ZIP must contain its named package folder");
                }
                names.add(name);
            }
            File[] existing = live.listFiles();
            // A null listing while mods exists means it is unreadable; treating it as empty would
            // drop every installed mod from the new set.
            if (live.exists() && existing == null) {
                throw new IOException("Cannot read existing mods; installation preserved");
            }
            // Installed mods not replaced by this batch are carried over, so install merges into
            // the set rather than replacing it.
            if (existing != null) for (File child : existing) {
                if (!child.getName().startsWith(".") && !child.getName().equals("tools")
                        && !names.contains(child.getName())) {
                    copy(child, child(next, child.getName()));
                }
            }
            for (File package_ : packages) {
                String id = package_.getName();
                File target = child(next, id), current = child(live, id);
                // A package disabled in mods stays disabled after an update even if the incoming
                // copy lacks the marker. An enabled existing package loses any incoming marker,
                // and a new package keeps whatever the batch supplied.
                boolean existedPackage = current.isDirectory();
                boolean disabled = new File(current, "disabled").exists();
                copy(package_, target);
                if (disabled) new File(target, "disabled").createNewFile();
                else if (existedPackage) Files.deleteIfExists(new File(target, "disabled").toPath());
            }
            // A collection.ini at the batch root overwrites any copy carried over from mods.
            File collection = new File(batch, "collection.ini");
            if (collection.isFile()) copy(collection, new File(next, "collection.ini"));
            // The validator sees the fully assembled set while mods is still untouched.
            String result = validator.check(next);
            if (!result.startsWith("OK:")) throw new IOException(result);
            // If the last rename fails, mods-previous is moved back; if that also fails, recover
            // at the start of the next install retries it.
            delete(previous);
            if (live.exists() && !live.renameTo(previous)) throw new IOException("Cannot preserve existing mods");
            if (!next.renameTo(live)) { previous.renameTo(live); throw new IOException("Cannot activate mods"); }
            // After a successful swap, mods-previous exists only between the two renames above.
            delete(previous);
            return result;
        } finally {
            delete(next);
        }
    }

}
