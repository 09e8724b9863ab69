/*
 * Click listener that passes the clicked view to loadRooms on the SelectBuildActivity given to
 * create. Each call to create returns a new instance.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class SelectBuildCityListener implements View.OnClickListener {
    private final SelectBuildActivity activity;

    private SelectBuildCityListener(final SelectBuildActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(final SelectBuildActivity activity) {
        return new SelectBuildCityListener(activity);
    }

    @Override
    public void onClick(final View view) {
        this.activity.loadRooms(view);
    }
}
