/*
 * Runs JuicedActivity under Robolectric after installing game data into the app's files directory.
 * It covers the launch arguments of each mode and the refusal to start while another process holds
 * the installation lock. It also checks the touch overlay's key and touch output, read back from
 * log lines tagged SDL, and the calls the game makes for image import, controller settings and
 * touch driving. Every test starts the game through play, which first stops any running instance,
 * and the @After stop releases the last one.
 */
package org.dormenex.android;

import static org.dormenex.android.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private File files;
    /**
     * The controller of the running game, or null; play and stop keep at most one instance alive
     * at a time.
     */
    private ActivityController<JuicedActivity> game;

    @Before
    public void reset() throws Exception {
        ImportJob.status = "";
        files = RuntimeEnvironment.getApplication().getFilesDir();
        installGame(new File(files, "game"));
    }

    /** Ends the running game: it holds the installation lock until it is destroyed. */
    @After
    public void stop() {
        if (game != null) game.pause().stop().destroy();
        game = null;
    }

    /**
     * Stops the previous game before building a new one, so at most one instance holds the lock.
     */
    private JuicedActivity play(Intent intent) {
        stop();
        game = Robolectric.buildActivity(JuicedActivity.class, intent).setup();
        return game.get();
    }

    /**
     * The launcher only records the intent for the button, and that recorded intent is started
     * here as the system would start it.
     */
    private JuicedActivity launch(LauncherActivity launcher, String button) {
        click(launcher, button);
        return play(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * An explicit intent whose "mode" extra is one of game, mods or diagnostics in these tests.
     */
    private Intent mode(String mode) {
        return new Intent(RuntimeEnvironment.getApplication(), JuicedActivity.class).putExtra("mode", mode);
    }

    /** Job 8: each way to start the game passes its arguments; the game stays shut while an import runs. */
    @Test
    public void launchesEachModeWithItsArguments() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String path = files.getAbsolutePath();
        // Each expected text is "): ", the files path and the mode's flags, then a newline;
        // matching the newline proves that nothing follows, so Start playing passes the path alone
        // and Quick race adds "-i".
        assertTrue(text(launch(launcher, "Start playing")).contains("): " + path + "\n"));
        assertTrue(text(launch(launcher, "Quick race")).contains("): " + path + " -i\n"));
        assertTrue(text(launch(launcher, "Play original game")).contains("): " + path + " --no-mods\n"));
        assertTrue(text(play(mode("mods"))).contains("): " + path + " --mods-menu\n"));
        JuicedActivity diagnostics = play(mode("diagnostics"));
        assertTrue(text(diagnostics).contains("): " + path + " --diagnostics\n"));
        // Diagnostics runs without a touch overlay.
        assertTrue(views(diagnostics, TouchView.class).isEmpty());
        // The last game must be stopped here, or it would still hold the lock that the child
        // process is about to take.
        stop();

        // Another process holds the lock, as an import in the launcher's process does.
        Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", new File("target/test-classes").getAbsolutePath(), LockHolder.class.getName(),
            new File(files, "installation.lock").getPath()).start();
        try {
            // Reading "locked" blocks until the child holds the lock, so the refused start cannot
            // race the child's startup; the child needs the classes compiled into
            // target/test-classes.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            // With the lock held elsewhere the game finishes during setup and builds no overlay.
            JuicedActivity refused = Robolectric.buildActivity(JuicedActivity.class, mode("game")).setup().get();
            assertTrue(refused.isFinishing());
            assertTrue(views(refused, TouchView.class).isEmpty());
            // And the launcher's jobs wait while the game holds the lock.
            click(launcher, "Settings");
            click(launcher, "Check game files");
            waitJob();
            assertTrue(text(launcher).contains("Could not finish: Exit the game before changing the installation."));
        } finally {
            // Ending the child process releases its file lock before the next test runs.
            holder.destroy();
        }
    }

    /** Job 17: the overlay sends keys and touch actions, Back sends Escape, settings reload on resume. */
    @Test
    public void overlaySendsKeysAndTouchActions() throws Exception {
        JuicedActivity activity = play(mode("game"));
        TouchView overlay = views(activity, TouchView.class).get(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Clears older log lines so that only this test's SDL lines are compared.
        ShadowLog.clear();
        // The first tap, with driving off, is expected to log key 21, which is Android's
        // DPAD_LEFT; the second, with driving on, logs touch action 2 instead of a key.
        tap(overlay, 0.08f, 0.72f);
        activity.setTouchDriving(true);
        // Runs pending main-looper work so the driving switch takes effect before the next tap.
        idle();
        tap(overlay, 0.92f, 0.72f);
        // Back is expected to log key 111, which is Android's ESCAPE key code.
        activity.onBackPressed();
        idle();
        assertEquals("[key down 21, key up 21, touch action 2 down, touch action 2 up, key down 111, key up 111]",
            log().toString());

        write(files, "touch.properties", "visibility=2\n");
        // Pausing and resuming makes the activity reload touch.properties, where visibility=2
        // hides the overlay.
        game.pause().resume();
        assertEquals(View.GONE, overlay.getVisibility());
        write(files, "touch.properties", "visibility=0\n");
        // With visibility=0 and a joystick that reports X and Y ranges, the overlay is expected to
        // stay hidden after the resume.
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(
            new InputDevice.Builder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build());
        game.pause().resume();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /**
     * Returns the SDL-tagged messages in the order they were logged.
     */
    private static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) lines.add(item.msg);
        return lines;
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Job 18: the game's calls importImage, openControllerSettings and setTouchDriving. */
    @Test
    public void answersTheGamesCalls() throws Exception {
        JuicedActivity activity = play(mode("game"));
        File folder = new File(files, "images");
        File photo = new File(files, "../photo.png");
        // A 40 by 30 PNG written outside the files directory, as a photo picked from elsewhere
        // would be.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The call blocks until the picker answers, so it runs on another thread while pick
        // supplies the result.
        FutureTask<String> call = importImage(activity, folder);
        pick(activity, Uri.fromFile(photo));
        String name = call.get(10, TimeUnit.SECONDS);
        // The name is "mod_image_" followed by 32 lowercase hex digits.
        assertTrue(name, name.matches("mod_image_[0-9a-f]{32}"));
        ByteBuffer ddt = ByteBuffer.wrap(Files.readAllBytes(new File(folder, name + ".ddt").toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 512 by 512 four-byte pixels gives 1,048,620 bytes, so the 40 by 30
        // image is stored at 512 by 512; the header's second int holds 512.
        assertEquals(44 + 512 * 512 * 4, ddt.capacity());
        assertEquals(0x15, ddt.getInt(0));
        assertEquals(512, ddt.getInt(4));

        call = importImage(activity, folder);
        // The second call is cancelled in the picker and returns a message instead of a name.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("No image selected.", call.get(10, TimeUnit.SECONDS));

        activity.openControllerSettings();
        idle();
        assertEquals(ControllerActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TouchView overlay = views(activity, TouchView.class).get(0);
        activity.setTouchDriving(true);
        idle();
        // The overlay's driving field follows each call once the main looper has run.
        assertTrue(overlay.driving);
        activity.setTouchDriving(false);
        idle();
        assertFalse(overlay.driving);
    }

    /** Calls importImage off the main thread, as the game does, and waits until the picker opens. */
    private static FutureTask<String> importImage(JuicedActivity activity, File folder) throws Exception {
        FutureTask<String> call = new FutureTask<>(() -> activity.importImage(folder.getPath(), false));
        new Thread(call).start();
        // Polls every 5 ms until the picker request is recorded, idling the main looper on each
        // pass so that work posted to the main thread by the call can run while the test waits.
        while (shadowOf(activity).peekNextStartedActivityForResult() == null) {
            Thread.sleep(5);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return call;
    }
}
