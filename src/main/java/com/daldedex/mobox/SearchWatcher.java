package com.daldedex.mobox;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the list while the search bar's text changes.
 */
final class SearchWatcher implements TextWatcher {
    final MainActivity activity;

    SearchWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // GroupedItemAdapter.filterItems expects a lowercase term.
        activity.searchQuery = s.toString().toLowerCase();
        activity.performSearch();
    }
}
