package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostPositionClickListener implements View.OnClickListener {
  private final PostsAdapter owner;
  private final PostsBean bean;
  private final int position;

  /**
   * The position is the one captured at creation, not the current one. A click sends it, with the
   * post and view, to showPhotos.
   */
  private PostPositionClickListener(PostsAdapter owner, PostsBean bean, int position) {
    this.owner = owner;
    this.bean = bean;
    this.position = position;
  }

  public static View.OnClickListener create(PostsAdapter owner, PostsBean bean, int position) {
    return new PostPositionClickListener(owner, bean, position);
  }

  @Override
  public void onClick(View view) {
    owner.showPhotos(bean, position, view);
  }
}
