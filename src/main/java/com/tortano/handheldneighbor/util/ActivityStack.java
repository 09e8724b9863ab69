/*
 * Keeps one process-wide stack of open activities so that code can reach the top one, close one by
 * instance or by class, or close them all. pushActivity creates the shared stack on first use, so
 * it must run before any other method. Pushing an activity first finishes every older entry of the
 * same class, so only the newest activity of a class stays open.
 */
package com.tortano.handheldneighbor.util;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static Stack<Activity> activities;

    private static ActivityStack instance;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        synchronized (Object.class) {
            if (instance == null) {
                instance = new ActivityStack();
            }
        }

        return instance;
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
            activities.remove(activity);
        }
    }

    public void finishActivityByClass(Class<? extends Activity> cls) {
        Activity activity = null;
        for (int i = 0; i < activities.size(); i++) {
            Activity findActivity = activities.get(i);
            LogUtils.logWithObjectTag(this, findActivity.getClass().getName());
            // Matching is by class name and stops at the first hit from the bottom, so only the
            // oldest instance of that class is finished.
            if (findActivity.getClass().getName().equals(cls.getName())) {
                activity = findActivity;
                break;
            }
        }

        if (activity != null) {
            finishActivity(activity);
        }
    }

    public Activity getTopActivity() {
        if (!activities.empty()) {
            return activities.lastElement();
        }

        return null;
    }

    public void pushActivity(Activity activity) {
        synchronized (Activity.class) {
            if (activities == null) {
                activities = new Stack<Activity>();
            }
        }

        // Finished duplicates are not taken out here; they stay in the stack until removeActivity
        // or finishActivity removes them.
        for (int i = 0; i < activities.size(); i++) {
            Activity everyActivity = activities.get(i);
            if (everyActivity.getClass().equals(activity.getClass())) {
                everyActivity.finish();
            }
        }

        activities.add(activity);
    }

    public void finishAllActivities() {
        // The loop ends because each finishActivity call removes the current top, until
        // getTopActivity returns null.
        while (true) {
            Activity topActivity = getTopActivity();
            if (topActivity == null) {
                break;
            } else {
                finishActivity(topActivity);
            }
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
