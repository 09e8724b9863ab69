/*
 * Click handler holding a ModifySignActivity, made via create, that sends each click along with
 * the clicked view to the activity's submit method.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class ModifySignDelegateClickListener implements View.OnClickListener {
	private final ModifySignActivity activity;

	private ModifySignDelegateClickListener(ModifySignActivity activity) {
		this.activity = activity;
	}

	public static View.OnClickListener create(ModifySignActivity activity) {
		return new ModifySignDelegateClickListener(activity);
	}

	@Override
	public void onClick(View view) {
		activity.submit(view);
	}
}
