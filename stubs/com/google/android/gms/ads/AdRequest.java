// Stand-in for Play Services' AdRequest, which is not served here: it only keeps its keywords.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
    private final Set<String> keywords;

    private AdRequest(Set<String> keywords) {
        this.keywords = keywords;
    }

    public static final class Builder {
        private final Set<String> keywords = new HashSet<>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<>(keywords));
        }
    }
}
