/*
 * Recent-search provider; its authority and query mode must match those used when saving and
 * clearing queries.
 */
package com.solvelin.hksilicon;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("com.solvelin.hksilicon.SearchSuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
    }
}
