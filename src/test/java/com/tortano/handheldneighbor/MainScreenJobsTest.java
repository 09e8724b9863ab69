/*
 * Robolectric tests of jobs started from the main screen: the update check, an announcement
 * dialog, the repairer row with its red dots, the profile editor without a server, the web page
 * screen and the emoji panel. Each test logs in through the inherited login, then reads dialogs
 * through ShadowDialog, started activities through activity shadows and WebView calls through the
 * WebView shadow. Tests that change shared stub-server state, such as the seeded version object or
 * the running server, put it back in a finally block. The two helpers at the end pick dialogs out
 * of every dialog shown so far.
 */
package com.tortano.handheldneighbor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tortano.handheldneighbor.ui.LeShareUpdataInfoActivity;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.WebActivity;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.stream.Collectors;

import server.StubServer;

import static com.tortano.handheldneighbor.AccountJobsTest.click;
import static com.tortano.handheldneighbor.AccountJobsTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends AppTestSupport {
    /**
     * Prefix of the URLs the tests expect the app to open.
     */
    private static final String SERVER = "http://localhost:18089/";

    @Test
    public void updateCheckOffersOptionalThenForcedUpdate() throws Exception {
        // The seeded version object is changed in place, so a deep copy is kept and written back
        // in finally; otherwise later tests would see the altered version.
        JsonObject version = server.seed("version");
        JsonObject saved = version.deepCopy();
        try {
            // next_time is in seconds until the next check; with 0 the next check is not
            // postponed, so each MainActivity built below checks again.
            version.addProperty("next_time", "0");
            MainActivity main = login("13800000001", "123456");
            String nextCheck = main.getString(R.string.sp_next_checkupdate_time);
            // Waits until the app stores its next check time, which shows the check finished
            // before the assertion that no dialog appeared.
            waitFor(() -> main.prefs.contains(nextCheck));
            assertEquals(0, updateDialogs().size());   // up to date: none

            // With only version_code raised, the next MainActivity must show an update dialog that
            // can be dismissed.
            version.addProperty("version_code", "20180101");   // a newer version: optional
            MainActivity optional = Robolectric.buildActivity(MainActivity.class).setup().get();
            // ShadowDialog keeps every dialog shown so far, so the count grows across activities:
            // one here, two after the forced check.
            waitFor(() -> updateDialogs().size() == 1);
            Dialog dialog = updateDialogs().get(0);
            assertEquals("发现新版本1.1.5", ((TextView) dialog.findViewById(R.id.tv_version_name)).getText().toString());
            // The right button starts the download from the server's app URL.
            dialog.findViewById(R.id.bt_right).performClick();
            assertEquals(SERVER + "download/app.apk", shadowOf(optional).getNextStartedActivity().getStringExtra("url"));
            Button later = dialog.findViewById(R.id.bt_left);
            assertEquals("稍后再说", later.getText().toString());
            later.performClick();
            assertFalse(dialog.isShowing());

            version.addProperty("min_version_code", "20180101");   // the app is too old: forced
            version.addProperty("next_time", "3600");
            MainActivity forced = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> updateDialogs().size() == 2);
            // next_time 3600 becomes now plus 3,600,000 ms in the preference, with one minute of
            // tolerance for the time the check took.
            assertEquals(System.currentTimeMillis() + 3600 * 1000, main.prefs.getLong(nextCheck, 0), 60000);
            Button exit = updateDialogs().get(1).findViewById(R.id.bt_left);
            assertEquals("退出", exit.getText().toString());
            // Exit in the forced dialog must finish every MainActivity built in this test, not
            // only the one showing it.
            exit.performClick();
            assertTrue(main.isFinishing() && optional.isFinishing() && forced.isFinishing());
        } finally {
            // Writes back each saved key, undoing the three properties set above.
            saved.entrySet().forEach(e -> version.add(e.getKey(), e.getValue()));
        }
    }

    @Test
    public void announcementDialogOpensItsPage() {
        MainActivity main = login("13800000002", "123456");
        // The second account has an announcement; its dialog is found by the content view it
        // holds.
        waitFor(() -> has(R.id.tv_content));
        Dialog dialog = shownDialog(R.id.tv_content);
        assertEquals("停水通知", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.bt_right).performClick();
        assertFalse(dialog.isShowing());
        // The right button closes the dialog and starts WebActivity; building that intent shows
        // which notice page gets loaded.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(SERVER + "notice/1.do", shadowOf((WebView) page.findViewById(R.id.wv_web)).getLastLoadedUrl());
    }

    @Test
    public void repairerRowOpensOrdersAndClearsTheRedDot() {
        Context app = RuntimeEnvironment.getApplication();
        // Registers the repair-order sound with the media shadow, which needs media info for any
        // data source it is asked to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.repairer_order),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The broadcast uses the push action built from the app id and carries a JSON payload of
        // type fix_1; it is sent before login so both red dots are already shown when the main
        // screen opens.
        Intent push = new Intent("com.igexin.sdk.action." + app.getString(R.string.appid));
        push.putExtra("action", 10001).putExtra("payload", "{\"userid\":\"*\",\"type\":\"fix_1\"}".getBytes());
        app.sendBroadcast(push);   // a new repair order
        MainActivity main = login("13800000002", "123456");
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_red_dian).getVisibility());
        assertEquals(View.VISIBLE, main.redDotIcon.getVisibility());
        // The repairer row's visibility is polled rather than asserted at once.
        waitFor(() -> main.findViewById(R.id.ll_repairer).getVisibility() == View.VISIBLE);
        assertEquals("维修工单", ((TextView) main.findViewById(R.id.tv_repairer)).getText().toString());
        main.findViewById(R.id.ll_repairer).performClick();
        assertEquals(SERVER + "fixer/order.do", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        // A new MainActivity shows no red dot, so the tap on the repairer row cleared the stored
        // flag.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.iv_red_dian).getVisibility());
    }

    /** The drawer's profile editor, with no server: its load reports the failure. */
    @Test
    public void profileEditorReportsAFailedLoad() throws Exception {
        login("13800000001", "123456");
        // With the server stopped, the editor's load fails and a toast must report it; the server
        // is restarted in finally.
        StubServer.stop();
        try {
            start(LeShareUpdataInfoActivity.class);
            waitFor(() -> "服务器连接失败".equals(lastToast()));
        } finally {
            startServer();
        }
    }

    @Test
    public void webPageLoadsRefreshesHandsOnDownloadsAndGoesBack() throws Exception {
        MainActivity main = login("13800000001", "123456");
        // AccountJobsTest.click taps the about-us row and returns the started intent, from which
        // WebActivity is built.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, click(main, R.id.ll_about_us)).setup().get();
        WebView web = page.findViewById(R.id.wv_web);
        assertEquals(SERVER + "/common/aboutUs.do?appid=yiyao_android&os_type=0&app_version=1.1.5", shadowOf(web).getLastLoadedUrl());
        // The right title text must reload the page exactly once.
        page.findViewById(R.id.title_righttv).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Invokes the page's download listener as an APK download would; the page must pass the
        // URL on through an ACTION_VIEW intent.
        shadowOf(web).getDownloadListener().onDownloadStart(SERVER + "download/app.apk", "", "", "application/vnd.android.package-archive", 1);
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse(SERVER + "download/app.apk"), download.getData());
        // Back steps back in the WebView while it can go back, and finishes the page only once
        // canGoBack is false.
        shadowOf(web).setCanGoBack(true);
        page.findViewById(R.id.title_lefttv).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        page.findViewById(R.id.title_lefttv).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void emojiPanelInsertsDeletesAndKeepsRecents() throws Exception {
        // Adds a post by another account so the good-neighbour list has a first post to reply to.
        server.addPost("13800000002", "1", "今晚广场放电影");
        login("13800000001", "123456");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        EditText reply = first.get().findViewById(R.id.et_reply);
        GridView grid = openEmojiPanel(first.get());
        // Each face cell inserts its bracketed name into the reply box, and the last cell deletes.
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(1);
        assertEquals("[微笑][大笑]", reply.getText().toString());
        shadowOf(grid).performItemClick(grid.getCount() - 1);   // delete: a whole [name]
        assertEquals("[微笑]", reply.getText().toString());
        // The first activity is paused and stopped before a second is built, and the second must
        // offer the faces used here as recents.
        first.pause().stop();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        openEmojiPanel(again);
        again.findViewById(R.id.face_recent).performClick();
        // After face_recent is tapped the pager's grid lists recent faces; position 0 holds [大笑],
        // the last face inserted, even though it was then deleted from the text.
        GridView recent = ((ViewPager) again.findViewById(R.id.face_viewPager)).findViewById(R.id.chart_face_gv);
        shadowOf(recent).populateItems();
        shadowOf(recent).performItemClick(0);
        assertEquals("[大笑]", ((EditText) again.findViewById(R.id.et_reply)).getText().toString());
    }

    /** Good-neighbour page: reply to the first post, then the emoji icon of the reply box. */
    private static GridView openEmojiPanel(MainActivity main) throws InterruptedException {
        click(main, R.id.iv_goodneighbor);
        ListView posts = main.findViewById(R.id.lv_postslist);
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() > 0);
        // populateItems creates the list's child views so the first row's reply icon can be found
        // and tapped.
        shadowOf(posts).populateItems();
        posts.findViewById(R.id.iv_reply).performClick();
        main.findViewById(R.id.iv_face).performClick();
        // Runs queued main-looper work so the face pager has its pages before its grid is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.face_viewPager).findViewById(R.id.chart_face_gv);
        shadowOf(grid).populateItems();
        return grid;
    }

    /**
     * Update dialogs are told apart from other shown dialogs by the version-name view.
     */
    private static List<Dialog> updateDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_version_name) != null).collect(Collectors.toList());
    }

    /**
     * True when any dialog shown so far holds the view; ShadowDialog's list also keeps dialogs
     * that have since been dismissed.
     */
    private static boolean has(int viewId) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(viewId) != null);
    }
}
