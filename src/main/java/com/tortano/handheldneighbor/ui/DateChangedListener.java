/*
 * Date-picker listener that forwards each date change, with the picker and its year, zero-based
 * month and day of month, to LeShareUpdataInfoActivity.setBirthdayDate; it keeps no state of its
 * own.
 */
package com.tortano.handheldneighbor.ui;

import android.widget.DatePicker;

final class DateChangedListener implements DatePicker.OnDateChangedListener {
    private final LeShareUpdataInfoActivity activity;

    private DateChangedListener(LeShareUpdataInfoActivity activity) {
        this.activity = activity;
    }

    public static DatePicker.OnDateChangedListener create(LeShareUpdataInfoActivity activity) {
        return new DateChangedListener(activity);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        activity.setBirthdayDate(view, year, monthOfYear, dayOfMonth);
    }
}
