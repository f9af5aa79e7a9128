// Stand-in for Play Services' app indexing Action, which is not served here.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    private Action() {
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
