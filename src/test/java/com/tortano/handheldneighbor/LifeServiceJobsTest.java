/*
 * Robolectric tests of the life-service tab and the drawer's wallet entry, each starting from a
 * MainActivity reached through the inherited login. showLifeServices switches to the tab and waits
 * until the grid's adapter holds seven cells; the tests then read those cells, tap them, or drive
 * the pull-to-refresh layout around them. Activities the app starts are captured as intents
 * through Robolectric shadows rather than launched, so a test builds the next activity itself when
 * it needs one. The offline test stops the shared StubServer and restarts it in a finally block so
 * later tests still reach it.
 */
package com.tortano.handheldneighbor;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.MyWolletActivity;
import com.tortano.handheldneighbor.ui.WebActivity;
import com.tortano.handheldneighbor.view.ScrollViewPager;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.xutils.ex.DbException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifeServiceJobsTest extends AppTestSupport {

    /** D1: page 2 lists the server's services with their badges and the total on the tab; a tap opens the service's page. */
    @Test
    public void lifeServicesOpenWithCommunityAndToken() throws Exception {
        MainActivity main = login("13800000001", "123456");
        GridView grid = showLifeServices(main);
        assertEquals("生活服务", main.titleText.getText().toString());
        String[] names = {"物业缴费", "家政服务", "快递代收", "社区活动"};
        String[] badges = {"2", null, "1", "···"};   // tip_num 2, 0, 1, 5
        for (int i = 0; i < 4; i++) {
            // Service cells start at adapter position 3, after three leading cells (position 0
            // holds the banner pager, as the banner test reads it), so the loop reads positions 3
            // to 6.
            View cell = grid.getAdapter().getView(3 + i, null, grid);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.tv_text)).getText().toString());
            TextView badge = cell.findViewById(R.id.tv_num);
            // A badge view that is not VISIBLE is compared as null, so the expected null for the
            // second service means its badge is hidden.
            assertEquals(badges[i], badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null);
        }
        assertEquals("···", main.tvNum.getText().toString());   // 8 in all
        // Waits past the 300 ms window in which the app drops a click that follows the previous
        // one, because the tab click came just before.
        Thread.sleep(350);
        // Position 3 is the first service cell, so the started WebActivity must carry that
        // service's URL with the community id and the logged-in user's token appended.
        grid.performItemClick(null, 3, 3);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:18089/lifes/fee/index.do?communityid=1&token=" + MyApplication.userResponse.bizobj.token,
                web.getStringExtra("url"));
    }

    /** D2: opening a door fetches that community's banners; the life-service page shows its position-2 one. */
    @Test
    public void lifeServiceBannersOfTheOpenedDoorsCommunity() throws Exception {
        // Registers the door sound with the media player shadow, which needs media info for any
        // data source it is asked to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.yahlj.yiyao/" + R.raw.door),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        MainActivity main = login("13800000001", "123456");
        ListView keys = main.findViewById(R.id.lv_key);
        // More than two entries must be listed so that position 2 exists before the tap.
        waitFor(() -> keys.getAdapter().getCount() > 2);
        Thread.sleep(350);
        keys.performItemClick(null, 2, 2);
        waitFor(() -> {   // the banner replies refill the app's ad table
            try {
                List<ADbean> ads = DatabaseHolder.db.selector(ADbean.class).where("position", "=", "2").findAll();
                return ads != null && !ads.isEmpty();
            } catch (DbException e) {
                // A database error fails the test at once instead of counting as a false condition
                // and being polled again.
                throw new AssertionError(e);
            }
        });
        GridView grid = showLifeServices(main);
        // The first grid cell is a container whose first child is the banner pager.
        ScrollViewPager banner = (ScrollViewPager) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0);
        assertEquals(1, banner.getAdapter().getCount());   // community 1 has two banners at position 1, one at 2
    }

    /** D3: the drawer's wallet starts MyWolletActivity, which stops at the hidden colour string Color.parseColor("") (line 53). */
    @Test
    public void walletStopsAtItsHiddenColourString() {
        MainActivity main = login("13800000001", "123456");
        main.findViewById(R.id.ll_my_wallet).performClick();
        Intent wallet = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWolletActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals(1, wallet.getIntExtra("type", 0));
        assertEquals("http://localhost:18089/wallet/index.do", wallet.getStringExtra("walletUrl"));
        // Building and setting up the activity runs its onCreate, which must throw
        // StringIndexOutOfBoundsException.
        Throwable stop = assertThrows(StringIndexOutOfBoundsException.class,
                () -> Robolectric.buildActivity(MyWolletActivity.class, wallet).setup());
        // Keeps only the first stack frame from MyWolletActivity, the deepest one inside that
        // class, so the assertion names the method and source position where the exception left
        // the app's code.
        StackTraceElement at = null;
        for (StackTraceElement e : stop.getStackTrace()) {
            if (at == null && e.getClassName().equals(MyWolletActivity.class.getName())) at = e;
        }
        assertEquals("onCreate:53", at.getMethodName() + ":" + at.getLineNumber());
    }

    /** No server: a pull shows the refresh header, the failure (158) stops it, the list stays; the next start shows the cached list. */
    @Test
    public void servicesStayCachedWithoutServer() throws Exception {
        GridView grid = showLifeServices(login("13800000001", "123456"));
        // Stops the shared stub server so the refresh request fails; the finally block restarts it
        // for later tests.
        StubServer.stop();
        try {
            // The grid sits inside the refresh layout, whose second child is the header view.
            ViewGroup refresh = (ViewGroup) grid.getParent();
            View header = refresh.getChildAt(1);
            // One time serves as both down time and event time for every event; the drag runs on
            // the same x from y 10 to 400, pulling the header into view.
            long t = SystemClock.uptimeMillis();
            for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400}}) {
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
            }
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
            // Nothing is drawn in the host, so the layout is re-measured by hand before the
            // header's position is read.
            relayout(refresh);
            // A top of 0 with a positive height means the header is shown while the request runs.
            assertEquals(0, header.getTop());
            assertTrue(header.getHeight() > 0);
            // The failed request must retract the header; its bottom back at 0 means it is hidden
            // above the grid again.
            waitFor(() -> {
                relayout(refresh);
                return header.getBottom() == 0;
            });
            // All seven cells, three leading plus four services, remain after the failure.
            assertEquals(7, grid.getAdapter().getCount());
            // A fresh MainActivity with the server still down lists seven cells too, so the
            // services come from a local cache.
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(7, ((GridView) next.findViewById(R.id.gv_service)).getAdapter().getCount());
        } finally {
            startServer();
        }
    }

    /**
     * Measures the view at its current size in EXACTLY mode and lays it out at its current bounds,
     * so position changes made by the refresh layout take effect without a draw pass.
     */
    private static void relayout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    private static GridView showLifeServices(MainActivity main) throws InterruptedException {
        // Waits out the click window before the tab click, since a click inside it would be
        // dropped.
        Thread.sleep(350);
        main.findViewById(R.id.iv_lifeservice).performClick();
        GridView grid = main.findViewById(R.id.gv_service);
        // Seven means the three leading cells plus the four services from the server.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3 + 4);
        return grid;
    }
}
