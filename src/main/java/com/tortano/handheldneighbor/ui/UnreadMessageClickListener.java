/*
 * Click listener on the unread-message tip that calls ShareFragment.openUnreadMessages with the
 * tapped view, which opens the message screen, clears the stored flag and hides the tip.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class UnreadMessageClickListener implements View.OnClickListener {
    private final ShareFragment fragment;

    private UnreadMessageClickListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(ShareFragment fragment) {
        return new UnreadMessageClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.openUnreadMessages(view);
    }
}
