package com.tortano.handheldneighbor.adapter;

import android.view.View;

final class ComposeFocusChangeListener implements View.OnFocusChangeListener {
  private final ComposeHandler owner;

  private ComposeFocusChangeListener(ComposeHandler owner) {
    this.owner = owner;
  }

  public static View.OnFocusChangeListener create(ComposeHandler owner) {
    return new ComposeFocusChangeListener(owner);
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Both gains and losses of focus are forwarded. hasFocus is true when the view has just gained
    // focus.
    owner.onInputFocusChange(view, hasFocus);
  }
}
