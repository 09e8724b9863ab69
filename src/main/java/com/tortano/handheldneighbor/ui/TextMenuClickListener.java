/*
 * Click handler that pairs a MainActivity with a text fixed at create time. Every click calls the
 * activity's onUrlClick with that text and the clicked view.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;

final class TextMenuClickListener implements View.OnClickListener {
	private final MainActivity activity;
	private final String text;

	private TextMenuClickListener(MainActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	public static View.OnClickListener create(MainActivity activity, String text) {
		return new TextMenuClickListener(activity, text);
	}

	@Override
	public void onClick(View view) {
		activity.onUrlClick(text, view);
	}
}
