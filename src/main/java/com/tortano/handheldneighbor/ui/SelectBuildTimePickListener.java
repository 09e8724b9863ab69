package com.tortano.handheldneighbor.ui;

import android.widget.TextView;

import java.util.ArrayList;

/**
 * Captures the two option lists, the target TextView and the index when it is created.
 */
final class SelectBuildTimePickListener implements com.airsaid.pickerviewlibrary.OptionsPickerView.OnOptionsSelectListener {
    private final SelectBuildActivity activity;
    private final ArrayList firstList;
    private final int index;
    private final ArrayList secondList;
    private final TextView view;

    private SelectBuildTimePickListener(final SelectBuildActivity activity, final ArrayList firstList, final ArrayList secondList, final TextView view, final int index) {
        this.activity = activity;
        this.firstList = firstList;
        this.secondList = secondList;
        this.view = view;
        this.index = index;
    }

    public static com.airsaid.pickerviewlibrary.OptionsPickerView.OnOptionsSelectListener create(final SelectBuildActivity activity, final ArrayList firstList, final ArrayList secondList, final TextView view, final int index) {
        return new SelectBuildTimePickListener(activity, firstList, secondList, view, index);
    }

    @Override
    public void onOptionsSelect(final int option1, final int option2, final int option3) {
        // The three picked positions are passed with the captured values to onOptionSelected, and
        // nothing is kept between calls.
        this.activity.onOptionSelected(this.firstList, this.secondList, this.view, this.index, option1, option2, option3);
    }
}
