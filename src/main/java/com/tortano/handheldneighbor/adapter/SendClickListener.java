package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

/**
 * Forwards a tap on the send button to sendReply. commentType carries the post's like flag, "0" or
 * "1", to the request.
 */
final class SendClickListener implements View.OnClickListener {
    private final PostsAdapter adapter;
    private final PostsBean post;
    private final String commentType;

    private SendClickListener(PostsAdapter adapter, PostsBean post, String commentType) {
        this.adapter = adapter;
        this.post = post;
        this.commentType = commentType;
    }

    public static View.OnClickListener create(PostsAdapter adapter, PostsBean post, String commentType) {
        return new SendClickListener(adapter, post, commentType);
    }

    @Override
    public void onClick(View v) {
        adapter.sendReply(post, commentType, v);
    }
}
