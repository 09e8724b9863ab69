// Stand-in for hongyang's FlowLayout library (not to be had): gives TagFlowLayout one view per item
// and holds which items are selected.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> datas;
    final Set<Integer> selected = new HashSet<Integer>();
    TagFlowLayout layout;

    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void setSelectedList(int... positions) {
        Set<Integer> set = new HashSet<Integer>();
        for (int position : positions) {
            set.add(position);
        }
        setSelectedList(set);
    }

    // replaces the selection and shows it
    public void setSelectedList(Set<Integer> set) {
        selected.clear();
        selected.addAll(set);
        if (layout != null) {
            layout.showSelection();
        }
    }

    int getCount() {
        return datas.size();
    }

    View makeView(FlowLayout parent, int position) {
        return getView(parent, position, datas.get(position));
    }
}
