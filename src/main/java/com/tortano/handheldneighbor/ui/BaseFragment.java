package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.xutils.x;

public abstract class BaseFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The window pans when the keyboard opens, so the focused input stays in view.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return x.view().inject(this, inflater, container);
    }

    /**
     * Subclasses set up the host activity's title bar here.
     */
    public abstract void setupActionBar();
}
