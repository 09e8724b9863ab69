/*
 * Builds an ad banner pager with one ImageView page per ad. setAdapterRec builds the pages, binds
 * each image through xUtils, wires the tap action and installs a fresh adapter. A self-reposting
 * Runnable then advances one page every INTERVAL. That Runnable is cancelled before each rebuild
 * and on detach, and restarted on attach, so at most one chain is pending. Auto-scroll runs only
 * when there are two or more pages.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.ui.WebActivity;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad banner: one page per ad showing its image, turning to the next page every few seconds
 * while it is on screen and has more than one ad.
 */
public class ScrollViewPager extends ViewPager {
    /**
     * Delay in milliseconds before the first turn and between later turns.
     */
    private static final long INTERVAL = 4000;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // The modulo wraps the last page back to the first: with 3 ads, page 2 goes to (2+1)%3
            // = 0. Reposting itself keeps the loop going until removeCallbacks stops it.
            setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            postDelayed(this, INTERVAL);
        }
    };

    public ScrollViewPager(Context context) {
        super(context);
    }

    /** Shows the given ads; null or an empty list clears the banner. */
    public void setAdapterRec(List<ADbean> ads) {
        // Cancels any pending turn before the pages change, so the old chain does not keep running
        // next to the new one.
        removeCallbacks(autoScroll);
        List<ImageView> pages = new ArrayList<>();
        if (ads != null) {
            for (ADbean ad : ads) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                x.image().bind(image, ad.image_url);
                // a tap opens the ad and counts the click
                image.setOnClickListener(v -> {
                    getContext().startActivity(new Intent(getContext(), WebActivity.class).putExtra("url", ad.url));
                    ServerApi.updateAdClickCount(getContext(), MyApplication.currentCommunityId, ad.resoure_id, ad.strategy_id);
                });
                pages.add(image);
            }
        }
        // A null or empty list gives an adapter with count 0, and startAutoScroll then posts
        // nothing.
        setAdapter(new AdPagerAdapter(pages));
        startAutoScroll();
    }

    private void startAutoScroll() {
        // Requiring more than one page keeps a single ad still and keeps run() from taking a
        // modulo of zero.
        if (getAdapter() != null && getAdapter().getCount() > 1) {
            postDelayed(autoScroll, INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first makes sure a reattach never leaves two chains posted.
        removeCallbacks(autoScroll);
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the turning while the banner is off screen.
        removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }

    /**
     * Holds the prebuilt page views, and each view also serves as the key object for its position.
     */
    private static class AdPagerAdapter extends PagerAdapter {
        private final List<ImageView> pages;

        AdPagerAdapter(List<ImageView> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same ImageView is returned as the key, so isViewFromObject can match by
            // identity.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
