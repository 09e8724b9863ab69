/*
 * Shows one neighbour's posts, with a header carrying that user's avatar, background, nickname and
 * intro. Every server reply lands on messageHandler, which switches on msg.what. Posts are checked
 * against the local database, and those that are new or changed get their comments fetched before
 * the list is bound. Otherwise the list is bound at once. Pull-to-refresh reloads the first page
 * and the user info, and push-loading pages on from the last shown album_id. On the user's own
 * page, tapping the header picks, compresses and uploads a new background. An emoji panel feeds
 * the reply box.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.PostsAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.bean.type.NeighborUserInfo;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout;
import com.yahlj.yiyao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.shaohui.advancedluban.Luban;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@ContentView(R.layout.activity_persion_postslist)
public class PersionPostsActivity extends BaseActivity implements SuperSwipeRefreshLayout.OnPullRefreshListener, SuperSwipeRefreshLayout.OnPushLoadingListener
{

    /**
     * Stays null until the first bindPostsToAdapter call, and loadMore treats null as nothing
     * shown.
     */
    private PostsAdapter postsAdapter;

    @ViewInject(R.id.container)
    private FrameLayout containerLayout;

    /**
     * Comes from the "userid" extra in onCreate and is compared with the logged-in user's id to
     * tell one's own page from someone else's.
     */
    private String userId;

    /**
     * Holds the full list shown so far: a first page replaces it and later pages are appended to
     * it.
     */
    private List<PostsBean> posts;
    private ArrayList<PostsCommentBean> comments;

    private View headerView;
    private ImageView headIcon;
    private TextView nicknameText;
    private TextView introText;
    private TextView pointText;
    private ImageView backgroundImage;

    /**
     * posts list view
     */
    @ViewInject(R.id.lv_postslist)
    private ListView postsListView;

    /**
     * swipe refresh view
     */
    @ViewInject(R.id.srl_postslist)
    private SuperSwipeRefreshLayout swipeRefreshLayout;

    @ViewInject(R.id.et_reply)
    private EditText replyEditText;

    @ViewInject(R.id.bt_send_reply)
    private Button sendButton;

    @ViewInject(R.id.iv_face)
    private ImageView faceImage;

    /**
     * Built with no looper argument while the activity is constructed, so it binds to the main
     * thread and every handled reply can touch views directly.
     */
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // posts loaded
                case ServerApi.GET_PERSION_POSTS_LIST_SUCCESSFUL:
                {
                    if (swipeRefreshLayout.isLoading())
                    {
                        swipeRefreshLayout.setLoading(false);
                    }
                    if (swipeRefreshLayout.isRefreshing())
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    loadPostsFromMessage(msg);
                    break;
                }
                // user info loaded
                case ServerApi.GET_NEIGHBOR_USER_INFO_SUCCESSFUL:
                {
                    if (swipeRefreshLayout.isRefreshing())
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    NeighborUserInfo userInfo = (NeighborUserInfo) msg.obj;
                    LogUtils.logWithObjectTag(this, userInfo.toString());
                    showUserInfo(userInfo);

                    // Only on the user's own page is the fetched info cached in
                    // MyApplication.neighborUserInfo, because initHeaderView reads that cache
                    // instead of requesting it again.
                    if (MyApplication.userResponse.bizobj.userid.equals(userId))
                    {
                        MyApplication.neighborUserInfo = userInfo;
                    }
                    break;
                }
                // comments loaded
                case ServerApi.GET_POSTS_COMMEN_SUCCESSFUL:
                {
                    // The latest comment batch is stored in the database before the posts are
                    // bound.
                    comments = (ArrayList<PostsCommentBean>) msg.obj;
                    if (swipeRefreshLayout.isRefreshing())
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (swipeRefreshLayout.isLoading())
                    {
                        swipeRefreshLayout.setLoading(false);
                    }

                    try
                    {
                        DatabaseHolder.db.saveOrUpdate(comments);
                    } catch (DbException e)
                    {
                        e.printStackTrace();
                    }

                    bindPostsToAdapter();
                    break;
                }
                // background image updated
                case ServerApi.UPDATE_NEIGHBOR_BACKGROUND_SUCCESSFUL:
                {
                    // A new background means the header and posts are reloaded through
                    // onRefresh, which also refetches the user info.
                    onRefresh();
                    // Keeps the spinner visible while the reloads started by onRefresh are
                    // pending, since the upload dialog is closed here.
                    swipeRefreshLayout.setRefreshing(true);
                    LoadingDialog.dismissDialog();
                    break;
                }
                // results that only show the message text
                case ServerApi.GET_POSTS_COMMEN_FAIL:
                case ServerApi.GET_PERSION_POSTS_LIST_FAIL:
                case ServerApi.GET_NEIGHBOR_USER_INFO_FAIL:
                case ServerApi.UPDATE_NEIGHBOR_BACKGROUND_FAIL:
                {
                    if (swipeRefreshLayout.isRefreshing())
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (swipeRefreshLayout.isLoading())
                    {
                        swipeRefreshLayout.setLoading(false);
                    }
                    ToastUtils.getInstance(PersionPostsActivity.this).show(msg.obj.toString());
                    LoadingDialog.dismissDialog();
                    break;
                }
            }
        }
    };

    /**
     * A msg.arg1 of 0 marks a first page, which replaces posts; any other value appends a further
     * page. An empty or null further page only shows the no-more toast and returns. The loading
     * indicator was already stopped by the handler.
     */
    private void loadPostsFromMessage(Message msg)
    {
        if (msg.arg1 == 0)
        {
            // A null reply leaves posts null, so the block below skips and nothing is bound or
            // fetched.
            posts = (ArrayList) msg.obj;
        } else
        {
            ArrayList postsToAppend = (ArrayList) msg.obj;
            if (postsToAppend == null || postsToAppend.size() < 1)
            {
                //已经没有更多了
                ToastUtils.getInstance(this).show(getString(R.string.no_hava_more));
                return;
            }
            posts.addAll(postsToAppend);
        }

        if (posts != null && posts.size() != 0)
        {
            StringBuffer sb = new StringBuffer();
            try
            {
                // The whole list is scanned, including earlier pages, but posts already cached
                // with the same version_code and a known is_like are not queued again.
                for (PostsBean p : posts)
                {
                    PostsBean record = DatabaseHolder.db.selector(PostsBean.class).where("album_id", "=", p.album_id).findFirst();
                    // Example: a cached album_id 12 with version_code "3" and a reply carrying "4"
                    // is saved and queued. A reply with is_like null is queued even when the
                    // version matches.
                    if (record == null || !record.version_code.equals(p.version_code)
                            || p.is_like == null)
                    {
                        DatabaseHolder.db.saveOrUpdate(p);
                        //只有数据库没有 或者版本改变了 或者 服务器请求没有返回is_like字段（数据库无法缓存的特殊字段）
                        sb.append(p.album_id).append(",");
                    }
                }
            } catch (DbException e)
            {
                // A database error ends the loop early; ids already queued are still sent for
                // comments below.
                e.printStackTrace();
            }

            // Any queued id leaves at least two characters. The trailing comma is cut, so "12,15,"
            // becomes "12,15". Binding then waits for the comments reply
            // (GET_POSTS_COMMEN_SUCCESSFUL); otherwise it happens right away.
            if (sb.length() > 1)
            {
                String albumIds = sb.substring(0, sb.length() - 1);
                ServerApi.getPostsComment(this, albumIds, messageHandler);
            } else
            {
                bindPostsToAdapter();
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * A null info changes nothing. A null album_img keeps whatever background is showing.
     */
    private void showUserInfo(NeighborUserInfo userInfo)
    {
        LogUtils.logWithObjectTag(this, "setData" + userInfo);
        if (userInfo != null)
        {
            //头像
            x.image().bind(headIcon, userInfo.head, ImageUtils.headOptions);

            if(userInfo.album_img != null)
            {
                //背景
                x.image().bind(backgroundImage, userInfo.album_img, ImageUtils.neighborOptions);
            }

            //用户昵称
            nicknameText.setText(userInfo.nickname);

            //用户信息
            introText.setText(userInfo.intro);
        }
    }

    @Event(value = {R.id.iv_back}, type = View.OnClickListener.class)
    private void onBack(View v)
    {
        this.finish();
    }

    @Event(value = {R.id.iv_release_img}, type = View.OnClickListener.class)
    private void onRelease(View v)
    {
        LogUtils.logWithObjectTag(this, "start-releasePosts-activity");
        Intent intent = new Intent(this, ReleaseActivity.class);
        intent.putExtra("community", MyApplication.currentCommunityId);
        intent.putExtra("release", "Neighbor");
        startActivity(intent);
    }

    /**
     * 初始化 头view 和 点击事件
     */
    private void initHeaderView()
    {
        //头view
        headerView = getLayoutInflater().inflate(R.layout.layout_neighbot_header, new FrameLayout(this));
        headIcon = (ImageView) headerView.findViewById(R.id.iv_head_icon);
        backgroundImage = (ImageView) headerView.findViewById(R.id.iv_background);
        nicknameText = (TextView) headerView.findViewById(R.id.tv_username);
        introText = (TextView) headerView.findViewById(R.id.tv_userinfo);
        pointText = (TextView) headerView.findViewById(R.id.tv_point);

        //head icon bind
        x.image().bind(headIcon, MyApplication.userResponse.bizobj.photo, ImageUtils.headOptions);
        // Added in onCreate before any adapter is set. Older Android versions reject addHeaderView
        // once an adapter exists.
        postsListView.addHeaderView(headerView);

        // The integer division runs first, so a 1080-pixel-wide screen gives 1080 / 15 * 8 = 72 *
        // 8 = 576 pixels of header height.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenWidth(this) / 15 * 8);
        headerView.setLayoutParams(layoutParams);

        // On the user's own page the cached info is shown, points animate in, and tapping the
        // header picks a new background. Other users' info is fetched and arrives as
        // GET_NEIGHBOR_USER_INFO_SUCCESSFUL.
        if (MyApplication.userResponse.bizobj.userid.equals(userId))
        {
            //自己的邻里圈
            //注册点击事件
            showUserInfo(MyApplication.neighborUserInfo);
            showPointAnimation();
            // Only the own page gets this listener, so other users' headers do nothing when
            // tapped.
            headerView.setOnClickListener(this::openImagePicker);
        }else {
            ServerApi.getNeighborUser(this, userId, messageHandler);
        }
    }

    /**
     * The point text slides down from half the parent's height above its place to its place over
     * one second. A one-second timer then hides it again.
     */
    private void showPointAnimation()
    {
        pointText.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, -0.5f,
                Animation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setDuration(1000);

        translateAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The timer is observed on the main thread, so the visibility change runs on the
                // UI thread.
                Observable.timer(1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::hidePointText);
            }

            void hidePointText(Long aLong)
            {
                pointText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        pointText.startAnimation(translateAnimation);
    }

    @Override
    public void onPullDistance(int distance)
    {

    }

    @Override
    public void onPushDistance(int distance)
    {

    }

    /**
     * Called by a pull gesture and directly after a background upload. A null cursor asks for the
     * first page, so the reply replaces posts.
     */
    @Override
    public void onRefresh()
    {
        if (!swipeRefreshLayout.isRefreshing())
        {
            swipeRefreshLayout.setRefreshing(true);
        }

        ServerApi.getPersionPosts(this, null, userId, MyApplication.currentCommunityId, messageHandler);
        // Both replies stop the refresh indicator, so whichever arrives first ends it.
        ServerApi.getNeighborUser(this, userId, messageHandler);
    }

    @Override
    public void onPullEnable(boolean visible)
    {

    }

    @Override
    public void onPushEnable(boolean visible)
    {

    }

    @Override
    public void loadMore()
    {
        // With nothing shown (no adapter yet when the user has no posts) there is no cursor to
        // page from, so only the loading indicator is stopped.
        if (postsAdapter == null || postsAdapter.posts == null || postsAdapter.posts.size() < 1)
        {
            if (swipeRefreshLayout.isLoading())
            {
                swipeRefreshLayout.setLoading(false);
            }
        } else
        {
            // The cursor is the album_id of the adapter's last row. After the first bind, the
            // adapter's list is refilled from posts on each bind.
            int lastIndex = postsAdapter.posts.size() - 1;
            String lastLogsId = postsAdapter.posts.get(lastIndex).album_id;

            ServerApi.getPersionPosts(this, lastLogsId, userId, MyApplication.currentCommunityId, messageHandler);
        }
    }

    void openImagePicker(View view)
    {
        // Picks one image, cropped to 350 by 175. Request code 0 is what onActivityResult matches.
        me.nereo.multi_image_selector.MultiImageSelector.create().count(1).showCamera(true).single().crop(true).cropSize(350, 175).start(this, 0);
    }

    @Override
    public void onEmojiSelected(com.tb.emoji.Emoji emoji)
    {
        if (emoji != null)
        {
            // getSelectionStart gives -1 when there is no cursor, which is why that case appends
            // instead of inserting.
            int index = replyEditText.getSelectionStart();
            Editable editable = replyEditText.getEditableText();
            if (index < 0)
            {
                editable.append(emoji.getContent());
            } else
            {
                editable.insert(index, emoji.getContent());
            }
        }
    }

    /**
     * When the text ends in "]", everything from the last "[" to the end is removed as one emoji
     * token, so "hi[smile]" becomes "hi". Any other ending, or a "]" with no "[", sends one DEL
     * key press. Token removal works at the end of the text wherever the cursor is.
     */
    @Override
    public void onDeleteClicked()
    {
        String text = replyEditText.getText().toString();
        if (text.isEmpty())
        {
            return;
        }

        String key = text.substring(text.length() - 1, text.length());
        if ("]".equals(key))
        {
            int last = text.lastIndexOf("[");
            if (last == -1)
            {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                replyEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
            } else
            {
                Editable editable = replyEditText.getText();
                editable.delete(last, text.length());
            }
        } else
        {
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            replyEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
        }
    }

    /**
     * The outcome comes back as UPDATE_NEIGHBOR_BACKGROUND_SUCCESSFUL, or as one of the text
     * replies, both of which dismiss the loading dialog.
     */
    void uploadImage(File file)
    {
        ServerApi.updateNeighborBackground(this, file, messageHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 图片选择结果回调
        if (requestCode == 0 && data != null)
        {
            // "select_result" is the extra the picker returns. Only the first path is used,
            // matching the single-image pick.
            ArrayList<String> imagePaths = data.getStringArrayListExtra("select_result");
            if (imagePaths != null && imagePaths.size() > 0)
            {
                String filePath = imagePaths.get(0);
                File oldFile = new File(filePath);
                // The dialog is shown before compression starts. The handler dismisses it once the
                // upload reports back; a failed compression dismisses it at once.
                LoadingDialog.showMessageDialog(PersionPostsActivity.this, "正在修改");
                // Compression runs on an io thread, and uploadImage is called back on the main
                // thread with the compressed file.
                Luban.compress(this, oldFile)
                        .setMaxSize(600)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .putGear(4)
                        .asObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::uploadImage, e -> LoadingDialog.dismissDialog());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be read before initHeaderView and the first posts request, since both use it.
        userId = this.getIntent().getStringExtra("userid");

        swipeRefreshLayout.setOnPullRefreshListener(this);
        swipeRefreshLayout.setOnPushLoadingListener(this);
        swipeRefreshLayout.setFooterView(getLayoutInflater().inflate(R.layout.layout_refresh_header, new FrameLayout(this)));
        swipeRefreshLayout.setHeaderView(getLayoutInflater().inflate(R.layout.layout_refresh_header, new FrameLayout(this)));

        hideTitleIcons();
        leftText.setText("");

        titleText.setText("好邻居主页");
        rightText.setText("");

        postsListView.setOnTouchListener(this::onListTouch);

        initHeaderView();

        // This first load does not turn on the refresh indicator. Its reply only stops indicators
        // that are running.
        ServerApi.getPersionPosts(this, null, userId, MyApplication.currentCommunityId, messageHandler);

        com.tb.emoji.FaceFragment faceFragment = com.tb.emoji.FaceFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container, faceFragment).commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //防止replyEdit被聚焦
        replyEditText.clearFocus();
    }

    /**
     * Returns false so the list still receives the touch and scrolls normally.
     */
    boolean onListTouch(View v, MotionEvent event)
    {
        //防止replyEdit被聚焦
        replyEditText.clearFocus();
        return false;
    }

    /**
     * Fills each missing is_like from the cached row, defaulting to "0". The first call creates
     * the adapter over posts. Later calls hand the adapter a fresh copy of posts and redraw it.
     */
    public void bindPostsToAdapter()
    {
        try {
            for (PostsBean post : posts) {
                if (post.is_like == null) {
                    // Posts with a null is_like were saved in loadPostsFromMessage, which is why a
                    // cached row is looked up here.
                    PostsBean dataBasePosts = DatabaseHolder.db.selector(PostsBean.class).where("album_id", "=", post.album_id).findFirst();
                    post.is_like = (dataBasePosts.is_like == null ? "0" : dataBasePosts.is_like);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (this.postsAdapter == null) {
            this.postsAdapter = new PostsAdapter(this.posts, this, this.replyEditText, this.sendButton, this.faceImage, this.containerLayout);
            this.postsListView.setAdapter(this.postsAdapter);
        } else {
            this.postsAdapter.posts = new ArrayList();
            this.postsAdapter.posts.addAll(this.posts);
            this.postsAdapter.notifyDataSetChanged();
        }
    }
}
