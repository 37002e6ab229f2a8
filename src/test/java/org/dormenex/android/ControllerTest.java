/*
 * Drives the gamepad setup screen under Robolectric, opening ControllerActivity through the
 * launcher's Controls page and feeding it one synthetic key and one joystick motion, both from the
 * same fake device, then checking the readout text. It then changes one assignment spinner and the
 * dead-zone seek bar and recreates the activity to show that the unsaved choices survive. Next it
 * saves and reads controller.ini from the app's files directory. Finally a fresh
 * ControllerActivity is opened to confirm that the saved values load back.
 */
package org.dormenex.android;

import static org.dormenex.android.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /** Job 11: live readout, assignments and dead zone kept across recreation, saved and read back. */
    @Test
    public void showsGamepadInputAndSavesAssignments() throws Exception {
        // ImportJob.status is a static field, so a value left by an earlier test could otherwise
        // linger into the screen text asserted here.
        ImportJob.status = "";
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        click(launcher, "Controls");
        click(launcher, "Set up gamepad");
        // The launcher's recorded start intent is taken from its shadow and used to build the
        // screen, so ControllerActivity runs with the intent the launcher asked for.
        ActivityController<ControllerActivity> screen = Robolectric.buildActivity(ControllerActivity.class,
            shadowOf(launcher).getNextStartedActivity()).setup();
        // Id 7 with both gamepad and joystick source bits; the events below are tied to this
        // device, whose name "Pad" is expected as the readout's first line.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0);
        shadowOf(key).setDevice(pad);
        screen.get().dispatchKeyEvent(key);
        assertTrue(text(screen.get()).contains("Pad\n" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A) + " pressed"));
        // Left stick X is 0.5 and the gas axis is 1; the expected readout shows "Left 0.50 / 0.00"
        // and "RT 1.00", so gas feeds the right trigger, unset axes read 0.00, and values print
        // with two decimals.
        MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
        stick.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        stick.setAxisValue(MotionEvent.AXIS_GAS, 1f);
        // One pointer with meta state 0, button state 0, precision 1 by 1, device id 0, edge flags
        // 0, source joystick and flags 0; the real device is attached afterwards through the
        // shadow.
        MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
            new MotionEvent.PointerCoords[] {stick}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(motion).setDevice(pad);
        screen.get().dispatchGenericMotionEvent(motion);
        assertTrue(text(screen.get()).contains("Pad\nLeft 0.50 / 0.00 · Right 0.00 / 0.00\nLT 0.00 · RT 1.00"));

        // Index 6 is the seventh spinner; after the save the file is expected to hold pause=0.
        views(screen.get(), Spinner.class).get(6).setSelection(0);
        // A progress of 20 is expected to show as "Stick dead zone: 20%" and to be written as
        // deadzone=20, so the progress is the percentage itself.
        views(screen.get(), SeekBar.class).get(0).setProgress(20);
        // Nothing has been saved yet, so the two checks after recreation show that the choices are
        // carried through the rebuild of the activity.
        screen.recreate();
        assertEquals(0, views(screen.get(), Spinner.class).get(6).getSelectedItemPosition());
        assertTrue(text(screen.get()).contains("Stick dead zone: 20%"));
        click(screen.get(), "Save gamepad settings");
        assertTrue(screen.get().isFinishing());
        // The shoulder values 9 and 10 were never touched, so they are the defaults, and the line
        // order pause, leftshoulder, rightshoulder, deadzone is part of the match.
        assertTrue(read(files, "controller.ini").contains("pause=0\nleftshoulder=9\nrightshoulder=10\ndeadzone=20\n"));

        // A new instance with no intent must read the file written above, proving the choices come
        // back from storage and not only from memory.
        ControllerActivity next = Robolectric.setupActivity(ControllerActivity.class);
        assertEquals(0, views(next, Spinner.class).get(6).getSelectedItemPosition());
        assertEquals(20, views(next, SeekBar.class).get(0).getProgress());
    }
}
