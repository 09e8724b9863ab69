/*
 * When headers exist, wraps the caller's adapter in HeaderAdapter, which shifts every item
 * position by the number of headers times the number of columns. addHeaderView stores each header
 * in a full-width frame, and onMeasure feeds the measured column count into the wrapper. getView
 * returns the frame for the first cell of a header row and an invisible filler of the same height
 * for each other cell.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header rows. Each header fills a whole row, which takes numColumns adapter
 * positions (the header, then empty cells), so the first item comes after them. Header cells
 * are disabled and never reach the item click listener.
 */
public class HeaderGridView extends GridView {
    private final List<View> headers = new ArrayList<>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a header row; call before setAdapter. */
    public void addHeaderView(View view) {
        // Forcing the frame's width to the grid's inner width, padding excluded, makes the header
        // span the whole row instead of one column.
        FrameLayout row = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        row.addView(view);
        headers.add(row);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers the adapter passes through unchanged, so positions are the caller's own.
        super.setAdapter(headers.isEmpty() ? adapter : new HeaderAdapter(adapter));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is settled only by measuring, so it is passed to the wrapper here.
        if (getAdapter() instanceof HeaderAdapter) {
            ((HeaderAdapter) getAdapter()).setNumColumns(getNumColumns());
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        /**
         * Clamped to at least 1 so that headerCells and the division in getView never work with
         * zero or a negative count before onMeasure reports the real one.
         */
        private int numColumns = Math.max(1, getNumColumns());

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void setNumColumns(int columns) {
            // Ignores counts that are not positive or have not changed. A real change moves every
            // item, so the grid is told to redraw: with one header, going from 2 to 3 columns
            // moves item 0 from position 2 to position 3.
            if (columns > 0 && columns != numColumns) {
                numColumns = columns;
                notifyDataSetChanged();
            }
        }

        private int headerCells() {
            return headers.size() * numColumns;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header and filler cells are disabled. Item cells ask the inner adapter, with the
            // position shifted back.
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // ITEM_VIEW_TYPE_IGNORE keeps the grid from recycling header cells, which are built
            // here rather than from convertView.
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // Example with 2 headers and 3 columns: headerCells is 6, position 3 maps to header 1
            // and returns its frame, position 4 gets a filler, and position 6 is item 0 of the
            // inner adapter.
            final View row = headers.get(position / numColumns);
            if (position % numColumns == 0) {
                return row;
            }
            // The other cells of a header row are empty and as tall as the header.
            View filler = new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), row.getMeasuredHeight());
                }
            };
            filler.setVisibility(INVISIBLE);
            return filler;
        }
    }
}
