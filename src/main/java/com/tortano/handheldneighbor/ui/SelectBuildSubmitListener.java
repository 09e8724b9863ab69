/*
 * Click listener that passes the clicked view to submit on the SelectBuildActivity given to
 * create. Each call to create returns a new instance.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class SelectBuildSubmitListener implements View.OnClickListener {
    private final SelectBuildActivity activity;

    private SelectBuildSubmitListener(SelectBuildActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final SelectBuildActivity activity) {
        return new SelectBuildSubmitListener(activity);
    }

    @Override
    public void onClick(final View view) {
        this.activity.submit(view);
    }
}
