// Stand-in for Play Services' AdView, which is not served here: a blank banner that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** Takes the request and shows nothing: no ad service is reached. */
    public void loadAd(AdRequest request) {
    }
}
