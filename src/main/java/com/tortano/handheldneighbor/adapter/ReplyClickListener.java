package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

/**
 * Forwards a tap on the reply icon to toggleReply. isLike carries the post's like flag, "0"
 * or "1", through to sending.
 */
final class ReplyClickListener implements View.OnClickListener {
    private final PostsAdapter adapter;
    private final PostsBean post;
    private final String isLike;

    private ReplyClickListener(PostsAdapter adapter, PostsBean post, String isLike) {
        this.adapter = adapter;
        this.post = post;
        this.isLike = isLike;
    }

    public static View.OnClickListener create(PostsAdapter adapter, PostsBean post, String isLike) {
        return new ReplyClickListener(adapter, post, isLike);
    }

    @Override
    public void onClick(View v) {
        adapter.toggleReply(post, isLike, v);
    }
}
