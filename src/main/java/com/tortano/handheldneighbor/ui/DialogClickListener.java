/*
 * Click handler bound to one AlertDialog through create. Each click hands that dialog and the
 * clicked view to the static MainActivity.dismissDialog.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class DialogClickListener implements View.OnClickListener {
	private final android.support.v7.app.AlertDialog dialog;

	private DialogClickListener(android.support.v7.app.AlertDialog dialog) {
		this.dialog = dialog;
	}

	public static View.OnClickListener create(android.support.v7.app.AlertDialog dialog) {
		return new DialogClickListener(dialog);
	}

	@Override
	public void onClick(View view) {
		MainActivity.dismissDialog(dialog, view);
	}
}
