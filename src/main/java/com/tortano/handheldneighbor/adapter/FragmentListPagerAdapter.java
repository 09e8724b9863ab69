package com.tortano.handheldneighbor.adapter;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends android.support.v4.b.u {

    ArrayList<android.support.v4.b.l> fragments = null;
    public FragmentListPagerAdapter(android.support.v4.b.q fm,ArrayList<android.support.v4.b.l> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public android.support.v4.b.l a(int index) {

        // Index must be within the list. The list passed in is held as is, so later changes to it
        // show here.
        return fragments.get(index);
    }

    @Override
    public int b() {

        // A null list throws here.
        return fragments.size();
    }

}
