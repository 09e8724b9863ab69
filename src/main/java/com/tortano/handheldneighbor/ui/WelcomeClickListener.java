package com.tortano.handheldneighbor.ui;

import android.view.View;

/**
 * Forwards a click, with the clicked view, to handleClick on the WelcomeActivity$2 instance it was
 * built with.
 */
final class WelcomeClickListener implements View.OnClickListener {
    private final WelcomeActivity$2 welcomeActivity;

    private WelcomeClickListener(final WelcomeActivity$2 welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }

    public static View.OnClickListener create(final WelcomeActivity$2 welcomeActivity) {
        return new WelcomeClickListener(welcomeActivity);
    }

    @Override
    public void onClick(final View view) {
        this.welcomeActivity.handleClick(view);
    }
}
