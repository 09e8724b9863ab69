/*
 * Options-picker listener for SelectBuildActivity. When the picker reports a choice, it hands the
 * stored lists, text view and index to onOptionSelected with the three selected positions. One
 * activity method can therefore fill different fields, depending on what each listener was built
 * with.
 */
package com.tortano.handheldneighbor.ui;

import android.widget.TextView;

import java.util.ArrayList;

/**
 * Captures the option names and ids, the target TextView and the index when it is created.
 */
final class SelectBuildTimePickListener implements com.airsaid.pickerviewlibrary.OptionsPickerView.OnOptionsSelectListener {
    private final SelectBuildActivity activity;
    private final ArrayList names;
    private final int index;
    private final ArrayList ids;
    private final TextView view;

    private SelectBuildTimePickListener(final SelectBuildActivity activity, final ArrayList names, final ArrayList ids, final TextView view, final int index) {
        this.activity = activity;
        this.names = names;
        this.ids = ids;
        this.view = view;
        this.index = index;
    }

    public static com.airsaid.pickerviewlibrary.OptionsPickerView.OnOptionsSelectListener create(final SelectBuildActivity activity, final ArrayList names, final ArrayList ids, final TextView view, final int index) {
        return new SelectBuildTimePickListener(activity, names, ids, view, index);
    }

    /**
     * The three positions come straight from the picker. Nothing here checks them against the
     * sizes of names or ids; that is left to onOptionSelected.
     */
    @Override
    public void onOptionsSelect(final int option1, final int option2, final int option3) {
        this.activity.onOptionSelected(this.names, this.ids, this.view, this.index, option1, option2, option3);
    }
}
