/*
 * Click handler that captures a MainActivity, one TopMsgBean and an AlertDialog at create time. On
 * each click it passes all three, plus the clicked view, to onMessageDetailClick.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

import com.tortano.handheldneighbor.bean.TopMsgBean;

final class TopMsgClickListener implements View.OnClickListener {
	private final MainActivity activity;
	private final TopMsgBean bean;
	private final android.support.v7.app.AlertDialog dialog;

	private TopMsgClickListener(MainActivity activity, TopMsgBean bean, android.support.v7.app.AlertDialog dialog) {
		this.activity = activity;
		this.bean = bean;
		this.dialog = dialog;
	}

	public static View.OnClickListener create(MainActivity activity, TopMsgBean bean, android.support.v7.app.AlertDialog dialog) {
		return new TopMsgClickListener(activity, bean, dialog);
	}

	@Override
	public void onClick(View view) {
		// The dialog is not dismissed here; it is only passed on to onMessageDetailClick.
		activity.onMessageDetailClick(bean, dialog, view);
	}
}
