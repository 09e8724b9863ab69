/*
 * Builds a layout that lets one scrollable child be dragged down to refresh or up to load more.
 * Touch handling goes from onInterceptTouchEvent and onTouchEvent through startDrag, which picks a
 * mode, then through drag, which sets offset and reports progress, and ends in release, which
 * decides whether the refresh or load fires. onLayout reads the shared mode, offset, refreshing
 * and loading state to place the child, with the header directly above it and the footer directly
 * below. Header and footer measure to their own height at full width. No new gesture begins while
 * a refresh or load is showing.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Wraps one scrollable child (declared in XML). Pulling down while the child is at its top shows
 * the header and, when released past the threshold, starts a refresh; pushing up while the child
 * is at its end shows the footer and, when released past the threshold, starts loading more.
 * setRefreshing/setLoading from code only show or hide the header/footer, without callbacks.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {
    /**
     * Gesture state: MODE_NONE when no drag is in progress, MODE_PULL for a downward drag toward
     * refresh, MODE_PUSH for an upward drag toward loading.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_PULL = 1;
    private static final int MODE_PUSH = 2;

    private View target;
    private View headerView;
    private View footerView;
    private OnPullRefreshListener pullRefreshListener;
    private OnPushLoadingListener pushLoadingListener;
    private boolean refreshing;
    private boolean loading;
    private final int touchSlop;
    /**
     * 50 dp in pixels, the smallest threshold: at density 3 this is 150 px.
     */
    private final int minDistance;
    private float downY;
    private int mode = MODE_NONE;
    /** Drag offset of the child in px while a gesture is under way: down is positive. */
    private int offset;
    /**
     * Whether the latest drag step reached the threshold. Enable callbacks fire only when this
     * flips, and release uses it to decide whether to fire.
     */
    private boolean pastThreshold;

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minDistance = (int) (50 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child from XML must come first. Header and footer are added later through addView,
        // so they follow it.
        target = getChildAt(0);
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        pullRefreshListener = listener;
    }

    public void setOnPushLoadingListener(OnPushLoadingListener listener) {
        pushLoadingListener = listener;
    }

    public void setHeaderView(View view) {
        removeView(headerView);
        headerView = view;
        addView(view);
    }

    public void setFooterView(View view) {
        removeView(footerView);
        footerView = view;
        addView(view);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        requestLayout();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        // The child is sized exactly to this layout, while header and footer get unspecified
        // height and take their natural height.
        target.measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (headerView != null) {
            headerView.measure(width, unspecified);
        }
        if (footerView != null) {
            footerView.measure(width, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // During a drag the child follows offset. At rest it is moved down by the header height
        // while refreshing, or up by the footer height while loading. Example: with a 120 px
        // footer and loading set, top = -120, so the footer fills the bottom 120 px.
        int top = offset;
        if (mode == MODE_NONE) {
            top = refreshing ? heightOf(headerView) : loading ? -heightOf(footerView) : 0;
        }
        target.layout(0, top, width, top + height);
        if (headerView != null) {
            headerView.layout(0, top - headerView.getMeasuredHeight(), width, top);
        }
        if (footerView != null) {
            footerView.layout(0, top + height, width, top + height + footerView.getMeasuredHeight());
        }
    }

    private int heightOf(View view) {
        return view == null ? 0 : view.getMeasuredHeight();
    }

    /** How far a pull or push must go before a release starts the refresh or the loading. */
    private int threshold(View view) {
        // Example: minDistance 150 and a 200 px header give 200, while a 90 px header gives 150.
        return Math.max(minDistance, heightOf(view));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                startDrag(ev.getY() - downY);
                break;
        }
        // Once a drag mode is chosen, the rest of the gesture is taken from the child.
        return mode != MODE_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // The mode may already be set by onInterceptTouchEvent; if not, the drag can still
                // begin here.
                if (mode == MODE_NONE) {
                    startDrag(dy);
                }
                if (mode != MODE_NONE) {
                    drag(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        return true;
    }

    private void startDrag(float dy) {
        if (refreshing || loading) {
            return;
        }
        // A pull needs a listener and a child at its top. A push needs a listener and a child at
        // its end. Example with a 24 px slop: dy=30 starts a pull, and dy=-30 starts a push.
        if (dy > touchSlop && pullRefreshListener != null && !target.canScrollVertically(-1)) {
            mode = MODE_PULL;
        } else if (dy < -touchSlop && pushLoadingListener != null && !target.canScrollVertically(1)) {
            mode = MODE_PUSH;
        } else {
            return;
        }
        // Offset and threshold state reset only when a new mode begins, not on every move.
        offset = 0;
        pastThreshold = false;
    }

    private void drag(float dy) {
        boolean enable;
        if (mode == MODE_PULL) {
            // The child moves half the finger's travel, and the offset never goes negative: dy=400
            // gives offset 200, and moving back above the start gives 0.
            offset = Math.max(0, (int) (dy / 2));
            pullRefreshListener.onPullDistance(offset);
            enable = offset >= threshold(headerView);
            if (enable != pastThreshold) {
                pullRefreshListener.onPullEnable(enable);
            }
        } else {
            offset = Math.min(0, (int) (dy / 2));
            pushLoadingListener.onPushDistance(-offset);
            enable = -offset >= threshold(footerView);
            if (enable != pastThreshold) {
                pushLoadingListener.onPushEnable(enable);
            }
        }
        pastThreshold = enable;
        requestLayout();
    }

    private void release() {
        // The mode is captured and reset before setRefreshing or setLoading asks for layout, so
        // onLayout uses the at-rest branch and holds the header or footer open.
        int released = mode;
        mode = MODE_NONE;
        offset = 0;
        if (released == MODE_PULL && pastThreshold) {
            setRefreshing(true);
            pullRefreshListener.onRefresh();
        } else if (released == MODE_PUSH && pastThreshold) {
            setLoading(true);
            pushLoadingListener.loadMore();
        } else {
            // Below threshold, or a release with no drag at all, just lays the child back at rest.
            requestLayout();
        }
        pastThreshold = false;
    }

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadingListener {
        void loadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }
}
