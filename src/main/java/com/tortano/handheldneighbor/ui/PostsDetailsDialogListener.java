/*
 * Dialog button listener that passes the dialog and the pressed button's index to deletePost on
 * the activity given to create. Each call to create returns a new instance.
 */
package com.tortano.handheldneighbor.ui;

import android.content.DialogInterface;

final class PostsDetailsDialogListener implements DialogInterface.OnClickListener {
    private final PostsDetailsActivity activity;

    private PostsDetailsDialogListener(final PostsDetailsActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(final PostsDetailsActivity activity) {
        return new PostsDetailsDialogListener(activity);
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.deletePost(dialogInterface, which);
    }
}
