/*
 * Click listener that passes the clicked view to onCancelClick on the SelectCommunityActivity
 * given to create. Each call to create returns a new instance.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class SelectCommunityClickListener implements View.OnClickListener {
    private final SelectCommunityActivity activity;

    private SelectCommunityClickListener(final SelectCommunityActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final SelectCommunityActivity activity) {
        return new SelectCommunityClickListener(activity);
    }

    @Override
    public void onClick(final View view) {
        this.activity.onCancelClick(view);
    }
}
