/*
 * Stand-in for SDLActivity, SDL3's Android activity and the host side of the native game. It loads
 * no native library: mLayout shows one view standing for the game's screen, with the arguments that
 * getArguments() gives, and the keys sent to the game are logged, as the game would receive them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    protected ViewGroup mLayout;
    protected boolean mBrokenLibraries;

    protected String[] getLibraries() { return new String[] {"SDL3", "main"}; }

    protected String[] getArguments() { return new String[0]; }

    public static void onNativeKeyDown(int keycode) { Log.i(TAG, "key down " + keycode); }

    public static void onNativeKeyUp(int keycode) { Log.i(TAG, "key up " + keycode); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String arguments = String.join(" ", getArguments());
        Log.i(TAG, "game started: " + arguments);
        TextView screen = new TextView(this);
        screen.setText("Game screen (" + String.join(", ", getLibraries()) + "): " + arguments);
        mLayout = new FrameLayout(this);
        mLayout.addView(screen);
        setContentView(mLayout);
    }
}
