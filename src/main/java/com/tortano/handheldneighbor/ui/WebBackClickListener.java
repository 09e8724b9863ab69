/*
 * Click listener that passes the clicked view to onBackClick on the WebActivity given to create.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class WebBackClickListener implements View.OnClickListener {
    private final WebActivity activity;

    private WebBackClickListener(final WebActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final WebActivity activity) {
        return new WebBackClickListener(activity);
    }

    @Override
    public void onClick(final View view) {
        this.activity.onBackClick(view);
    }
}
