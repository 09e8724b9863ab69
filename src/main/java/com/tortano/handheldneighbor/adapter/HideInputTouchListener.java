/*
 * Adapts View.OnTouchListener to PostsAdapter: each touch is passed to hideReplyPanelOnTouch, and
 * its return value decides whether the touch is consumed.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.MotionEvent;
import android.view.View;

final class HideInputTouchListener implements View.OnTouchListener {
    private final PostsAdapter adapter;

    private HideInputTouchListener(PostsAdapter adapter) {
        this.adapter = adapter;
    }

    public static View.OnTouchListener create(PostsAdapter adapter) {
        return new HideInputTouchListener(adapter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return adapter.hideReplyPanelOnTouch(v, event);
    }
}
