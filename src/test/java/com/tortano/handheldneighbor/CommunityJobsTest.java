/*
 * Robolectric tests that drive the community jobs through the app's screens against the test
 * server. They cover three jobs: applying for a room and seeing that community's door keys arrive,
 * choosing the current community from tags or a filtered list, and switching community from the
 * share page's title popup. Each test logs in as the second seed phone and uses the inherited
 * key-list, dialog and picker helpers, waiting on the main looper for replies. The current
 * community lives in a static field and in preferences, and the tests check both after each
 * switch. The last test stops the server partway through and restarts it in finally, so later
 * tests find it running.
 */
package com.tortano.handheldneighbor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.SelectBuildActivity;
import com.tortano.handheldneighbor.ui.SelectCommunityActivity;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends DoorJobsSupport {

    /** C2: from a community row, pick building, unit and room, submit; the community's keys come with the room. */
    @Test
    public void applyForARoomBringsTheCommunitysKeys() throws Exception {
        MainActivity main = login("13800000002", "123456");
        main.communityIcon.performClick();
        // The community icon only records an intent, because Robolectric starts no activity by
        // itself, so the test builds the select screen from that recorded intent.
        SelectCommunityActivity select = Robolectric.buildActivity(SelectCommunityActivity.class, nextStarted(main)).setup().get();
        ListView all = select.findViewById(R.id.lv_community);
        // Waits for both the adapter and the two community rows, since the list is filled from a
        // reply that arrives on the main looper later.
        waitFor(() -> all.getAdapter() != null && all.getChildCount() == 2);
        // performItemClick takes the row view, its position and its id; position 1 is the second
        // community in the list.
        all.performItemClick(all.getChildAt(1), 1, 1); // 翠湖雅苑
        // Choosing a row starts the apply screen, carrying the community's name in the "name"
        // extra.
        Intent apply = nextStarted(select);
        assertEquals("翠湖雅苑", apply.getStringExtra("name"));
        SelectBuildActivity build = Robolectric.buildActivity(SelectBuildActivity.class, apply).setup().get();
        assertEquals("翠湖雅苑", text(build, R.id.tv_community));
        // With no building, unit or room chosen, the submit still reaches the server, and the
        // server's error text comes back as a toast.
        build.findViewById(R.id.tv_submit).performClick(); // no room chosen yet: the server's refusal is shown
        waitFor(() -> "楼栋不存在".equals(lastToast()));
        build.findViewById(R.id.ll_build).performClick();
        // The building row opens an options dialog once its choices arrive; latestDialog idles the
        // looper first so a dialog shown from a posted reply is found.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        // pickOption sets the dialog's number picker to the first option and clicks the bar's
        // second child to confirm it.
        pickOption(0);
        build.findViewById(R.id.ll_unit).performClick();
        waitFor(() -> latestDialog().isShowing());
        pickOption(0);
        build.findViewById(R.id.ll_room).performClick();
        waitFor(() -> latestDialog().isShowing());
        pickOption(0);
        // The first building, first unit and first room lead to room 1001.
        assertEquals("1001", text(build, R.id.tv_room));
        ((EditText) build.findViewById(R.id.et_name)).setText("李师傅");
        ((EditText) build.findViewById(R.id.et_more)).setText("13800000002");
        build.findViewById(R.id.tv_submit).performClick();
        // A successful submit finishes the apply screen, and the community list that started it
        // finishes with it.
        waitFor(build::isFinishing);
        assertTrue(select.isFinishing());
        // The keys are fetched again only on a pull of the key list, so the new community's keys
        // are looked for after refreshKeys.
        refreshKeys(main);
        assertNotNull(keyRow(main, "翠湖雅苑南门"));
        assertEquals("翠湖雅苑", text(keyRow(main, "地下车库门"), R.id.tv_community_name));
        // The first community's key stays in the list next to the keys that came with the new
        // room.
        assertNotNull(keyRow(main, "阳光花园东门"));
    }

    /** C1: my communities as tags (the current one chosen), all communities filtered by the search box; a tag makes its community current. */
    @Test
    public void chooseACommunity() throws Exception {
        MainActivity main = login("13800000002", "123456");
        // joinCuihu sends the room application straight through ServerApi, so the user belongs to
        // two communities before the select screen opens.
        joinCuihu(main);
        // The current community is set to "1" only after login replies come in; reading it earlier
        // would race them.
        waitFor(() -> "1".equals(MyApplication.currentCommunityId));
        main.communityIcon.performClick();
        SelectCommunityActivity select = Robolectric.buildActivity(SelectCommunityActivity.class, nextStarted(main)).setup().get();
        ViewGroup tags = select.findViewById(R.id.tfl_my_community);
        ListView all = select.findViewById(R.id.lv_community);
        // Two tags for the user's two communities, and two rows in the full list.
        waitFor(() -> tags.getChildCount() == 2 && all.getChildCount() == 2);
        assertEquals("阳光花园", ((TextView) tags.getChildAt(0)).getText().toString());
        // Only the tag of the current community is selected.
        assertTrue(tags.getChildAt(0).isSelected());
        assertFalse(tags.getChildAt(1).isSelected());
        ((EditText) select.findViewById(R.id.et_seach)).setText("翠湖");
        // Idling lets the search box's text handling filter the rows.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) {
            View row = all.getChildAt(i);
            boolean match = text(row, R.id.tv_community_name).contains("翠湖");
            // A row that does not match is hidden by a height of 1 rather than removed, so the
            // list keeps both children and each row's height tells whether it matched.
            assertEquals(match, row.getLayoutParams().height != 1);
        }
        // A tag click finishes the screen at once, with no server round trip, after storing the id
        // in both the static field and preferences.
        tags.getChildAt(1).performClick();
        assertTrue(select.isFinishing());
        assertEquals("2", MyApplication.currentCommunityId);
        assertEquals("2", main.prefs.getString("current_communityid", ""));
        // Lets xUtils' 300 ms window pass, or the share-icon click would be dropped.
        Thread.sleep(350);
        main.findViewById(R.id.iv_share).performClick();
        assertEquals("翠湖雅苑", main.rightText.getText().toString());
    }

    /** C11: the share page's title opens a popup of my communities; choosing one reloads the ranking for it. */
    @Test
    public void switchCommunityOnTheSharePage() throws Exception {
        MainActivity main = login("13800000002", "123456");
        joinCuihu(main);
        waitFor(() -> "1".equals(MyApplication.currentCommunityId));
        main.findViewById(R.id.iv_share).performClick();
        ListView ranking = main.findViewById(R.id.lv_neighbor);
        // The count includes the search header at position 0.
        waitFor(() -> ranking.getCount() == 3); // the search header and both neighbours of 阳光花园
        main.rightText.performClick();
        // The popup is reached through Robolectric's record of the latest popup window shown by
        // the application.
        ListView communities = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_community_list);
        waitFor(() -> communities.getChildCount() == 2);
        // Choosing the second community changes the title and the stored id at once; the ranking
        // for it is reloaded afterwards.
        communities.performItemClick(communities.getChildAt(1), 1, 1);
        assertEquals("翠湖雅苑", main.rightText.getText().toString());
        assertEquals("2", main.prefs.getString("current_communityid", ""));
        // Two rows: the header and the new community's one neighbour, who is at position 1.
        waitFor(() -> ranking.getCount() == 2);
        assertEquals("李师傅", ((LeShareUser) ranking.getItemAtPosition(1)).nickname);
        // no server: the popup closes with the connection-failure text
        StubServer.stop();
        try {
            main.rightText.performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            waitFor(() -> !popup.isShowing());
            assertEquals("服务器连接失败", lastToast());
        } finally {
            // Restarts the server even when an assertion fails, so later tests have one;
            // startServer also clears xUtils' set of recent clicks again.
            startServer();
        }
    }
}
