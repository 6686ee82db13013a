/*
 * Serves recent-search suggestions for the directory search, recording only the query text under
 * the fixed authority.
 */
package com.syledor.tapatalkmuslmah.adapter.directory;

import android.content.SearchRecentSuggestionsProvider;

public class SearchDirectoryProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.syledor.tapatalkmuslmah.directory.SearchDirectorySuggestionProvider"; 

    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchDirectoryProvider() {

        setupSuggestions(AUTHORITY, MODE);

    }

}
