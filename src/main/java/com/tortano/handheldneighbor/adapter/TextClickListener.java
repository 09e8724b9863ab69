package com.tortano.handheldneighbor.adapter;

import android.view.View;

import com.tortano.handheldneighbor.bean.PostsBean;

final class TextClickListener implements View.OnClickListener {
  private final ComposeHandler owner;
  private final PostsBean bean;
  private final String text;

  /**
   * The post and the text string are fixed at creation. A click hands both, with the view, to
   * onTextClick.
   */
  private TextClickListener(ComposeHandler owner, PostsBean bean, String text) {
    this.owner = owner;
    this.bean = bean;
    this.text = text;
  }

  public static View.OnClickListener create(ComposeHandler owner, PostsBean bean, String text) {
    return new TextClickListener(owner, bean, text);
  }

  @Override
  public void onClick(View view) {
    owner.onTextClick(bean, text, view);
  }
}
