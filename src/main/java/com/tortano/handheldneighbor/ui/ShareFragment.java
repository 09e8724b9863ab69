/*
 * Fragment that lists the ranked users of the current community, with a search bar as the list
 * header and a community picker in the title bar. onViewCreated wires the pull-to-refresh layout,
 * shows users cached in the local database and adds the search header. Every ServerApi call
 * replies through the shared handler, which filters each user page by the search text and then
 * replaces the list when arg1 is 0 or appends it when arg1 is 1. Choosing a community stores its
 * id in MyApplication.currentCommunityId and the preferences, then refreshes; the listener classes
 * in this package forward their events to the package-private methods at the end.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.RankAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout;
import com.yahlj.yiyao.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public
@ContentView(R.layout.fragment_share)
class ShareFragment extends BaseFragment implements SuperSwipeRefreshLayout.OnPullRefreshListener, SuperSwipeRefreshLayout.OnPushLoadingListener {

    private static ShareFragment instance = new ShareFragment();
    /**
     * Request code checked in onActivityResult; a result with this code whose update_state is
     * "update_successful" refreshes the list and the main activity's user info.
     */
    public static final int OPEN_UPDATE_USERINFO_ACTIVITY = 1100;

    @ViewInject(R.id.lv_neighbor)
    private ListView userListView;
    /**
     * The list the adapter shows; it stays null until loadUsers or a first server page sets it,
     * and while null, loadMore only stops its spinner and appendUsers drops pages.
     */
    List<LeShareUser> users;
    /**
     * Set only by a GET_LESHARE_SELF_INFO_SUCCESSFUL reply; until then a tap on the header row
     * does nothing.
     */
    LeShareUser currentUser;
    /**
     * Built by the first refreshUserList and reused afterwards, with its users field pointed at
     * each new list.
     */
    RankAdapter userAdapter;


    @ViewInject(R.id.tv_have_message)
    private TextView messageTipView;
    @ViewInject(R.id.srl_userlist)
    private SuperSwipeRefreshLayout refreshLayout;

    private EditText searchEditText;
    private TextView cancelView;
    private View searchView;
    private ListView communityListView;
    /**
     * The popup, its list and progressBar are created by showCommunityPopup; the handler's two
     * community cases use them, so those replies must come only after the popup has been opened.
     */
    private PopupWindow communityPopup;
    private boolean searching = false;
    private ProgressBar progressBar;
    private MainActivity mainActivity;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * every ServerApi reply handled here runs on that thread and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ServerApi.GET_LESHARE_SELF_INFO_SUCCESSFUL:
                    currentUser = (LeShareUser) msg.obj;
                    break;
                case ServerApi.GET_MY_COMMUNITY_FAIL:
                    progressBar.setVisibility(View.GONE);
                    communityPopup.dismiss();
                    // 继续执行下面的失败提示
                case ServerApi.GET_LESHARE_LIST_FAIL:
                    // Here msg.obj carries the error text; for both failure kinds both spinners
                    // are stopped so neither keeps spinning.
                    ToastUtils.getInstance(getActivity()).show(msg.obj.toString());
                    if (refreshLayout.isLoading()) {
                        refreshLayout.setLoading(false);
                    }
                    if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                    break;
                case ServerApi.GET_LESHARE_LIST_SUCCESSFUL:
                    // Every page passes through the search filter first, so a page whose users all
                    // miss the search text yields an empty list, while a null page stays null.
                    List filteredUsers = filterUsers(msg);
                    // arg1 0 replaces the list and scrolls back to row 0; arg1 1 appends; any
                    // other value drops the page.
                    if (msg.arg1 == 0) {
                        ShareFragment.this.users = filteredUsers;
                        refreshUserList();
                    } else if (msg.arg1 == 1) {
                        appendUsers(filteredUsers);
                    }
                    break;
                case ServerApi.GET_MY_COMMUNITY_SUCCESSFUL:
                    showCommunities(msg);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };


    private void loadUsers() {
        try {
            // Two queries on the local cache for the current community, both ordered by rank:
            // pinned users (is_top "1") and all users; the pinned ones are then inserted at the
            // front.
            List userInFront = DatabaseHolder.db.selector(LeShareUser.class).where("community", "=", MyApplication.currentCommunityId).and("is_top", "=", "1").orderBy("rank").findAll();
            users = DatabaseHolder.db.selector(LeShareUser.class).where("community", "=", MyApplication.currentCommunityId).orderBy("rank").findAll();
            if (userInFront != null) {
                ShareFragment.this.users.addAll(0, userInFront);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Nothing is fetched while MyApplication.currentCommunityId is empty or "0".
        if (!TextUtils.isEmpty(MyApplication.currentCommunityId) && !"0".equals(MyApplication.currentCommunityId)) {
            // With no cached list a page is requested from the server; with a cached list it is
            // shown at once and only getMyEnjoy is called.
            if (users == null) {
                ServerApi.getEnjoyList(getActivity(), MyApplication.currentCommunityId, null, null, handler);
            } else {
                refreshUserList();
                ServerApi.getMyEnjoy(getActivity(), MyApplication.currentCommunityId, handler);
            }
        }
    }


    /**
     * Binds users to the list: the first call builds the RankAdapter, later calls swap its users
     * field, notify, and jump to row 0, which is the search header. Both spinners are stopped
     * afterwards, so every replaced list also ends a pull or push gesture.
     */
    private void refreshUserList() {
        if (userAdapter == null) {
            userAdapter = new RankAdapter(getActivity(), users);
            userListView.setAdapter(userAdapter);
        } else {
            userAdapter.users = ShareFragment.this.users;
            userAdapter.notifyDataSetChanged();
            if (userAdapter.users != null) {
                userListView.setSelection(0);
            }
            if (searching) {
            }
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (refreshLayout.isLoading()) {
            refreshLayout.setLoading(false);
        }
    }

    /**
     * Clears searching and the box's focus, then asks the input method to hide the keyboard for
     * the search box's window; HIDE_NOT_ALWAYS leaves it up if it was shown forced.
     */
    private void hideKeyboard() {
        searching = false;
        searchEditText.clearFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 用户搜索，仅显示搜索到的用户
     */
    private List<LeShareUser> filterUsers(Message msg) {
        List<LeShareUser> allUsers = (List<LeShareUser>) msg.obj;
        List<LeShareUser> filteredUsers = null;
        // The pattern is trimmed and matched with contains, which is case-sensitive: with "an",
        // "Dan" is kept and "Anna" is not. An empty pattern matches every nickname, so with no
        // search a page passes through unchanged.
        String pattern = searchEditText.getText().toString().trim();
        // A null page stays null, which appendUsers reads as no more users.
        if (allUsers != null) {
            filteredUsers = new ArrayList<>();
            for (int i = 0; i < allUsers.size(); i++) {
                LeShareUser currentUser = allUsers.get(i);
                if (currentUser.nickname.contains(pattern)) {
                    filteredUsers.add(currentUser);
                }
            }
        }
        return filteredUsers;
    }

    private void appendUsers(List<LeShareUser> moreUsers) {
        // The load-more spinner stops first so every appended page ends the gesture; a null page
        // shows the no-more toast, while an empty filtered page only notifies.
        if (refreshLayout.isLoading()) {
            refreshLayout.setLoading(false);
        }
        if (moreUsers == null) {
            ToastUtils.getInstance(getActivity()).show(getString(R.string.no_hava_more));
        } else if (users != null) {
            users.addAll(moreUsers);
            userAdapter.notifyDataSetChanged();
        }

    }

    private void initSearchView() {
        // With a non-null root, inflate attaches the layout to it and returns that root, so
        // searchView is the new FrameLayout that wraps the search bar; findViewById still reaches
        // the children inside it.
        searchView = getActivity().getLayoutInflater().inflate(R.layout.layout_leshare_seach, new FrameLayout(getActivity()));
        searchEditText = (EditText) searchView.findViewById(R.id.et_seach);
        cancelView = (TextView) searchView.findViewById(R.id.tv_cancle);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!cancelView.isShown()) {
                    cancelView.setVisibility(View.VISIBLE);
                    searchView.invalidate();
                }
            }

            // clearSearch's setText("") also lands here, so cancelling a search sends a request
            // with empty text and a null offset.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change sends a server request with the untrimmed text, while onRefresh
                // and loadMore trim it.
                ServerApi.getEnjoyList(getActivity(), MyApplication.currentCommunityId, null, s.toString(), handler);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cancelView.setOnClickListener(CancelSearchClickListener.create(this));
        // As a header, the search bar becomes row 0 and shifts every user row down by one, which
        // onitemclick undoes.
        userListView.addHeaderView(searchView);
        searchEditText.setOnFocusChangeListener(SearchFocusListener.create(this));
        // The touch listener returns false, so each touch hides the keyboard and cancel text while
        // the list still scrolls and takes clicks.
        userListView.setOnTouchListener(SearchTouchListener.create(this));
    }

    private void showCommunities(Message msg) {
        final JSONArray communities = (JSONArray) msg.obj;
        // msg.obj must be a JSONArray; an empty one only shows a toast and leaves the list without
        // an adapter, and the progress bar is still hidden by the caller.
        if (communities.length() == 0) {
            ToastUtils.getInstance(mainActivity).show("小区列表为空");
        } else {
            // The adapter reads the array directly, showing each entry's "cname", and the item
            // listener gets the same array, so a tapped position maps to its entry.
            communityListView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return communities.length();
                }

                @Override
                public Object getItem(int position) {
                    try {
                        return communities.getJSONObject(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when the entry at position is not a JSON object; an empty
                    // string is returned in its place.
                    return "";
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CommunityViewHolder viewHolder;
                    // Rows are recycled: a new row is inflated only when convertView is null, and
                    // its holder is kept in the tag so findViewById runs once per row view.
                    if (convertView == null) {
                        convertView = View.inflate(getActivity(), R.layout.item_community_select, null);
                        viewHolder = new CommunityViewHolder(convertView);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (CommunityViewHolder) convertView.getTag();
                    }
                    try {
                        viewHolder.nameText.setText(communities.getJSONObject(position).getString("cname"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return convertView;
                }
            });
            communityListView.setOnItemClickListener(CommunityItemClickListener.create(this, communities));
        }
    }

    @Event(value = R.id.lv_neighbor, type = AdapterView.OnItemClickListener.class)
    private void onitemclick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), LeShareHomeActivity.class);
        // Position 0 is the search header row. Tapping it opens currentUser's page, once
        // GET_LESHARE_SELF_INFO_SUCCESSFUL has brought it.
        if (position == 0) {
            if (currentUser == null) return;
            intent.putExtra("communityId", MyApplication.currentCommunityId);
            intent.putExtra("userId", currentUser.userid);
            intent.putExtra("nickname", currentUser.nickname);
            startActivity(intent);
            return;
        }
        // Positions include the header, so with one header, position 3 maps to 3 - 1 = 2, which is
        // users.get(2).
        intent.putExtra("nickname", users.get(position - userListView.getHeaderViewsCount()).nickname);
        intent.putExtra("communityId", MyApplication.currentCommunityId);
        intent.putExtra("userId", users.get(position - 1).userid);
        startActivity(intent);
    }

    /**
     * Keeps a community row and its name view so getView can rebind a recycled row without
     * searching the view tree again.
     */
    public static class CommunityViewHolder {
        public CommunityViewHolder(View itemView) {
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.tv_community_name);
        }

        public View itemView;
        public TextView nameText;
    }

    @Override
    public void onPullEnable(boolean isRefreshing) {

    }

    @Override
    public void onRefresh() {
        // A refresh requests the first page (null offset) for the trimmed search text, and one's own entry.
        ServerApi.getEnjoyList(getActivity(), MyApplication.currentCommunityId, null, searchEditText.getText().toString().trim(), handler);
        ServerApi.getMyEnjoy(getActivity(), MyApplication.currentCommunityId, handler);
    }

    @Override
    public void onPushEnable(boolean isLoadMore) {

    }

    /**
     * The offset sent is the number of users already held, as a string: 20 loaded users send "20".
     * With no list yet there is nothing to page from, so the spinner stops at once.
     */
    @Override
    public void loadMore() {
        if (users != null) {
            ServerApi.getEnjoyList(getActivity(), MyApplication.currentCommunityId, users.size() + "", searchEditText.getText().toString().trim(), handler);
        } else {
            refreshLayout.setLoading(false);
        }
    }

    /**
     * 设置ActionBar属性
     */
    @Override
    public void setupActionBar() {
        // mainActivity is assigned in onViewCreated, so this must run after the view exists.
        mainActivity.rightText.setVisibility(View.GONE);
        mainActivity.communityIcon.setVisibility(View.GONE);
        // Each setup shows the refresh spinner and starts a refresh; a replaced list or a failure
        // reply stops it.
        refreshLayout.setRefreshing(true);
        onRefresh();
        // The tip is shown only when the stored unread_msg value starts with "msg_leshare";
        // openUnreadMessages clears that value.
        if (mainActivity.prefs.getString("unread_msg", "").startsWith("msg_leshare")) {
            messageTipView.setVisibility(View.VISIBLE);
            messageTipView.setOnClickListener(UnreadMessageClickListener.create(this));
        } else {
            messageTipView.setVisibility(View.GONE);
        }
        // The title shows the stored community name, or the prompt text when none is stored.
        mainActivity.rightText.setText(mainActivity.prefs.getString("current_community_name", "请选择一个小区"));
        if (mainActivity.communityIcon.isShown()) {
            mainActivity.communityIcon.setVisibility(View.GONE);
        }
        if (!mainActivity.rightText.isShown()) {
            mainActivity.rightText.setVisibility(View.VISIBLE);
        }
        mainActivity.titleText.setText("乐享");
        if (mainActivity.moreCommunityIcon != null) {
            mainActivity.moreCommunityIcon.setVisibility(View.VISIBLE);
        }
        // One listener serves both the right text and the optional more-community icon.
        View.OnClickListener communitySelect = CommunitySelectClickListener.create(this);
        mainActivity.rightText.setOnClickListener(communitySelect);
        if (mainActivity.moreCommunityIcon != null) mainActivity.moreCommunityIcon.setOnClickListener(communitySelect);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getExtras is read only when data is non-null, and only an update_state of exactly
        // "update_successful" counts as a change.
        if (requestCode == OPEN_UPDATE_USERINFO_ACTIVITY && (data != null) && "update_successful".equals(data.getExtras().getString("update_state"))) {
            onRefresh();
            mainActivity.refreshUserInfo();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners and header/footer views are set before loadUsers, whose refreshUserList
        // touches refreshLayout. searchEditText, which filterUsers reads for every server page,
        // exists only once initSearchView has run.
        refreshLayout.setOnPushLoadingListener(this);
        refreshLayout.setOnPullRefreshListener(this);
        refreshLayout.setFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout_refresh_header, new FrameLayout(getActivity())));
        refreshLayout.setHeaderView(getActivity().getLayoutInflater().inflate(R.layout.layout_refresh_header, new FrameLayout(getActivity())));
        loadUsers();
        mainActivity = (MainActivity) getActivity();
        initSearchView();
    }

    @Override
    public void onPullDistance(int distance) {

    }

    /**
     * 根据输入框是否获得焦点，确定取消搜索文本显示与否
     */
    void onSearchFocusChanged(View v, boolean hasFocus) {
        // Losing focus does not hide the cancel text here; onSearchTouch and clearSearch do that.
        if (hasFocus) {
            cancelView.setVisibility(View.VISIBLE);
        }
        searchView.invalidate();
    }

    final void onCommunitySelected(JSONArray communities, AdapterView parent, View view, int position, long id) {
        try {
            // A missing "communityid" or "cname" throws JSONException, which is only printed, so
            // the community, title and popup stay unchanged.
            String communityId = communities.getJSONObject(position).getString("communityid");
            String communityName = communities.getJSONObject(position).getString("cname");
            // The chosen id becomes MyApplication.currentCommunityId and is stored under "current_communityid", so
            // later reloads use the new community.
            MyApplication.currentCommunityId = communityId;
            ((BaseActivity) getActivity()).prefs.edit().putString("current_communityid", communityId).putString("current_community_name", communityName).apply();
            // The spinner and title are updated before onRefresh reloads with the new id, and the
            // popup closes last.
            refreshLayout.setRefreshing(true);
            mainActivity.rightText.setText(communityName);
            onRefresh();
            communityPopup.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 列表被触摸时收起键盘并隐藏取消按钮
     */
    final boolean onSearchTouch(View v, MotionEvent event) {
        LogUtils.logWithObjectTag(this, "OnTouchListener");
        hideKeyboard();
        cancelView.setVisibility(View.GONE);
        // Returning false leaves the touch to the list, so scrolling and item clicks still work.
        return false;
    }

    @Override
    public void onPushDistance(int distance) {

    }

    /**
     * 取消搜索
     */
    void clearSearch(View v) {
        // v is the cancel view itself; emptying the text also fires onTextChanged and its server
        // request before the keyboard is hidden.
        searchEditText.setText("");
        v.setVisibility(View.GONE);
        searchView.invalidate();
        hideKeyboard();
    }

    /**
     * 切换小区
     */
    void showCommunityPopup(View anchor) {
        // Each call builds a new popup, list and progress bar, replacing the fields the handler
        // uses, then requests the communities; the bar stays visible until a community reply hides
        // it.
        LinearLayout communityListContainer = (LinearLayout) View.inflate(mainActivity, R.layout.pop_select_community, null);
        communityListView = (ListView) communityListContainer.findViewById(R.id.lv_community_list);
        progressBar = new ProgressBar(getActivity());
        progressBar.setPadding(10, 10, 10, 10);
        communityListContainer.addView(progressBar);
        ServerApi.getMyCommunity(getActivity(), handler);
        // The width is 120 dp converted to pixels, and the popup is focusable; with outside touch
        // enabled and a background drawable set, a tap outside dismisses it.
        communityPopup = new PopupWindow(communityListContainer, DensityUtil.dpToPx(mainActivity, 120.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        communityPopup.setTouchable(true);
        communityPopup.setOutsideTouchable(true);
        communityPopup.setBackgroundDrawable(new ColorDrawable(mainActivity.getResources().getColor(R.color.transparent)));
        communityPopup.showAsDropDown(mainActivity.rightText);
    }

    void openUnreadMessages(View v) {
        // Opens the unread-message screen with is_community false, clears the stored unread_msg
        // value so the next setupActionBar hides the tip, and hides v, the tip itself.
        Intent i = new Intent(mainActivity, UnReadMessageActivity.class);
        i.putExtra("is_community", false);
        startActivity(i);
        mainActivity.prefs.edit().putString("unread_msg", "").apply();
        v.setVisibility(View.GONE);
    }


}
