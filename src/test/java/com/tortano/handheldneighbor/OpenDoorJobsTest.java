/*
 * Covers opening doors with virtual keys: the key list and its validity, opening by tap, by shake
 * and in debug mode, keys that run out, the surprise link, banners and top posts, renaming and
 * sharing a key, door records, and checking a shared key's URL. Most tests log in, act on a key
 * row found by its name and then read the newest result dialog together with the newest row stored
 * in the local database. assertResult ties the two together: the shown lock-state image and the
 * newest record's lock name, result and uploaded flag. Sounds are registered before each test so
 * that the fragment's media players can be created.
 */
package com.tortano.handheldneighbor;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.SurprisedBean;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.OpenDoorFragment;
import com.tortano.handheldneighbor.ui.OpenDoorRecordActivity;
import com.tortano.handheldneighbor.ui.WebActivity;
import com.tortano.handheldneighbor.util.DebugStats;
import com.tortano.handheldneighbor.view.ScrollViewPager;
import com.yahlj.yiyao.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorJobsTest extends DoorJobsSupport {
    /**
     * The 24L makes the product a long: 365 days are 31,536,000,000 ms, which would overflow an
     * int.
     */
    private static String day(int fromToday) {
        return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(System.currentTimeMillis() + fromToday * 24L * 3600 * 1000));
    }

    @Before
    public void sounds() { // MediaPlayer.create gives null on the host without media info
        for (int raw : new int[]{R.raw.door, R.raw.shake}) {
            // Each raw sound is registered under its android.resource URI, with a 300 ms duration
            // and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.yahlj.yiyao/" + raw), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    /** C3: keys with community and validity; a pull downloads them again. */
    @Test
    public void keyListShowsEachKeysValidity() {
        MainActivity main = login("13800000001", "123456");
        View gate = keyRow(main, "阳光花园东门");
        assertEquals("阳光花园", text(gate, R.id.tv_community_name));
        // The gate key's row shows its end date one year from today, while the unit door's row
        // shows the days left.
        assertEquals(day(365), text(gate, R.id.tv_date));
        assertEquals("还剩2天", text(keyRow(main, "1号楼单元门"), R.id.tv_date));
        refreshKeys(main);
        assertEquals("还剩2天", text(keyRow(main, "1号楼单元门"), R.id.tv_date));
        // An enabled background marks a row whose key can still be used.
        assertTrue(keyRow(main, "阳光花园东门").findViewById(R.id.ll_bg).isEnabled());
    }

    /** C4: a tap opens the door: lock name shown, a record saved, marked uploaded after the reply; the next open releases the last sound. */
    @Test
    public void tapOpensTheDoor() throws Exception {
        MainActivity main = login("13800000001", "123456");
        tapKey(main, "阳光花园东门");
        assertEquals("阳光花园东门", text(assertResult(true, "阳光花园东门"), R.id.tv_lock_name));
        // The fragment's private player field is read by reflection after the first open, so the
        // second open can be shown to end that same player.
        Field player = OpenDoorFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        // get() throws if no OpenDoorFragment is attached, which fails the test.
        MediaPlayer doorSound = (MediaPlayer) player.get(main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof OpenDoorFragment).findFirst().get());
        tapKey(main, "阳光花园东门");
        assertResult(true, "阳光花园东门");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(doorSound).getState()); // the next open's sound released it
    }

    /** C4 in debug mode (a third list header): the tapped key opens; an empty test count runs no more, a count retries that key. */
    @Test
    public void debugModeOpensTheTappedKey() throws Exception {
        // The flag is static, so the finally block resets it and later tests do not run in debug
        // mode.
        DebugStats.debugFlag = true;
        try {
            MainActivity main = login("13800000001", "123456");
            tapKey(main, "阳光花园东门");
            assertResult(true, "阳光花园东门");
            ((EditText) main.findViewById(R.id.debug_test_count)).setText("3");
            tapKey(main, "阳光花园东门");
            assertResult(true, "阳光花园东门");
            // The newest record id is noted so that a retry is seen as a new record.
            long before = newestRecord().record_id;
            // Six seconds of main-looper time let the counted retry run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            waitFor(() -> newestRecord().record_id != before);
            assertResult(true, "阳光花园东门");
        } finally {
            DebugStats.debugFlag = false;
        }
    }

    /** C4 failure, C9 refusal, C3 disabled row: a key that runs out while it is listed. */
    @Test
    public void aKeyThatRunsOutIsRefused() throws Exception {
        MainActivity main = login("13800000002", "123456");
        // The joined time is taken after the join so the sleep below cannot end too early.
        joinCuihu(main); // brings 装修临时门, valid for 8.64 s from now
        long joined = System.currentTimeMillis();
        refreshKeys(main);
        assertTrue(keyRow(main, "装修临时门").findViewById(R.id.ll_bg).isEnabled());
        // Sleeping until 8.7 s after the join passes the 8.64 s validity; Math.max keeps the
        // argument from going negative.
        Thread.sleep(Math.max(0, joined + 8700 - System.currentTimeMillis()));
        tapKey(main, "装修临时门");
        Dialog result = assertResult(false, "装修临时门");
        // A failed open hides the lock name.
        assertEquals(View.GONE, result.findViewById(R.id.tv_lock_name).getVisibility());
        more(main, "装修临时门", R.id.tv_pop_share);
        assertEquals("钥匙已失效", lastToast());
        // Sharing a key that has run out shows only a toast; no new dialog replaces the result.
        assertSame(result, latestDialog());
        refreshKeys(main);
        View row = keyRow(main, "装修临时门");
        assertFalse(row.findViewById(R.id.ll_bg).isEnabled());
        // After a pull, both the row and its more button are disabled, so a tap opens nothing.
        assertFalse(row.findViewById(R.id.ll_key_show).isEnabled());
        tapKey(main, "装修临时门");
        assertSame(result, latestDialog());
    }

    /** C5: a shake on the open-door page vibrates and opens the first valid key; on another page nothing. */
    @Test
    public void shakingOpensTheFirstValidKey() throws Exception {
        MainActivity main = login("13800000001", "123456");
        shake();
        // The shake makes the phone vibrate for 300 ms before the key opens.
        assertEquals(300, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
        // The unit door is the first valid key, which is why it opens rather than the gate.
        Dialog result = assertResult(true, "1号楼单元门");
        Thread.sleep(350);
        // On the life-service page a shake opens nothing, so the latest dialog is still the
        // earlier result.
        main.findViewById(R.id.iv_lifeservice).performClick();
        shake();
        assertSame(result, latestDialog());
    }

    /** C6: the surprise in the waiting dialog opens its link with token, key and open status filled. */
    @Test
    public void surpriseOpensItsLink() throws Exception {
        MainActivity main = login("13800000001", "123456");
        // A surprise must be stored before the tap, so the waiting dialog has content to click.
        waitFor(() -> newest(SurprisedBean.class) != null);
        tapKey(main, "阳光花园东门");
        latestDialog().findViewById(R.id.iv_content).performClick();
        Intent web = nextStarted(main);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The URL carries the current login's token, any numeric key id and open_status 3; the URL
        // itself is the failure message.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").matches("http://localhost:\\d+/surprise\\.do\\?token="
                + MyApplication.userResponse.bizobj.token + "&key_id=\\d+&open_status=3"));
    }

    /** C7: after an opening, banners and top posts show; a banner tap opens the ad and counts the click. */
    @Test
    public void bannersAndTopPosts() throws Exception {
        MainActivity main = login("13800000001", "123456");
        tapKey(main, "阳光花园东门");
        ListView list = main.findViewById(R.id.lv_key);
        // The banner pager is the key list's first header view.
        ScrollViewPager banner = (ScrollViewPager) shadowOf(list).getHeaderViews().get(0);
        ViewGroup ticker = main.findViewById(R.id.lv_top_posts);
        // Both banner pages and both ticker posts arrive asynchronously after an opening.
        waitFor(() -> banner.getAdapter().getCount() == 2 && ticker.getChildCount() == 2);
        assertEquals("本周六上午物业开展消防演练", ((TextView) ticker.getChildAt(0)).getText().toString());
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame: the list lays out its header
        // a later banner reply may have just replaced the pager's adapter: measuring makes its pages again
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The click count is read before the tap, so either ad's count rising by one passes.
        int clicks = server.adClicks("101") + server.adClicks("102");
        banner.getChildAt(0).performClick();
        Intent web = nextStarted(main);
        // The first banner page is either ad 101 or ad 102.
        assertTrue(web.getStringExtra("url").matches("http://localhost:\\d+/ad/10[12]\\.do"));
        waitFor(() -> server.adClicks("101") + server.adClicks("102") == clicks + 1);
    }

    /** C8: rename: an empty name is refused; the new name shows in the same row (also for a key a pull brought). */
    @Test
    public void renameAKey() throws Exception {
        MainActivity main = login("13800000002", "123456");
        joinCuihu(main);
        refreshKeys(main);
        ListView list = main.findViewById(R.id.lv_key);
        // The position is noted before the rename so the renamed key can be shown to keep its row.
        int position = list.getPositionForView(keyRow(main, "翠湖雅苑南门"));
        more(main, "翠湖雅苑南门", R.id.tv_pop_rename);
        Dialog rename = latestDialog();
        rename.findViewById(R.id.bt_enter).performClick();
        // An empty name is refused at once with a toast.
        assertEquals("钥匙名称不能为空", lastToast());
        ((EditText) rename.findViewById(R.id.et_rename)).setText("南门");
        rename.findViewById(R.id.bt_enter).performClick();
        waitFor(() -> "钥匙名称修改成功".equals(lastToast()));
        assertEquals(position, list.getPositionForView(keyRow(main, "南门")));
        refreshKeys(main);
        // A pull brings the key from the server again, still under the new name.
        assertNotNull(keyRow(main, "南门"));
    }

    /** C9: share: day, hour, minute give the key's time; WeChat gets a web page with the key's url. */
    @Test
    public void shareAVisitorKey() throws Exception {
        MainActivity main = login("13800000001", "123456");
        more(main, "阳光花园东门", R.id.tv_pop_share);
        Dialog share = latestDialog();
        NumberPicker hour = share.findViewById(R.id.numberpicker_h);
        // The hour is set to its last value before the day changes, so the reset to the first hour
        // is visible.
        turn(hour, hour.getMaxValue());
        turn(share.findViewById(R.id.numberpicker), 1); // tomorrow: the hours start again at 1点
        assertEquals("1点", hour.getDisplayedValues()[hour.getValue()]);
        // Minute picker value 2 gives 20 minutes, which shows as 20分00秒 in the description.
        turn(share.findViewById(R.id.numberpicker_m), 2);
        share.findViewById(R.id.bt_ok).performClick();
        // The helper clears the last request first, so only this share can end the wait.
        SendMessageToWX.Req req = waitForShare();
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.matches("http://localhost:\\d+/key/\\w+"));
        assertEquals("访客钥匙", req.message.title);
        // The description names the lock and gives an expiry of tomorrow at 01:20:00.
        assertEquals("阳光花园东门的访客钥匙，有效期至:" + day(1)
                + "01时20分00秒", req.message.description);
    }

    /** C10: drawer, door records: grouped by day; edit, check the day, delete. */
    @Test
    public void doorRecords() throws Exception {
        MainActivity main = login("13800000001", "123456");
        tapKey(main, "阳光花园东门");
        tapKey(main, "1号楼单元门");
        main.findViewById(R.id.ll_open_record).performClick();
        OpenDoorRecordActivity records = Robolectric.buildActivity(OpenDoorRecordActivity.class, nextStarted(main)).setup().get();
        ExpandableListView days = records.findViewById(R.id.lv_opendate);
        View group = days.getChildAt(0);
        // The first group is today, since both opens happened today.
        assertEquals(day(0), text(group, R.id.open_records_parent_item_title));
        days.performItemClick(group, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String names = "";
        // Children after the group row are today's records; their names are joined with commas so
        // each name can be checked whole.
        for (int i = 1; i < days.getChildCount(); i++) {
            names += text(days.getChildAt(i), R.id.open_records_child_item_name) + ",";
        }
        assertTrue(names, names.contains("阳光花园东门,") && names.contains("1号楼单元门,"));
        Thread.sleep(350);
        // The title's right button switches to edit mode; the group's row is then chosen and the
        // same button pressed again, after which today's group must be gone.
        records.findViewById(R.id.title_righttv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        days.getChildAt(0).findViewById(R.id.ll_group).performClick();
        Thread.sleep(350);
        records.findViewById(R.id.title_righttv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With today deleted the list is either empty or starts with another day.
        assertTrue(days.getChildCount() == 0 || !day(0).equals(text(days.getChildAt(0), R.id.open_records_parent_item_title)));
    }

    /** C10: after back ends edit mode, a tap on a day opens it again. */
    @Test
    public void backLeavesEditModeAndATapOpensTheDay() throws Exception {
        MainActivity main = login("13800000001", "123456");
        tapKey(main, "阳光花园东门");
        main.findViewById(R.id.ll_open_record).performClick();
        OpenDoorRecordActivity records = Robolectric.buildActivity(OpenDoorRecordActivity.class, nextStarted(main)).setup().get();
        ExpandableListView days = records.findViewById(R.id.lv_opendate);
        // The title's right button enters edit mode before back is pressed.
        records.findViewById(R.id.title_righttv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        records.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View group = days.getChildAt(0);
        // The touch goes to the centre of the first group row, so it reaches the list's own click
        // handling as a finger would.
        float x = group.getLeft() + group.getWidth() / 2f, y = group.getTop() + group.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        days.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        days.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(days.isGroupExpanded(0));
    }

    /** G: a visitor key's url checks valid (174) until its time, then 175; an unknown key gets 175. */
    @Test
    public void checkWebKeyUntilTheKeysTime() throws Exception {
        MainActivity main = login("13800000001", "123456");
        VirtualKey key = main.virtualKeys.get(0);
        List<Message> replies = new ArrayList<>();
        // Each message is copied because the looper recycles the original after the callback
        // returns.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));
        // The end time is cut to a whole second and three seconds added, since the date format has
        // one-second resolution; for example 12,345,678 ms gives 12,348,000.
        long until = System.currentTimeMillis() / 1000 * 1000 + 3000;
        ServerApi.shareToWechat(main, key.lock_id, key.keyName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(until)), handler);
        waitFor(() -> replies.size() == 1);
        // The share reply carries the key's URL in an ArrayMap under key_url.
        String url = (String) ((ArrayMap) replies.get(0).obj).get("key_url");
        ServerApi.checkWebKey(main, url, handler);
        ServerApi.checkWebKey(main, url + "x", handler);
        waitFor(() -> replies.size() == 3);
        // The two checks answer in any order, so the sum of their codes is compared with one
        // success plus one failure.
        assertEquals(ServerApi.CHECK_WEB_AUTH_SUCCESSFUL + ServerApi.CHECK_WEB_AUTH_FAIL, replies.get(1).what + replies.get(2).what);
        // Waiting until 100 ms past the end time lets the same URL fail.
        Thread.sleep(Math.max(0, until + 100 - System.currentTimeMillis()));
        ServerApi.checkWebKey(main, url, handler);
        waitFor(() -> replies.size() == 4);
        assertEquals(ServerApi.CHECK_WEB_AUTH_FAIL, replies.get(3).what);
    }

    private static SendMessageToWX.Req waitForShare() {
        // Clearing the last request stops an earlier share from satisfying the wait.
        MyApplication.wxApi.lastReq = null;
        waitFor(() -> MyApplication.wxApi.lastReq != null);
        return (SendMessageToWX.Req) MyApplication.wxApi.lastReq;
    }

    private static void shake() {
        // One accelerometer event with values 3, 24 and 9.8 goes to every registered listener, and
        // idling runs what the listeners post to the main thread.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{3f, 24f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result screen shows success or failure; the newest record is this lock's, with that result, uploaded. */
    private static Dialog assertResult(boolean opened, String lock) {
        Dialog result = latestDialog();
        ImageView state = result.findViewById(R.id.iv_lock_state);
        // The lock-state image is compared by the resource it was created from.
        assertEquals(opened ? R.drawable.open_successful : R.drawable.open_fail, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(lock, newestRecord().lockName);
        assertEquals(opened ? 1 : 0, newestRecord().openResult);
        // The wait lasts until the newest record is marked uploaded, which happens after the
        // server's reply.
        waitFor(() -> newestRecord().isUpdate == 1);
        return result;
    }

    /** The key row's "more" button, then this item of its popup. */
    private static void more(MainActivity main, String key, int item) {
        keyRow(main, key).findViewById(R.id.ll_key_show).performClick();
        // The item is looked up in the content view of the most recently shown popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    private static OpenDoorRecord newestRecord() {
        return newest(OpenDoorRecord.class);
    }

    private static <T> T newest(Class<T> table) {
        try {
            // Open records are ordered by record_id, other tables by id, both descending so that
            // findFirst returns the newest.
            return DatabaseHolder.db.selector(table).orderBy(table == OpenDoorRecord.class ? "record_id" : "id", true).findFirst();
        } catch (Exception e) {
            // Database errors are rethrown as AssertionError, so callers declare no checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
