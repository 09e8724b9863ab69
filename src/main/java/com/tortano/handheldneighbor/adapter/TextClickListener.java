package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class TextClickListener implements View.OnClickListener {
  private final ComposeHandler owner;
  private final PostsBean bean;
  private final String isLike;

  /**
   * The post and the isLike string are fixed at creation. A click hands both, with the view, to
   * onTextClick.
   */
  private TextClickListener(ComposeHandler owner, PostsBean bean, String isLike) {
    this.owner = owner;
    this.bean = bean;
    this.isLike = isLike;
  }

  public static View.OnClickListener create(ComposeHandler owner, PostsBean bean, String isLike) {
    return new TextClickListener(owner, bean, isLike);
  }

  @Override
  public void onClick(View view) {
    owner.onTextClick(bean, isLike, view);
  }
}
