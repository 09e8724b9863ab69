/*
 * Tests of the LeShare jobs, run from the app's login against the test server. Other neighbours
 * are made through the server's HTTP protocol by neighbour() and call(), which post a JSON request
 * and assert a zero error code, while the phone under test is driven through its screens. Every
 * click goes through pause(), which spaces clicks at least 350 ms apart using the static
 * lastClick, since xUtils drops quicker ones. settle waits until OkHttp has no running or queued
 * call and the main looper is idle. next, result and pickPicture pass intents and results between
 * activities that Robolectric does not start itself. Stored chat messages are deleted before each
 * test, and the two tests that stop the server restart it in finally.
 */
package com.tortano.handheldneighbor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.ui.LeShareHomeActivity;
import com.tortano.handheldneighbor.ui.LeShareTalkActivity;
import com.tortano.handheldneighbor.ui.LeShareUpdataInfoActivity;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.ModifyInfoActivity;
import com.tortano.handheldneighbor.ui.ModifySignActivity;
import com.tortano.handheldneighbor.ui.ReleaseActivity;
import com.tortano.handheldneighbor.ui.UnReadMessageActivity;
import com.tortano.handheldneighbor.util.OkHttpUtils;
import com.yahlj.yiyao.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs F1-F6 from the app's start; seed users 13800000001 (张阿姨, pinned, 120 points) and 13800000002 (李师傅). */
@RunWith(RobolectricTestRunner.class)
public class LeShareJobsTest extends AppTestSupport {
    /**
     * Each run starts its phone numbers in a different block. The microsecond count modulo 9000
     * picks one of 9000 blocks of 10000 numbers, so a value of 1234 starts at 13912340000, and
     * neighbour() counts up from there.
     */
    private static long nextTel = 13900000000L + System.nanoTime() / 1000 % 9000 * 10000;
    /**
     * lastClick is the time of the last click that pause() let through; pictures counts
     * takePicture calls so each new file gets a later modified time.
     */
    private static long lastClick, pictures;

    /** A fresh server numbers its users from the start again: the phone must not show an earlier user's chats. */
    @Before
    public void forgetStoredChats() throws Exception {
        // Removes every stored LeShareMessage row, whatever its sender.
        DatabaseHolder.db.delete(LeShareMessage.class);
    }

    @Test
    public void rankingListSearchesRefreshesLoadsMoreAndOpensOwnPage() throws Exception {
        // Ten new neighbours together with the seed users make more than one page of ten.
        for (int i = 0; i < 10; i++) neighbour();
        MainActivity main = sharePage("13800000001");
        ListView list = main.findViewById(R.id.lv_neighbor);
        View refresh = main.findViewById(R.id.srl_userlist);
        // settle rather than waitFor: no request may still be open, or a late reply could change
        // the list after the check.
        settle(() -> rows(list).size() == 10);
        assertEquals("张阿姨", rows(list).get(0).nickname);  // pinned first
        // Scrolls to the end so that the push counts as a request for the next page.
        list.setSelection(10);
        swipe(refresh, -1000);  // push: the next page
        waitFor(() -> rows(list).size() > 10);
        assertEquals(11, rows(list).get(10).rank);
        // At most five more pushes, so the loop ends even if the end toast never comes.
        for (int i = 0; i < 5 && !"没有更多了".equals(lastToast()); i++) {  // on to the end
            list.setSelection(rows(list).size());
            swipe(refresh, -1000);
            settle(() -> true);
        }
        assertEquals("没有更多了", lastToast());
        list.setSelection(0);
        // A pull at the top reloads the first page, so the longer list shrinks back to ten rows.
        swipe(refresh, 1000);  // pull: the first page again
        waitFor(() -> rows(list).size() == 10);
        type(main, R.id.et_seach, "李");
        settle(() -> rows(list).size() == 1 && "李师傅".equals(rows(list).get(0).nickname));
        // Cancelling the search brings back the full first page.
        click(main.findViewById(R.id.tv_cancle));
        settle(() -> rows(list).size() == 10);
        tapRow(list, 0);  // a first start (no cached list): the search header opens one's own page
        LeShareHomeActivity home = next(main, LeShareHomeActivity.class);
        // The page is loaded once the rank text shows; the pinned user is first.
        waitFor(() -> text(home, R.id.tv_rank).equals("第1名"));
        assertEquals("张阿姨", text(home, R.id.tv_nick_name));
        assertTrue(home.findViewById(R.id.tv_release_leshare).isShown());
        assertFalse(home.findViewById(R.id.tv_say_hello).isShown());
    }

    @Test
    public void rankingHeaderWaitsForOwnEntryAndReusedRowsKeepThePinnedIcon() throws Exception {
        for (int i = 0; i < 10; i++) neighbour();
        MainActivity main = start("13800000001");
        waitFor(() -> "1".equals(MyApplication.currentCommunityId));
        click(main.findViewById(R.id.iv_share));
        ListView list = main.findViewById(R.id.lv_neighbor);
        tapRow(list, 0);  // one's own entry (127) not in yet: the header opens nothing
        assertNull(shadowOf(main).getNextStartedActivity());
        settle(() -> rows(list).size() == 10);
        list.smoothScrollToPosition(10);  // down and back: rows that showed others are reused for the pinned one
        // smoothScrollToPosition runs as an animation on the main looper, so two seconds of idling
        // carry it to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Child 1 is the first ranking row after the header; the pinned icon must still show after
        // the row was reused for other users.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_recomment).getVisibility());
    }

    @Test
    public void sharePageShowsTheUserAndGiftsABadgeOnce() throws Exception {
        // A brand-new neighbour, who has no points and no badges yet.
        JSONObject b = neighbour();
        MainActivity main = sharePage("13800000001");
        LeShareHomeActivity home = openPage(main, b.getString("nickname"));
        assertEquals("0分", text(home, R.id.tv_score));
        // The page shows the top score, which is the pinned seed user's 120.
        assertEquals("第一名: 120分", text(home, R.id.tv_first));
        assertTrue(home.findViewById(R.id.tv_gift_badges).isEnabled());
        assertFalse(home.findViewById(R.id.tv_release_leshare).isShown());
        click(home.findViewById(R.id.tv_gift_badges));
        // The gift button is turned off only after the server accepts the badge.
        waitFor(() -> !home.findViewById(R.id.tv_gift_badges).isEnabled());
        assertEquals("赠送徽章成功", lastToast());
        click(home.findViewById(R.id.title_lefttv));
        assertTrue(home.isFinishing());

        LeShareHomeActivity again = openPage(main, b.getString("nickname"));
        // The button is already off on a new page, so a giver's badge is counted once.
        assertFalse(again.findViewById(R.id.tv_gift_badges).isEnabled());  // once per giver
        // The badge shows in the ranking row as well.
        assertEquals("1", rows(main.findViewById(R.id.lv_neighbor)).get(0).badges);
    }

    @Test
    public void releaseAShareKeepsEarlierPicturesAndAddsNewOnes() throws Exception {
        JSONObject me = neighbour();
        MainActivity main = sharePage(me.getString("tel"));
        LeShareHomeActivity home = openPage(main, me.getString("nickname"));
        // takePicture writes a small JPEG into the shared pictures folder, where the picker lists
        // it.
        takePicture("a.jpg");
        // The first release has no earlier text and no earlier picture.
        home = release(home, "", 0, "今天的花开了");
        assertEquals("今天的花开了", text(home, R.id.tv_leshare));
        // One picture on the page after the first release.
        assertEquals(1, ((GridView) home.findViewById(R.id.gv_photos)).getAdapter().getCount());
        takePicture("b.jpg");
        home = release(home, "今天的花开了", 1, "又开了一朵");  // the earlier picture is kept (by id)
        assertEquals("又开了一朵", text(home, R.id.tv_leshare));
        assertEquals(2, ((GridView) home.findViewById(R.id.gv_photos)).getAdapter().getCount());
    }

    @Test
    public void chatSendsTextReadsHistoryAndMarksMessagesRead() throws Exception {
        JSONObject a = neighbour(), b = neighbour();
        LeShareTalkActivity talk = openChat(a.getString("tel"), b.getString("nickname"));
        send(talk, "  ");
        assertEquals("发送内容不能为空", lastToast());
        send(talk, "你好");
        send(talk, "[微笑]在吗");
        // Both sent texts are in the list; the whitespace-only one was refused.
        assertEquals(2, count(talk.findViewById(R.id.lv_talk)));
        takePicture("c.jpg");
        click(talk.findViewById(R.id.iv_photo));
        pickPicture(talk);  // sent and stored; the reply is read under a hidden key ("")
        NullPointerException stopped = assertThrows(NullPointerException.class, () -> waitFor(() -> false));
        assertEquals("saveMessage", stopped.getStackTrace()[0].getMethodName());

        // The other neighbour now opens the chat the other way round.
        LeShareTalkActivity other = openChat(b.getString("tel"), a.getString("nickname"));
        ListView list = other.findViewById(R.id.lv_talk);
        // Three rows: the two texts and the picture.
        waitFor(() -> count(list) == 3);
        assertEquals("你好", message(list, 0).content);
        // The picture message has content type "2"; texts are sent with "1".
        assertEquals("2", message(list, 2).content_type);
        send(other, "你好呀");
        send(other, "在的");
        // Five rows: the three received and the two just sent.
        assertEquals(5, count(list));
        // Messages from the first neighbour that the second now shows are stored with a state
        // other than 0, the unread state.
        assertEquals(0, DatabaseHolder.db.selector(LeShareMessage.class).where("sender_userid", "=", a.getString("userid"))
                .and("state", "=", 0).count());  // shown: marked read
        // Logs in again over HTTP to check with the server that no unread message is left for the
        // second neighbour.
        JSONObject bAgain = call(null, R.string.url_user_login, "tel", b.getString("tel"), "passwd", "123456").getJSONObject("bizobj");
        assertEquals(0, call(bAgain, R.string.url_get_leshare_unread_message).getJSONArray("bizobj").length());
    }

    @Test
    public void chatLoadsOlderMessagesAtTheTopAndShowsRecentEmojisAfterAFailedRead() throws Exception {
        JSONObject a = neighbour(), b = neighbour();
        // Twenty-two messages, two more than the page of twenty the chat shows first.
        for (int i = 1; i <= 22; i++) {
            call(a, R.string.url_send_leshare_msg, "receiver_userid", b.getString("userid"), "content", "第" + i + "条", "content_type", "1");
        }
        // Stores a value under the recent-emoji key that the app cannot read back as a list.
        RuntimeEnvironment.getApplication().getSharedPreferences("recentFace", 0).edit()
                .putString("recentFace", "bm90IGEgbGlzdA==").commit();  // recent emojis that do not read back
        LeShareTalkActivity talk = openChat(b.getString("tel"), a.getString("nickname"));
        ListView list = talk.findViewById(R.id.lv_talk);
        waitFor(() -> count(list) == 20);  // the newest page
        list.smoothScrollToPosition(0);  // up to the top: the two older ones come in above
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> count(list) == 22);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // a frame lays the list out
        // With 22 rows, indexes 0 and 1 hold messages 1 and 2, so a first visible position of 1
        // means message 2 is at the top.
        assertEquals(1, list.getFirstVisiblePosition());  // the place is kept, and the rows show the new list
        assertEquals("第2条", ((TextView) list.getChildAt(0).findViewById(R.id.tv_person_word)).getText().toString());
        click(talk.findViewById(R.id.iv_face));
        click(talk.findViewById(R.id.face_recent));
        // After the failed read, the recent-emoji tab has no pages.
        assertEquals(0, ((ViewPager) talk.findViewById(R.id.face_viewPager)).getAdapter().getCount());
    }

    @Test
    public void unreadMessagesAreListedAndOpenTheChat() throws Exception {
        JSONObject a = neighbour(), b = neighbour();
        for (String text : new String[]{"晚上好", "明天见"}) {
            call(a, R.string.url_send_leshare_msg, "receiver_userid", b.getString("userid"), "content", text, "content_type", "1");
        }
        MainActivity main = start(b.getString("tel"));
        // The drawer entry starts the unread list; its controller is kept so the list can be
        // paused and resumed later.
        click(main.findViewById(R.id.ll_le_share));  // drawer: LeShare messages
        ActivityController<UnReadMessageActivity> unread =
                Robolectric.buildActivity(UnReadMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = unread.get().findViewById(R.id.lv_unread_message);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(a.getString("nickname"), message(list, 0).sender_nickname);
        // The newest is listed first: the message sent second comes before the one sent first.
        assertEquals("明天见 晚上好", message(list, 0).content + " " + message(list, 1).content);
        tapRow(list, 0);
        LeShareTalkActivity talk = next(unread.get(), LeShareTalkActivity.class);
        waitFor(() -> count(talk.findViewById(R.id.lv_talk)) == 2);
        assertEquals(a.getString("nickname"), talk.titleText.getText().toString());
        click(talk.findViewById(R.id.iv_back));
        // Pausing and resuming the list makes it load the unread messages again.
        unread.pause().resume();  // back on the list: the read ones are gone
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void profileEditorChangesHeadNicknameBirthdayAndSignature() throws Exception {
        JSONObject me = neighbour();
        MainActivity main = start(me.getString("tel"));
        // The editor needs both the current community and the neighbour's user info, which arrive
        // from separate replies.
        waitFor(() -> "1".equals(MyApplication.currentCommunityId) && MyApplication.neighborUserInfo != null);
        click(main.findViewById(R.id.ll_self));
        LeShareUpdataInfoActivity edit = next(main, LeShareUpdataInfoActivity.class);
        // The editor is loaded once the building name shows.
        waitFor(() -> text(edit, R.id.tv_build).equals("1号楼"));
        takePicture("head.jpg");
        click(edit.findViewById(R.id.ll_head));
        pickPicture(edit);
        // The head upload is done when the stored photo URL points at the test server.
        waitFor(() -> main.prefs.getString("photo", "").startsWith("http://localhost"));

        click(edit.findViewById(R.id.ll_nickname));
        ModifyInfoActivity name = next(edit, ModifyInfoActivity.class);
        assertEquals(me.getString("nickname"), text(name, R.id.et_modify_name));
        // A nickname of only a space is refused with a toast.
        type(name, R.id.et_modify_name, " ");
        click(name.findViewById(R.id.title_righttv));
        assertEquals("昵称不能为空", lastToast());
        type(name, R.id.et_modify_name, "花园小王");
        click(name.findViewById(R.id.title_righttv));
        waitFor(name::isFinishing);
        // Hands the nickname screen's result back so the editor shows the new name.
        result(edit, name);
        assertEquals("花园小王", text(edit, R.id.tv_nickname));

        click(edit.findViewById(R.id.ll_sex));  // the sex is passed under a hidden key (""): no sex mode
        ModifyInfoActivity sex = next(edit, ModifyInfoActivity.class);
        assertFalse(sex.findViewById(R.id.ll_sex).isShown());
        shadowOf(edit).receiveResult(sex.getIntent(), 506, new Intent().putExtra("", "1"));  // as sex mode answers
        assertEquals("1", MyApplication.userResponse.bizobj.sex);
        assertEquals(me.getString("nickname"), MyApplication.userResponse.bizobj.nickname);

        click(edit.findViewById(R.id.ll_birthday));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.tp_time)).updateDate(1995, 5, 7);
        click(dialog.findViewById(R.id.tv_ok));
        assertEquals("19950607", text(edit, R.id.tv_birthday));

        click(edit.findViewById(R.id.rl_sign));
        ModifySignActivity sign = next(edit, ModifySignActivity.class);
        type(sign, R.id.et_name, "爱晨跑");
        click(sign.findViewById(R.id.title_righttv));
        waitFor(sign::isFinishing);
        result(edit, sign);
        assertEquals("爱晨跑", text(edit, R.id.tv_sign));

        click(edit.findViewById(R.id.iv_back));
        result(main, edit);  // the drawer and the share page show the change
        // The drawer is found through the parent of its head image.
        View drawer = (View) main.findViewById(R.id.iv_head_image).getParent();
        assertEquals("花园小王", ((TextView) drawer.findViewById(R.id.tv_nick_name)).getText().toString());
        click(main.findViewById(R.id.iv_share));
        ListView list = main.findViewById(R.id.lv_neighbor);
        settle(() -> !rows(list).isEmpty());
        type(main, R.id.et_seach, "花园小王");
        // The searched row's head must be the photo URL stored after the upload.
        settle(() -> rows(list).size() == 1 && rows(list).get(0).head.equals(main.prefs.getString("photo", "")));

        JSONObject again = call(null, R.string.url_user_login, "tel", me.getString("tel"), "passwd", "123456").getJSONObject("bizobj");
        JSONObject saved = call(again, R.string.url_get_neighbor_user, "targetUserid", me.getString("userid")).getJSONObject("bizobj");
        assertEquals("花园小王 爱晨跑", saved.getString("nickname") + " " + saved.getString("intro"));
        // The server keeps the birthday as epoch milliseconds of that date's midnight in the local
        // zone, parsed the same way here.
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").parse("19950607").getTime(), saved.getLong("birthday"));
    }

    @Test
    public void birthdayConfirmedWithoutMovingThePickerIsTheShownDateThankedOnce() throws Exception {
        MainActivity main = start(neighbour().getString("tel"));
        waitFor(() -> "1".equals(MyApplication.currentCommunityId) && MyApplication.neighborUserInfo != null);
        click(main.findViewById(R.id.ll_self));
        LeShareUpdataInfoActivity edit = next(main, LeShareUpdataInfoActivity.class);
        waitFor(() -> text(edit, R.id.tv_build).equals("1号楼"));
        click(edit.findViewById(R.id.ll_birthday));
        // Counts toasts before the confirm, so the check below sees exactly one more.
        int shown = ShadowToast.shownToastCount();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok));  // the picker opens at 1990-01-01
        // Confirming without turning the picker keeps the date it opened at.
        assertEquals("19900101", text(edit, R.id.tv_birthday));
        waitFor(() -> "修改成功".equals(lastToast()));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void chatWithoutTheServerShowsSavedMessagesMarksThemReadAndCannotSend() throws Exception {
        JSONObject a = neighbour(), b = neighbour();
        for (String text : new String[]{"在家吗", "晚上来吗"}) {
            call(a, R.string.url_send_leshare_msg, "receiver_userid", b.getString("userid"), "content", text, "content_type", "1");
        }
        MainActivity main = start(b.getString("tel"));
        click(main.findViewById(R.id.ll_le_share));
        UnReadMessageActivity unread = next(main, UnReadMessageActivity.class);
        ListView list = unread.findViewById(R.id.lv_unread_message);
        // The two messages are also saved on the phone, still unread, before the server goes away.
        waitFor(() -> list.getAdapter().getCount() == 2);  // also kept on the phone, unread
        StubServer.stop();
        try {
            tapRow(list, 0);
            LeShareTalkActivity talk = next(unread, LeShareTalkActivity.class);
            // The chat shows the saved messages at once, with no reply from the server.
            assertEquals(2, ((ListView) talk.findViewById(R.id.lv_talk)).getAdapter().getCount());
            waitFor(() -> "服务器连接失败".equals(lastToast()));
            // Every stored message is marked read even though the server cannot be told.
            assertEquals(0, DatabaseHolder.db.selector(LeShareMessage.class).where("state", "=", 0).count());  // every one read
            // Clears the toast record, so the wait below needs a new failure toast rather than the
            // earlier one.
            ShadowToast.reset();
            type(talk, R.id.et_content, "在的");
            click(talk.findViewById(R.id.bt_send));
            waitFor(() -> "服务器连接失败".equals(lastToast()));
            // A failed send leaves the typed text in the box.
            assertEquals("在的", text(talk, R.id.et_content));
        } finally {
            startServer();
        }
    }

    /** Another neighbour's phone (the server's protocol): registers, logs in, takes a room in community 1. */
    private static JSONObject neighbour() throws Exception {
        // Each call takes the next number, so neighbours in a run never share a phone.
        String tel = "" + nextTel++;
        call(null, R.string.url_user_send_sms, "tel", tel);
        // Registers with the SMS code the server made for this phone, read back from the server
        // object.
        call(null, R.string.url_user_register, "tel", tel, "passwd", "123456", "auth_code", server.smsCode(tel));
        JSONObject me = call(null, R.string.url_user_login, "tel", tel, "passwd", "123456").getJSONObject("bizobj");
        // Takes room 1112 in building 11, unit 111 of community 1, with the phone as both name and
        // contact.
        call(me, R.string.url_submit_community_v2, "communityid", "1", "cbuildingid", "11", "installunitid", "111",
                "roomId", "1112", "uname", tel, "comm", tel);
        return me;
    }

    /**
     * Builds the request from the API id text in the app's resources, adds the user's id, phone
     * and token when one is given, then the key and value pairs; kv must have an even length.
     */
    private static JSONObject call(JSONObject me, int apiId, String... kv) throws Exception {
        JSONObject q = new JSONObject().put("apiId", RuntimeEnvironment.getApplication().getString(apiId));
        if (me != null) q.put("userid", me.getString("userid")).put("tel", me.getString("tel")).put("token", me.getString("token"));
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port + "/service/ldo").openConnection();
        c.setDoOutput(true);
        // The server reads the JSON from the URL-encoded form field requestjson.
        c.getOutputStream().write(("requestjson=" + URLEncoder.encode(q.toString(), "UTF-8")).getBytes("UTF-8"));
        // The \A delimiter makes the scanner return the whole reply as one token.
        JSONObject reply = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // The whole reply is the failure message when the error code is not "0".
        assertEquals(reply.toString(), "0", reply.getJSONObject("status").getString("err_code"));
        return reply;
    }

    private static void click(View v) throws InterruptedException {
        pause();
        v.performClick();
    }

    private static void tapRow(ListView list, int position) throws InterruptedException {
        pause();
        // No row view is passed, and the position doubles as the id.
        list.performItemClick(null, position, position);
    }

    /** xUtils drops a click (or item click) that comes within 300 ms of the last one. */
    private static void pause() throws InterruptedException {
        // Sleeps only what is left of 350 ms: a click 100 ms after the last waits 250 ms, and one
        // 400 ms later waits nothing.
        Thread.sleep(Math.max(0, lastClick + 350 - System.currentTimeMillis()));
        // Taken after the sleep, so the next click is spaced from this one.
        lastClick = System.currentTimeMillis();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the recorded intent targets the expected screen before building it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    private static void result(Activity parent, Activity child) {
        // The child's own intent stands for the request, and its result code and intent are
        // whatever it set before finishing.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Logs in (the login button is an xUtils click too). */
    private static MainActivity start(String tel) throws InterruptedException {
        // Spaces the login click from the test's last click.
        pause();
        return login(tel, "123456");
    }

    /** Waits until no request is under way and every reply has been handled, and the condition holds. */
    private static void settle(BooleanSupplier condition) {
        // The looper must be idle too, so replies already posted have been handled before the
        // condition is read.
        waitFor(() -> OkHttpUtils.client.dispatcher().runningCallsCount() + OkHttpUtils.client.dispatcher().queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle() && condition.getAsBoolean());
    }

    /** Logs in and opens page 4 (乐享) once the current community (1) is known. */
    private static MainActivity sharePage(String tel) throws InterruptedException {
        MainActivity main = start(tel);
        waitFor(() -> "1".equals(MyApplication.currentCommunityId));
        click(main.findViewById(R.id.iv_share));
        ListView list = main.findViewById(R.id.lv_neighbor);
        // The first page must be in before any search, or its late reply could replace the search
        // result.
        settle(() -> !rows(list).isEmpty());  // the first page is in before anything is searched
        return main;
    }

    private static List<LeShareUser> rows(ListView list) {
        List<LeShareUser> rows = new ArrayList<>();
        // Index 0 is skipped; a list with no adapter gives an empty list.
        for (int i = 1; i < count(list); i++) rows.add((LeShareUser) list.getAdapter().getItem(i));  // 0: the search header
        return rows;
    }

    /** Searches the ranking for a nickname and opens that user's share page. */
    private static LeShareHomeActivity openPage(MainActivity main, String nickname) throws InterruptedException {
        ListView list = main.findViewById(R.id.lv_neighbor);
        type(main, R.id.et_seach, nickname);
        settle(() -> rows(list).size() == 1 && nickname.equals(rows(list).get(0).nickname));
        // Position 1 is the only match, after the header.
        tapRow(list, 1);
        LeShareHomeActivity home = next(main, LeShareHomeActivity.class);
        // The rank text starting with 第 marks the page as loaded.
        waitFor(() -> text(home, R.id.tv_rank).startsWith("第"));
        assertEquals(nickname, text(home, R.id.tv_nick_name));
        return home;
    }

    private static LeShareTalkActivity openChat(String tel, String nickname) throws Exception {
        LeShareHomeActivity home = openPage(sharePage(tel), nickname);
        // Say-hello shows only on another user's page and opens the chat.
        click(home.findViewById(R.id.tv_say_hello));
        return next(home, LeShareTalkActivity.class);
    }

    private static void send(LeShareTalkActivity talk, String text) throws InterruptedException {
        type(talk, R.id.et_content, text);
        click(talk.findViewById(R.id.bt_send));
        // A send is done when the box is cleared; whitespace-only text is refused with a toast
        // instead.
        waitFor(() -> text(talk, R.id.et_content).isEmpty() || "发送内容不能为空".equals(lastToast()));
    }

    private static int count(ListView list) {
        // A list not yet given an adapter counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static LeShareMessage message(ListView list, int i) {
        return (LeShareMessage) list.getAdapter().getItem(i);
    }

    /** Own page → 发布 (the earlier entry is filled in) → new text and one more picture → 发布; the page reopens. */
    private static LeShareHomeActivity release(LeShareHomeActivity home, String earlier, int earlierPictures, String content) throws Exception {
        click(home.findViewById(R.id.tv_release_leshare));
        ReleaseActivity release = next(home, ReleaseActivity.class);
        GridView grid = release.findViewById(R.id.gv_photos);
        waitFor(() -> !text(release, R.id.tv_words_num).isEmpty());  // 138 handled
        assertEquals(earlier, text(release, R.id.et_posts_content));
        assertEquals(earlierPictures + 1, grid.getAdapter().getCount());  // and the add button
        type(release, R.id.et_posts_content, content);
        shadowOf(Looper.getMainLooper()).idle();
        // The grid's last cell is the add button, which opens the picker.
        click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_image));
        pickPicture(release);
        // One more picture than before, plus the add button.
        waitFor(() -> grid.getAdapter().getCount() == earlierPictures + 2);
        click(release.findViewById(R.id.title_righttv));
        waitFor(release::isFinishing);
        assertEquals("发布成功", lastToast());
        // Handing the result back makes the page finish and start itself again.
        result(home, release);
        assertTrue(home.isFinishing());
        LeShareHomeActivity again = next(home, LeShareHomeActivity.class);
        waitFor(() -> text(again, R.id.tv_rank).startsWith("第"));
        return again;
    }

    private static void takePicture(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 image is enough for the picker to list it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(System.currentTimeMillis() + ++pictures * 1000);  // the newest is listed first
    }

    /** Picks the newest picture in the picker the activity started, and hands the choice back. */
    private static void pickPicture(Activity from) {
        Intent request = shadowOf(from).getNextStartedActivity();
        ActivityController<MultiImageSelectorActivity> c = Robolectric.buildActivity(MultiImageSelectorActivity.class, request).setup();
        // The picker's content is either the list itself or a group holding a bar at 0 and the
        // list at 1.
        View root = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        ListView list = root instanceof ListView ? (ListView) root : (ListView) ((ViewGroup) root).getChildAt(1);
        // Row 0 is the newest picture, as takePicture gives each new file a later time.
        list.performItemClick(null, 0, 0);
        if (root != list) ((ViewGroup) root).getChildAt(0).performClick();  // 完成 (several may be picked)
        // Passes the picker's result code and intent back to the activity that asked for it.
        shadowOf(from).receiveResult(request, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
    }

    /** A pull (dy > 0) or push (dy < 0) on the refresh layout, once its list has been laid out. */
    private static void swipe(View layout, int dy) {
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger starts at 400 and goes a quarter of the way, then all of it; dy -1000 gives
        // 400, 150, -600, -600.
        int[] ys = {400, 400 + dy / 4, 400 + dy, 400 + dy};
        for (int i = 0; i < 4; i++) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
    }
}
