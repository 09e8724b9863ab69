package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

import java.util.List;

final class PostTypeClickListener implements View.OnClickListener {
  private final PostsAdapter owner;
  private final List list;
  private final PostsBean bean;
  private final boolean flag;
  private final PostsAdapter.ViewHolder type;

  /**
   * Holder, list, post and flag are fixed when the listener is made. A click passes them unchanged
   * to toggleComments, so a rebound holder needs a new listener.
   */
  private PostTypeClickListener(PostsAdapter owner, PostsAdapter.ViewHolder type, List list, PostsBean bean, boolean flag) {
    this.owner = owner;
    this.type = type;
    this.list = list;
    this.bean = bean;
    this.flag = flag;
  }

  public static View.OnClickListener create(PostsAdapter owner, PostsAdapter.ViewHolder type, List list, PostsBean bean, boolean flag) {
    return new PostTypeClickListener(owner, type, list, bean, flag);
  }

  @Override
  public void onClick(View view) {
    owner.toggleComments(type, list, bean, flag, view);
  }
}
