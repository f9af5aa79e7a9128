/*
 * Registers a recent-suggestions provider under this class's full name as authority, recording
 * past search queries only.
 */
package biz.teltaren.gutebooks;

import android.content.SearchRecentSuggestionsProvider;

public class BDSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public BDSearchSuggestionProvider() {
        setupSuggestions("biz.teltaren.gutebooks.BDSearchSuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
