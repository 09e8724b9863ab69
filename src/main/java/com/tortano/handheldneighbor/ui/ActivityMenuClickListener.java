/*
 * Click handler that holds a MainActivity and one OtherMenuBean, made through the static create
 * factory. On each click it passes that bean and the clicked view to the activity's
 * onRepairerClick.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

import com.tortano.handheldneighbor.bean.OtherMenuBean;

final class ActivityMenuClickListener implements View.OnClickListener {
	private final MainActivity activity;
	private final OtherMenuBean bean;

	private ActivityMenuClickListener(MainActivity activity, OtherMenuBean bean) {
		this.activity = activity;
		this.bean = bean;
	}

	public static View.OnClickListener create(MainActivity activity, OtherMenuBean bean) {
		return new ActivityMenuClickListener(activity, bean);
	}

	@Override
	public void onClick(View view) {
		activity.onRepairerClick(bean, view);
	}
}
