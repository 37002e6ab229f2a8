/*
 * Launches the native SDL game with command-line arguments chosen from the launching intent. It
 * overlays on-screen touch controls whose visibility follows the saved touch configuration and the
 * attached gamepads. While running it holds an exclusive lock on installation.lock in the files
 * directory, and a launch that cannot get the lock finishes at once. importImage opens the system
 * picker and blocks; the result arrives in onActivityResult, a worker thread converts the image,
 * and a latch hands the outcome back to the blocked caller.
 */
package org.dormenex.android;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.CountDownLatch;

import org.libsdl.app.SDLActivity;

/** Hosts the native SDL game. */
public final class JuicedActivity extends SDLActivity {
    /**
     * Any device change re-checks whether a gamepad is present, and so whether the touch controls
     * show.
     */
    private final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) { updateOverlay(); }
        @Override public void onInputDeviceRemoved(int id) { updateOverlay(); }
        @Override public void onInputDeviceChanged(int id) { updateOverlay(); }
    };
    private TouchView touchOverlay;
    private TouchConfig touchConfig;
    private InputManager inputManager;
    private File imageFolder;
    private boolean imagePortrait;
    /**
     * The UI and worker threads write these and the thread blocked in importImage reads them,
     * hence volatile.
     */
    private volatile String imageResult;
    private volatile CountDownLatch imageWait;

    public void openControllerSettings() {
        runOnUiThread(() -> startActivity(new Intent(this, ControllerActivity.class)));
    }
    private FileLock installLock;
    private RandomAccessFile installLockFile;
    @Override protected String[] getLibraries() { return new String[] {"SDL3", "main"}; }

    private void updateOverlay() {
        boolean gamepad = false;
        // A device counts as a gamepad when it reports both X and Y joystick axes.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                    && device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null)
                gamepad = true;
        }
        if (touchOverlay != null) {
            touchOverlay.clear();
            // Visibility 1 always shows the overlay, 0 shows it only when no gamepad is present,
            // and any other value hides it.
            boolean visible = touchConfig.visibility == 1
                    || (touchConfig.visibility == 0 && !gamepad);
            touchOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override protected String[] getArguments() {
        String mode = getIntent().getStringExtra("mode");
        // The files directory is always the first argument. An absent or unknown mode, or a
        // debug-only mode in a non-debuggable build, falls through to that path alone.
        String path = getFilesDir().getAbsolutePath();
        // Only debuggable builds may place state in a separate validation subdirectory.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && getIntent().getBooleanExtra("isolate", false)) path += "/validation";
        if ("race".equals(mode)) return new String[] {path, "-i"};
        if ("diagnostics".equals(mode)) return new String[] {path, "--diagnostics"};
        if ("stock".equals(mode)) return new String[] {path, "--no-mods"};
        if ("mods".equals(mode)) return new String[] {path, "--mods-menu"};
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "effects-check".equals(mode)) return new String[] {path, "--effects-check"};
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "render-check".equals(mode)) return new String[] {path, "--render-check"};
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "garage-check".equals(mode)) return new String[] {
                path, "--screen", "instant_selcar", "--frames", "360", "--capture",
                path + "/android-garage.bmp"};
        // Smoke runs take the track, car and frame count from the intent, each with a default when
        // the extra is absent.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "smoke".equals(mode)) return new String[] {
                path, "--track", getIntent().getStringExtra("track") == null
                        ? "Angel SuperSpeedway/Speedway_r1" : getIntent().getStringExtra("track"),
                "--car", getIntent().getStringExtra("car") == null
                        ? "FERRARI_458" : getIntent().getStringExtra("car"),
                "--autopilot", "--frames", getIntent().getStringExtra("frames") == null
                        ? "900" : getIntent().getStringExtra("frames"),
                "--capture", path + "/android-race.bmp"};
        return new String[] {path};
    }

    /**
     * Must be called off the UI thread. The picker result that releases the latch is delivered on
     * the UI thread, so awaiting there would never return. A cancelled picker leaves the default
     * message as the result.
     */
    public String importImage(String folder, boolean portrait) {
        imageFolder = new File(folder);
        imageFolder.mkdirs();
        imagePortrait = portrait;
        imageResult = "No image selected.";
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is published before the picker launches so onActivityResult can find it.
        imageWait = latch;
        runOnUiThread(() -> {
            try {
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                picker.setType("image/*");
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(picker, 42);
            } catch (Exception exception) {
                imageResult = exception.getMessage();
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return "Image import cancelled.";
        } finally {
            // Clearing the latch afterwards makes a late result for request 42 be ignored.
            imageWait = null;
        }
        return imageResult;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request made by importImage is handled, and only while a caller still waits.
        if (requestCode != 42) return;
        CountDownLatch latch = imageWait;
        if (latch == null) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            latch.countDown();
            return;
        }
        Uri uri = data.getData();
        // Decoding runs on its own thread so the UI thread stays free. The latch is counted down
        // in every case, out-of-memory failures included.
        new Thread(() -> {
            try {
                imageResult = ImageImport.decode(getContentResolver(), uri, imageFolder, imagePortrait);
            } catch (Exception | OutOfMemoryError exception) {
                imageResult = "Cannot import image: " + exception.getMessage();
            } finally {
                latch.countDown();
            }
        }, "Image import").start();
    }

    @Override protected void onDestroy() {
        // Releasing a waiting importImage caller keeps it from blocking after the activity is
        // gone; that caller returns whatever imageResult then holds.
        if (imageWait != null) imageWait.countDown();
        if (inputManager != null) inputManager.unregisterInputDeviceListener(devices);
        super.onDestroy();
        try {
            // Dropping the lock lets an import take it again.
            if (installLock != null) installLock.release();
            if (installLockFile != null) installLockFile.close();
        } catch (IOException ignored) { }
        // Finishing the game also ends the process.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Holds the installation lock while the game runs; finishes at once if an import holds it. */
    @Override protected void onCreate(Bundle state) {
        // The lock is taken before any game setup and kept in fields until onDestroy releases it.
        try {
            installLockFile = new RandomAccessFile(new File(getFilesDir(), "installation.lock"), "rw");
            installLock = installLockFile.getChannel().tryLock();
            if (installLock == null) throw new IOException("Import in progress");
            ModStore.clearDerivedModCache(getFilesDir());
        } catch (IOException exception) {
            // super.onCreate is still called before finish, because Android rejects an onCreate
            // that does not call through.
            super.onCreate(state);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
            return;
        }
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Diagnostics runs and a missing SDL layout get no touch overlay, and therefore no device
        // listener either.
        if (mLayout != null && !"diagnostics".equals(getIntent().getStringExtra("mode"))) {
            touchConfig = TouchConfig.load(getFilesDir());
            touchOverlay = new TouchView(this, touchConfig, false, (key, down) -> {
                // Codes from 1000 up are touch actions offset by 1000, so 1003 sends action 3.
                // Lower codes are forwarded as key presses and releases.
                if (key >= 1000) nativeTouchAction(key - 1000, down);
                else if (down) onNativeKeyDown(key);
                else onNativeKeyUp(key);
            });
            mLayout.addView(touchOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            inputManager = (InputManager) getSystemService(INPUT_SERVICE);
            // Device callbacks arrive on the main looper, so updateOverlay changes the view on the
            // UI thread.
            inputManager.registerInputDeviceListener(devices, new Handler(getMainLooper()));
            updateOverlay();
        }
    }

    public void setTouchDriving(boolean driving) {
        // Callers may be on another thread, so the change is posted to the UI thread.
        runOnUiThread(() -> { if (touchOverlay != null) touchOverlay.driving(driving); });
    }

    @Override protected void onPause() {
        // The overlay is cleared on pause, as it is on each visibility update.
        if (touchOverlay != null) touchOverlay.clear();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (touchOverlay != null) {
            // The configuration is reread on each resume, so settings saved while the game was in
            // the background take effect.
            touchConfig = TouchConfig.load(getFilesDir());
            touchOverlay.config = touchConfig;
            updateOverlay();
        }
    }

    /** Sends Back to the game as a short Escape press unless the native libraries failed to load. */
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        if (mBrokenLibraries) { super.onBackPressed(); return; }
        onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
        // The 50 ms delay gives the game a distinct press before the release.
        new Handler(getMainLooper()).postDelayed(
                () -> onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE), 50);
    }

    private static native void nativeTouchAction(int action, boolean down);
}
