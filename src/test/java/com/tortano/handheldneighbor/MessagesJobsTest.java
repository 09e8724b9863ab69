/*
 * Checks the neighbour-message features: a pass-through push broadcast naming a user and a type,
 * the notification it posts, the message list it opens, the two-minute polling service, and the
 * settings switch that silences notifications. Each test builds its data through the app's own
 * screens: one phone number publishes a post, another likes or comments on it, then the first logs
 * back in. The static helpers at the end publish a post, find its feed row, open the first message
 * row, send a push broadcast, and reach the "config" preferences and the notification manager.
 */
package com.tortano.handheldneighbor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.adapter.PostsAdapter;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.service.GetMessageService;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.NeighborMessageActivity;
import com.tortano.handheldneighbor.ui.PostsDetailsActivity;
import com.tortano.handheldneighbor.ui.ReleaseActivity;
import com.tortano.handheldneighbor.ui.SettingsActivity;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest extends AppTestSupport {

    /**
     * The post's author is the push target, so after the second user acts, the first logs in again
     * before the push and sees that user's like and comment as two messages.
     */
    @Test
    public void aPushOpensTheMessagesAndAMessageItsPost() throws Exception {
        StubServer.stop();   // only this test's posts and messages
        // The server starts again right after the stop, so the logins below still reach it.
        startServer();
        String text = "谁家的快递放错了";
        // The returned id belongs to the first user and is the userid the push below is aimed at.
        String userid = releaseAsUser1(text);
        MainActivity main = login("13800000002", "123456");
        View row = feedRow(main, text);
        // The like and the reply below are the two actions that later appear as the two rows of
        // the message list.
        row.findViewById(R.id.iv_zan).performClick();   // the feed answers a like silently
        row.findViewById(R.id.iv_reply).performClick();
        ((EditText) main.findViewById(R.id.et_reply)).setText("是我的，谢谢");
        main.findViewById(R.id.bt_send_reply).performClick();
        // Waiting for the send toast keeps the comment ahead of the next login, so the server
        // holds it before the messages are fetched.
        waitFor(() -> "发送成功".equals(lastToast()));

        login("13800000001", "123456");
        push(userid, "album_1");
        // The notification with id 1 comes from the push; its content intent is read back as the
        // Intent the app stored in it and is used to start the message screen as a tap would.
        Intent open = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        NeighborMessageActivity messages = Robolectric.buildActivity(NeighborMessageActivity.class, open).setup().get();
        ListView list = messages.findViewById(R.id.lv_neighbor_message);
        MySwipeRefreshLayout refresh = messages.findViewById(R.id.srl_message_list);
        // Rows arrive asynchronously, so the wait covers both the end of the refresh and at least
        // two rows.
        waitFor(() -> !refresh.isRefreshing() && list.getAdapter().getCount() >= 2);
        List<String> rows = new ArrayList<>();
        // Only the first two rows are checked, and their order is not assumed, so the contents are
        // collected and tested with contains.
        for (int i = 0; i < 2; i++) {
            View v = list.getAdapter().getView(i, null, list);
            assertEquals("李师傅", ((TextView) v.findViewById(R.id.tv_nick_name)).getText().toString());
            rows.add(((TextView) v.findViewById(R.id.tv_content)).getText().toString());
        }
        assertTrue(rows.contains("有新评论") && rows.contains("赞一个"));
        PostsReleaseJobsTest.push(refresh);   // load more: nothing older, the footer goes
        // Loading starts during the gesture itself, which is why it can be asserted before any
        // wait.
        assertTrue(refresh.isLoading());
        waitFor(() -> !refresh.isLoading());

        PostsDetailsActivity details = openRow(messages, list);
        waitFor(() -> text.equals(((TextView) details.findViewById(R.id.tv_posts_content)).getText().toString()));
        TextView likes = details.findViewById(R.id.tv_zan_num);
        TextView comments = details.findViewById(R.id.tv_comment_count);
        // Each count is 1 because of the second user's single like and single comment.
        assertEquals("1", likes.getText().toString());
        assertEquals("1", comments.getText().toString());
        details.findViewById(R.id.iv_zan).performClick();
        waitFor(() -> "点赞成功".equals(lastToast()));
        // The first user's own like adds one to the server's 1, giving 2.
        assertEquals("2", likes.getText().toString());
        Thread.sleep(350);
        details.findViewById(R.id.bt_send_reply).performClick();
        // An empty reply is refused at once with a toast, with no server round trip, so no wait is
        // needed.
        assertEquals("回复内容不能为空", lastToast());
        ((EditText) details.findViewById(R.id.et_reply)).setText("已经拿到了");
        Thread.sleep(350);
        details.findViewById(R.id.bt_send_reply).performClick();
        // The comment count rising from 1 to 2 shows the reply reached the server.
        waitFor(() -> "2".equals(comments.getText().toString()));
        details.findViewById(R.id.tv_delete_posts).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A confirmed delete closes the details screen, and its toast is checked only after that.
        waitFor(details::isFinishing);
        assertEquals("删除成功", lastToast());

        // The message row still names the deleted post, so opening it again gets the server's
        // not-found error.
        openRow(messages, list);   // the post is gone now
        waitFor(() -> "帖子不存在".equals(lastToast()));
    }

    @Test
    public void theServicePollsEveryTwoMinutes() throws Exception {
        // The post exists before the polling starts, so the later like on it produces a message
        // for the first user.
        releaseAsUser1("周末一起打羽毛球");
        MainActivity main = login("13800000001", "123456");
        // The loop drains every service start the login queued and keeps the last, which must be
        // the message service.
        Intent started = shadowOf(main).getNextStartedService();
        for (Intent next; (next = shadowOf(main).getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals(GetMessageService.class.getName(), started.getComponent().getClassName());
        // The service is created and started from the intent the app sent, with start id 1, since
        // the test runner does not start services on its own.
        Robolectric.buildService(GetMessageService.class, started).create().startCommand(0, 1);

        main = login("13800000002", "123456");
        // A like by the second user leaves the first user a message for the poll to find.
        feedRow(main, "周末一起打羽毛球").findViewById(R.id.iv_zan).performClick();   // answered silently; the login next takes longer
        login("13800000001", "123456");
        // Clearing the unread flag and cancelling notifications means the flag and the single
        // notification checked below can only come from the poll.
        prefs().edit().putString("unread_neighbor_msg", "").commit();
        manager().cancelAll();
        // Moving the main looper's clock two minutes forward lets the service's scheduled poll
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitFor(() -> notifications().size() == 1);
        assertEquals("msg_neighbor", prefs().getString("unread_neighbor_msg", null));
        assertEquals("未读消息", lastToast());
        Notification n = notifications().getNotification(1);
        assertEquals("您有新消息", shadowOf(n).getContentTitle());
        assertEquals(NeighborMessageActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPushIsForItsUserAndNotifiesOnlyWithThePushSwitchOn() throws Exception {
        // Each push below is handled at once, because the push helper idles the main looper after
        // the broadcast.
        MainActivity main = login("13800000001", "123456");
        String me = MyApplication.userResponse.bizobj.userid;
        // This push targets the logged-in user but with an unknown type, and the next has the
        // right type but another userid; together they must leave neither the flag nor any
        // notification.
        push(me, "key_9");   // a type the app does not know: ignored
        push("1", "album_2");
        assertNull(prefs().getString("unread_neighbor_msg", null));
        assertEquals(0, notifications().size());
        // With both the user and the type matching, the push sets the neighbour flag and posts
        // notification id 1.
        push(me, "album_2");
        assertEquals("msg_neighbor", prefs().getString("unread_neighbor_msg", null));
        assertEquals("有人赞了您的帖子", shadowOf(notifications().getNotification(1)).getContentTitle());

        manager().cancelAll();
        Thread.sleep(350);
        main.findViewById(R.id.ll_settings).performClick();
        // The settings screen is built from the Intent the click started, then its first list row
        // is clicked to change the push switch.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView switches = settings.findViewById(R.id.lv_settings);
        Thread.sleep(350);
        switches.performItemClick(switches.getAdapter().getView(0, null, switches), 0, 0);
        // A push with userid "*" and a msg type still sets the other unread flag, but after the
        // switch click no notification appears.
        push("*", "msg_1");
        assertEquals("msg_leshare", prefs().getString("unread_msg", null));
        assertEquals(0, notifications().size());
    }

    // ------------------------------------------------------------------ steps

    private static String releaseAsUser1(String text) throws Exception {
        // The first user publishes through the release screen, which opens for a result; publish
        // hands that result back to the main screen.
        MainActivity main = login("13800000001", "123456");
        IntentForResult opened = PostsReleaseJobsTest.openRelease(main);
        ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class, opened.intent).setup().get();
        ((EditText) release.findViewById(R.id.et_posts_content)).setText(text);
        PostsReleaseJobsTest.publish(release, opened, main);
        // The id is read from the logged-in session right after publishing, so it is the first
        // user's.
        return MyApplication.userResponse.bizobj.userid;
    }

    /** The feed row of the post with this text, on the good-neighbour page. */
    private static View feedRow(MainActivity main, String text) throws InterruptedException {
        Thread.sleep(350);
        main.findViewById(R.id.iv_goodneighbor).performClick();
        // The wait returns the bean once the feed has loaded it; its index in the adapter's list
        // picks the row.
        PostsBean post = PostsReleaseJobsTest.waitForPost(main, text);
        ListView feed = main.findViewById(R.id.lv_postslist);
        PostsAdapter posts = PostsReleaseJobsTest.posts(feed);
        // A new row view is bound from the adapter rather than taken from the laid-out children,
        // so the post need not be on screen.
        return posts.getView(posts.posts.indexOf(post), null, feed);
    }

    private static PostsDetailsActivity openRow(NeighborMessageActivity messages, ListView list) throws InterruptedException {
        Thread.sleep(350);
        // Row 0 is clicked, and the details screen is built from the Intent that click started.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return Robolectric.buildActivity(PostsDetailsActivity.class, shadowOf(messages).getNextStartedActivity()).setup().get();
    }

    /** The broadcast a pass-through push brings. */
    private static void push(String userid, String type) {
        // The broadcast carries an int action and a JSON payload as bytes; userid and type are
        // pasted into the JSON unescaped, so neither may contain a quote.
        Bundle extras = new Bundle();
        extras.putInt("action", 10001);
        extras.putByteArray("payload", ("{\"userid\":\"" + userid + "\",\"type\":\"" + type + "\"}").getBytes());
        Context app = RuntimeEnvironment.getApplication();
        // Setting the package restricts delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.yiyao_android").setPackage(app.getPackageName()).putExtras(extras));
        // Idling runs the receiver on the main looper, so prefs and notifications are updated when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // The unread flags both live in the private preferences file "config".
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        // The shadow lists every posted notification by id, which is how the tests count them and
        // read their titles.
        return shadowOf(manager());
    }
}
