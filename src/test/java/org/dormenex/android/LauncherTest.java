/*
 * Exercises LauncherActivity's pages and background jobs under Robolectric: start-up recovery of
 * interrupted swaps, installing the game from a picked ZIP, checking the game and mods, and adding
 * and toggling mods. It also covers importing a picked folder through FolderProvider, the
 * touch-controls switch, exporting and restoring save backups, the about page and the layout at
 * each screen width. Tests build files in or beside the app's files directory and drive the
 * launcher by clicking labelled views. They answer pickers with file or content URIs, wait for the
 * job, then assert on the visible text and the files.
 */
package org.dormenex.android;

import static org.dormenex.android.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private File files;

    @Before
    public void reset() {
        // ImportJob.status is static and would otherwise carry the text of an earlier test's job
        // into this one.
        ImportJob.status = "";
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Job 1: interrupted swaps are recovered before the first render; the last error shows once. */
    @Test
    public void startRecoversInterruptedSwapsAndShowsLastErrorOnce() throws Exception {
        // Lays out what an interrupted swap leaves behind: "-previous" copies of the game, mods
        // and saves, a ready marker in the saves copy, a half-restored save in place and a stored
        // last error.
        installGame(new File(files, "game-previous"));
        write(files, "mods-previous/neon/mod.ini", "version=1\nkind=assets\n");
        write(files, "save-previous/saves/SAVE/P1/juicey.dat", "before restore");
        write(files, "save-previous/ready", "");
        write(files, "saves/SAVE/P1/juicey.dat", "half restored");
        write(files, "last-error.txt", "Game crashed");
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String shown = text(launcher);
        assertTrue(shown, shown.contains("Back in the driver's seat"));
        assertTrue(shown.contains("Last launch: Game crashed"));
        assertTrue(shown.contains("1 of 1 mods enabled"));
        // The saves copy carrying its ready marker wins over the half-restored file, and the copy
        // is removed once it is put back.
        assertEquals("before restore", read(files, "saves/SAVE/P1/juicey.dat"));
        assertFalse(new File(files, "save-previous").exists());
        // The error file is deleted after being shown, which is what keeps the message to a single
        // showing.
        assertFalse(new File(files, "last-error.txt").exists());
        // The drawable must resolve through its generated R id.
        assertNotNull(launcher.getDrawable(R.drawable.juiced_original));
        click(launcher, "Mods");
        assertTrue(text(launcher).contains("Make it yours"));
        // At the default screen size the tab buttons sit in a horizontal row; the last test checks
        // the wide case.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) find(launcher, "Play").getParent()).getOrientation());
    }

    /** Job 2: Play installs the game from a picked ZIP, with progress and its result. */
    @Test
    public void installsTheGameFromAZip() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Choose juiced.zip");
        // The ZIP is written outside the files directory, so only the import can place game data
        // inside it.
        pick(launcher, Uri.fromFile(write(files, "../juiced.zip", gameZip())));
        waitJob();
        assertTrue(text(launcher).contains("Game imported and validated. Ready to play."));
        assertTrue(GameDataImport.valid(new File(files, "game")));
        // The ZIP includes Juiced/setup.exe, which the installed game is expected not to keep.
        assertFalse(new File(files, "game/Juiced/setup.exe").exists());
        assertTrue(text(launcher).contains("Start playing"));
    }

    /** Job 2: a ZIP without game data, and a cancelled import, keep the installation as it was. */
    @Test
    public void refusesAZipWithoutGameDataAndCancels() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Settings");
        click(launcher, "Install game ZIP");
        pick(launcher, Uri.fromFile(write(files, "../other.zip", zip("readme.txt", "no game"))));
        waitJob();
        assertTrue(text(launcher).contains("Could not finish: No Juiced data found"));
        // A refused ZIP leaves no game folder behind.
        assertFalse(new File(files, "game").exists());

        // A content URI answered by the shadow resolver's registered stream; no provider stands
        // behind it.
        Uri slow = Uri.parse("content://org.dormenex.test/juiced.zip");
        // Serves the ZIP only once the import is cancelled, so the cancel lands mid-import.
        shadowOf(launcher.getContentResolver()).registerInputStream(slow, new ByteArrayInputStream(gameZip()) {
            // Only this read form waits; it busy-yields until the static cancel flag is set, so
            // the import cannot finish before Cancel is clicked.
            @Override public synchronized int read(byte[] buffer, int offset, int length) {
                while (!ImportJob.cancel) Thread.yield();
                return super.read(buffer, offset, length);
            }
        });
        click(launcher, "Install game ZIP");
        pick(launcher, slow);
        // Lets the job start and reach the blocked read before the cancel arrives.
        idle();
        click(launcher, "Cancel import");
        waitJob();
        assertTrue(text(launcher).contains("Import cancelled; previous installation kept."));
        assertFalse(new File(files, "game").exists());
        // A cancelled import also removes its staging folder.
        assertFalse(new File(files, "import-staging").exists());
    }

    /** Jobs 3, 4, 6 and 7: check the game, add a mod from a ZIP, disable it and check mods. */
    @Test
    public void checksGameAddsTogglesAndChecksMods() throws Exception {
        installGame(new File(files, "game"));
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Settings");
        click(launcher, "Check game files");
        waitJob();
        assertTrue(text(launcher).contains("OK: game data complete, 0 active mod packages"));

        click(launcher, "Mods");
        click(launcher, "Add mods from ZIP");
        // The mod ZIP carries a tools folder, which the install is expected to leave out.
        pick(launcher, Uri.fromFile(write(files, "../neon.zip", zip(
            "neon/mod.ini", "version=1\nkind=assets\nname=Neon glow\ndescription=Brighter underglow\n",
            "neon/tools/build.sh", "x"))));
        waitJob();
        String shown = text(launcher);
        assertTrue(shown, shown.contains("OK: game data complete, 1 active mod packages"));
        // The mod's name, description and toggle label are listed in this order.
        assertTrue(shown.contains("Neon glow\nBrighter underglow\nEnabled"));
        assertFalse(new File(files, "mods/neon/tools").exists());

        // Turning the mod off writes a "disabled" marker in its folder, so the check after it
        // counts 0 active packages.
        click(launcher, "Enabled");
        waitJob();
        assertTrue(new File(files, "mods/neon/disabled").exists());
        click(launcher, "Check active mods");
        waitJob();
        assertTrue(text(launcher).contains("OK: game data complete, 0 active mod packages"));
        click(launcher, "Play");
        assertTrue(text(launcher).contains("0 of 1 mods enabled."));
    }

    /** Job 6: when the check fails, the marker is put back. */
    @Test
    public void toggleRestoresTheMarkerWhenTheCheckFails() throws Exception {
        installGame(new File(files, "game"));
        write(files, "mods/neon/mod.ini", "version=1\nkind=assets\n");
        // Without scripts.dat the check run by the toggle fails, and the marker written for the
        // toggle must be taken away again.
        new File(files, "game/scripts.dat").delete();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Mods");
        click(launcher, "Enabled");
        waitJob();
        assertTrue(text(launcher).contains("Could not finish: Game data is incomplete, missing scripts.dat"));
        assertFalse(new File(files, "mods/neon/disabled").exists());
    }

    /** Job 5: a picked mods folder is imported, its access kept, and the linked folder refreshed. */
    @Test
    @Config(shadows = FolderProvider.Resolver.class)
    public void importsAndRefreshesAPickedModsFolder() throws Exception {
        installGame(new File(files, "game"));
        // The provider's root sits beside the files directory, as storage outside the app would.
        FolderProvider.root = new File(files, "../documents");
        write(FolderProvider.root, "picked/mods/wheels/mod.ini", "version=1\nkind=assets\nname=Wheels\n");
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderProvider.AUTHORITY;
        // Exported, granting URI permissions and guarded by MANAGE_DOCUMENTS for both read and
        // write, as a documents provider's info is declared.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Mods");
        click(launcher, "Choose a mods folder");
        // The tree URI names document id "picked"; the mod is found in its mods child folder.
        Intent request = pick(launcher, DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "picked"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        waitJob();
        assertTrue(text(launcher), text(launcher).contains("Wheels"));

        // A second mod is added to the same tree, and the refresh is expected to find it without
        // picking again.
        write(FolderProvider.root, "picked/mods/neon/mod.ini", "version=1\nkind=assets\nname=Neon glow\n");
        click(launcher, "Refresh linked folder");
        waitJob();
        assertTrue(text(launcher).contains("Neon glow"));
        // Exactly one persisted grant remains, so the refresh reuses the grant kept at the first
        // pick.
        assertEquals(1, launcher.getContentResolver().getPersistedUriPermissions().size());
    }

    /** Job 9: the Controls switch saves the touch controls' visibility, and its label follows. */
    @Test
    public void controlsSwitchSavesTouchVisibility() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Controls");
        TextView toggle = find(launcher, "Touch controls enabled");
        // The same view is clicked twice while its label changes: the first click stores
        // visibility 2 (hidden), the second 0 (automatic).
        toggle.performClick();
        assertEquals(2, TouchConfig.load(files).visibility);
        assertTrue(text(launcher).contains("Hidden. Your physical controller stays available."));
        toggle.performClick();
        assertEquals(0, TouchConfig.load(files).visibility);
        assertTrue(text(launcher).contains("Automatic: hidden while a gamepad is connected."));
    }

    /** Jobs 12 and 13: export the saves to a picked document, then restore them after confirming. */
    @Test
    public void exportsAndRestoresSaveBackups() throws Exception {
        // Three kinds of saved data: career saves, modded saves and the reg.cf1 settings file.
        write(files, "saves/SAVE/P1/juicey.dat", "career");
        write(files, "ModSaves/SAVE/P2/juicey.dat", "modded");
        write(files, "reg.cf1", "settings");
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Settings");
        click(launcher, "Export save backup");
        File backup = new File(files, "../backup.zip");
        Intent request = pick(launcher, Uri.fromFile(backup));
        // The suggested document name reaches the picker as EXTRA_TITLE.
        assertEquals("DormeNex-saves.zip", request.getStringExtra(Intent.EXTRA_TITLE));
        waitJob();
        assertTrue(text(launcher).contains("Saves exported."));
        Set<String> names = new TreeSet<>();
        try (ZipFile zip = new ZipFile(backup)) { zip.stream().forEach(entry -> names.add(entry.getName())); }
        // The TreeSet sorts the names so ZIP order does not matter; besides the three files there
        // is a "dormenex-save-backup-v1" entry.
        assertEquals("[ModSaves/SAVE/P2/juicey.dat, dormenex-save-backup-v1, reg.cf1, saves/SAVE/P1/juicey.dat]",
            names.toString());

        // Overwrites the save so that the restore visibly brings "career" back.
        write(files, "saves/SAVE/P1/juicey.dat", "lost");
        restore(launcher, Uri.fromFile(backup));
        assertTrue(text(launcher).contains("Saves restored."));
        assertEquals("career", read(files, "saves/SAVE/P1/juicey.dat"));

        // A ZIP with the right paths but no backup marker is refused, and the save stays
        // unchanged.
        restore(launcher, Uri.fromFile(write(files, "../other.zip", zip("saves/SAVE/P1/juicey.dat", "other"))));
        assertTrue(text(launcher).contains("Could not finish: Not an DormeNex save backup"));
        assertEquals("career", read(files, "saves/SAVE/P1/juicey.dat"));
    }

    /**
     * The restore asks for confirmation first; the positive button must be pressed and the looper
     * idled before the picker exists to be answered.
     */
    private static void restore(LauncherActivity launcher, Uri backup) throws Exception {
        click(launcher, "Restore save backup");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        pick(launcher, backup);
        waitJob();
    }

    /** Job 14: About shows the version, and the licences dialog each file of assets/licenses. */
    @Test
    public void aboutShowsVersionAndLicenses() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Settings");
        assertTrue(text(launcher).contains("Version 1.0 · Native Android engine"));
        click(launcher, "Open-source licenses");
        String licenses = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is expected to start with two newlines, then the file name SDL3.txt, then
        // its text.
        assertTrue(licenses, licenses.startsWith("\n\nSDL3.txt\nSimple DirectMedia Layer\n"));
    }

    private static byte[] gameZip() throws Exception {
        // Pairs of entry name and content, in order; the tracks folder entry has no content.
        return zip("Juiced/tracks/", "", "Juiced/carmodels.dat", "GTR=Nissan GT-R\n",
            "Juiced/scripts.dat", "s", "Juiced/setup.exe", "x");
    }

    /**
     * A 720dp by 480dp screen is wide enough for the tabs to stack in a vertical column.
     */
    @Test
    @Config(qualifiers = "w720dp-h480dp")
    public void wideScreenStacksTheTabsInAColumn() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) find(launcher, "Play").getParent()).getOrientation());
    }
}
