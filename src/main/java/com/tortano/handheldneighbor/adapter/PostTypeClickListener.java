/*
 * Freezes a row's holder, a comments list, the post and an isLike flag when created, and on click
 * hands all of them with the view to toggleComments of the owning PostsAdapter.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

import java.util.List;

final class PostTypeClickListener implements View.OnClickListener {
  private final PostsAdapter owner;
  /**
   * A raw List kept as given: no element type is enforced here, and the same list object reaches
   * toggleComments.
   */
  private final List comments;
  private final PostsBean bean;
  private final boolean isLike;
  private final PostsAdapter.ViewHolder holder;

  private PostTypeClickListener(PostsAdapter owner, PostsAdapter.ViewHolder holder, List comments, PostsBean bean, boolean isLike) {
    this.owner = owner;
    this.holder = holder;
    this.comments = comments;
    this.bean = bean;
    this.isLike = isLike;
  }

  public static View.OnClickListener create(PostsAdapter owner, PostsAdapter.ViewHolder holder, List comments, PostsBean bean, boolean isLike) {
    return new PostTypeClickListener(owner, holder, comments, bean, isLike);
  }

  @Override
  public void onClick(View view) {
    owner.toggleComments(holder, comments, bean, isLike, view);
  }
}
