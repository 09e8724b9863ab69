/*
 * Routes a click on the grid's add tile to pickImages of its adapter, which either shows the
 * nine-photo limit message or opens the image picker.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

final class AddImageClickListener implements View.OnClickListener {
  private final ImageGridAdapter owner;

  private AddImageClickListener(ImageGridAdapter owner) {
    this.owner = owner;
  }

  public static View.OnClickListener create(ImageGridAdapter owner) {
    return new AddImageClickListener(owner);
  }

  @Override
  public void onClick(View view) {
    owner.pickImages(view);
  }
}
