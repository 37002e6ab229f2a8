/*
 * Stand-in for io.avm.r7.s, an outside library that LauncherActivity calls at start. No registry
 * serves it and its caller uses no result, so it does nothing.
 */
package io.avm.r7;

import android.content.Context;

public final class s {
    private s() {}

    public static void g(Context context) {}
}
