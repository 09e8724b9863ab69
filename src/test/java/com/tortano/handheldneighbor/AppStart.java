/*
 * Starts the app from a plain main method by running the Launch test through JUnit and exiting
 * with 0 on success or 1 on failure. launch follows the launcher intent from screen to screen,
 * building each one under Robolectric. It gives each screen three seconds of main-looper time to
 * start the next, and stops at the first screen that starts nothing. It then prints that screen's
 * visible text and input fields depth-first.
 */
package com.tortano.handheldneighbor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: hands Launch to JUnit, which runs it under Robolectric (the host). Launch starts the
 * stand-in server, launches the manifest's launcher activity as a user does, follows it to the first
 * screen that stays, and prints what that screen shows.
 */
public class AppStart {
    public static void main(String[] args) {
        // Only Launch is run. Each failure's stack trace is printed before the exit code is set.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch extends AppTestSupport {
        @Test
        public void launch() {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Activity activity = null;
            // The loop ends when no activity was started or the next intent has no explicit
            // component. activity then holds the last screen built.
            while (intent != null && intent.getComponent() != null) {
                activity = startIntent(intent);
                // Three seconds of looper time let timed starts, such as a splash delay, fire
                // before the next intent is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("First screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        }

        @SuppressWarnings("unchecked")
        private static Activity startIntent(Intent intent) {
            try {
                // The component's class name is loaded and cast unchecked to an Activity class so
                // Robolectric can build it.
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                return Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void print(View view) {
            // A hidden view is skipped along with all of its children.
            if (!view.isShown()) return;
            // EditText is tested before TextView because it is a TextView too. It prints its hint
            // and text, even when empty, while plain TextViews print only non-empty text.
            if (view instanceof EditText) {
                System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
