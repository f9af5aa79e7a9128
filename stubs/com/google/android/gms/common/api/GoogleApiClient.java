// Stand-in for Play Services' GoogleApiClient, which is not served here: connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    public void connect() {
    }

    public void disconnect() {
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
