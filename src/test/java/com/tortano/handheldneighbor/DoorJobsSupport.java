package com.tortano.handheldneighbor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.yahlj.yiyao.R;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the open-door and community tests: the key list, pulls, dialogs and pickers. */
abstract class DoorJobsSupport extends AppTestSupport {

    /** xUtils drops a click within 300 ms of the last one: the next test's login click must not follow a tap at once. */
    @After
    public void letTheLastClickAge() throws InterruptedException {
        Thread.sleep(350);
    }

    /** The user has applied for room 1001 of 翠湖雅苑 earlier (the request C2 sends): its keys come with the room. */
    static void joinCuihu(MainActivity main) {
        boolean[] joined = {false};
        ServerApi.submitCommunity(main, "李师傅", "13800000002", "2", "21", "211", "2111",
                new Handler(Looper.getMainLooper(), msg -> joined[0] = msg.what == ServerApi.APPLY_COMMUNITY_REQUEST_SUCCESSFUL));
        waitFor(() -> joined[0]);
    }

    /** Pulls the list down past the threshold and lets go, as a finger does. */
    static void pull(View refreshLayout) {
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
        for (int[] m : moves) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        }
    }

    /** Pulls the open-door page's key list and waits until the keys are downloaded again. */
    static void refreshKeys(MainActivity main) {
        pull(main.findViewById(R.id.srl_keylist));
        waitFor(() -> !((com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout) main.findViewById(R.id.srl_keylist)).isRefreshing());
    }

    /** The key list's row (a view of item_keylist) for the key with this name, scrolled into sight; null if none. */
    static View keyRow(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.lv_key);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getCount(); i++) {
            Object key = list.getItemAtPosition(i);
            if (key instanceof MDVirtualKey && name.equals(((MDVirtualKey) key).name)) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** The text of the TextView with this id in a view, dialog or activity. */
    static String text(Object in, int id) {
        View view = in instanceof View ? ((View) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : ((android.app.Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Taps the key row with this name. */
    static void tapKey(MainActivity main, String name) throws InterruptedException {
        Thread.sleep(350); // xUtils drops a click that comes within 300 ms of the last one
        ListView list = main.findViewById(R.id.lv_key);
        View row = keyRow(main, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Turns a number picker to this value, as a finger does (the picker tells its listener). */
    static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Picks the option at this index in the options picker that shows now, and confirms it. */
    static void pickOption(int index) {
        ViewGroup root = (ViewGroup) ((ViewGroup) latestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) root.getChildAt(0);
        ((NumberPicker) root.getChildAt(1)).setValue(index);
        bar.getChildAt(1).performClick();
    }

    static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
