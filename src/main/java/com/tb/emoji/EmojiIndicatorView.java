/*
 * Draws a centred horizontal row of dot images, one per page. initIndicator builds the row with
 * the first dot selected, and switchIndicator moves the selection from one dot to another.
 */
package com.tb.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yahlj.yiyao.R;

/**
 * A row of dots, one per emoji page; the dot of the current page is selected.
 */
public class EmojiIndicatorView extends LinearLayout {

    public EmojiIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Clears earlier dots first, so calling it again rebuilds the row. Each dot gets 4 dp on both
     * sides, which leaves 8 dp between neighbours.
     */
    public void initIndicator(int count) {
        removeAllViews();
        int margin = EmojiUtil.dpToPx(getContext(), 4);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(i == 0 ? R.drawable.emoji_dot_selected : R.drawable.emoji_dot_normal);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
        }
    }

    /**
     * Both indexes must name dots that exist from the last initIndicator call.
     */
    public void switchIndicator(int from, int to) {
        ((ImageView) getChildAt(from)).setImageResource(R.drawable.emoji_dot_normal);
        ((ImageView) getChildAt(to)).setImageResource(R.drawable.emoji_dot_selected);
    }
}
