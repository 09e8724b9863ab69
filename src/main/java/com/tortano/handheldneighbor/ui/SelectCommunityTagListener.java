/*
 * Selection listener for a TagFlowLayout. Each time the selection changes, it passes the list and
 * TagAdapter given to create, plus the set the layout reports, to onMyCommunitySelected on
 * SelectCommunityActivity.
 */
package com.tortano.handheldneighbor.ui;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Set;

final class SelectCommunityTagListener implements TagFlowLayout.OnSelectListener {
    private final SelectCommunityActivity activity;
    private final ArrayList list;
    /**
     * Kept so onMyCommunitySelected can work with the same adapter that fills the tag layout.
     */
    private final TagAdapter tagAdapter;

    private SelectCommunityTagListener(final SelectCommunityActivity activity, final ArrayList list, final TagAdapter tagAdapter) {
        this.activity = activity;
        this.list = list;
        this.tagAdapter = tagAdapter;
    }

    public static TagFlowLayout.OnSelectListener create(final SelectCommunityActivity activity, final ArrayList list, final TagAdapter tagAdapter) {
        return new SelectCommunityTagListener(activity, list, tagAdapter);
    }

    @Override
    public void onSelected(final Set set) {
        this.activity.onMyCommunitySelected(this.list, this.tagAdapter, set);
    }
}
