package com.tortano.handheldneighbor.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Captures the two lists when it is created, so a click reports the lists that existed then.
 */
final class SelectCommunityItemClickListener implements AdapterView.OnItemClickListener {
    private final SelectCommunityActivity activity;
    private final ArrayList firstList;
    private final ArrayList secondList;

    private SelectCommunityItemClickListener(final SelectCommunityActivity activity, final ArrayList firstList, final ArrayList secondList) {
        this.activity = activity;
        this.firstList = firstList;
        this.secondList = secondList;
    }

    public static AdapterView.OnItemClickListener create(final SelectCommunityActivity activity, final ArrayList firstList, final ArrayList secondList) {
        return new SelectCommunityItemClickListener(activity, firstList, secondList);
    }

    @Override
    public void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
        // Passes the lists and all four click arguments unchanged to onCommunityItemClick.
        this.activity.onCommunityItemClick(this.firstList, this.secondList, adapterView, view, position, id);
    }
}
