// Stand-in for Play Services' AdSize, which is not served here.
package com.google.android.gms.ads;

public final class AdSize {
    /** A banner as wide as the screen; -1 and -2 mean full width and automatic height. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
