/*
 * Click listener that calls ShareFragment.showCommunityPopup; setupActionBar attaches a single
 * instance to both the title bar's right text and the optional more-community icon.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class CommunitySelectClickListener implements View.OnClickListener {
    private final ShareFragment fragment;

    private CommunitySelectClickListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(ShareFragment fragment) {
        return new CommunitySelectClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.showCommunityPopup(view);
    }
}
