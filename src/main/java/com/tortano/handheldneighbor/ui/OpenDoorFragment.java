/*
 * Shows the user's door keys in a pull-to-refresh list and opens a door with one of them through
 * the Miaodou SDK, then shows a full-screen result dialog that may carry a cached "surprise"
 * image. A tap on a key, or the SDK's scaningDevices callback, builds the dialog and starts a
 * 15-second timeout message. The SDK then calls findAvaliableKey, onComplete or onError, which
 * fill the shared openRecord, save and upload it, and turn the dialog into a success or failure
 * view. One Handler receives both server responses and the fragment's own delayed messages (1001
 * for the timeout, 0 for auto-dismiss), so community lists, surprise caches, banners and top posts
 * all come back through it. In debug mode a third list header counts attempts and can replay the
 * last key every five seconds.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;
import com.hzblzx.miaodou.sdk.core.bluetooth.MDActionListener;
import com.hzblzx.miaodou.sdk.core.model.BigSurprise;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.VirtualKeyListAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.bean.SurprisedBean;
import com.tortano.handheldneighbor.bean.TopPosts;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.util.DebugStats;
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.ScrollViewPager;
import com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout;
import com.tortano.handheldneighbor.view.TopPostListView;
import com.yahlj.yiyao.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * xUtils injects the layout from fragment_open_door; the fragment listens both to the key agent's
 * door events and to the refresh layout's pull gestures.
 */
@org.xutils.view.annotation.ContentView(R.layout.fragment_open_door)
public class OpenDoorFragment extends com.tortano.handheldneighbor.ui.BaseFragment implements MDActionListener,
        SuperSwipeRefreshLayout.OnPullRefreshListener {
    /**
     * Host activity, set in onCreate and again in setupActionBar if still null; it supplies prefs,
     * the title bar views and the shake hook.
     */
    MainActivity activity;
    @org.xutils.view.annotation.ViewInject(R.id.lv_key)
    private ListView keyListView;

    @org.xutils.view.annotation.ViewInject(R.id.srl_keylist)
    private SuperSwipeRefreshLayout refreshLayout;
    private VirtualKeyListAdapter keyAdapter;// 钥匙的适配器
    /**
     * Filled from GET_MY_COMMUNITY_SUCCESSFUL; each element is read for its communityid and cname
     * fields.
     */
    public JSONArray communities;// 某住户的小区数组

    /**
     * Current sound; playSound stops and releases it before creating another.
     */
    MediaPlayer player;

    private android.support.v7.app.AlertDialog dialog;

    /**
     * Record of the current opening attempt, shared by onItemClick, scaningDevices,
     * findAvaliableKey, onComplete and onError; onError clears it after saving, while onComplete
     * keeps it.
     */
    private com.tortano.handheldneighbor.bean.OpenDoorRecord openRecord;

    /**
     * Bound to the thread that creates the fragment; server calls post their results here, and the
     * fragment posts message 1001 (open timeout) and message 0 (auto-dismiss) to itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Sent 15 s after showSurprisedDialog and handled as a failure with no key, so no
                // record is saved but the failure view is shown; showOpenResult cancels it once a
                // real result arrives.
                case 1001:
                    onError(1009, 0, null);
                    break;
                case ServerApi.GET_SURPRISED_SUCCESSFUL://下载到开门惊喜数据
                    saveSurprises(msg);
                    break;
                case ServerApi.GET_MY_COMMUNITY_FAIL:
                case ServerApi.GET_COMMUNITY_TOP_POSTS_FAIL:
                case ServerApi.GET_SURPRISED_FAIL:
                    // msg.obj is shown as text, so a null obj shows the word null.
                    ToastUtils.getInstance(activity).show(msg.obj + "");
                    break;
                case ServerApi.DOWN_KEY_SUCCESSFUL:
                    // The adapter reloads its keys; the spinner stops only after the list is
                    // refreshed.
                    keyAdapter.reload();
                    refreshLayout.setRefreshing(false);
                    break;

                // Auto-dismiss, posted 3 s after a result is shown.
                case 0:
                    dismissListener.onClick(null);
                    break;

                case ServerApi.DOWN_KWY_FAIL:
                    // 下拉刷新钥匙列表时服务器异常
                    ToastUtils.getInstance(getActivity()).show(msg.obj.toString());
                    refreshLayout.setRefreshing(false);
                    break;
                case ServerApi.GET_MY_COMMUNITY_SUCCESSFUL:// 从 服务器获取到此用户已绑定小区信息
                    // Keep the array, then choose a default community and fetch surprises for each
                    // one.
                    communities = (JSONArray) msg.obj;
                    connectCommunities();
                    break;
                case ServerApi.GET_BANNER_FAIL:// 此用户无广告
                    // An empty list clears the banner pager.
                    topPager.setAdapterRec(new ArrayList<ADbean>());
                    break;
                case ServerApi.GET_COMMUNITY_TOP_POSTS_SUCCESSFUL:
                    showTopPosts();
                    break;
                case ServerApi.GET_BANNER_SUCCESSFUL:// 此用户开门页面顶部广告
                    showAds();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 保存惊喜
     */
    private void saveSurprises(Message msg) {

        // The first element stands for the whole list: its community selects the cached rows to
        // delete, and its rtype decides whether the new list is saved, so a null rtype leaves that
        // community with no cached surprises. Each response comes from a request for a single
        // community id.
        ArrayList<SurprisedBean> surprises = (ArrayList<SurprisedBean>) msg.obj;
        SurprisedBean sample = surprises.get(0);// 拿到一个样本

        WhereBuilder builder = WhereBuilder.b("community", "=", sample.community);
        try {
            // Deletion runs first so the new list replaces the old cache rather than adding to it;
            // a failed delete is only logged and the save still runs.
            DatabaseHolder.db.delete(SurprisedBean.class, builder);
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (sample.rtype != null) {
            try {
                DatabaseHolder.db.saveOrUpdate(surprises);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called after each shown result. With no key it only reloads banners and top posts for the
     * stored community. With a key it looks up the matching VirtualKey by pid, stores its
     * community id and the key's user id as the surprise context, and re-requests the user's
     * communities, which in turn re-fetch every surprise cache. When the key is found, its
     * community also becomes current and its banners and top posts are loaded.
     */
    private void saveCommunityForKey(MDVirtualKey key) {

        String currentCommunity = activity.prefs.getString(activity
                .getString(R.string.url_sp_save_open_lock_community), "");
        if (key == null) {
            if (!TextUtils.isEmpty(currentCommunity)) {
                ServerApi.getBanner(activity, currentCommunity, "1", handler);
                ServerApi.getBanner(activity, currentCommunity, "2", handler);
                ServerApi.getCommunityTopPosts(activity, currentCommunity, handler);
            }
        } else {
            VirtualKey keyBean = null;
            try {
                // A lookup failure is only logged and leaves keyBean null, which is handled the
                // same way as an unknown key.
                keyBean = DatabaseHolder.db.selector(VirtualKey.class).where("pid", "=", key.pid)
                        .findFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ServerApi.getMyCommunity(activity, handler);
            // An unknown key stores an empty community, so dialogs opened later by scanning query
            // surprises for an empty community.
            activity.prefs
                    .edit()
                    .putString(activity.getString(R.string.sp_save_surprised_community),
                            keyBean == null ? "" : keyBean.communityid)
                    .putString(activity.getString(R.string.sp_save_surprised_userid), key.userId)
                    .apply();

            LogUtils.logWithObjectTag(this, keyBean == null ? "key==null" : "key.communityid : "
                    + keyBean.communityid);
            if (keyBean != null) {
                // This becomes the community that loadCommunityState and a later keyless call
                // read.
                activity.prefs
                        .edit()
                        .putString(
                                activity.getString(R.string.url_sp_save_open_lock_community),
                                keyBean.community).apply();

                ServerApi.getBanner(activity, keyBean.communityid, "1", handler);
                ServerApi.getBanner(activity, keyBean.communityid, "2", handler);
                ServerApi.getCommunityTopPosts(activity, keyBean.communityid, handler);
            }
        }
        // Debug auto-test. While the number typed in the test-count field is greater than
        // allCount, the run continues after 5 s. An empty field runs no further test.
        if (DebugStats.debugFlag) {
            // Example: with 10 typed in the field and allCount at 7, the next attempt is
            // scheduled; once allCount reaches 10 the run stops.
            if (testCountInput.length() > 0 && Integer.parseInt(testCountInput.getText().toString()) > DebugStats.allCount) {
                // pendingKey and lastKeyIndex are set only by a debug-mode tap, so a tap run
                // replays the same key while a scan run calls the activity's onShake instead.
                if (pendingKey != null && lastKeyIndex != -1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryLastKey();
                        }
                    }, 5000);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshMain();
                        }
                    }, 5000);
                }
            }
        }

    }

    private View headView;
    private List<SurprisedBean> surprises;
    private TextView lockNameView;
    private ImageView stateImage, contentImage;

    private View dialogView;

    private SurprisedBean surprise;
    private LinearLayout rootLayout;

    /**
     * Shared by the close icon and message 0. It dismisses without clearing dialog, so a later
     * result can show the same dialog again.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };
    /**
     * Open state substituted for ${open_status} in the surprise link: 1 while opening, 3 after
     * success, 2 after failure. It is read when the link is tapped, so a link tapped after the
     * result carries the outcome.
     */
    private String openStatus = "1";
    /**
     * Lock id of the key found by scanning, used for ${key_id} when the dialog was opened without
     * a key.
     */
    private String keyLockId = "";

    /**
     * 开门成功或失败时显示弹出框
     */
    private void showOpenResult(String lockName, boolean isSuccess) {
        // A result has arrived, so the 15-second timeout must not fire.
        handler.removeMessages(1001);
        // Restores shake detection from the shake setting (default on), which showSurprisedDialog
        // turned off.
        MainActivity.needSensor = activity.prefs.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
        // dialogView exists only after showSurprisedDialog has run; without it nothing is shown.
        if (dialogView != null) {
            if (dialog != null) {
                dialog.show();// 弹出开门结果窗口
            }

            // 改变圆圈颜色以及锁名称
            if (isSuccess) {
                stateImage.setImageResource(R.drawable.open_successful);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.open_successful));

                // On failure the lock name keeps its layout default.
                if (lockNameView != null) {
                    lockNameView.setText(lockName);
                    lockNameView.setVisibility(View.VISIBLE);
                }

            } else {
                stateImage.setImageResource(R.drawable.open_fail);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.open_fail));
            }

            // 设置点击关闭窗口
            View closeImage = dialogView.findViewById(R.id.iv_close);
            closeImage.setVisibility(View.VISIBLE);
            closeImage.setOnClickListener(dismissListener);

            // Without a surprise the default image is shown and the dialog closes itself after 3
            // s. With a surprise it closes itself only when visiable is "1"; otherwise it waits
            // for the close icon.
            if (surprise == null) {
                contentImage.setImageResource(R.drawable.opensurprise);
                // Removing first keeps at most one pending dismiss even when results repeat.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3 * 1000);
            } else {
                if ("1".equals(surprise.visiable)) {
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 3 * 1000);
                }
            }
        }
    }

    /**
     * Fills the top-post ticker from the cached TopPosts table after the server signals that it is
     * refreshed; an empty or unreadable table leaves the ticker unchanged.
     */
    private void showTopPosts() {
        List<TopPosts> topposts = null;
        try {
            topposts = DatabaseHolder.db.selector(TopPosts.class).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        TopPostListView view = (TopPostListView) headView
                .findViewById(R.id.lv_top_posts);

        if (topposts != null && topposts.size() > 0) {
            view.setAutoScrollDate(topposts);
        }
    }

    /**
     * Only position 1 banners go to the pager, although the loaders request positions 1 and 2; a
     * read failure passes null to the pager.
     */
    private void showAds() {
        List<ADbean> kidsAdbeans = null;
        try {
            kidsAdbeans = DatabaseHolder.db.selector(ADbean.class).where("position", "=", "1")
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        topPager.setAdapterRec(kidsAdbeans);
    }

    /**
     * Requests banners and top posts for the stored community, then clears the pager so it stays
     * empty until GET_BANNER_SUCCESSFUL or GET_BANNER_FAIL arrives.
     */
    private void loadCommunityState() {
        String currentCommunity = activity.prefs.getString(activity
                .getString(R.string.url_sp_save_open_lock_community), "");

        String surprisedCommunity = activity.prefs
                .getString(activity.getString(R.string.sp_save_surprised_community), "");
        String userId = activity.prefs
                .getString(activity.getString(R.string.sp_save_surprised_userid), "");

        if (!TextUtils.isEmpty(currentCommunity)) {
            ServerApi.getBanner(activity, currentCommunity, "1", handler);
            ServerApi.getBanner(activity, currentCommunity, "2", handler);
            ServerApi.getCommunityTopPosts(activity, currentCommunity, handler);
        }

        topPager.setAdapterRec(new ArrayList<ADbean>());

    }

    private TextView allCountView;
    private TextView successCountView;
    private TextView successRateView;
    private EditText testCountInput;
    private Button cleanButton;
    /**
     * Key of the last debug-mode tap, replayed by the auto-test; a reset clears it.
     */
    private MDVirtualKey pendingKey;

    /**
     * Adds a third list header only in debug mode; onItemClick and retryLastKey both depend on
     * this header count.
     */
    private void initDebugView() {
        if (DebugStats.debugFlag) {
            View view = View.inflate(activity, R.layout.debug_view, null);
            allCountView = (TextView) view.findViewById(R.id.debug_all_count);
            successCountView = (TextView) view.findViewById(R.id.debug_success_count);
            successRateView = (TextView) view.findViewById(R.id.debug_success_rate);
            testCountInput = (EditText) view.findViewById(R.id.debug_test_count);
            cleanButton = (Button) view.findViewById(R.id.debug_clean);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onResetClick(v);
                }
            });
            // Counts are restored from prefs before the first display.
            DebugStats.loadFromPreferences(activity.prefs);
            updateDebugStats();
            keyListView.addHeaderView(view);
        }
    }

    private void updateDebugStats() {
        allCountView.setText("总次数:" + DebugStats.allCount);
        successCountView.setText("成功次数:" + DebugStats.successCount);
        successRateView.setText("成功率:" + DebugStats.successRate + "%");
    }

    void onResetClick(View view) {
        resetDebugStats();
    }

    /**
     * Zeroes and saves the counters; clearing pendingKey makes the next auto-test step call
     * refreshMain instead of replaying a key.
     */
    private void resetDebugStats() {
        DebugStats.allCount = 0;
        DebugStats.successCount = 0;
        DebugStats.successRate = 0;
        DebugStats.saveToPreferences(activity.prefs);
        pendingKey = null;
        updateDebugStats();
    }

    /**
     * Bound by xUtils to the key list, and also called directly by retryLastKey with null views,
     * which this method does not use.
     */
    @org.xutils.view.annotation.Event(value = R.id.lv_key, type = android.widget.AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // 前两项是列表头部，调试模式下还有调试头部
        if (position >= keyListView.getHeaderViewsCount()) {
            // Example: with two headers, position 2 becomes key 0. MiaodouKeyAgent.keyList and the
            // adapter's virtualKeys are read with the same index here.
            position -= keyListView.getHeaderViewsCount();
            MDVirtualKey keyFromMiaodou = MiaodouKeyAgent.keyList.get(position);
            VirtualKey key = keyAdapter.virtualKeys.get(position);
            // A key whose expire is "2" is ignored: no dialog is shown and no open is attempted.
            if (!"2".equals(key.expire)) {
                openStatus = "1";
                // The dialog is built before openDoor so that a result callback finds it.
                showSurprisedDialog(key);
                if (openRecord == null) {
                    openRecord = new com.tortano.handheldneighbor.bean.OpenDoorRecord();
                }
                // A reused record gets a fresh start time and lock name for this attempt.
                openRecord.startTime = System.currentTimeMillis() + "";
                openRecord.lockName = keyFromMiaodou.name;
                MiaodouKeyAgent.openDoor(keyFromMiaodou);
                if (DebugStats.debugFlag) {
                    pendingKey = keyFromMiaodou;
                    lastKeyIndex = position;
                }
            }
        }
    }

    @Override
    public void onPullDistance(int distance) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    /**
     * The download answers with DOWN_KEY_SUCCESSFUL or DOWN_KWY_FAIL, and both stop the spinner.
     */
    @Override
    public void onRefresh() {
        // 下拉刷新钥匙
        ServerApi.downloadKeyList(getActivity(), "", handler);
    }

    /**
     * Builds and shows a new non-cancelable full-screen dialog for one attempt, replacing any
     * dialog already shown. key is null when the open comes from scanning; the surprise then comes
     * from the stored surprise community and the link uses keyLockId. Shake detection stays off
     * until showOpenResult.
     */
    public void showSurprisedDialog(final VirtualKey key) {

        MainActivity.needSensor = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        try {
            String surprisedCommunity = activity.prefs
                    .getString(getString(R.string.sp_save_surprised_community), "");
            LogUtils.logWithObjectTag(this, "showOpenSurprisedDialog surprise_community : "
                    + surprisedCommunity);

            // A read failure is only logged and keeps the previous list.
            surprises = DatabaseHolder.db.selector(SurprisedBean.class).where("community", "=", key != null ? key.communityid : surprisedCommunity).findAll();

        } catch (DbException e) {
            e.printStackTrace();
        }

        if (surprises != null && surprises.size() > 0) {
            // One cached surprise is picked at random, for example index 0, 1 or 2 out of three
            // rows.
            surprise = surprises.get(new Random().nextInt(surprises.size()));
        } else {
            surprise = null;
        }

        // Drops any auto-dismiss left from an earlier result so it cannot close this dialog.
        handler.removeMessages(0);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity,
                R.style.Dialog_Fullscreen);

        dialogView = View.inflate(getActivity(), R.layout.dialog_surprised, null);
        lockNameView = (TextView) dialogView.findViewById(R.id.tv_lock_name);
        stateImage = (ImageView) dialogView.findViewById(R.id.iv_lock_state);
        contentImage = (ImageView) dialogView.findViewById(R.id.iv_content);
        rootLayout = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        View imageContent = dialogView.findViewById(R.id.rl_image_content);

        // Example: on a 1080-pixel-wide screen where 60 dp is 180 px, the image area is 1080 by
        // 900.
        ViewGroup.LayoutParams params = imageContent.getLayoutParams();
        params.width = ScreenUtils.getScreenWidth(activity);
        params.height = params.width - DensityUtil.dpToPx(activity, 60);
        builder.setView(dialogView);

        if (surprise != null) {

            if ("I".equals(surprise.rtype)) {// 图片
                org.xutils.x.image().bind(contentImage, surprise.img_url_v2,
                        ImageUtils.squareOptions);
            }

            // The literal text null is treated as no link.
            if (!TextUtils.isEmpty(surprise.curl)
                    && !"null".equals(surprise.curl)) {
                final SurprisedBean bean = surprise;
                contentImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, WebActivity.class);

                        // replaceAll takes regexes, so $, { and } are escaped; the token and open
                        // status are read when the image is tapped.
                        String url = bean.curl
                                .replaceAll("\\$\\{token\\}",
                                        MyApplication.userResponse.bizobj.token)
                                .replaceAll(
                                        "\\$\\{key_id\\}",
                                        key == null ? keyLockId : key.lock_id)
                                .replaceAll("\\$\\{open_status\\}", openStatus);

                        LogUtils.logWithObjectTag(this, "url ::" + url);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                });
            }
        }
        // Because it is not cancelable, only the close icon or message 0 can close it.
        dialog = builder.create();
        dialog.setCancelable(false);

        dialog.show();

        // If no result callback arrives within 15 s, message 1001 reports a failure.
        handler.sendEmptyMessageDelayed(1001, 15000);

    }


    /**
     * Adapter index of the last debug-mode tap; -1 until one happens.
     */
    private int lastKeyIndex = -1;

    /**
     * Stops any sound still playing and releases its player. A new sound is created only when the
     * music setting, which defaults to on, is enabled.
     */
    public void playSound(Context context, int rid) {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) {
            player.release();
            player = null;
        }

        if (activity.prefs.getBoolean(getString(R.string.sp_switch_music), true)) {
            player = MediaPlayer.create(context, rid);
            player.start();
        }
    }


    private ScrollViewPager topPager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner pager is the first list header and is 40% of the screen width tall, for
        // example 432 px on a 1080-pixel screen.
        topPager = new com.tortano.handheldneighbor.view.ScrollViewPager(getActivity());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (ScreenUtils.getScreenWidth(getContext()) * 0.4));
        topPager.setLayoutParams(lp);
        headView = View.inflate(getActivity(), R.layout.layout_community_head, null);

        // Headers go in the order topPager, headView, debug view, all before setAdapter; the
        // offset of 2 or 3 in retryLastKey relies on this order.
        keyListView.addHeaderView(topPager);
        keyListView.addHeaderView(headView);
        initDebugView();

        // The adapter is given the agent's key list, cast to ArrayList.
        keyAdapter = new VirtualKeyListAdapter((ArrayList<MDVirtualKey>) MiaodouKeyAgent.keyList, getActivity());
        keyListView.setAdapter(keyAdapter);

        refreshLayout.setOnPullRefreshListener(this);
        refreshLayout.setHeaderView(getActivity().getLayoutInflater()
                .inflate(R.layout.layout_refresh_header, new FrameLayout(getActivity())));
        // 初始化当前用户的标题
        setupHeader();
        // 加载所有小区广告信息
        loadCommunityState();

        // 获取用户所有小区
        ServerApi.getMyCommunity(activity, handler);

    }

    // 标题
    @Override
    public void setupActionBar() {
        // If activity is not yet known, only it is fetched; the header is set up on a later call,
        // for example from onStart.
        if (activity == null) {
            activity = (MainActivity) getActivity();
        } else {
            setupHeader();
        }

    }

    /**
     * Shows the community picker icon, hides the more-communities icon and the right text, and
     * sets the title.
     */
    public void setupHeader() {
        if (!activity.communityIcon.isShown()) {
            activity.communityIcon.setVisibility(View.VISIBLE);
        }
        if (activity.moreCommunityIcon != null
                && activity.moreCommunityIcon.isShown()) {
            activity.moreCommunityIcon.setVisibility(View.GONE);
        }
        activity.rightText.setVisibility(View.GONE);

        activity.communityIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSelectCommunityClick(v);
            }
        });
        activity.titleText.setText("开门");
    }

    // 打开小区选择Activity
    public void onSelectCommunityClick(View v) {
        startActivity(new Intent(activity, SelectCommunityActivity.class));
    }

    /**
     * If no current community is set, or no community name is stored, the first bound community
     * becomes current. Surprises are then requested for every community. Each response arrives as
     * message GET_SURPRISED_SUCCESSFUL and replaces that community's cache.
     */
    public void connectCommunities() {

        // Nothing happens for a null or empty array.
        if (communities != null && communities.length() > 0) {

            try {
                // The first community becomes current when no id is held in memory or no name is
                // stored; both its name and id are then saved to prefs.
                if (MyApplication.currentCommunityId == null
                        || ""
                        .equals(MyApplication.currentCommunityId)
                        || activity.prefs
                        .getString("current_community_name", "").equals("")) {
                    MyApplication.currentCommunityId = communities
                            .getJSONObject(0).getString("communityid");
                    activity.prefs
                            .edit()
                            .putString(
                                    "current_community_name",
                                    communities
                                            .getJSONObject(0)
                                            .getString(
                                                    "cname")).putString("current_communityid",
                            MyApplication.currentCommunityId).apply();
                }
            } catch (JSONException e) {
                // A malformed first entry skips the default, but the loop below still runs.
                e.printStackTrace();
            }

            for (int i = 0; i < communities.length(); i++) {
                try {
                    String communityid = communities.getJSONObject(i).getString("communityid");
                    ServerApi.getSurprised(activity, communityid, handler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // 开门完成的回调
    @Override
    public void onComplete(int connectType, MDVirtualKey mdKey) {
        LogUtils.logWithObjectTag(this, "onComplete");
        // Each success counts as one attempt and one success. The rate string is cut to four
        // characters: 2 of 3 gives 66.66666666666667, then 66.6; 1 of 1 gives 100.0, then 100.
        if (DebugStats.debugFlag) {
            DebugStats.allCount++;
            DebugStats.successCount++;
            String rating = 1.0 * DebugStats.successCount / DebugStats.allCount * 100.0 + "";
            if (rating.length() > 4) {
                rating = rating.substring(0, 4);
            }
            DebugStats.successRate = Float
                    .parseFloat(rating);

            updateDebugStats();
        }

        // Used only for the display name; a null falls back to the SDK key's name.
        VirtualKey key = VirtualKey.getVirtualKey(mdKey);
        openStatus = "3";
        if (openRecord == null) {
            openRecord = new com.tortano.handheldneighbor.bean.OpenDoorRecord();
            openRecord.startTime = System.currentTimeMillis() + "";
        }
        openRecord.bak1 = MyApplication.userResponse.bizobj.userid;
        openRecord.lockName = mdKey.name;
        openRecord.endTime = System.currentTimeMillis() + "";
        // 8888 together with openResult 1 marks a success; onError stores the SDK code and 0
        // instead.
        openRecord.errorCode = 8888;
        openRecord.openResult = 1;
        openRecord.uuid = UUID.randomUUID().toString();
        openRecord.userPhone = MyApplication.userResponse.bizobj.tel;
        openRecord.keyId = getLockId(mdKey.pid);
        openRecord.pid = mdKey.pid;
        // The record is saved locally first; if saving throws, the upload is skipped.
        try {
            DatabaseHolder.db.save(openRecord);
            ServerApi.uploadOpenDoorRecords(getActivity());
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Without a dialog nothing is shown and no community is refreshed.
        if (dialog != null) {
            dialog.show();// 弹出开门结果窗口
            showOpenResult(key != null ? key.keyName : mdKey.name, true);
            playSound(activity, R.raw.door);
            // Refreshes the community context from the key and, in debug mode, schedules the next
            // test.
            saveCommunityForKey(mdKey);
        }
    }

    @Override
    public void onDisconnect() {
        Log.i("Zhang", "onDisconnect");
    }

    @Override
    public void findAvaliableKey(MDVirtualKey key) {
        Log.i("Zhang", "findAvaliableKey");

        openStatus = "1";
        if (key.invalid) {
            onError(0, 0, null);
        } else {
            LogUtils.logWithObjectTag(this, "start openDoor");
            if (openRecord == null) {
                openRecord = new com.tortano.handheldneighbor.bean.OpenDoorRecord();
                openRecord.startTime = System.currentTimeMillis() + "";
            }
            keyLockId = getLockId(key.pid);
            MiaodouKeyAgent.openDoor(key);
        }
    }

    /**
     * Linear search of the adapter's keys by pid; returns an empty string when none matches.
     */
    public String getLockId(String pid) {
        for (VirtualKey key : keyAdapter.virtualKeys) {
            if (key.pid.equals(pid)) {
                return key.lock_id;
            }
        }
        return "";
    }

    @Override
    public void onError(int connectType, int errorCode) {
    }

    /**
     * Failure path, also used for the timeout (1001) and for invalid keys, both with a null key.
     * Only a non-null key produces a saved record, and the failure view is shown only while the
     * dialog is open.
     */
    @Override
    public void onError(int connectType, int errorCode, MDVirtualKey mdKey) {
        LogUtils.log("onError\taction" + connectType + "\terrorCode" + errorCode);

        if (DebugStats.debugFlag) {
            if (DebugStats.debugFlag) {
                DebugStats.allCount++;
                // Counts a failed attempt: with 2 successes in 3 attempts the rate becomes 66.6.
                String rating = 1.0 * DebugStats.successCount / DebugStats.allCount * 100.0 + "";
                if (rating.length() > 4) {
                    rating = rating.substring(0, 4);
                }
                DebugStats.successRate = Float
                        .parseFloat(rating);
                updateDebugStats();
            }
        }

        openStatus = "2";
        if (mdKey != null) {
            if (openRecord == null) {
                openRecord = new com.tortano.handheldneighbor.bean.OpenDoorRecord();
                openRecord.startTime = System.currentTimeMillis() + "";
            }
            openRecord.bak1 = MyApplication.userResponse.bizobj.userid;
            openRecord.endTime = System.currentTimeMillis() + "";
            openRecord.errorCode = errorCode;
            openRecord.openResult = 0;
            openRecord.lockName = mdKey.name;
            openRecord.uuid = UUID.randomUUID().toString();
            openRecord.userPhone = MyApplication.userResponse.bizobj.tel;
            openRecord.keyId = getLockId(mdKey.pid);
            openRecord.pid = mdKey.pid;

            try {
                DatabaseHolder.db.save(openRecord);
                ServerApi.uploadOpenDoorRecords(getActivity());// 上传所有的开锁记录
                // Cleared only after a successful save, so the next attempt starts a new record.
                openRecord = null;
            } catch (DbException e) {
                e.printStackTrace();
            }

        }

        if (dialog != null && dialog.isShowing()) {
            showOpenResult("", false);
            // A null key here reloads the stored community's banners and top posts.
            saveCommunityForKey(mdKey);
        }
    }

    @Override
    public void onOpendoorGetSurpirsed(List<BigSurprise> surprise) {
    }

    /**
     * Scanning starts an attempt without a tapped key: a fresh record is created and the dialog is
     * built with no key.
     */
    @Override
    public void scaningDevices() {
        String surprisedCommunity = activity.prefs.getString(
                activity.getString(R.string.sp_save_surprised_community), null);
        openRecord = new com.tortano.handheldneighbor.bean.OpenDoorRecord();

        openRecord.startTime = System.currentTimeMillis() + "";
        this.showSurprisedDialog(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops SDK callbacks while paused and cancels any pending auto-dismiss.
        MiaodouKeyAgent.unregisterMiaodouAgent();


        handler.removeMessages(0);
        handler.removeMessages(1);

    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Auto-test step for scan runs: hands control to the activity's onShake.
     */
    void refreshMain() {
        activity.onShake();
    }

    @Override
    public void onPullEnable(boolean enable) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets up the title only when this fragment's page, index 0, is current.
        if (activity.currentItem == 0) {
            setupActionBar();
        }
    }

    void retryLastKey() {
        // Converts back to a list position by adding the headers: with lastKeyIndex 4 in debug
        // mode this taps position 7, which onItemClick maps back to 4.
        onItemClick(null, null, lastKeyIndex + (DebugStats.debugFlag ? 3 : 2), 0);
    }
}
