/*
 * Touch listener on the user list that passes each touch to ShareFragment.onSearchTouch and
 * returns its result; since that method returns false, the list still handles the touch itself.
 */
package com.tortano.handheldneighbor.ui;

import android.view.MotionEvent;
import android.view.View;

final class SearchTouchListener implements View.OnTouchListener {
    private final ShareFragment fragment;

    private SearchTouchListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnTouchListener create(ShareFragment fragment) {
        return new SearchTouchListener(fragment);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return fragment.onSearchTouch(view, event);
    }
}
