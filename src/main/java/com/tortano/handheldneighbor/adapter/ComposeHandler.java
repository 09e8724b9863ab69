package com.tortano.handheldneighbor.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

/**
 * The reply box's callbacks while it answers a comment; PostsAdapter's CommentClickListener handles them.
 */
interface ComposeHandler {
    void onComposeClick(View view);

    void onInputFocusChange(View view, boolean hasFocus);

    boolean onInputTouch(View view, MotionEvent event);

    void onTextClick(PostsBean posts, String isLike, View view);
}
