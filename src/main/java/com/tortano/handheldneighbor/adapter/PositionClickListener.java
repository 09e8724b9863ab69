/*
 * Click listener holding a fixed item position; clicking the view asks the given ImageGridAdapter
 * to remove the image at that position, passing the clicked view along.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

final class PositionClickListener implements View.OnClickListener {
    private final int position;
    private final ImageGridAdapter imgadapter;

    private PositionClickListener(ImageGridAdapter adapter, int position) {
        this.imgadapter = adapter;
        this.position = position;
    }

    public static View.OnClickListener create(ImageGridAdapter adapter, int position) {
        return new PositionClickListener(adapter, position);
    }

    @Override
    public void onClick(View v) {
        imgadapter.removeImageAt(position,v);
    }
}
