/*
 * Keeps recent search query strings for suggestions under this authority; this mode stores only
 * the query text.
 */
package com.quarenia.tiaflorita;

import android.content.SearchRecentSuggestionsProvider;

public class ProveedorSugerencias extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.quarenia.ProveedorSugerencias";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public ProveedorSugerencias() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
