/*
 * Stateless dialog button listener. create always returns the single instance made in the static
 * initialiser, and each click is passed with its dialog and button index to the static
 * PostsDetailsActivity.handleDismiss.
 */
package com.tortano.handheldneighbor.ui;

import android.content.DialogInterface;

final class PostsDetailsDismissListener implements DialogInterface.OnClickListener {
    private static final PostsDetailsDismissListener instance;

    static {
        instance = new PostsDetailsDismissListener();
    }

    private PostsDetailsDismissListener() {
    }

    public static DialogInterface.OnClickListener create() {
        return PostsDetailsDismissListener.instance;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        PostsDetailsActivity.handleDismiss(dialogInterface, which);
    }
}
