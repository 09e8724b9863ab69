/*
 * Caches child views per parent in a SparseArray kept in the parent's tag, so findViewById runs
 * once per id. The parent's tag must hold nothing else, or the cast fails.
 */
package com.tortano.handheldneighbor.util;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View parentView, int viewId) {
        SparseArray<View> viewSparseArray = (SparseArray<View>) parentView.getTag();
        if (viewSparseArray == null) {
            viewSparseArray = new SparseArray<View>();
            parentView.setTag(viewSparseArray);
        }

        View childView = viewSparseArray.get(viewId);
        if (childView == null) {
            childView = parentView.findViewById(viewId);
            viewSparseArray.put(viewId, childView);
        }

        return (T) childView;
    }
}
