/*
 * Feeds a ViewPager from a fixed list of support fragments: the page count is the list size and
 * page i is fragments.get(i), so the list needs one entry per page.
 */
package com.tortano.handheldneighbor.adapter;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    ArrayList<android.support.v4.app.Fragment> fragments = null;
    public FragmentListPagerAdapter(android.support.v4.app.FragmentManager fm,ArrayList<android.support.v4.app.Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int index) {

        return fragments.get(index);
    }

    @Override
    public int getCount() {

        return fragments.size();
    }

}
