package com.tortano.handheldneighbor.adapter;

import android.content.DialogInterface;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostDialogClickListener implements DialogInterface.OnClickListener {
  private final PostsAdapter owner;
  private final PostsBean bean;
  private final int position;

  /**
   * Every dialog button press reaches deletePost. Which button was pressed is carried only in i,
   * together with the captured post and position.
   */
  private PostDialogClickListener(PostsAdapter owner, PostsBean bean, int position) {
    this.owner = owner;
    this.bean = bean;
    this.position = position;
  }

  public static DialogInterface.OnClickListener create(PostsAdapter owner, PostsBean bean, int position) {
    return new PostDialogClickListener(owner, bean, position);
  }

  @Override
  public void onClick(DialogInterface di, int i) {
    owner.deletePost(bean, position, di, i);
  }
}
