/*
 * Passes each focus change of the view it is set on to PostsAdapter.onInputFocusChange, which
 * shows the keyboard on gain and resets the input bar on loss.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

final class InputFocusListener implements View.OnFocusChangeListener {
    private final PostsAdapter adapter;

    private InputFocusListener(PostsAdapter adapter) {
        this.adapter = adapter;
    }

    public static View.OnFocusChangeListener create(PostsAdapter adapter) {
        return new InputFocusListener(adapter);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        adapter.onInputFocusChange(v, hasFocus);
    }
}
