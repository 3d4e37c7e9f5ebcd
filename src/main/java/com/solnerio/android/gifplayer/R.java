package com.solnerio.android.gifplayer;

public final class R {
    public static final class attr {
        public static final int autoplay = 0x7f010156;
    }

    public static final class styleable {
        public static final int[] GifView = { 0x7f010156 };
        public static final int GifView_autoplay = 0;
    }
}
