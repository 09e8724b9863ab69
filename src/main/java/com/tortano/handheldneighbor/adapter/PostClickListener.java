/*
 * Ties a click to one post: the PostsBean captured in create is handed, with the clicked view, to
 * openUserPosts of the owning PostsAdapter.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostClickListener implements View.OnClickListener {
  private final PostsAdapter owner;
  private final PostsBean bean;

  private PostClickListener(PostsAdapter owner, PostsBean bean) {
    this.owner = owner;
    this.bean = bean;
  }

  public static View.OnClickListener create(PostsAdapter owner, PostsBean bean) {
    return new PostClickListener(owner, bean);
  }

  @Override
  public void onClick(View view) {
    owner.openUserPosts(bean, view);
  }
}
