/*
 * Binds a delete button to one grid slot: the position fixed at creation goes to
 * removeImageAtIndex, which drops that path and restores the trailing add tile before redrawing.
 */
package com.tortano.handheldneighbor.adapter;

import android.view.View;

final class DeleteImageClickListener implements View.OnClickListener {
  private final ImageGridAdapter owner;
  private final int position;

  private DeleteImageClickListener(ImageGridAdapter owner, int position) {
    this.owner = owner;
    this.position = position;
  }

  public static View.OnClickListener create(ImageGridAdapter owner, int position) {
    return new DeleteImageClickListener(owner, position);
  }

  @Override
  public void onClick(View view) {
    owner.removeImageAtIndex(position, view);
  }
}
