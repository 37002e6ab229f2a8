package org.dormenex.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: reading and clicking what a screen shows, waiting for jobs, writing files. */
final class Screens {
    private Screens() {}

    /** Every shown text of the activity, one a line. */
    static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views(activity, TextView.class))
            if (view.isShown()) text.append(view.getText()).append('\n');
        return text.toString();
    }

    /** The activity's views of that type, in layout order. */
    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        views(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                views(((ViewGroup) view).getChildAt(index), type, found);
    }

    static TextView find(Activity activity, String label) {
        for (TextView view : views(activity, TextView.class))
            if (view.getText().toString().equals(label)) return view;
        throw new AssertionError("No \"" + label + "\" on screen:\n" + text(activity));
    }

    /** Clicks the enabled button with that label, then runs the main looper. */
    static void click(Activity activity, String label) {
        TextView button = find(activity, label);
        assertTrue(label + " is disabled", button.isEnabled());
        button.performClick();
        idle();
    }

    /** Runs what the main looper has due within the next second (the screens poll every 200-350 ms). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the background job to end, then lets the screen show its result. */
    static void waitJob() throws InterruptedException {
        for (int wait = 0; ImportJob.busy; wait++) {
            if (wait > 2000) fail("Job did not finish: " + ImportJob.status);
            Thread.sleep(5);
        }
        idle();
    }

    /** Answers the picker the activity started last with the document, as the system picker does. */
    static Intent pick(Activity activity, Uri document) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        return request;
    }

    /** Sends a touch event at fractions of the view's width and height. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0));
    }

    /** A ZIP of name, content pairs; a name ending in / is a folder. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int index = 0; index < entries.length; index += 2) {
                zip.putNextEntry(new ZipEntry(entries[index]));
                zip.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static File write(File folder, String path, String content) throws IOException {
        return write(folder, path, content.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File folder, String path, byte[] content) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    static String read(File folder, String path) throws IOException {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Game data as the game checks it, with a roster of two cars. */
    static void installGame(File game) throws IOException {
        new File(game, "tracks").mkdirs();
        write(game, "carmodels.dat", "FERRARI_458=Ferrari 458\nGTR=Nissan GT-R\n");
        write(game, "scripts.dat", "scripts");
    }
}
