/*
 * Holds a post and its list position from creation and, on click, passes both with the view to
 * confirmDelete of the owning PostsAdapter; the position is not rechecked against the current
 * list.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostIndexClickListener implements View.OnClickListener {
  private final PostsAdapter owner;
  private final PostsBean bean;
  private final int position;

  private PostIndexClickListener(PostsAdapter owner, PostsBean bean, int position) {
    this.owner = owner;
    this.bean = bean;
    this.position = position;
  }

  public static View.OnClickListener create(PostsAdapter owner, PostsBean bean, int position) {
    return new PostIndexClickListener(owner, bean, position);
  }

  @Override
  public void onClick(View view) {
    owner.confirmDelete(bean, position, view);
  }
}
