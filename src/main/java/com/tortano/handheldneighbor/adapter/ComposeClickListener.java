/*
 * Forwards every click on its view, unchanged, to onComposeClick of the ComposeHandler passed to
 * create; it keeps no other state.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

final class ComposeClickListener implements View.OnClickListener {
  private final ComposeHandler owner;

  private ComposeClickListener(ComposeHandler owner) {
    this.owner = owner;
  }

  public static View.OnClickListener create(ComposeHandler owner) {
    return new ComposeClickListener(owner);
  }

  @Override
  public void onClick(View view) {
    owner.onComposeClick(view);
  }
}
