/*
 * Click listener with a single action on the Dialog passed to create; the tapped view is ignored,
 * so one instance can be attached to any button of that dialog.
 */
package com.tortano.handheldneighbor.ui;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the dialog given at creation.
 */
final class DismissDialogClickListener implements View.OnClickListener {
    private final Dialog dialog;

    private DismissDialogClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    public static View.OnClickListener create(Dialog dialog) {
        return new DismissDialogClickListener(dialog);
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
