/*
 * Tests the save editor reached from the launcher's Saves page. Each test installs the game and
 * writes a profile whose USERDATA holds its display name and whose juicey.dat holds a key=value
 * save. It then drives the editor through clicks, text fields and confirmation dialogs, and checks
 * the rewritten save and the backups kept under save-edits.
 */
package org.dormenex.android;

import static org.dormenex.android.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveEditorTest {
    /**
     * Money, eight comma-separated respect values and a comma-separated garage of car keys; the
     * test expects GTR to be shown as Nissan GT-R.
     */
    private static final String SAVE = "money=5000\nrespect=0,10,20,30,40,50,60,70\ngarage=GTR\n";
    private File files;

    @Before
    public void reset() throws Exception {
        ImportJob.status = "";
        files = RuntimeEnvironment.getApplication().getFilesDir();
        installGame(new File(files, "game"));
        profile("saves/SAVE/P0001", "Alex");
    }

    private void profile(String folder, String name) throws Exception {
        // UTF-16LE text: "hd", the name and a NUL, so "Alex" gives 7 characters, or 14 bytes.
        write(files, folder + "/USERDATA", ("hd" + name + "\0").getBytes(StandardCharsets.UTF_16LE));
        write(files, folder + "/juicey.dat", SAVE);
    }

    /** Opens the editor from the launcher's Saves page, as the player does. */
    private SaveEditorActivity editor() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Saves");
        click(launcher, "Open save editor");
        SaveEditorActivity editor = Robolectric.buildActivity(SaveEditorActivity.class,
            shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The editor loads its profile list as a job, so the wait comes before any click.
        waitJob();
        return editor;
    }

    /**
     * Checks that the latest dialog's message contains the expected text, then presses its
     * positive button and idles so the follow-up runs.
     */
    private static void confirm(String expected) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(expected));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Job 15: open a profile, edit money, respect and cars, review and apply with a backup. */
    @Test
    public void editsAndAppliesAProfileWithABackup() throws Exception {
        SaveEditorActivity editor = editor();
        click(editor, "Alex");
        waitJob();
        // The balance is shown with grouping as $5,000, while the review below prints plain $5000.
        assertTrue(text(editor).contains("Saved balance: $5,000"));
        // 5000 plus 10000 is 15000, and that value appears in the money field.
        click(editor, "Add $10,000");
        assertEquals("15000", find(editor, "15000").getText().toString());
        click(editor, "Respect");
        // The field holding the second respect value, 10, is set to 900; the review lists it as
        // "Biggi: 10 → 900".
        find(editor, "10").setText("900");
        click(editor, "Cars");
        click(editor, "Add a car…");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(editor, "Add a car…");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(editor, "Remove pending: Nissan GT-R");
        // After the two adds and the removal click, the garage shows one car, Nissan GT-R, with
        // Ferrari 458 as a pending change.
        assertTrue(text(editor).contains("Your garage · 1 / 55 cars\nNissan GT-R\nAdd a car…\nRemove pending: Ferrari 458\n"));
        click(editor, "Review changes");
        confirm("Money: $5000 → $15000\nBiggi: 10 → 900\nAdd: Ferrari 458\n");
        waitJob();
        assertTrue(text(editor).contains("Changes saved."));
        // The Ferrari is written with its key FERRARI_458 appended to the garage list, and only
        // the second respect value changes.
        assertEquals("money=15000\nrespect=0,900,20,30,40,50,60,70\ngarage=GTR,FERRARI_458\n",
            read(files, "saves/SAVE/P0001/juicey.dat"));
        // A single backup folder holds the save as it was before the edit and the profile's path
        // relative to the files directory.
        File[] backups = new File(files, "save-edits").listFiles();
        assertEquals(1, backups.length);
        assertEquals(SAVE, read(backups[0], "juicey.dat"));
        assertEquals("saves/SAVE/P0001", read(backups[0], "target.txt"));
    }

    /** Job 16: restore the previous editor backup of a profile. */
    @Test
    public void restoresThePreviousEditorBackup() throws Exception {
        // An older editor backup for P0001, stored in a folder named 1000-a.
        write(files, "save-edits/1000-a/juicey.dat", "money=1\nrespect=0,0,0,0,0,0,0,0\ngarage=\n");
        write(files, "save-edits/1000-a/target.txt", "saves/SAVE/P0001");
        SaveEditorActivity editor = editor();
        click(editor, "Alex");
        waitJob();
        click(editor, "Restore previous editor backup…");
        confirm("replaces this profile with its most recent editor backup");
        waitJob();
        assertTrue(text(editor).contains("Previous save restored."));
        assertEquals("money=1\nrespect=0,0,0,0,0,0,0,0\ngarage=\n", read(files, "saves/SAVE/P0001/juicey.dat"));
        // The restore leaves two folders in save-edits, so the old backup is not consumed.
        assertEquals(2, new File(files, "save-edits").listFiles().length);
    }

    private static String error() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** With an active mod the editor opens ModSaves and adds the mod's cars; bad numbers are refused. */
    @Test
    public void editsModSavesWithModCarsAndRefusesBadReviews() throws Exception {
        // An active mod makes the editor open ModSaves, and the mod's carmodels.dat adds NEON_GT
        // to the car list.
        write(files, "mods/neon/mod.ini", "version=1\nkind=assets\n");
        write(files, "mods/neon/carmodels.dat", "NEON_GT=Neon GT\n");
        profile("ModSaves/SAVE/P0002", "Modded");
        SaveEditorActivity editor = editor();
        assertTrue(text(editor).contains("editing with enabled mods\nModded\n"));
        click(editor, "Modded");
        waitJob();
        click(editor, "Review changes");
        // Reviewing with nothing changed is refused.
        assertEquals("There are no changes to apply.", error());
        click(editor, "Respect");
        find(editor, "10").setText("2000");
        click(editor, "Review changes");
        // Respect is limited to 0 through 1,500, so 2000 is refused.
        assertEquals("Respect must be 0–1,500.", error());
        find(editor, "2000").setText("");
        click(editor, "Review changes");
        // An empty field is refused before any range check.
        assertEquals("Fill in every number before continuing.", error());
        click(editor, "Cars");
        click(editor, "Add a car…");
        // The list is sorted by display name and mixes the game's cars with the mod's.
        assertEquals("[Ferrari 458, Neon GT, Nissan GT-R]",
            java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

        click(editor, "Choose another profile");
        // Leaving a profile asks for confirmation, since unapplied edits would be lost.
        confirm("Any edits you have not applied will be discarded.");
        click(editor, "Original game");
        waitJob();
        // Choosing the original game switches to the plain saves folder, where the profile is
        // Alex.
        assertTrue(text(editor).contains("editing with original game data\nAlex\n"));
    }
}
