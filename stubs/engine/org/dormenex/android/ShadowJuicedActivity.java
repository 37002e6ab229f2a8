/*
 * Stand-in for the native side of JuicedActivity (the game's libmain), as a Robolectric shadow
 * registered in robolectric.properties: the game logs each touch action it receives.
 */
package org.dormenex.android;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "org.dormenex.android.JuicedActivity", isInAndroidSdk = false)
public class ShadowJuicedActivity extends ShadowActivity {
    @Implementation
    protected static void nativeTouchAction(int action, boolean down) {
        Log.i("SDL", "touch action " + action + (down ? " down" : " up"));
    }
}
