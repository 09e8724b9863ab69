package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

/**
 * Forwards a tap on the reply icon to toggleReply. commentType carries the post's like flag, "0"
 * or "1", through to sending.
 */
final class ReplyClickListener implements View.OnClickListener {
    private final PostsAdapter adapter;
    private final PostsBean post;
    private final String commentType;

    private ReplyClickListener(PostsAdapter adapter, PostsBean post, String commentType) {
        this.adapter = adapter;
        this.post = post;
        this.commentType = commentType;
    }

    public static View.OnClickListener create(PostsAdapter adapter, PostsBean post, String commentType) {
        return new ReplyClickListener(adapter, post, commentType);
    }

    @Override
    public void onClick(View v) {
        adapter.toggleReply(post, commentType, v);
    }
}
