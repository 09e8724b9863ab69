package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

public abstract class BaseFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // 32 is SOFT_INPUT_ADJUST_RESIZE, so the window resizes when the keyboard opens.
        this.getActivity().getWindow().setSoftInputMode(32);
        return x.view().inject(this, inflater, container);
    }

    /**
     * Subclasses set up the host activity's title bar here.
     */
    public abstract void setupActionBar();
}
