/*
 * Adds load-more to a pull-to-refresh layout around a ListView. Every touch event goes first to
 * the normal SwipeRefreshLayout handling, and the gesture is then checked on release. A load
 * starts on a release that is an upward swipe beyond the touch slop and leaves the list unable to
 * scroll further down, but only when a listener is set and no refresh or load is running.
 * setLoading(true) shows the progress footer, and the owner calls setLoading(false) to remove it.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * SwipeRefreshLayout around a ListView that also loads more: an upward swipe that leaves the list
 * at its end shows a progress footer and calls OnLoadListener.onLoad().
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Minimum upward travel in pixels, from the platform's scaled touch slop, before a release
     * counts as a load swipe.
     */
    private final int touchSlop;
    private ListView listView;
    private ProgressBar footer;
    private OnLoadListener onLoadListener;
    private boolean loading;
    private float downY;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If several children are ListViews, the last one found wins.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ListView) {
                listView = (ListView) getChildAt(i);
            }
        }
        footer = new ProgressBar(getContext());
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            listView.addFooterView(footer);
        } else {
            listView.removeFooterView(footer);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The result of super is returned unchanged, so refresh and child scrolling behave as in
        // SwipeRefreshLayout.
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downY - ev.getY() > touchSlop
                && onLoadListener != null && !loading && !isRefreshing() && !listView.canScrollVertically(1)) {
            setLoading(true);
            onLoadListener.onLoad();
        }
        return handled;
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
