// Stand-in for Play Services' GoogleApiClient, which is not served here: connects to nothing and
// only tracks whether it was told to be connected.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
