package com.tortano.handheldneighbor;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.yahlj.yiyao.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the open-door and community tests: the key list, pulls, dialogs and pickers. */
abstract class DoorJobsSupport extends AppTestSupport {

    /** The door and shake sounds (MediaPlayer.create gives null on the host without media info). */
    static void registerSounds() {
        for (int raw : new int[]{R.raw.door, R.raw.shake}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.yahlj.yiyao/" + raw),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    /** The property office binds the logged-in user to room 1001 of 翠湖雅苑 (as an earlier application would). */
    static void joinCuihu() throws Exception {
        JSONObject q = new JSONObject().put("apiId", RuntimeEnvironment.getApplication().getString(R.string.url_submit_community_v2))
                .put("userid", MyApplication.userResponse.bizobj.userid).put("token", MyApplication.userResponse.bizobj.token)
                .put("communityid", "2").put("cbuildingid", "21").put("installunitid", "211").put("roomId", "2111")
                .put("uname", "李师傅").put("comm", MyApplication.userResponse.bizobj.tel);
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + server.port + "/service/ldo").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("requestjson=" + URLEncoder.encode(q.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        InputStream in = http.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        JSONObject reply = new JSONObject(out.toString("UTF-8"));
        if (!"0".equals(reply.getJSONObject("status").getString("err_code"))) {
            throw new AssertionError(reply.toString());
        }
    }

    /** Pulls the list down past the threshold and lets go, as a finger does. */
    static void pull(View refreshLayout) {
        long t = SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 700, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 700, 0));
    }

    /** Pulls the open-door page's key list and waits until the keys are downloaded again. */
    static void refreshKeys(MainActivity main) {
        pull(main.findViewById(R.id.srl_keylist));
        waitFor(() -> !((com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout) main.findViewById(R.id.srl_keylist)).isRefreshing());
    }

    /** The key list's row (a view of item_keylist) for the key with this name, scrolled into sight; null if none. */
    static View keyRow(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.lv_key);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getCount(); i++) {
            Object key = list.getItemAtPosition(i);
            if (key instanceof MDVirtualKey && name.equals(((MDVirtualKey) key).name)) {
                list.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the key row with this name. */
    static void tapKey(MainActivity main, String name) throws InterruptedException {
        Thread.sleep(350); // xUtils drops a click that comes within 300 ms of the last one
        ListView list = main.findViewById(R.id.lv_key);
        View row = keyRow(main, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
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
