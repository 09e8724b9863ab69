package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostPositionDeleteListener implements View.OnClickListener {
  private final PostsAdapter owner;
  private final PostsBean bean;
  private final int position;

  /**
   * A click forwards the post, the position captured at creation and the view to viewPhotos. The
   * position is not checked against the current list.
   */
  private PostPositionDeleteListener(PostsAdapter owner, PostsBean bean, int position) {
    this.owner = owner;
    this.bean = bean;
    this.position = position;
  }

  public static View.OnClickListener create(PostsAdapter owner, PostsBean bean, int position) {
    return new PostPositionDeleteListener(owner, bean, position);
  }

  @Override
  public void onClick(View view) {
    owner.viewPhotos(bean, position, view);
  }
}
