/*
 * Click listener that passes the clicked view to loadBuildings on the SelectBuildActivity given to
 * create. Each call to create returns a new instance.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class SelectBuildConfirmListener implements View.OnClickListener {
    private final SelectBuildActivity activity;

    private SelectBuildConfirmListener(final SelectBuildActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final SelectBuildActivity activity) {
        return new SelectBuildConfirmListener(activity);
    }

    @Override
    public void onClick(final View view) {
        this.activity.loadBuildings(view);
    }
}
