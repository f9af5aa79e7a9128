// Stand-in for Play Services' AppIndex, which is not served here: nothing is indexed.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api API = new Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
