/*
 * Sends a click on its view to showReplyPanel of the PostsAdapter passed to create; nothing else
 * is captured, so the view decides what is shown.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

final class FragmentClickListener implements View.OnClickListener {
  private final PostsAdapter owner;

  private FragmentClickListener(PostsAdapter owner) {
    this.owner = owner;
  }

  public static View.OnClickListener create(PostsAdapter owner) {
    return new FragmentClickListener(owner);
  }

  @Override
  public void onClick(View view) {
    owner.showReplyPanel(view);
  }
}
