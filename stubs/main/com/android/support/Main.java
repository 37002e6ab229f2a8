/*
 * Stand-in for com.android.support.Main, an outside library that LauncherActivity starts first.
 * No registry serves it and its caller uses no result, so it does nothing.
 */
package com.android.support;

import android.content.Context;

public final class Main {
    private Main() {}

    public static void Start(Context context) {}
}
