/*
 * Click listener that passes the clicked view to onRefreshClick on the WebActivity given to
 * create.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class WebRefreshClickListener implements View.OnClickListener {
    private final WebActivity activity;

    private WebRefreshClickListener(final WebActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final WebActivity activity) {
        return new WebRefreshClickListener(activity);
    }

    @Override
    public void onClick(final View view) {
        this.activity.onRefreshClick(view);
    }
}
