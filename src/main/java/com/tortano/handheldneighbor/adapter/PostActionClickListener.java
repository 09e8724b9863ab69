/*
 * Captures a post and the row's ViewHolder at creation and, on click, passes both with the clicked
 * view to likePost of the owning PostsAdapter, so the handler can update that row directly.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostActionClickListener implements View.OnClickListener {
  private final PostsAdapter owner;
  private final PostsBean bean;
  private final PostsAdapter.ViewHolder holder;

  private PostActionClickListener(PostsAdapter owner, PostsBean bean, PostsAdapter.ViewHolder holder) {
    this.owner = owner;
    this.bean = bean;
    this.holder = holder;
  }

  public static View.OnClickListener create(PostsAdapter owner, PostsBean bean, PostsAdapter.ViewHolder holder) {
    return new PostActionClickListener(owner, bean, holder);
  }

  @Override
  public void onClick(View view) {
    owner.likePost(bean, holder, view);
  }
}
