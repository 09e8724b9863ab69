/*
 * Runs a one-line ticker over the community's top posts. setAutoScrollDate replaces the children
 * with one single-line, end-ellipsized TextView per post, each filling the flipper. Flipping
 * starts only when there are two or more posts, and each turn slides the new line in from below
 * while the old one leaves upward.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tortano.handheldneighbor.bean.TopPosts;

import java.util.List;

/**
 * One-line ticker of the community's top posts: each post's text in turn, scrolling up every few
 * seconds.
 */
public class TopPostListView extends ViewFlipper {

    public TopPostListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each post stays for 3000 ms.
        setFlipInterval(3000);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    private static Animation slide(float fromY, float toY) {
        // Moves in fractions of the view's own height over 500 ms: in from one height below (1 to
        // 0), out to one height above (0 to -1).
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        return animation;
    }

    public void setAutoScrollDate(List<TopPosts> posts) {
        // Stopping and clearing first lets repeated calls replace the list instead of adding to
        // it.
        stopFlipping();
        removeAllViews();
        // The list is iterated directly, so posts must not be null.
        for (TopPosts post : posts) {
            TextView text = new TextView(getContext());
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setText(post.content);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // A single post, or none, stays still.
        if (posts.size() > 1) {
            startFlipping();
        }
    }
}
