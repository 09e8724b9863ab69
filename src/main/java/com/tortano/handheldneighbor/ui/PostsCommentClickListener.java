/*
 * Click listener that setupActionBar puts on the community icon. Each click goes through
 * GoodNeighborFragment.openReleaseFor to open the release screen for the fragment given to create.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class PostsCommentClickListener implements View.OnClickListener {
    private final GoodNeighborFragment fragment;

    private PostsCommentClickListener(final GoodNeighborFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final GoodNeighborFragment fragment) {
        return new PostsCommentClickListener(fragment);
    }

    @Override
    public void onClick(final View view) {
        GoodNeighborFragment.openReleaseFor(this.fragment, view);
    }
}
