/*
 * Touch listener that onViewCreated sets on the posts list. Each touch calls handleEditTouch,
 * which clears the reply field's focus and returns false, so the list still handles the touch.
 */
package com.tortano.handheldneighbor.ui;

import android.view.MotionEvent;
import android.view.View;

final class PostsTouchListener2 implements View.OnTouchListener {
    private final GoodNeighborFragment fragment;

    private PostsTouchListener2(final GoodNeighborFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnTouchListener create(final GoodNeighborFragment fragment) {
        return new PostsTouchListener2(fragment);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        return this.fragment.handleEditTouch(view, motionEvent);
    }
}
