/*
 * Holds one PostsBean together with the PostsDetailsActivity. A click passes that post and the
 * clicked view to likePost, so each listener acts only on the post it was built with.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostsDetailsClickListener2 implements View.OnClickListener {
    private final PostsDetailsActivity activity;
    /**
     * Fixed when the listener is created. A listener built for one item never refers to another.
     */
    private final PostsBean bean;

    private PostsDetailsClickListener2(final PostsDetailsActivity activity, final PostsBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    public static View.OnClickListener create(final PostsDetailsActivity activity, final PostsBean bean) {
        return new PostsDetailsClickListener2(activity, bean);
    }

    @Override
    public void onClick(final View view) {
        this.activity.likePost(this.bean, view);
    }
}
