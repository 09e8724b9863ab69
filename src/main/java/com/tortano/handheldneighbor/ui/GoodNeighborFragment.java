/*
 * Shows the neighbour posts list for the current community and keeps a local database copy of
 * posts and their like state. Pull-to-refresh (onRefresh) and push-to-load (loadMore) call
 * ServerApi.getPostsList, and the result comes back to the handler. A posts-list success stores or
 * extends posts, then fetchComments asks the server only for posts whose cached comment entry is
 * missing or out of date. A comment success saves that data and calls showPosts, which fills in
 * is_like and binds or rebinds the adapter. The SuperSwipeRefreshLayout spinners are switched off
 * in the handler branches and in fetchComments once a request ends.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.PostsAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout;
import com.yahlj.yiyao.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_good_neighbor)
public class GoodNeighborFragment extends BaseFragment implements SuperSwipeRefreshLayout.OnPullRefreshListener, SuperSwipeRefreshLayout.OnPushLoadingListener {
    /**
     * Null until showPosts first has posts to show. After that, showPosts swaps in a new copy of
     * posts instead of creating another adapter.
     */
    private PostsAdapter adapter;
    private FrameLayout floatLayout;
    @ViewInject(R.id.iv_face)
    private ImageView faceImage;
    /**
     * Receives ServerApi results. Because it is built with no Looper argument, it is bound to the
     * Looper of the thread that constructs the fragment.
     */
    Handler handler;
    private MainActivity mainActivity;
    /**
     * The newest cached post by ctime across every community. onViewCreated uses it only to decide
     * whether the first screen needs a network refresh.
     */
    private PostsBean latestPost;
    @ViewInject(R.id.lv_postslist)
    private ListView postsList;
    /**
     * The posts the screen works from. If it is null, showPosts reads the database instead. A
     * first-page result replaces it and a later page is appended to it.
     */
    private List<PostsBean> posts;
    /**
     * Handed to PostsAdapter with the send button, face image and float layout, so rows can reply
     * through this shared input.
     */
    @ViewInject(R.id.et_reply)
    public EditText replyInput;
    @ViewInject(R.id.srl_postslist)
    private SuperSwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.bt_send_reply)
    private Button sendButton;

    public GoodNeighborFragment() {
        super();
        this.handler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                super.handleMessage(message);
                switch (message.what) {
                    case ServerApi.GET_POSTS_COMMEN_SUCCESSFUL: {
                        final ArrayList list = (ArrayList)message.obj;
                        // Reloads the community id from mainActivity.prefs, using "0" when the key
                        // is absent.
                        MyApplication.currentCommunityId = GoodNeighborFragment.this.mainActivity.prefs.getString("current_communityid", "0");
                        // The spinners stop before the save, so a DbException in saveOrUpdate
                        // cannot leave them running.
                        if (GoodNeighborFragment.this.refreshLayout.isRefreshing()) {
                            GoodNeighborFragment.this.refreshLayout.setRefreshing(false);
                        }
                        if (GoodNeighborFragment.this.refreshLayout.isLoading()) {
                            GoodNeighborFragment.this.refreshLayout.setLoading(false);
                        }
                        try {
                            // Saves the received list first, so the is_like lookups in showPosts
                            // can find the fresh entries.
                            DatabaseHolder.db.saveOrUpdate(list);
                            GoodNeighborFragment.this.showPosts();
                            return;
                        }
                        catch (DbException ex) {
                            ex.printStackTrace();
                            return;
                        }
                    }
                    case ServerApi.GET_POSTS_LIST_FAIL:
                    // Both failures take the same path, and message.obj is read as the message
                    // text. A toast appears only if a spinner was running, so a failure with no
                    // spinner active shows nothing.
                    case ServerApi.GET_POSTS_COMMEN_FAIL: {
                        if (GoodNeighborFragment.this.refreshLayout.isRefreshing()) {
                            ToastUtils.getInstance(GoodNeighborFragment.this.getActivity()).show((String)message.obj);
                            GoodNeighborFragment.this.refreshLayout.setRefreshing(false);
                        }
                        if (GoodNeighborFragment.this.refreshLayout.isLoading()) {
                            ToastUtils.getInstance(GoodNeighborFragment.this.getActivity()).show((String)message.obj);
                            GoodNeighborFragment.this.refreshLayout.setLoading(false);
                        }
                        break;
                    }
                    case ServerApi.GET_POSTS_LIST_SUCCESSFUL: {
                        if (message.obj != null && ((List)message.obj).size() > 0) {
                            // An arg1 of 0 means the result replaces posts and the cached table.
                            // Any other value appends the page to posts without touching the
                            // database.
                            if (message.arg1 == 0) {
                                GoodNeighborFragment.this.posts = (List<PostsBean>)message.obj;
                                try {
                                    // Clears the whole PostsBean table, including posts of other
                                    // communities, so after this the cache holds only this first
                                    // page.
                                    DatabaseHolder.db.delete(PostsBean.class);
                                    DatabaseHolder.db.saveOrUpdate(GoodNeighborFragment.this.posts);
                                }
                                catch (DbException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            else if (GoodNeighborFragment.this.posts != null) {
                                GoodNeighborFragment.this.posts.addAll((List)message.obj);
                            }
                            // The spinners are left running here; fetchComments or the comment
                            // reply stops them.
                            GoodNeighborFragment.this.fetchComments();
                            return;
                        }
                        // An empty result with a nonzero arg1 means no further page, so a toast is
                        // shown. With arg1 of 0 the list on screen is emptied through the adapter.
                        if (message.arg1 != 0) {
                            ToastUtils.getInstance(GoodNeighborFragment.this.getActivity()).show(GoodNeighborFragment.this.getActivity().getString(R.string.no_hava_more));
                        }
                        else if (GoodNeighborFragment.this.adapter != null) {
                            GoodNeighborFragment.this.adapter.clear();
                        }
                        if (GoodNeighborFragment.this.refreshLayout.isRefreshing()) {
                            GoodNeighborFragment.this.refreshLayout.setRefreshing(false);
                        }
                        if (GoodNeighborFragment.this.refreshLayout.isLoading()) {
                            GoodNeighborFragment.this.refreshLayout.setLoading(false);
                            return;
                        }
                        break;
                    }
                }
            }
        };
    }

    // Lets the click listener reach the private openRelease.
    static void openReleaseFor(final GoodNeighborFragment fragment, final View view) {
        fragment.openRelease(view);
    }

    /**
     * Opens ReleaseActivity for the current community with the "Neighbor" tag. Request code 1000
     * is the one onActivityResult checks.
     */
    private void openRelease(final View view) {
        final Intent intent = new Intent(this.getActivity(), ReleaseActivity.class);
        intent.putExtra("community", MyApplication.currentCommunityId);
        intent.putExtra("release", "Neighbor");
        this.startActivityForResult(intent, 1000);
    }

    @Override
    public void setupActionBar() {
        this.replyInput.clearFocus();
        this.refreshLayout.setRefreshing(true);
        this.onRefresh();
        this.mainActivity.communityIcon.setVisibility(View.VISIBLE);
        this.mainActivity.rightText.setVisibility(View.GONE);
        this.mainActivity.moreCommunityIcon.setVisibility(View.GONE);
        this.mainActivity.communityIcon.setOnClickListener(PostsCommentClickListener.create(this));
        this.mainActivity.titleText.setText("好邻居");
    }

    @Override
    public void loadMore() {
        try {
            // The album_id of the adapter's last post is the cursor for the next page. With no
            // posts, get(-1) throws and the catch drops the request and stops the loading.
            ServerApi.getPostsList(this.getActivity(), MyApplication.currentCommunityId, this.adapter.posts.get(this.adapter.posts.size() - 1).album_id, this.handler);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.refreshLayout.setLoading(false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1000 && intent != null && "release_successful".equals(intent.getExtras().getString("release_state"))) {
            this.onRefresh();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        // The same mode BaseFragment sets.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onViewCreated(view, bundle);
        // mainActivity and floatLayout must be set before showPosts, because a new PostsAdapter is
        // given floatLayout.
        this.mainActivity = (MainActivity) this.getActivity();
        this.floatLayout = this.mainActivity.container;
        // Shows cached posts at once, before any network call.
        this.showPosts();
        this.refreshLayout.setOnPullRefreshListener(this);
        this.refreshLayout.setOnPushLoadingListener(this);
        // The header and footer are inflated from the same layout, each into its own new
        // FrameLayout parent.
        this.refreshLayout.setFooterView(this.getActivity().getLayoutInflater().inflate(R.layout.layout_refresh_header, new FrameLayout(this.getActivity())));
        this.refreshLayout.setHeaderView(this.getActivity().getLayoutInflater().inflate(R.layout.layout_refresh_header, new FrameLayout(this.getActivity())));
        this.postsList.setOnTouchListener(PostsTouchListener2.create(this));
        try {
            // The second argument true sorts ctime in descending order, so findFirst returns the
            // newest cached post. It returns null when the table is empty.
            this.latestPost = DatabaseHolder.db.selector(PostsBean.class).orderBy("ctime", true).findFirst();
        }
        catch (DbException ex) {
            ex.printStackTrace();
        }
        // An automatic refresh happens only when nothing is cached and a community id is known.
        // With a cache, the user sees stored posts until they pull.
        if (this.latestPost == null && !TextUtils.isEmpty(MyApplication.currentCommunityId)) {
            this.onRefresh();
        }
    }

    /**
     * Any touch on the list takes focus away from the reply field. Returning false leaves the
     * touch to the list, so scrolling and item clicks still work.
     */
    boolean handleEditTouch(final View view, final MotionEvent motionEvent) {
        this.replyInput.clearFocus();
        return false;
    }

    @Override
    public void onPullDistance(final int distance) {
    }

    @Override
    public void onPushDistance(final int distance) {
    }

    @Override
    public void onRefresh() {
        // setupActionBar already sets refreshing before it calls this method. The check keeps that
        // call from setting it a second time.
        if (!this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(true);
        }
        // Passes no cursor here, unlike loadMore, which passes the last album_id.
        ServerApi.getPostsList(this.getActivity(), MyApplication.currentCommunityId, null, this.handler);
    }

    @Override
    public void onPullEnable(final boolean enable) {
    }

    @Override
    public void onPushEnable(final boolean enable) {
    }

    private void fetchComments() {
        // Collects a comma-separated list of album ids that need fresh comment data. For example,
        // with posts 7, 9 and 12 where only 9 has a cached entry whose version_code matches, sb
        // ends as "7,12," and is trimmed to "7,12".
        final StringBuffer sb = new StringBuffer();
        for (final PostsBean postsBean : this.posts) {
            try {
                final PostsCommentBean postsCommentBean = DatabaseHolder.db.selector(PostsCommentBean.class).where("album_id", "=", postsBean.album_id).findFirst();
                // A matching version means the cached like state is current, so it is copied onto
                // the post and saved instead of being fetched again.
                if (postsCommentBean != null && postsCommentBean.version_code == Long.parseLong(postsBean.version_code)) {
                    postsBean.is_like = postsCommentBean.is_like;
                    DatabaseHolder.db.saveOrUpdate(postsBean);
                    continue;
                }
                sb.append(postsBean.album_id).append(",");
            }
            catch (DbException ex) {
                ex.printStackTrace();
            }
        }
        // Each id adds at least one character plus a comma, so a length above 1 means something
        // was appended. The trailing comma is then cut off.
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
            ServerApi.getPostsComment(this.getActivity(), sb.toString(), this.handler);
            return;
        }
        // When nothing needs fetching, the list is drawn straight away and both spinners stop
        // here, because no comment reply will arrive to stop them.
        this.showPosts();
        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(false);
        }
        this.refreshLayout.setLoading(false);
    }

    /**
     * When posts is null, up to 15 of the newest cached posts for the current community are loaded
     * and passed through PostsBean.selectAfter. When there is nothing to show, the method returns
     * without touching the adapter.
     */
    public void showPosts() {
        try {
            if (this.posts == null) {
                this.posts = DatabaseHolder.db.selector(PostsBean.class).where("community", "=", MyApplication.currentCommunityId).orderBy("ctime", true).limit(15).findAll();
                this.posts = PostsBean.selectAfter(this.posts);
            }
            if (this.posts == null || this.posts.size() <= 0) {
                return;
            }
            for (final PostsBean postsBean : this.posts) {
                // A post with no is_like takes it from its cached comment entry by album_id.
                // Without such an entry it defaults to "0".
                if (postsBean.is_like == null) {
                    final PostsCommentBean postsCommentBean = DatabaseHolder.db.selector(PostsCommentBean.class).where("album_id", "=", postsBean.album_id).findFirst();
                    String is_like;
                    if (postsCommentBean == null) {
                        is_like = "0";
                    }
                    else {
                        is_like = postsCommentBean.is_like;
                    }
                    postsBean.is_like = is_like;
                }
            }
            if (this.adapter == null) {
                this.postsList.setAdapter(this.adapter = new PostsAdapter(this.posts, this.getActivity(), this.replyInput, this.sendButton, this.faceImage, this.floatLayout));
                return;
            }
            (this.adapter.posts = new ArrayList<>()).addAll(this.posts);
            this.adapter.notifyDataSetChanged();
            // After every rebind, including one after a loadMore page, the list jumps back to its
            // first row.
            if (this.adapter.posts.size() > 0) {
                this.postsList.setSelection(0);
            }
        }
        catch (DbException ex) {
            ex.printStackTrace();
        }
    }
}
