/*
 * Reads and replaces a profile's juicey.dat save, and keeps recovery copies in root/save-edits.
 * apply first checks that the file still equals the bytes the caller expects. It then writes a
 * backup folder holding those bytes plus the profile's root-relative path in target.txt, and swaps
 * in the new data through AtomicFile. latest finds the newest backup whose target.txt matches a
 * profile, and name reads a display name from the profile's USERDATA.
 */
package org.dormenex.android;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

final class SaveEditorStore {
    static byte[] read(File profile) throws IOException {
        AtomicFile file = new AtomicFile(new File(profile, "juicey.dat"));
        try (InputStream input = file.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The cap is 2 << 20 = 2,097,152 bytes; a read that would cross it throws instead
                // of returning a truncated save.
                if (output.size() + count > (2 << 20)) {
                    throw new IOException("Save is too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Only accepts USERDATA files of 5 to 4095 bytes. It skips a 4-byte header, decodes the rest
     * as UTF-16LE, and cuts at the first NUL. Any other size, or a read error, falls back to the
     * folder name.
     */
    static String name(File profile) {
        try {
            byte[] bytes = Files.readAllBytes(new File(profile, "USERDATA").toPath());
            if (bytes.length > 4 && bytes.length < 4096) {
                String name = new String(bytes, 4, bytes.length - 4, StandardCharsets.UTF_16LE);
                int end = name.indexOf('\0');
                return end < 0 ? name : name.substring(0, end);
            }
        } catch (IOException ignored) {
        }
        return profile.getName();
    }

    /**
     * Canonical paths resolve links and ".." before the prefix check. The remainder must lie under
     * saves/ or ModSaves/, and it is the value stored in target.txt.
     */
    static String relative(File root, File profile) throws IOException {
        String base = root.getCanonicalPath() + File.separator;
        String path = profile.getCanonicalPath();
        if (!path.startsWith(base)) {
            throw new IOException("Invalid profile folder");
        }
        String value = path.substring(base.length());
        if (!value.startsWith("saves/") && !value.startsWith("ModSaves/")) {
            throw new IOException("Invalid save location");
        }
        return value;
    }

    static File latest(File root, File profile) throws IOException {
        String target = relative(root, profile);
        File[] backups = new File(root, "save-edits").listFiles();
        if (backups == null) {
            return null;
        }
        // Names start with the write time in milliseconds, so a reverse name sort puts the newest
        // first as long as those timestamps have the same number of digits.
        Arrays.sort(backups,
                Comparator.comparing(File::getName).reversed());
        for (File backup : backups) {
            File saved = new File(backup, "target.txt");
            File data = new File(backup, "juicey.dat");
            if (saved.isFile() && data.isFile()
                    && target.equals(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8))) {
                return backup;
            }
        }
        return null;
    }

    static File apply(File root, File profile, byte[] expected, byte[] data) throws IOException {
        String target = relative(root, profile);
        byte[] current = read(profile);
        if (!Arrays.equals(current, expected)) {
            throw new IOException("This save changed. Reopen it before applying edits.");
        }

        // The timestamp plus a random UUID gives a fresh name, and mkdirs fails if the folder
        // already exists.
        File backup = new File(root, "save-edits/" + System.currentTimeMillis() + "-" + UUID.randomUUID());
        if (!backup.mkdirs()) {
            throw new IOException("Cannot create recovery backup");
        }
        try (FileOutputStream output = new FileOutputStream(new File(backup, "juicey.dat"))) {
            output.write(expected);
            // Both backup files are synced to disk before the save itself is replaced.
            output.getFD().sync();
        }
        try (FileOutputStream output = new FileOutputStream(new File(backup, "target.txt"))) {
            output.write(target.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }

        AtomicFile file = new AtomicFile(new File(profile, "juicey.dat"));
        FileOutputStream output = null;
        try {
            // finishWrite swaps in the complete file, and failWrite discards a partial one. The
            // returned folder is the backup of the previous contents.
            output = file.startWrite();
            output.write(data);
            file.finishWrite(output);
            return backup;
        } catch (IOException error) {
            file.failWrite(output);
            throw error;
        }
    }
}
