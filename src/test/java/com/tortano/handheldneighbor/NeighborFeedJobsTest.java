/*
 * Exercises the good-neighbour feed of community 1 end to end against the stub server:
 * newest-first paging, pull to refresh, the cache used when the server is down, likes, comments
 * with emoji and replies, deleting one's own posts, the photo viewer, server errors for deleted
 * posts, the expand toggle and kept messages. Other neighbours act outside the app through callAs,
 * which logs in over HTTP and posts a multipart form with a requestjson field to /service/ldo. The
 * phone under test logs in through the UI via feed, and drag sends raw touch gestures to the swipe
 * layout to load more or refresh. Most checks read text from the list's laid-out rows.
 */
package com.tortano.handheldneighbor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.NeighborMessageActivity;
import com.tortano.handheldneighbor.ui.PhotosActivity;
import com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NeighborFeedJobsTest extends AppTestSupport {

    /**
     * Eleven posts make one full page of ten plus one more, so the first load-more brings exactly
     * the oldest post and the second finds nothing.
     */
    @Test
    public void feedShowsTheCommunitysPostsNewestFirstPagedAndCached() throws Exception {
        StubServer.stop();   // a fresh server: only this test's posts
        // The server starts again right after the stop, so it holds only the posts made below.
        startServer();
        postAs("13800000002", "楼下有只猫", 0);
        for (int i = 1; i <= 10; i++) {
            postAs("13800000002", "第" + i + "条", 0);
        }
        MainActivity main = feed("13800000001");
        ListView list = main.findViewById(R.id.lv_postslist);
        assertEquals("第10条", text(list.getChildAt(0), R.id.tv_posts_content));
        assertEquals("第9条", text(list.getChildAt(1), R.id.tv_posts_content));
        assertEquals("李师傅", text(list.getChildAt(0), R.id.tv_nick_name));
        // A page holds ten posts, so the oldest of the eleven is not shown yet.
        assertEquals(10, list.getAdapter().getCount());   // one page
        drag(main, -600);   // load more: the page after the last post shown
        waitFor(() -> list.getAdapter().getCount() == 11);
        drag(main, -600);
        waitFor(() -> "没有更多了".equals(lastToast()));
        assertEquals("楼下有只猫", text(list.getChildAt(list.getChildCount() - 1), R.id.tv_posts_content));
        postAs("13800000002", "谁家的快递", 0);
        // A refresh replaces the list with the first page, so after a twelfth post the count goes
        // back from 11 to 10 with that post on top.
        drag(main, 600);    // pull to refresh: the first page again
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("谁家的快递", text(list.getChildAt(0), R.id.tv_posts_content));
        StubServer.stop();   // next start without the server: the cached posts show
        try {
            // This screen is created while the server is down, so the ten rows it shows come from
            // what the previous screen cached.
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView cached = again.findViewById(R.id.lv_postslist);
            waitFor(() -> cached.getAdapter() != null && cached.getAdapter().getCount() == 10);
            assertEquals("谁家的快递", text(cached.getChildAt(0), R.id.tv_posts_content));
        } finally {
            // The server starts again in the finally block so that the rest of the tests find it
            // even if the cached check fails.
            startServer();
        }
    }

    @Test
    public void likeCountsOnceAndIsKeptByTheServer() throws Exception {
        postAs("13800000002", "求推荐装修师傅", 0);
        MainActivity main = feed("13800000001");
        View row = row(main, "求推荐装修师傅");
        assertEquals("0", text(row, R.id.tv_zan_num));
        // The count rises and the button is disabled at once, before any server reply; the refresh
        // below then checks that the server kept both.
        row.findViewById(R.id.iv_zan).performClick();
        assertEquals("1", text(row, R.id.tv_zan_num));
        assertFalse(row.findViewById(R.id.iv_zan).isEnabled());
        Thread.sleep(500);  // the like reaches the server before the pull asks for the list
        drag(main, 600);    // state and count now from the server
        waitFor(() -> !refreshing(main));
        View again = row(main, "求推荐装修师傅");
        assertEquals("1", text(again, R.id.tv_zan_num));
        assertFalse(again.findViewById(R.id.iv_zan).isEnabled());
    }

    @Test
    public void commentWithEmojiAndReplyToANeighboursComment() throws Exception {
        String albumId = postAs("13800000002", "明天停电吗", 0);
        // The comment is sent as the post's author, over HTTP, before the first user's feed is
        // loaded.
        callAs("13800000002", R.string.url_send_posts_comment, "album_id", albumId, "content", "听说是");
        MainActivity main = feed("13800000001");
        View row = row(main, "明天停电吗");
        // A comment row shows the commenter's nickname, a full-width colon and the text.
        assertEquals("李师傅：听说是", comment(row, 0));
        row.findViewById(R.id.iv_reply).performClick();
        EditText reply = main.findViewById(R.id.et_reply);
        assertTrue(reply.isShown());
        reply.setText("好的");
        // The cursor goes to index 2, after the two typed characters, so the emoji are added at
        // the end.
        reply.setSelection(2);   // typed: the cursor after the text
        main.findViewById(R.id.iv_face).performClick();   // the emoji panel
        waitFor(() -> main.container.findViewById(R.id.chart_face_gv) != null);
        GridView faces = main.container.findViewById(R.id.chart_face_gv);
        // Grid items 0 and 1 add two emoji, and item 20 deletes the last one as a whole, leaving
        // only the first emoji's text after the typed words.
        faces.performItemClick(null, 0, 0);
        faces.performItemClick(null, 1, 1);
        faces.performItemClick(null, 20, 20);   // delete: the whole last emoji
        assertEquals("好的[微笑]", reply.getText().toString());
        main.findViewById(R.id.bt_send_reply).performClick();
        waitFor(() -> "发送成功".equals(lastToast()));
        row = row(main, "明天停电吗");
        // The newest comment is shown first, at index 0.
        assertEquals("张阿姨：好的[微笑]", comment(row, 0));
        ((ViewGroup) row.findViewById(R.id.ll_comment)).getChildAt(1).performClick();   // reply to 李师傅's comment
        assertEquals("回复:李师傅", reply.getHint().toString());
        // Choosing a comment to reply to hides the emoji panel; the face button shows it again.
        assertFalse(main.container.isShown());
        main.findViewById(R.id.iv_face).performClick();
        assertTrue(main.container.isShown());
        reply.setText("谢谢");
        main.findViewById(R.id.bt_send_reply).performClick();
        // Three comments: the author's, the first user's emoji comment and this reply.
        waitFor(() -> "3".equals(text(row(main, "明天停电吗"), R.id.tv_comment_count)));
        drag(main, 600);   // the comments as the server keeps them
        waitFor(() -> !refreshing(main));
        // A reply to another's comment is shown as the replier's name, a reply marker, the
        // replied-to name, then the text.
        assertEquals("张阿姨回复李师傅：谢谢", comment(row(main, "明天停电吗"), 0));
        assertEquals("张阿姨：好的[微笑]", comment(row(main, "明天停电吗"), 1));
    }

    @Test
    public void deleteOnlyOwnPostAfterTheConfirmDialog() throws Exception {
        postAs("13800000002", "李师傅的帖子", 0);
        postAs("13800000001", "旧沙发送人", 0);
        MainActivity main = feed("13800000001");
        // Only the viewer's own posts show a delete button.
        assertFalse(row(main, "李师傅的帖子").findViewById(R.id.tv_delete_posts).isShown());
        row(main, "旧沙发送人").findViewById(R.id.tv_delete_posts).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling must close the dialog without deleting, which the second click on the same
        // row then shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // 取消
        waitFor(() -> !dialog.isShowing());
        row(main, "旧沙发送人").findViewById(R.id.tv_delete_posts).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除成功".equals(lastToast()));
        // The own post was the newest, so once it is gone the author's post is at the top.
        assertEquals("李师傅的帖子", text(((ListView) main.findViewById(R.id.lv_postslist)).getChildAt(0), R.id.tv_posts_content));
        drag(main, 600);   // gone on the server too
        waitFor(() -> !refreshing(main));
        assertEquals("李师傅的帖子", text(((ListView) main.findViewById(R.id.lv_postslist)).getChildAt(0), R.id.tv_posts_content));
    }

    @Test
    public void tappedPhotoOpensThePostsPhotosFromIt() throws Exception {
        // Four photos are laid out as a row of three and then a row with the fourth.
        postAs("13800000002", "小区的花开了", 4);
        MainActivity main = feed("13800000001");
        ViewGroup photos = row(main, "小区的花开了").findViewById(R.id.photos);
        assertEquals(2, photos.getChildCount());   // a row of three, then the rest
        ((ViewGroup) photos.getChildAt(1)).getChildAt(0).performClick();
        PhotosActivity viewer = viewer(main, 3);
        ((ViewGroup) photos.getChildAt(0)).getChildAt(1).performClick();
        viewer(main, 1);
        ViewGroup pager = viewer.findViewById(R.id.vp_photos);
        // The pager belongs to the first viewer, so it is that screen which must be finishing.
        pager.getChildAt(0).performClick();   // a tap closes the viewer
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void likeOrCommentOnAPostItsAuthorDeletedGivesTheServersError() throws Exception {
        String albumId = postAs("13800000002", "马上删掉", 0);
        MainActivity main = feed("13800000001");
        // The author deletes the post over HTTP after the first user's feed has loaded, so the row
        // is still shown with its buttons.
        callAs("13800000002", R.string.url_delete_posts, "album_id", albumId);
        row(main, "马上删掉").findViewById(R.id.iv_reply).performClick();
        ((EditText) main.findViewById(R.id.et_reply)).setText("还在吗");
        main.findViewById(R.id.bt_send_reply).performClick();
        waitFor(() -> "帖子不存在".equals(lastToast()));
        // The refused comment must not be counted on the row.
        assertEquals("0", text(row(main, "马上删掉"), R.id.tv_comment_count));
        // Clearing the toasts means the next wait cannot pass on the earlier toast with the same
        // text.
        ShadowToast.reset();
        row(main, "马上删掉").findViewById(R.id.iv_zan).performClick();
        waitFor(() -> "帖子不存在".equals(lastToast()));
    }

    @Test
    public void aPostOfManyLinesShowsItsExpandToggle() throws Exception {
        postAs("13800000002", "通知\n周六上午\n小区停水\n请提前储水", 0);
        MainActivity main = feed("13800000001");
        // Four lines of content are enough for the row to show its show-more toggle.
        assertTrue(row(main, "通知\n周六上午\n小区停水\n请提前储水").findViewById(R.id.tv_show_more_content).isShown());
    }

    @Test
    public void deletingTwoOwnPostsInARowRemovesJustThose() throws Exception {
        // Newest first, the feed lists the chair, the cabinet and then the book post.
        postAs("13800000001", "旧书送人", 0);
        postAs("13800000001", "旧柜子送人", 0);
        postAs("13800000001", "旧椅子送人", 0);
        MainActivity main = feed("13800000001");
        AlertDialog second;
        // Inside the block the first delete is confirmed and the second dialog is opened before
        // the server can answer; the second dialog stays open until after that reply arrives.
        synchronized (server) {   // the server answers nothing meanwhile: the first reply comes late
            row(main, "旧椅子送人").findViewById(R.id.tv_delete_posts).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            row(main, "旧柜子送人").findViewById(R.id.tv_delete_posts).performClick();
            second = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        ListView list = main.findViewById(R.id.lv_postslist);
        // The first reply removes the chair post from the top; only then is the second delete
        // confirmed.
        waitFor(() -> !"旧椅子送人".equals(text(list.getChildAt(0), R.id.tv_posts_content)));
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !"旧柜子送人".equals(text(list.getChildAt(0), R.id.tv_posts_content)));
        // Removing both deletes exactly those two posts and leaves the book post first.
        assertEquals("旧书送人", text(list.getChildAt(0), R.id.tv_posts_content));
    }

    @Test
    public void aMessageKeptOnThePhoneOpensItsPostWhenTheServerSendsNone() throws Exception {
        String albumId = postAs("13800000001", "阳台漏水了", 0);
        // The second user's like gives the first user a message, which the first message screen
        // loads from the server.
        callAs("13800000002", R.string.url_send_like, "album_id", albumId);
        login("13800000001", "123456");
        ListView first = Robolectric.buildActivity(NeighborMessageActivity.class).setup().get().findViewById(R.id.lv_neighbor_message);
        waitFor(() -> first.getAdapter() != null && first.getAdapter().getCount() > 0);
        StubServer.stop();   // a fresh server: no messages for the user there
        // The fresh server has no messages, so the second screen's fetch returns none and only
        // messages kept on the phone can fill the list.
        startServer();
        login("13800000001", "123456");
        NeighborMessageActivity messages = Robolectric.buildActivity(NeighborMessageActivity.class).setup().get();
        waitFor(() -> "没有更多了".equals(lastToast()));
        ListView list = messages.findViewById(R.id.lv_neighbor_message);
        Thread.sleep(350);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Row 0 is the kept message, and its click passes that post's album_id on.
        assertEquals(albumId, shadowOf(messages).getNextStartedActivity().getStringExtra("album_id"));
    }

    private static PhotosActivity viewer(MainActivity main, int current) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        ArrayList<String> photos = intent.getStringArrayListExtra("photos");
        // Every open of the viewer receives all four photos of the post, whichever one was tapped.
        assertEquals(4, photos.size());
        // Each URL at the tapped index must not contain the thumbnail marker.
        assertFalse(photos.get(current).contains("zip_"));   // the large photos, not the thumbnails
        PhotosActivity viewer = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.vp_photos);
        // The pager opens at the tapped photo's index.
        assertEquals(current, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
        return viewer;
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in and opens the good-neighbour page once the current community is known and its posts shown. */
    private static MainActivity feed(String phone) throws Exception {
        MainActivity main = login(phone, "123456");
        // postAs creates every post in community 1, so the tab is opened only once that community
        // is current.
        waitFor(() -> "1".equals(MyApplication.currentCommunityId));
        Thread.sleep(350);
        main.findViewById(R.id.iv_goodneighbor).performClick();
        ListView list = main.findViewById(R.id.lv_postslist);
        // The feed counts as ready when refreshing has stopped and at least one row is laid out.
        waitFor(() -> !refreshing(main) && list.getChildCount() > 0);
        return main;
    }

    private static boolean refreshing(MainActivity main) {
        // The swipe layout's refreshing flag is set both during a pull and during the initial
        // load.
        return ((SuperSwipeRefreshLayout) main.findViewById(R.id.srl_postslist)).isRefreshing();
    }

    /** The feed row showing the post with this text. */
    private static View row(MainActivity main, String content) {
        ListView list = main.findViewById(R.id.lv_postslist);
        waitFor(() -> true);
        // Only laid-out children are searched, so the post must be on screen; otherwise an
        // AssertionError names the missing text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (content.equals(text(list.getChildAt(i), R.id.tv_posts_content))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + content);
    }

    /** The text of the row's i-th shown comment. */
    private static String comment(View row, int i) {
        // Comments are the direct children of the comment layout, in the order shown.
        return text(((ViewGroup) row.findViewById(R.id.ll_comment)).getChildAt(i), R.id.tv_comment_content);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger drawn down (dy > 0, pull) or up (dy < 0, push) over the view. */
    private static void drag(MainActivity main, float dy) {
        ListView list = main.findViewById(R.id.lv_postslist);
        // The list is scrolled to the first row for a pull or the last for a push, so the swipe
        // layout takes the drag as a refresh or a load-more.
        list.setSelection(dy > 0 ? 0 : list.getCount() - 1);   // scrolled to the top or the end first
        waitFor(() -> true);
        View v = main.findViewById(R.id.srl_postslist);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 300 and moves in three equal steps; for dy -600 the moves
        // reach 100, -100 and -300, and it lifts at -300.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 3; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / 3, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 4, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
    }

    /** What another neighbour's phone sends: it logs in as tel, then calls the operation with the fields. */
    private static JsonObject callAs(String tel, int apiId, String... fields) throws Exception {
        // Text-only calls send no photos.
        return callAs(0, tel, apiId, fields);
    }

    private static JsonObject callAs(int photos, String tel, int apiId, String... fields) throws Exception {
        // The login is made with the operation id from the url_user_login string, and bizobj gives
        // the userid and token for the real call.
        JsonObject me = call(0, "apiId", RuntimeEnvironment.getApplication().getString(R.string.url_user_login), "tel", tel, "passwd", "123456")
                .getAsJsonObject("bizobj");
        // Six extra slots take the three auth pairs, which go before the caller's fields; with
        // four caller fields the array has ten entries.
        String[] all = new String[fields.length + 6];
        String[] auth = {"apiId", RuntimeEnvironment.getApplication().getString(apiId), "userid", me.get("userid").getAsString(), "token", me.get("token").getAsString()};
        System.arraycopy(auth, 0, all, 0, 6);
        System.arraycopy(fields, 0, all, 6, fields.length);
        return call(photos, all);
    }

    private static JsonObject call(int photos, String... fields) throws Exception {
        JsonObject q = new JsonObject();
        // Fields alternate key and value; an odd count throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            q.addProperty(fields[i], fields[i + 1]);
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < photos; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each photo is a blank 40 by 40 ARGB bitmap encoded as PNG and sent as an album_img
            // part named after its index.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            body.addFormDataPart("album_img", i + ".png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray()));
        }
        // The JSON part is added after the photo parts, and the request goes to the local stub
        // server's port.
        Request request = new Request.Builder().url("http://localhost:" + server.port + "/service/ldo")
                .post(body.addFormDataPart("requestjson", q.toString()).build()).build();
        JsonObject reply = JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
        // Any reply whose err_code is not "0" fails the calling test, so callAs is only for calls
        // that should succeed.
        assertEquals("0", reply.getAsJsonObject("status").get("err_code").getAsString());
        return reply;
    }

    /** Posts as tel in community 1 with that many photos, and returns the new post's album_id. */
    private static String postAs(String tel, String content, int photos) throws Exception {
        callAs(photos, tel, R.string.url_release_posts, "content", content, "communityid", "1");
        // The new post's id is taken from the first item of the list, which holds only while the
        // list is newest first and nobody posts in between.
        return callAs(0, tel, R.string.url_get_posts_list, "communityid", "1").getAsJsonArray("bizobj").get(0).getAsJsonObject().get("album_id").getAsString();
    }
}
