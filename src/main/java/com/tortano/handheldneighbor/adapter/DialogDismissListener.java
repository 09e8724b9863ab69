package com.tortano.handheldneighbor.adapter;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
  /**
   * It holds no state, so one shared instance serves every dialog. Clicks go to the static
   * dismissDialog.
   */
  private static final DialogDismissListener INSTANCE = new DialogDismissListener();

  private DialogDismissListener() {
  }

  public static DialogInterface.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    PostsAdapter.dismissDialog(dialog, which);
  }
}
