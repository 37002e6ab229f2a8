/*
 * Exercises ModStore, GameDataImport, SaveBackup and SaveEditorStore directly on the Robolectric
 * application's files directory, building ZIP archives and files with the Screens helpers. A
 * refused operation is checked twice: the IOException message must start with the expected text,
 * and the files already there must survive unchanged, with no leftover staging, next or previous
 * folder.
 */
package org.dormenex.android;

import static org.dormenex.android.Screens.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: mod storage, game import, save backups and the editor's files. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * A manifest that ModStore.manifest accepts; the test below shows version=2 is refused, and
     * kind=script is refused when no script is present.
     */
    private static final String ASSETS = "version=1\nkind=assets\n";
    private File files;

    @Before
    public void reset() {
        // Every path in these tests lives under this directory, so each test builds the folders it
        // needs.
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Only the start of the message is compared, so it also checks a detail that follows, such as
     * the package name in "Unsupported package: old".
     */
    private static void fails(String message, ThrowingRunnable work) {
        IOException error = assertThrows(IOException.class, work);
        assertTrue(error.getMessage(), error.getMessage().startsWith(message));
    }

    @Test
    public void modPackagesRefuseUnsafePathsDuplicatesAndBadManifests() throws Exception {
        File mods = new File(files, "mods");
        mods.mkdirs();
        // Three ways out of the mods folder are refused: climbing to a sibling, an absolute path,
        // and "." resolving to mods itself.
        fails("Unsafe path", () -> ModStore.child(mods, "../mods2/x"));
        fails("Invalid path", () -> ModStore.child(mods, "/etc/x"));
        fails("Unsafe path", () -> ModStore.child(mods, "."));
        // Entries that differ only in letter case count as the same path.
        fails("Duplicate package path", () -> ModStore.unpack(new ByteArrayInputStream(
            zip("neon/A.txt", "a", "neon/a.txt", "b")), new File(files, "staging"), bytes -> { }));
        write(mods, "old/mod.ini", "version=2\nkind=assets\n");
        fails("Unsupported package: old", () -> ModStore.manifest(new File(mods, "old")));
        write(mods, "lua/mod.ini", "version=1\nkind=script\n");
        fails("Missing script: lua", () -> ModStore.manifest(new File(mods, "lua")));
        write(mods, "Upper/mod.ini", ASSETS);
        // The listing includes lua and old even though their manifests are refused, and it is
        // expected to leave out Upper, which holds a valid manifest.
        assertEquals("[lua, old]", names(mods));
    }

    /**
     * The package folder names in the order ModStore.packages returns them, for example "[lua,
     * old]".
     */
    private static String names(File mods) {
        return ModStore.packages(mods).stream().map(File::getName).collect(Collectors.toList()).toString();
    }

    @Test
    public void modInstallKeepsTheOldSetOnFailureAndTheLiveDisabledMarker() throws Exception {
        write(files, "mods/neon/mod.ini", ASSETS);
        write(files, "mods/neon/disabled", "");
        write(files, "mods/wheels/mod.ini", ASSETS);
        File batch = new File(files, "batch");
        write(batch, "download/neon/mod.ini", ASSETS + "name=Neon 2\n");
        write(batch, "download/ferrari/mod.ini", ASSETS);
        write(batch, "download/ferrari/disabled", "");
        // A validator that returns anything other than an OK result makes install throw with that
        // text, and the live set must stay as it was.
        fails("Broken mod", () -> ModStore.install(files, batch, candidate -> "Broken mod"));
        assertEquals("[neon, wheels]", names(new File(files, "mods")));
        assertFalse(new File(files, "mods-next").exists());

        // The validator sees the merged candidate: neon replaced, wheels kept and ferrari added
        // gives 3 packages. install returns the validator's string.
        assertEquals("OK: 3", ModStore.install(files, batch, candidate -> "OK: " + ModStore.packages(candidate).size()));
        assertEquals("[ferrari, neon, wheels]", names(new File(files, "mods")));
        assertEquals("Neon 2", ModStore.manifest(new File(files, "mods/neon")).getProperty("name"));
        // The live neon's disabled marker carries over, although the downloaded neon has none.
        assertTrue(new File(files, "mods/neon/disabled").exists());
        assertTrue(new File(files, "mods/ferrari/disabled").exists());
        assertFalse(new File(files, "mods-previous").exists());
        // A batch folder that holds no mod.ini packages is refused before any validation.
        fails("No mod.ini packages found", () -> ModStore.install(files, new File(files, "game"), candidate -> "OK:"));
    }

    @Test
    public void gameImportRefusesUnsafeOrAmbiguousArchivesAndKeepsDataWhenTheCheckFails() throws Exception {
        installGame(new File(files, "game"));
        // Name and content pairs forming game data that passes the check, with a carmodels.dat
        // that differs from the installed one, so a replacement can be seen.
        String[] game = {"tracks/", "", "carmodels.dat", "X=Y\n", "scripts.dat", "s"};
        fails("Unsafe archive path", () -> extract(zip("../evil.txt", "x"), dir -> { }));
        fails("Archive contains multiple game folders", () -> extract(zip("a/tracks/", "", "a/carmodels.dat", "",
            "a/scripts.dat", "", "b/tracks/", "", "b/carmodels.dat", "", "b/scripts.dat", ""), dir -> { }));
        // A backslash separator names the same path as a slash.
        fails("Duplicate archive path", () -> extract(zip("dir/x.txt", "a", "dir\\x.txt", "b"), dir -> { }));
        // When the validator throws, its message comes out unchanged, the old game data stays, and
        // the staging folder is removed.
        fails("Not the game", () -> extract(zip(game), dir -> { throw new IOException("Not the game"); }));
        assertEquals("FERRARI_458=Ferrari 458\nGTR=Nissan GT-R\n", read(files, "game/carmodels.dat"));
        assertFalse(new File(files, "import-staging").exists());
        extract(zip(game), dir -> { });
        assertEquals("X=Y\n", read(files, "game/carmodels.dat"));
        assertFalse(new File(files, "game-previous").exists());
    }

    /**
     * The progress callback is ignored; only the validator decides the outcome.
     */
    private void extract(byte[] archive, GameDataImport.Validator validator) throws IOException {
        GameDataImport.extract(new ByteArrayInputStream(archive), files, (count, bytes) -> { }, validator);
    }

    @Test
    public void saveRestoreRefusesUnexpectedEntries() throws Exception {
        write(files, "saves/SAVE/P1/juicey.dat", "career");
        // The backup has its marker entry and a valid save, so the single unexpected entry alone
        // makes the whole restore fail.
        fails("Unexpected backup entry", () -> SaveBackup.restore(files, new ByteArrayInputStream(
            zip("dormenex-save-backup-v1", "", "saves/SAVE/P1/juicey.dat", "x", "evil.txt", "x"))));
        assertEquals("career", read(files, "saves/SAVE/P1/juicey.dat"));
        assertFalse(new File(files, "save-previous").exists());
        assertFalse(new File(files, "save-import").exists());
    }

    @Test
    public void saveEditsStayInTheSavesRefuseAChangedSaveAndFindTheNewestBackup() throws Exception {
        File profile = write(files, "saves/SAVE/P1/juicey.dat", "current").getParentFile();
        // A profile outside the saves folder is refused, and so is savesX, whose name merely
        // starts with "saves".
        fails("Invalid save location", () -> SaveEditorStore.relative(files, write(files, "game/P1/juicey.dat", "x").getParentFile()));
        fails("Invalid profile folder", () -> SaveEditorStore.relative(new File(files, "saves"), new File(files, "savesX/P1")));
        // apply compares the expected bytes with the current file; "older" does not match
        // "current", so nothing is written and no backup exists.
        fails("This save changed", () -> SaveEditorStore.apply(files, profile, "older".getBytes(), "new".getBytes()));
        assertNull(SaveEditorStore.latest(files, profile));

        SaveEditorStore.apply(files, profile, "current".getBytes(), "second".getBytes());
        // Advances the main looper clock by one second between the two edits.
        idle();
        File newest = SaveEditorStore.apply(files, profile, "second".getBytes(), "third".getBytes());
        // A backup with a larger name prefix but target P2 must be skipped, so latest matches on
        // target as well as on age.
        write(files, "save-edits/9999999999999-x/juicey.dat", "other");
        write(files, "save-edits/9999999999999-x/target.txt", "saves/SAVE/P2");
        assertEquals(newest, SaveEditorStore.latest(files, profile));
        // The newest backup holds the bytes from before its edit, "second", while the live file
        // holds "third".
        assertEquals("second", read(newest, "juicey.dat"));
        assertEquals("third", new String(SaveEditorStore.read(profile), StandardCharsets.UTF_8));
        assertEquals("P1", SaveEditorStore.name(profile));
    }
}
