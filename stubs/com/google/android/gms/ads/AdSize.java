// Stand-in for Play Services' AdSize, which is not served here.
package com.google.android.gms.ads;

public final class AdSize {
    /** A banner as wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
