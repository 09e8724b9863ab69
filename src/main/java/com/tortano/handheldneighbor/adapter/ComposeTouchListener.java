/*
 * Passes each touch event on its view to onInputTouch of the ComposeHandler given to create and
 * returns that boolean, so the handler decides whether the touch is consumed.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.MotionEvent;
import android.view.View;

final class ComposeTouchListener implements View.OnTouchListener {
  private final ComposeHandler owner;

  private ComposeTouchListener(ComposeHandler owner) {
    this.owner = owner;
  }

  public static View.OnTouchListener create(ComposeHandler owner) {
    return new ComposeTouchListener(owner);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    return owner.onInputTouch(view, event);
  }
}
