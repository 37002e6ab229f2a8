package org.dormenex.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_dormenex = 0x7f010000;
        public static int juiced_original = 0x7f010001;
        private drawable() {}
    }
}
