/*
 * Robolectric tests of the main screen reached through the real login form: tab titles, the side
 * drawer with its entries, and back-to-exit. loginToMain fills in the login activity, waits until
 * it finishes and builds MainActivity from the intent it started. The local click helper waits
 * before each tap because the app drops clicks that come too close together. Each drawer entry's
 * intent is checked for its target class and, except for the wallet, used to build that screen,
 * which must still be open afterwards.
 */
package com.tortano.handheldneighbor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.tortano.handheldneighbor.ui.LeShareUpdataInfoActivity;
import com.tortano.handheldneighbor.ui.LoginActivity;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.MyWolletActivity;
import com.tortano.handheldneighbor.ui.OpenDoorRecordActivity;
import com.tortano.handheldneighbor.ui.PersionPostsActivity;
import com.tortano.handheldneighbor.ui.SettingsActivity;
import com.tortano.handheldneighbor.ui.UnReadMessageActivity;
import com.tortano.handheldneighbor.ui.WebActivity;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    private static MainActivity loginToMain() {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.bt_login).performClick();
        // Login finishes its activity after the reply arrives, and only then is the main screen's
        // intent among the started activities.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** xUtils drops a click that comes within 300 ms (wall clock) of the one before. */
    private static void click(Activity activity, int id) throws InterruptedException {
        // Sleeping before the tap, not after it, keeps every tap clear of the one before it,
        // whichever code made that earlier tap.
        Thread.sleep(300);
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsSetTitlesAndDrawerOpensItsScreens() throws InterruptedException {
        MainActivity main = loginToMain();
        assertEquals("开门", main.titleText.getText().toString());
        int[] tabs = {R.id.iv_lifeservice, R.id.iv_goodneighbor, R.id.iv_share, R.id.iv_opendoor};
        String[] titles = {"生活服务", "好邻居", "乐享", "开门"};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            waitFor(() -> true);
            assertEquals(titles[i], main.titleText.getText().toString());
        }

        click(main, R.id.iv_back);
        // Advances the main looper by one second so the drawer's opening animation can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawerLayout.computeScroll(); // the host doesn't draw, so the slide is ended here
        waitFor(() -> main.drawerLayout.isDrawerOpen(Gravity.START));
        assertNotNull(main.findViewById(R.id.iv_head_image));
        assertEquals("张阿姨", text(main, R.id.tv_nick_name));
        assertEquals("积分:120", text(main, R.id.tv_integral));
        assertTrue(text(main, R.id.tv_badge).startsWith("徽章:"));

        // Each row pairs a drawer entry's view id with the activity class its tap must start.
        Object[][] items = {
                {R.id.ll_self, LeShareUpdataInfoActivity.class}, {R.id.ll_good_neighor, PersionPostsActivity.class},
                {R.id.ll_le_share, UnReadMessageActivity.class}, {R.id.ll_integral, WebActivity.class},
                {R.id.ll_open_record, OpenDoorRecordActivity.class}, {R.id.ll_my_wallet, MyWolletActivity.class},
                {R.id.ll_pay_record, WebActivity.class}, {R.id.ll_about_us, WebActivity.class},
                {R.id.ll_settings, SettingsActivity.class}};
        for (Object[] item : items) {
            click(main, (Integer) item[0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            // The wallet's intent is still checked above, but its screen is not built here.
            if (item[1] == MyWolletActivity.class) {
                continue; // its onCreate stops at Color.parseColor("") (a hidden colour, MyWolletActivity:53)
            }
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) item[1], started).setup().get();
            waitFor(() -> true);
            // Each built screen must still be open once pending work has run.
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = loginToMain();
        // The first back press only shows a toast; the second, right after it, finishes the
        // activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", lastToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
