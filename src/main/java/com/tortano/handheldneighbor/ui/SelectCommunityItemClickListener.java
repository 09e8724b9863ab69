/*
 * List-item listener for SelectCommunityActivity. Each item click sends the id and name lists
 * given to create, plus the adapter view, row view, position and row id, to onCommunityItemClick.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class SelectCommunityItemClickListener implements AdapterView.OnItemClickListener {
    private final SelectCommunityActivity activity;
    /**
     * The two lists are passed to onCommunityItemClick in the order create receives them, ids
     * before names. They are the same list objects the caller supplied.
     */
    private final ArrayList ids;
    private final ArrayList names;

    private SelectCommunityItemClickListener(final SelectCommunityActivity activity, final ArrayList ids, final ArrayList names) {
        this.activity = activity;
        this.ids = ids;
        this.names = names;
    }

    public static AdapterView.OnItemClickListener create(final SelectCommunityActivity activity, final ArrayList ids, final ArrayList names) {
        return new SelectCommunityItemClickListener(activity, ids, names);
    }

    @Override
    public void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
        this.activity.onCommunityItemClick(this.ids, this.names, adapterView, view, position, id);
    }
}
