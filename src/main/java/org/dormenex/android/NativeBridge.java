/*
 * Binds to native code in the main library, loaded after SDL3 when the class initializes; every
 * method is synchronized on the class, so native calls never overlap.
 */
package org.dormenex.android;

import java.io.IOException;

final class NativeBridge {
    static {
        System.loadLibrary("SDL3");
        System.loadLibrary("main");
    }

    static synchronized native String validate(String root, String language);
    static synchronized native String saveCatalog(String root, boolean mod) throws IOException;
    static synchronized native String inspectSave(String root, boolean mod, byte[] container) throws IOException;
    static synchronized native byte[] editSave(String root, boolean mod, byte[] container,
            int operation, int[] choices, String[] integers) throws IOException;
}
