/*
 * Focus listener for the search box that forwards every focus gain or loss to
 * ShareFragment.onSearchFocusChanged, which shows the cancel text on a gain and redraws the
 * header.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class SearchFocusListener implements View.OnFocusChangeListener {
    private final ShareFragment fragment;

    private SearchFocusListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnFocusChangeListener create(ShareFragment fragment) {
        return new SearchFocusListener(fragment);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        fragment.onSearchFocusChanged(v, hasFocus);
    }
}
