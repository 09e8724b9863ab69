/*
 * Click listener bound at creation to one Dialog and to LeShareUpdataInfoActivity: a tap calls
 * onBirthdayConfirmed with that dialog and the tapped view, so the activity receives the exact
 * dialog this listener was made for.
 */
package com.tortano.handheldneighbor.ui;

import android.app.Dialog;
import android.view.View;

final class DialogActionClickListener implements View.OnClickListener {
    private final LeShareUpdataInfoActivity activity;
    private final Dialog dialog;

    private DialogActionClickListener(LeShareUpdataInfoActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public static View.OnClickListener create(LeShareUpdataInfoActivity activity, Dialog dialog) {
        return new DialogActionClickListener(activity, dialog);
    }

    @Override
    public void onClick(View view) {
        activity.onBirthdayConfirmed(dialog, view);
    }
}
