/*
 * Content provider that stores recent search queries for the system search suggestions.
 */
package com.lorledex.vkdrive.logic;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY =
            "com.lorledex.vkdrive.logic.SearchSuggestionProvider";
    /**
     * DATABASE_MODE_QUERIES records only query text, with no second line.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    /**
     * Uses the same authority and mode as the provider, so saved queries land in the database it
     * serves.
     */
    public static SearchRecentSuggestions get(Context context) {
        return new SearchRecentSuggestions(context, AUTHORITY, MODE);
    }

}
