/*
 * Robolectric tests drive the posting screens as a user would, against the stub server: log in,
 * open the release screen from the feed or from one's own page, pick pictures written into the
 * device's picture folder, publish, then check the feed, the own page's paging and its background
 * upload. The static helpers below the tests are the user's steps. Each click goes through the
 * real views, and each started activity is built from the intent the previous screen recorded,
 * with its result handed back by hand. Some tests stop the stub server to check the failure toast,
 * then restart it in a finally block so later tests find it running.
 */
package com.tortano.handheldneighbor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.adapter.ImageGridAdapter;
import com.tortano.handheldneighbor.adapter.PostsAdapter;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.PersionPostsActivity;
import com.tortano.handheldneighbor.ui.ReleaseActivity;
import com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostsReleaseJobsTest extends AppTestSupport {

    @Test
    public void releaseAPostWithTwoPhotosShowsItInTheFeed() throws Exception {
        // Two pictures in different formats, so the picker has rows 0 and 1 for addCell's default
        // pick.
        picture("a.jpg", Bitmap.CompressFormat.JPEG, 640);
        picture("b.png", Bitmap.CompressFormat.PNG, 640);
        MainActivity main = login("13800000001", "123456");
        IntentForResult opened = openRelease(main);
        ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class, opened.intent).setup().get();
        ((EditText) release.findViewById(R.id.et_posts_content)).setText("春天的花开了");
        ImageGridAdapter grid = addCell(release);
        // Three entries: the two picked paths plus the add cell, which the grid keeps as its last
        // path.
        waitFor(() -> grid.imagePaths.size() == 3);
        publish(release, opened, main);
        assertEquals("发布成功", lastToast());
        PostsBean post = waitForPost(main, "春天的花开了");
        // The full-size list and the compressed list each hold one entry per picked picture.
        assertEquals(2, post.photo.size());
        assertEquals(2, post.photo_zip.size());
    }

    @Test
    public void releaseRefusesATenthPhotoAndKeepsThePhotosWhenTheServerIsDown() throws Exception {
        for (int i = 0; i < 9; i++) {
            // At 64 pixels wide the nine files stay small; only their count matters here.
            picture("p" + i + ".jpg", Bitmap.CompressFormat.JPEG, 64);
        }
        MainActivity main = login("13800000001", "123456");
        IntentForResult opened = openRelease(main);
        ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class, opened.intent).setup().get();
        ImageGridAdapter grid = addCell(release, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        // Nine photos plus the add cell at index 9.
        waitFor(() -> grid.imagePaths.size() == 10);
        GridView view = release.findViewById(R.id.gv_photos);
        // With nine photos already in the grid, clicking the add cell must not open the picker;
        // the toast reports the limit instead.
        grid.getView(9, null, view).findViewById(R.id.iv_image).performClick();
        assertEquals("发布照片最多9张", lastToast());
        // With the server stopped the publish request fails, so the screen has to stay open with
        // its photos.
        StubServer.stop();
        try {
            // Waits more than 300 ms so this click is not dropped as coming too soon after the
            // last one.
            Thread.sleep(350);
            release.findViewById(R.id.title_righttv).performClick();
            waitFor(() -> "服务器连接失败".equals(lastToast()));
        } finally {
            startServer();
        }
        assertEquals(10, grid.imagePaths.size());
        // The add cell is still the last entry, so the failed publish did not clear the picked
        // photos.
        assertEquals("native_add", grid.imagePaths.get(9));
        assertTrue(!release.isFinishing());
    }

    @Test
    public void personPostsLoadMoreAndChangeTheBackground() throws Exception {
        picture("wall.jpg", Bitmap.CompressFormat.JPEG, 640);
        MainActivity main = login("13800000002", "123456");
        PersionPostsActivity own = openOwnPage(main);
        // Eleven posts, one more than the ten the page shows at first, so a push has a second page
        // to load; each round waits for the release screen to finish before the next click.
        for (int i = 1; i <= 11; i++) {
            Thread.sleep(350);
            own.findViewById(R.id.iv_release_img).performClick();
            ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class, shadowOf(own).getNextStartedActivity()).setup().get();
            ((EditText) release.findViewById(R.id.et_posts_content)).setText("第" + i + "条");
            Thread.sleep(350);
            release.findViewById(R.id.title_righttv).performClick();
            waitFor(release::isFinishing);
        }
        // A fresh page, so its list is loaded after all eleven posts exist.
        PersionPostsActivity page = openOwnPage(main);
        ListView list = page.findViewById(R.id.lv_postslist);
        header(page).performClick();   // pick, crop, compress, upload, then the page refreshes
        // Picks the first listed picture as the new background.
        pick(page, 0);
        SuperSwipeRefreshLayout refresh = page.findViewById(R.id.srl_postslist);
        // The upload is over once the user's album image is a .jpg path and the refresh it
        // triggers has ended.
        waitFor(() -> MyApplication.neighborUserInfo.album_img.endsWith(".jpg") && !refresh.isRefreshing());
        Thread.sleep(1000);   // the refresh's first page and comments may still be on their way: let them land before the push
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("李师傅", ((TextView) page.findViewById(R.id.tv_username)).getText().toString());

        // The first page holds ten posts, newest first, so the eleventh release leads.
        assertEquals(10, posts(list).posts.size());
        assertEquals("第11条", posts(list).posts.get(0).content);
        // Scrolls to the last row and waits until the list cannot scroll further down, because the
        // push only loads more from the end of the list.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> !list.canScrollVertically(1));
        push(refresh);
        // More than ten posts means a second page arrived; with newest first, the oldest post can
        // only be on that page.
        waitFor(() -> posts(list).posts.size() > 10);
        assertTrue(posts(list).posts.stream().anyMatch(p -> "第1条".equals(p.content)));
    }

    @Test
    public void anotherUsersPageComesFromTheirAvatarAndAFailedUploadIsReported() throws Exception {
        MainActivity main = login("13800000002", "123456");
        IntentForResult opened = openRelease(main);
        ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class, opened.intent).setup().get();
        ((EditText) release.findViewById(R.id.et_posts_content)).setText("楼下有只猫");
        publish(release, opened, main);

        main = login("13800000001", "123456");
        waitForPost(main, "楼下有只猫");
        ListView feed = main.findViewById(R.id.lv_postslist);
        PostsAdapter posts = posts(feed);
        // indexOf on the first matching bean gives the row that getView needs.
        int row = posts.posts.indexOf(posts.posts.stream().filter(p -> "楼下有只猫".equals(p.content)).findFirst().get());
        // The poster's avatar in that row opens their page.
        posts.getView(row, null, feed).findViewById(R.id.iv_headicon).performClick();
        // The page is built from the intent main recorded, so it shows the other user while main
        // stays logged in as the first.
        PersionPostsActivity other = Robolectric.buildActivity(PersionPostsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> "李师傅".equals(((TextView) other.findViewById(R.id.tv_username)).getText().toString()));

        picture("wall.jpg", Bitmap.CompressFormat.JPEG, 640);
        PersionPostsActivity own = openOwnPage(main);
        header(own).performClick();
        // The server goes down after the header click but before the pick, so only the steps that
        // reach the server fail.
        StubServer.stop();
        try {
            pick(own, 0);
            waitFor(() -> "服务器连接失败".equals(lastToast()));
        } finally {
            startServer();
        }
    }

    @Test
    public void pushingOnOnesPageWithNoPostsStopsTheLoading() throws Exception {
        StubServer.stop();   // a fresh server: the user has no posts
        startServer();
        PersionPostsActivity page = openOwnPage(login("13800000001", "123456"));
        SuperSwipeRefreshLayout refresh = page.findViewById(R.id.srl_postslist);
        waitFor(() -> true);
        push(refresh);
        // With no posts there is nothing more to load, so the layout must not stay in its loading
        // state.
        assertFalse(refresh.isLoading());
    }

    // ------------------------------------------------------------------ steps a user takes

    /** Good-neighbour tab, then the title icon: the release screen the feed opens. */
    static IntentForResult openRelease(MainActivity main) throws InterruptedException {
        waitFor(() -> !"0".equals(MyApplication.currentCommunityId));   // the feed's community comes with the community list
        // Keeps this click more than 300 ms after the previous one.
        Thread.sleep(350);
        main.findViewById(R.id.iv_goodneighbor).performClick();
        // The release screen is started for a result, which publish later hands back to main.
        main.communityIcon.performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** 发布, then the result handed back to the feed, which refreshes. */
    static void publish(ReleaseActivity release, IntentForResult opened, MainActivity main) throws InterruptedException {
        Thread.sleep(350);
        release.findViewById(R.id.title_righttv).performClick();
        waitFor(release::isFinishing);
        // Robolectric records the result without delivering it, so it is passed to main here,
        // keyed by the same intent that opened the screen.
        shadowOf(main).receiveResult(opened.intent, shadowOf(release).getResultCode(), shadowOf(release).getResultIntent());
    }

    /**
     * Waits until the feed's adapter exists and holds a post with exactly this content, then
     * returns the first match in adapter order.
     */
    static PostsBean waitForPost(MainActivity main, String content) {
        ListView feed = main.findViewById(R.id.lv_postslist);
        waitFor(() -> posts(feed) != null && posts(feed).posts.stream().anyMatch(p -> content.equals(p.content)));
        return posts(feed).posts.stream().filter(p -> content.equals(p.content)).findFirst().get();
    }

    /**
     * A list with headers or footers wraps its adapter in a HeaderViewListAdapter, so the
     * PostsAdapter is unwrapped from it; a plain adapter is cast directly.
     */
    static PostsAdapter posts(ListView list) {
        ListAdapter a = list.getAdapter();
        return (PostsAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    /**
     * The own-page entry starts PersionPostsActivity without asking for a result, and the page is
     * built here from the recorded intent.
     */
    private static PersionPostsActivity openOwnPage(MainActivity main) throws InterruptedException {
        Thread.sleep(350);
        main.findViewById(R.id.ll_good_neighor).performClick();
        return Robolectric.buildActivity(PersionPostsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static View header(PersionPostsActivity page) {
        // The clickable header is the background image's grandparent, so it is found through the
        // view tree.
        return (View) page.findViewById(R.id.iv_background).getParent().getParent();
    }

    /** The "+" cell of the release grid, then the picker's rows. */
    private static ImageGridAdapter addCell(ReleaseActivity release, int... rows) {
        GridView view = release.findViewById(R.id.gv_photos);
        ImageGridAdapter grid = (ImageGridAdapter) view.getAdapter();
        // The add cell is the grid's last item, so count minus one opens the picker.
        grid.getView(grid.getCount() - 1, null, view).findViewById(R.id.iv_image).performClick();
        // If no rows are given, the first two listed pictures are picked, as the first test
        // expects.
        pick(release, rows.length == 0 ? new int[]{0, 1} : rows);
        return grid;
    }

    /** Picks rows in the image picker the activity started and hands its answer back. */
    static void pick(Activity from, int... rows) {
        // The picker was started for a result: it is built from that intent, and its result is
        // forwarded back at the end.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, started.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The picker's layout is either the list alone or a group that holds the list as its
        // second child.
        ListView list = root instanceof ListView ? (ListView) root : (ListView) root.getChildAt(1);
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        // When the list sits in a group, the group's first child is clicked after the rows and
        // before the result is read.
        if (list != root) {
            root.getChildAt(0).performClick();
        }
        shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** An upward push past the end of the list. */
    static void push(View layout) {
        // All four events share one timestamp; only their action and y differ.
        long t = SystemClock.uptimeMillis();
        // Down at y 400, moves to 300 and then 100, up at 100: an upward drag of 300 pixels at x
        // 100.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_UP, 100}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    /** A real picture file in the device's picture folder, which the picker lists. */
    static File picture(String name, Bitmap.CompressFormat format, int width) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        // The height is three quarters of the width, so 640 gives 480 and 64 gives 48.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        // The colour is opaque and comes from the name's hash, so pictures with different names
        // usually differ in their pixels too.
        bitmap.eraseColor(0xff000000 | name.hashCode());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }
}
