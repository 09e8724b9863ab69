// Stand-in for hongyang's FlowLayout library (not to be had): rows of tags from a TagAdapter; a tap
// selects or unselects a tag (at most max_select of them, no limit when it is not set; with 1 a tap
// moves the selection), shows it through View.setSelected, and tells the listener the selected
// positions.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.yahlj.yiyao.R;

import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {
    private final int maxSelect;
    private TagAdapter<?> adapter;
    private OnSelectListener listener;

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagFlowLayout);
        maxSelect = a.getInt(R.styleable.TagFlowLayout_max_select, -1);
        a.recycle();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.layout = this;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tag = adapter.makeView(this, i);
            tag.setOnClickListener(v -> onTagClick(position));
            addView(tag);
        }
        showSelection();
    }

    void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(adapter.selected.contains(i));
        }
    }

    private void onTagClick(int position) {
        Set<Integer> selected = adapter.selected;
        if (selected.contains(position)) {
            selected.remove(position);
        } else if (maxSelect == 1) {
            selected.clear();
            selected.add(position);
        } else if (maxSelect > 0 && selected.size() >= maxSelect) {
            return;
        } else {
            selected.add(position);
        }
        showSelection();
        if (listener != null) {
            listener.onSelected(new HashSet<Integer>(selected));
        }
    }

    // the select listener: gets the selected positions after each tap
    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }
}
