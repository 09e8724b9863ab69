/*
 * Item-click listener for the community popup list: it keeps the JSONArray the list's adapter was
 * built from and passes it, with the click's parent, view, position and id, to
 * ShareFragment.onCommunitySelected. Because the popup list has no header rows, the position
 * indexes that array directly.
 */
package com.tortano.handheldneighbor.ui;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;

final class CommunityItemClickListener implements AdapterView.OnItemClickListener {
    private final ShareFragment fragment;
    private final JSONArray array;

    private CommunityItemClickListener(ShareFragment fragment, JSONArray array) {
        this.fragment = fragment;
        this.array = array;
    }

    public static AdapterView.OnItemClickListener create(ShareFragment fragment, JSONArray array) {
        return new CommunityItemClickListener(fragment, array);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        fragment.onCommunitySelected(array, parent, view, position, id);
    }
}
