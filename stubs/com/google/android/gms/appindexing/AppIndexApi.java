// Stand-in for Play Services' AppIndexApi, which is not served here: starts and ends the indexing
// of a view, and records nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {
    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
