/*
 * Opens TouchActivity the way the launcher does and drives its TouchView preview with touches
 * given as fractions of the view's size, together with its spinners and seek bars. Each edit is
 * checked by reading touch.properties back through TouchConfig.load. The last test covers how
 * TouchConfig.load clamps hand-edited values and how TouchState turns finger actions into key down
 * and up calls.
 */
package org.dormenex.android;

import static org.dormenex.android.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private File files;
    private TouchActivity editor;
    private TouchView preview;

    /** Opens the editor from the launcher's Controls page. */
    @Before
    public void open() {
        // ImportJob.status is static, so it is cleared so that no earlier test's value carries
        // into this one.
        ImportJob.status = "";
        files = RuntimeEnvironment.getApplication().getFilesDir();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Controls");
        click(launcher, "Set up touch controls");
        // Builds the editor from the intent the launcher started, so it receives whatever that
        // intent carries.
        editor = Robolectric.buildActivity(TouchActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        preview = views(editor, TouchView.class).get(0);
    }

    /**
     * Starts a fresh editor with a default intent and looks up its new preview.
     */
    private void reopen() {
        editor = Robolectric.setupActivity(TouchActivity.class);
        preview = views(editor, TouchView.class).get(0);
    }

    /** Moves a seek bar as the user's finger does. */
    private static void slide(SeekBar bar, int progress) {
        // Calls ProgressBar's hidden setProgressInternal with fromUser true and animate false, so
        // listeners see a user change; setProgress reports fromUser false.
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, progress),
            ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
    }

    /** Job 10: select, resize, remap and drag a driving button, set visibility and opacity, save. */
    @Test
    public void editsAndSavesTheDrivingLayout() {
        touch(preview, MotionEvent.ACTION_DOWN, 0.92f, 0.72f);
        idle();
        assertTrue(text(editor).contains("Button 3 · Accelerate\nSelected button size: 145%"));
        List<Spinner> spinners = views(editor, Spinner.class);
        List<SeekBar> bars = views(editor, SeekBar.class);
        // Progress 150 is expected to save as size 2.0 for the selected button.
        slide(bars.get(0), 150);
        // Selection 6 of the second spinner becomes actions[2] = 6.
        spinners.get(1).setSelection(6);
        touch(preview, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
        touch(preview, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        // The first spinner sets visibility, and the bar set to 15 sets opacity, which is expected
        // to read back as 0.40.
        spinners.get(0).setSelection(1);
        bars.get(1).setProgress(15);
        idle();
        click(editor, "Save");
        assertTrue(editor.isFinishing());
        TouchConfig saved = TouchConfig.load(files);
        assertEquals(1, saved.visibility);
        assertEquals(2.0f, saved.sizes[2], 0.001f);
        assertEquals(6, saved.actions[2]);
        assertEquals(0.5f, saved.positions[2][0], 0.01f);
        assertEquals(0.5f, saved.positions[2][1], 0.01f);
        assertEquals(0.40f, saved.opacity, 0.001f);
    }

    /** Job 10: menu layout sizes, reset to defaults, and Back without saving. */
    @Test
    public void resizesMenuButtonsResetsAndLeavesWithoutSaving() throws Exception {
        click(editor, "Menu layout");
        touch(preview, MotionEvent.ACTION_DOWN, 0.08f, 0.72f);
        touch(preview, MotionEvent.ACTION_UP, 0.08f, 0.72f);
        // In the menu layout the action spinner is disabled, since menu buttons cannot be
        // remapped; a slide to 50 saves menuSizes[0] as 1.0.
        assertFalse(views(editor, Spinner.class).get(1).isEnabled());
        slide(views(editor, SeekBar.class).get(0), 50);
        click(editor, "Save");
        assertEquals(1.0f, TouchConfig.load(files).menuSizes[0], 0.001f);

        reopen();
        touch(preview, MotionEvent.ACTION_DOWN, 0.92f, 0.72f);
        touch(preview, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
        click(editor, "Reset touch layout");
        // Reset asks for confirmation; the positive button restores the defaults, with menu size
        // 1.40 and x 0.92.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(editor, "Save");
        TouchConfig reset = TouchConfig.load(files);
        assertEquals(1.40f, reset.menuSizes[0], 0.001f);
        assertEquals(0.92f, reset.positions[2][0], 0.001f);

        String before = read(files, "touch.properties");
        reopen();
        touch(preview, MotionEvent.ACTION_DOWN, 0.92f, 0.72f);
        touch(preview, MotionEvent.ACTION_MOVE, 0.3f, 0.3f);
        click(editor, "Back");
        assertTrue(editor.isFinishing());
        // Back finishes without writing, so the file stays byte for byte as it was.
        assertEquals(before, read(files, "touch.properties"));
    }

    /** Hand-edited values are clamped; a key stays down while any finger holds an action using it. */
    @Test
    public void loadClampsValuesAndKeysFollowTheFingers() throws Exception {
        // Each line tests one rule: visibility 7 clamps to 2, opacity "abc" falls back to 0.65,
        // 0.x = 5 clamps to 0.96, and action 99 reads back as 19. The global size 1.2 scales the
        // default sizes, so the NaN for 1.size yields 1.45 × 1.2.
        write(files, "touch.properties", "visibility=7\nsize=1.2\nopacity=abc\n0.x=5\n0.action=99\n1.size=NaN\n");
        TouchConfig config = TouchConfig.load(files);
        assertEquals(2, config.visibility);
        assertEquals(0.65f, config.opacity, 0.001f);
        assertEquals(0.96f, config.positions[0][0], 0.001f);
        assertEquals(19, config.actions[0]);
        assertEquals(1.45f * 1.2f, config.sizes[1], 0.001f);
        assertEquals(1.40f * 1.2f, config.menuSizes[0], 0.001f);

        List<String> keys = new ArrayList<>();
        TouchState state = new TouchState((code, down) -> keys.add(code + (down ? " down" : " up")));
        // Trace: finger 1 on action 2 presses 1002. Finger 2 on the same action adds nothing, and
        // releasing finger 1 keeps 1002 down. Finger 2 moving to action 12 releases 1002 and
        // presses 21 and 111. Finger 3 on action 5 adds no event, and clear releases 21 and 111.
        state.update(1, 2);
        state.update(2, 2);
        state.release(1);
        state.update(2, 12);
        state.update(3, 5);
        state.clear();
        assertEquals("[1002 down, 1002 up, 21 down, 111 down, 21 up, 111 up]", keys.toString());
    }
}
