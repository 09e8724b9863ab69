/*
 * Click listener that hands the tapped view to ShareFragment.clearSearch, which empties the search
 * box and hides that view; the private constructor leaves create as the way to build one.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class CancelSearchClickListener implements View.OnClickListener {
    private final ShareFragment fragment;

    private CancelSearchClickListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(ShareFragment fragment) {
        return new CancelSearchClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.clearSearch(view);
    }
}
