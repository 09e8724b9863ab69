/*
 * Click handler holding a ModifySignActivity, made via create, that sends each click and its view
 * to the activity's onBack.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class ModifySignClickListener implements View.OnClickListener {
	private final ModifySignActivity activity;

	private ModifySignClickListener(ModifySignActivity activity) {
		this.activity = activity;
	}

	public static View.OnClickListener create(ModifySignActivity activity) {
		return new ModifySignClickListener(activity);
	}

	@Override
	public void onClick(View view) {
		activity.onBack(view);
	}
}
