package com.tortano.handheldneighbor.adapter;

import android.content.DialogInterface;

import com.tortano.handheldneighbor.bean.PostsBean;

final class PostDialogClickListener implements DialogInterface.OnClickListener {
  private final PostsAdapter owner;
  private final PostsBean bean;
  private final int position;

  /**
   * Every dialog button press reaches deletePost. Which button was pressed is carried only in
   * which, together with the captured post and position.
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
  public void onClick(DialogInterface dialog, int which) {
    owner.deletePost(bean, position, dialog, which);
  }
}
