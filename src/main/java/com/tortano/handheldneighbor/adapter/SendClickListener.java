package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

/**
 * Forwards a tap on the send button to sendReply. isLike carries the post's like flag, "0" or
 * "1", to the request.
 */
final class SendClickListener implements View.OnClickListener {
    private final PostsAdapter adapter;
    private final PostsBean post;
    private final String isLike;

    private SendClickListener(PostsAdapter adapter, PostsBean post, String isLike) {
        this.adapter = adapter;
        this.post = post;
        this.isLike = isLike;
    }

    public static View.OnClickListener create(PostsAdapter adapter, PostsBean post, String isLike) {
        return new SendClickListener(adapter, post, isLike);
    }

    @Override
    public void onClick(View v) {
        adapter.sendReply(post, isLike, v);
    }
}
