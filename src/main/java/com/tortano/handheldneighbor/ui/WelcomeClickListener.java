package com.tortano.handheldneighbor.ui;

import android.view.View;

/**
 * Forwards a click, with the clicked view, to handleClick on the WelcomeActivity it was
 * built with.
 */
final class WelcomeClickListener implements View.OnClickListener {
    private final WelcomeActivity welcomeActivity;

    private WelcomeClickListener(final WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }

    public static View.OnClickListener create(final WelcomeActivity welcomeActivity) {
        return new WelcomeClickListener(welcomeActivity);
    }

    @Override
    public void onClick(final View view) {
        this.welcomeActivity.handleClick(view);
    }
}
