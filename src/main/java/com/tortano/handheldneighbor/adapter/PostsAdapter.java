/*
 * Feeds a list view with posts: getView reuses a row's ViewHolder and fills it through bindHeader,
 * bindContent and bindComments, in that order. Comments are cached per position in commentsByPost,
 * a list parallel to posts that loadComments rebuilds from the local database in the constructor
 * and on every notifyDataSetChanged. One input box, send button, icon and reply panel are shared
 * by all rows; tapping a row's reply icon or a comment rebinds their listeners to that post, and
 * sendComment reads the box. Like, comment and delete requests are given handler, whose cases
 * update the database and the list and then redraw.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.PersionPostsActivity;
import com.tortano.handheldneighbor.ui.PhotosActivity;
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tb.emoji.EmojiUtil;
import com.yahlj.yiyao.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 有一批用户获取数据，然后根据数据来创建View
 */

public class PostsAdapter extends BaseAdapter {
    public Context context;
    /**
     * Set only when the context is a MainActivity; while null, navigation toggling and nickname or
     * avatar taps are skipped.
     */
    public MainActivity activity;
    public List<PostsBean> posts;
    /**
     * One comment list per post at the same index as posts; loadComments refills it so both lists
     * keep the same length, and an entry is empty rather than null when a post has no comments.
     */
    public List<List<PostsCommentBean>> commentsByPost = null;

    /**
     * The send button, reply target, input box, icon and reply panel form one set shared by every
     * row, so whichever post last opened them is the one sendComment posts to.
     */
    public Button sendButton;
    /**
     * Reply target as stored when a comment is tapped: [0] comment_id, [1] user_nickname, [2]
     * userid; null when the reply icon opens a plain comment.
     */
    public String[] replyTarget;
    private final InputMethodManager inputMethodManager;

    private FrameLayout replyPanel;
    public EditText inputBox;
    private ImageView inputIcon;


    /**
     * Copies the given posts into the adapter's own ArrayList, so clear() and deletions change
     * only this list; loadComments runs last because it reads that list.
     */
    public PostsAdapter(List<PostsBean> posts, Context context, EditText inputBox, Button sendButton, ImageView img, FrameLayout reply_panel) {
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.replyPanel = reply_panel;
        this.posts = new ArrayList<PostsBean>();
        this.posts.addAll(posts);
        this.context = context;
        this.inputBox = inputBox;
        this.sendButton = sendButton;
        this.inputIcon = img;
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
        loadComments();

    }

    /**
     * 通过给定的相册ID，在内存中查找点赞对象
     *
     * @param albumID
     * @return
     */
    private PostsBean findPost(String albumID) {
        // A null or empty id returns null without scanning; otherwise a linear scan returns the
        // first post whose album_id matches, or null.
        if (albumID == null || "".equals(albumID)) {
            return null;
        }
        for (PostsBean post : this.posts) {
            if (albumID.equals(post.album_id)) {
                return post;
            }
        }
        return null;
    }

    /**
     * 从给定开始位置和截止位置，生成图片列表
     *
     * @param start
     * @param end
     * @param pindex
     * @param posts
     * @param holder
     */
    private void addPhotoRow(int start, int end, int pindex, PostsBean posts, ViewHolder holder) {
        // Builds one row of square thumbnails for positions start to end - 1; pindex is not read.
        // The side is a third of the width left after 70 dp, minus 25 px: on a 1080 px screen
        // where 70 dp is 210 px, (1080 - 210) / 3 - 25 = 265.
        LinearLayout ll = new LinearLayout(this.context);
        int width = (ScreenUtils.getScreenWidth(context) - DensityUtil.dpToPx(context, 70.0F)) / 3 - 25;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(3, 3, 3, 3);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = start; i < end; i++) {
            ImageView img = new ImageView(this.context);
            img.setLayoutParams(params);
            // Thumbnails load from photo_zip while taps pass index i, so photo_zip and photo must
            // share positions.
            x.image().bind(img, posts.photo_zip.get(i), ImageUtils.squareBuilder.setSize(width, width).build());
            img.setOnClickListener(PostPositionClickListener.create(this, posts, i));
            ll.addView(img);
        }
        holder.photosLayout.addView(ll);
    }

    /**
     * 从给定开始位置到最后一张图片，生成一行图片
     *
     * @param start
     * @param end
     * @param posts
     * @param holder
     */
    private void addPhotoGrid(int start, int end, PostsBean posts, ViewHolder holder) {
        // Builds the last row, from start to the end of photo; the end argument is not read.
        // Columns are the photo count capped at 3, with 1 raised to 2, so a lone photo takes half
        // the width.
        LinearLayout ll = new LinearLayout(this.context);
        int rowNum = 3;
        if (posts.photo.size() < 3)
            rowNum = posts.photo.size();
        if (rowNum == 1)
            rowNum = 2;
        int width = ScreenUtils.getScreenWidth(this.context) - DensityUtil.dpToPx(this.context, 70.0F);
        // Two columns subtract 35 px and three subtract 25: with 870 px available, two give 870 /
        // 2 - 35 = 400 px cells and three give 870 / 3 - 25 = 265. With 4 to 9 photos rowNum is 3,
        // so a short last row keeps third-width cells.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / rowNum - (rowNum == 2 ? 35 : 25), width / rowNum - (rowNum == 2 ? 35 : 25));
        params.setMargins(3, 3, 3, 3);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = start; i < posts.photo.size(); i++) {
            ImageView img = new ImageView(this.context);
            img.setLayoutParams(params);
            // The image is decoded at the third-width size whatever the cell size, and read from
            // photo_zip by the same index as photo.
            x.image().bind(img, posts.photo_zip.get(i), ImageUtils.squareBuilder.setSize(width / 3 - 25, width / 3 - 25).build());
            img.setOnClickListener(PostPositionDeleteListener.create(this, posts, i));
            ll.addView(img, params);
        }
        holder.photosLayout.addView(ll);
    }

    /**
     * 添加点赞数据和评论内容
     *
     * @param pindex
     * @param posts
     * @param holder
     */
    private void bindComments(int pindex, PostsBean posts, ViewHolder holder) {
        try {
            // Indexing by pindex relies on commentsByPost having been rebuilt since posts last
            // changed, which notifyDataSetChanged does.
            List<PostsCommentBean> current = this.commentsByPost.get(pindex);
            holder.likeCount.setText(posts.like_time);
            // While the post still reads "0" and has cached comments, its like flag is taken from
            // the first comment, because the handler's like case stores the like on that comment;
            // otherwise the saved PostsBean row is used.
            if (current != null && "0".equals(posts.is_like) && current.size() > 0) {
                posts.is_like = current.get(0).is_like;
                holder.commentCount.setText("" + current.size());
                LogUtils.logWithObjectTag(this, "first comment like state : " + current.get(0).is_like + "\talbumid = " + posts.album_id);
                holder.commentLayout.setVisibility(View.VISIBLE);
            } else {
                PostsBean tmp = DatabaseHolder.db.selector(PostsBean.class).where("album_id", "=", posts.album_id).findFirst();
                if (tmp != null && tmp.is_like != null)
                    posts.is_like = tmp.is_like;
                // Reset to 0 because the row may be recycled; overwritten just below when comments
                // exist.
                holder.commentCount.setText("0");
                if (current == null || current.size() == 0) {
                    holder.commentLayout.setVisibility(View.GONE);
                } else {
                    holder.commentCount.setText(current.size() + "");
                }
            }
            // isLike is true while the post is not yet liked ("0"), keeping the like icon enabled;
            // it is turned back into "0" or "1" for the comment and reply requests.
            boolean isLike = "0".equals(posts.is_like);
            LogUtils.logWithObjectTag(this, posts.album_id + "albumID+isLike" + posts.is_like);
            holder.likeIcon.setEnabled(isLike);
            // More than 3 comments shows only the first 3 plus the expand toggle; toggleComments
            // can slice subList(0, 3) because the toggle is visible only in this case.
            if (current != null && current.size() > 3) {
                holder.showMoreComments.setVisibility(View.VISIBLE);
                this.addComments(current.subList(0, 3), holder, false, posts, isLike ? "0" : "1");
            } else {
                holder.showMoreComments.setVisibility(View.GONE);
                this.addComments(current, holder, false, posts, isLike ? "0" : "1");
            }
            // Reset to "展开" on every bind, since toggleComments decides what to draw by comparing
            // against this text.
            holder.showMoreComments.setText("展开");
            holder.showMoreComments.setOnClickListener(PostTypeClickListener.create(this, holder, current, posts, isLike));
        } catch (DbException e) {
            e.printStackTrace();
        }
        holder.likeIcon.setOnClickListener(PostActionClickListener.create(this, posts, holder));
    }

    /**
     * Closes the dialog; the signature matches DialogInterface.OnClickListener.onClick.
     */
    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 绑定日期Label
     *
     * @param posts
     * @param holder
     */
    private void bindTime(PostsBean posts, ViewHolder holder) {
        // ctime must be a decimal string of epoch milliseconds, or Long.parseLong throws
        // NumberFormatException.
        long time = Long.parseLong(posts.ctime);
        // The pattern gives year, month and day followed by a 24-hour time, in the device's
        // default time zone.
        String dateFormatTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(time));
        holder.releaseTime.setText(dateFormatTime);
    }

    /**
     * 发送评论的回调，form点击事件监听器中分离出来
     *
     * @param posts
     * @param isLike
     */
    private void sendComment(PostsBean posts, String isLike) {
        // Hides the reply panel, then sends the trimmed text of the shared box.
        this.replyPanel.setVisibility(View.GONE);
        String content = this.inputBox.getText().toString().trim();
        String comment_id = null, to_nickname = null, to_userid = null;
        // The send becomes a reply only while replyTarget is set and the hint still reads "回复:"
        // plus the target's nickname; a cleared or changed hint makes it a plain comment with
        // comment_id, to_nickname and to_userid all null.
        if (this.replyTarget != null
                && this.inputBox.getHint().equals("回复:" + this.replyTarget[1])) {
            comment_id = this.replyTarget[0];
            to_nickname = this.replyTarget[1];
            to_userid = this.replyTarget[2];
        }
        ServerApi.sendPostsComment(this.context, posts.album_id, content,
                comment_id, to_nickname, to_userid, isLike, handler);
    }

    /**
     * 添加评论内容到布局中
     */
    private void addComments(List<PostsCommentBean> comments, ViewHolder holder, boolean isreply, PostsBean posts, String isLike) {
        // Earlier comment views are removed first because rows are recycled and this also runs
        // again on expand and collapse.
        holder.commentLayout.removeAllViews();
        if (!holder.commentLayout.isShown() && comments != null && comments.size() > 0) {
            holder.commentLayout.setVisibility(View.VISIBLE);
        }
        if (comments == null || comments.size() < 0)
            return;
        for (PostsCommentBean comment : comments) {
            // Each comment gets its own item_comment view; comment_type "2" builds reply text with
            // both nicknames, any other type builds plain comment text.
            View commentView = View.inflate(this.context, R.layout.item_comment, null);
            TextView contentText = (TextView) commentView.findViewById(R.id.tv_comment_content);
            SpannableStringBuilder sp = "2".equals(comment.comment_type) ? EmojiUtil.buildReplyText(comment.user_nickname, comment.to_nickname, comment.content) : EmojiUtil.buildCommentText(comment.user_nickname, comment.content);
            try {
                EmojiUtil.showEmojiText(contentText, sp, this.context);
            } catch (IOException e) {
            }
            holder.commentLayout.addView(commentView);
            // A local class, so each comment view keeps its own comment while capturing this
            // call's posts and isLike; it is also the ComposeHandler given to the input controls
            // when a reply is opened from a comment.
            class CommentClickListener implements View.OnClickListener, ComposeHandler {
                PostsCommentBean comment;

                CommentClickListener(PostsCommentBean comment) {
                    this.comment = comment;
                }

                public void onComposeClick(View view) {
                    PostsAdapter.this.replyPanel.setVisibility(View.VISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                }

                /**
                 * Focus gained shows the keyboard and hides navigation; focus lost also clears the
                 * hint along with the text, so a later send no longer matches the reply check in
                 * sendComment.
                 */
                public void onInputFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        PostsAdapter.this.inputMethodManager.showSoftInput(PostsAdapter.this.inputBox, 0);
                        if (activity != null) {
                            activity.setNavigationVisible(false);
                        }
                    } else {
                        PostsAdapter.this.inputMethodManager.hideSoftInputFromWindow(PostsAdapter.this.inputBox.getWindowToken(), 0);
                        PostsAdapter.this.inputBox.setText("");
                        PostsAdapter.this.inputBox.setHint("");
                        PostsAdapter.this.inputBox.setVisibility(View.GONE);
                        PostsAdapter.this.inputIcon.setVisibility(View.GONE);
                        PostsAdapter.this.replyPanel.setVisibility(View.GONE);
                        PostsAdapter.this.sendButton.setVisibility(View.GONE);
                        if (activity != null) {
                            activity.setNavigationVisible(true);
                        }
                    }
                }

                public void onTextClick(PostsBean posts, String isLike, View view) {
                    PostsAdapter.this.sendComment(posts, isLike);
                }

                /**
                 * Returns false so the input box still processes the touch after the panel is
                 * hidden.
                 */
                public boolean onInputTouch(View view, MotionEvent event) {
                    PostsAdapter.this.replyPanel.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public void onClick(View v) {
                    // Stored in the order sendComment reads them: comment_id, nickname, userid.
                    PostsAdapter.this.replyTarget = new String[]{this.comment.comment_id, this.comment.user_nickname, this.comment.userid};
                    PostsAdapter.this.inputBox.setVisibility(View.VISIBLE);
                    PostsAdapter.this.inputIcon.setVisibility(View.VISIBLE);
                    PostsAdapter.this.sendButton.setVisibility(View.VISIBLE);
                    // Listeners are bound before requestFocus so the focus listener set here is
                    // already in place when focus arrives.
                    PostsAdapter.this.sendButton.setOnClickListener(TextClickListener.create(this, posts, isLike));
                    PostsAdapter.this.inputBox.setOnTouchListener(ComposeTouchListener.create(this));
                    PostsAdapter.this.inputBox.setOnFocusChangeListener(ComposeFocusChangeListener.create(this));
                    PostsAdapter.this.inputIcon.setOnClickListener(ComposeClickListener.create(this));
                    // sendComment compares against this hint to decide that the send is a reply.
                    PostsAdapter.this.inputBox.setHint("回复:" + PostsAdapter.this.replyTarget[1]);
                    // Puts the cursor after any text already typed.
                    PostsAdapter.this.inputBox.setSelection(PostsAdapter.this.inputBox.getText().length());
                    PostsAdapter.this.inputBox.requestFocus();
                }
            }
            ;
            commentView.setOnClickListener(new CommentClickListener(comment));

        }
        // Rebinds the reply icon to this post, so a tap on it opens a plain comment on it.
        holder.replyIcon.setOnClickListener(ReplyClickListener.create(this, posts, isLike));
    }

    public void clear() {
        // Empties the adapter's list; notifyDataSetChanged then rebuilds commentsByPost as empty
        // too.
        this.posts.clear();
        this.notifyDataSetChanged();
    }

    /**
     * 加载内存中的评论相关数据，以便使用时直接拿到内存中的数据，以免需要从数据库中读取
     */
    private void loadComments() {
        if (posts == null)
            return;
        this.commentsByPost = new ArrayList<List<PostsCommentBean>>();
        // One database query per post, appended in post order, keeps index i of commentsByPost
        // matched to posts.get(i).
        for (int index = 0; index < posts.size(); index++) {
            PostsBean post = posts.get(index);
            List<PostsCommentBean> comments = null;
            try {
                // Ordered by ctime with the flag true; the handler's like case uses the same
                // ordering, so the comment it marks is the one bindComments reads at index 0.
                comments = DatabaseHolder.db.selector(PostsCommentBean.class).where("album_id", "=", post.album_id).orderBy("ctime", true).findAll();
            } catch (DbException e) {
                e.printStackTrace();
            }
            // A failed query or no rows stores an empty list, never null.
            if (comments == null)
                comments = new ArrayList<PostsCommentBean>();
            this.commentsByPost.add(comments);
        }
    }

    /**
     * 绑定点赞对象中的用户输入文本内容，包括展开收齐和图片九宫格
     * @param pindex
     * @param posts
     * @param holder
     */
    private void bindContent(int pindex, PostsBean posts, ViewHolder holder) {
        // Text and the toggle are reset on each bind because the row may be recycled.
        if (posts.content != null) {
            holder.postContent.setVisibility(View.VISIBLE);
            holder.postContent.setText(posts.content);
            holder.showMoreContent.setVisibility(View.VISIBLE);
        } else {
            holder.postContent.setVisibility(View.GONE);
            holder.showMoreContent.setVisibility(View.GONE);
        }
        holder.showMoreContent.setText("全部");
        holder.postContent.setMaxLines(3);
        // The line count is known only once the row has been laid out with this text.
        holder.postContent.post(() -> {
            // Text of fewer than 3 lines needs no toggle.
            if (holder.postContent.getLineCount() < 3) {
                holder.showMoreContent.setVisibility(View.GONE);
            } else {
                holder.showMoreContent.setVisibility(View.VISIBLE);
            }
        });
        holder.showMoreContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logWithObjectTag(this, holder.showMoreContent.getText().toString());
                // The visible label carries the state: "全部" expands with setSingleLine(false), any
                // other label collapses back to 3 lines.
                if ("全部".equals(holder.showMoreContent.getText().toString())) {
                    holder.showMoreContent.setText("收起");
                    holder.postContent.setSingleLine(false);
                } else {
                    holder.showMoreContent.setText("全部");
                    holder.postContent.setMaxLines(3);
                }

            }
        });
        // Old thumbnail rows are removed before new ones are added.
        holder.photosLayout.removeAllViews();
        if (posts.photo != null && posts.photo.size() > 0) {
            holder.photosLayout.removeAllViews();
            // 1–3 photos fill one row; 4–6 are a row of 3 then the rest; 7–9 are two rows of 3
            // then the rest. For 8 photos: rows [0, 3) and [3, 6), then a last row of 2 at third
            // width. More than 9 draws no thumbnails.
            switch (posts.photo.size()) {
                case 1:
                case 2:
                case 3:
                    this.addPhotoGrid(0, pindex, posts, holder);
                    break;
                case 4:
                case 5:
                case 6:
                    this.addPhotoRow(0, 3, pindex, posts, holder);
                    this.addPhotoGrid(3, pindex, posts, holder);
                    break;
                case 7:
                case 8:
                case 9:
                    this.addPhotoRow(0, 3, pindex, posts, holder);
                    this.addPhotoRow(3, 6, pindex, posts, holder);
                    this.addPhotoGrid(6, pindex, posts, holder);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 绑定用户头像昵称等对象数据，以及注册对应的回调方法，包括用户昵称头像根据id查看用户的点赞集合和删除功能等
     * @param pindex
     * @param posts
     * @param holder
     */
    private void bindHeader(int pindex, PostsBean posts, ViewHolder holder) {
        x.image().bind(holder.headIcon, posts.user_head, ImageUtils.headOptions);
        holder.nickName.setText(posts.user_nickname);
        this.bindTime(posts, holder);
        // Nickname and avatar open the poster's post list only when the context is a MainActivity.
        View.OnClickListener postopen = PostClickListener.create(this, posts);
        if (this.activity != null) {
            holder.nickName.setOnClickListener(postopen);
            holder.headIcon.setOnClickListener(postopen);
        }
        // 查找用户数据中的user_id
        if (MyApplication.userResponse.bizobj.userid.equals(posts.userid)) {
            // Shown only for the signed-in user's own posts, so
            // MyApplication.userResponse.bizobj.userid must be set before any row binds; the
            // listener is cleared otherwise, since a recycled row would keep the one from an
            // earlier post.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(PostIndexClickListener.create(this, posts, pindex));
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(null);
        }
    }

    void showReplyPanel(View view) {
        // Swaps the soft keyboard for the reply panel; hideReplyPanelOnTouch does the reverse when
        // the box is touched.
        this.replyPanel.setVisibility(View.VISIBLE);
        this.inputMethodManager.hideSoftInputFromWindow(this.inputBox.getWindowToken(), 0);
    }

    void onInputFocusChange(View view, boolean hasFocus) {
        // Focus gained shows the keyboard and hides the activity's navigation; focus lost hides
        // the keyboard, clears the text, hides the input bar and panel and brings navigation back.
        if (hasFocus) {
            this.inputMethodManager.showSoftInput(this.inputBox, 0);
            if (activity != null) {
                activity.setNavigationVisible(false);
            }
        } else {
            this.inputMethodManager.hideSoftInputFromWindow(this.inputBox.getWindowToken(), 0);
            this.inputBox.setText("");
            this.inputBox.setVisibility(View.GONE);
            this.inputIcon.setVisibility(View.GONE);
            this.sendButton.setVisibility(View.GONE);
            this.replyPanel.setVisibility(View.GONE);
            if (activity != null) {
                activity.setNavigationVisible(true);
            }
        }
    }

    /**
     * 展开或收起评论列表
     */
    void toggleComments(ViewHolder holder, List<PostsCommentBean> comments, PostsBean posts, boolean isLike, View view) {
        // The label, set to "展开" in bindComments, records whether the list is collapsed.
        if ("展开".equals(holder.showMoreComments.getText())) {
            holder.showMoreComments.setText("收起");
            this.addComments(comments, holder, false, posts, isLike ? "0" : "1");
        } else {
            holder.showMoreComments.setText("展开");
            // Collapsing slices the first 3; this toggle is only visible when there are more than
            // 3 comments.
            this.addComments(comments.subList(0, 3), holder, false, posts, isLike ? "0" : "1");
        }
    }

    void deletePost(PostsBean posts, int index, DialogInterface dialog, int which) {
        // The position is sent with the request and returned in arg1; the handler removes the post
        // by its album_id.
        ServerApi.deletePosts(this.context, posts.album_id, index, handler);
    }

    void confirmDelete(PostsBean posts, int index, View view) {
        // Cancel closes through the shared dismiss listener; confirm hands the post and its
        // position to PostDialogClickListener.
        new AlertDialog.Builder(this.context).setTitle("真的要删除吗").setNegativeButton("取消", DialogDismissListener.getInstance())
                .setPositiveButton("确定", PostDialogClickListener.create(this, posts, index)).create().show();
    }

    void openUserPosts(PostsBean posts, View view) {
        Intent intent = new Intent(this.context, PersionPostsActivity.class);
        // Passes the poster's userid under the "userid" extra.
        intent.putExtra("userid", posts.userid);
        this.context.startActivity(intent);
    }

    void likePost(PostsBean posts, ViewHolder holder, View view) {
        // Updates locally without waiting for the reply: marks the post liked, disables the icon,
        // adds 1 to both the label and like_time ("4" becomes "5"), then saves; both values must
        // parse as integers.
        ServerApi.sendLike(this.context, posts.album_id, handler);
        posts.is_like = "1";
        holder.likeIcon.setEnabled(false);
        holder.likeCount.setText("" + (Integer.parseInt(holder.likeCount.getText().toString()) + 1));
        posts.like_time = "" + (Integer.parseInt(posts.like_time) + 1);
        try {
            DatabaseHolder.db.saveOrUpdate(posts);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示或隐藏评论输入框
     */
    void toggleReply(PostsBean posts, String isLike, View view) {
        // A visible box is closed by dropping focus, which the focus listener set below turns into
        // hiding the bar; otherwise the bar opens for a plain comment, so replyTarget is cleared.
        if (this.inputBox.isShown()) {
            this.inputBox.clearFocus();
        } else {
            this.inputBox.setVisibility(View.VISIBLE);
            this.replyTarget = null;
            this.inputIcon.setVisibility(View.VISIBLE);
            this.sendButton.setVisibility(View.VISIBLE);
            this.sendButton.setOnClickListener(SendClickListener.create(this, posts, isLike));
            this.inputBox.setOnTouchListener(HideInputTouchListener.create(this));
            // Set before requestFocus so that gaining focus shows the keyboard and hides
            // navigation.
            this.inputBox.setOnFocusChangeListener(InputFocusListener.create(this));
            this.inputBox.requestFocus();
            this.inputIcon.setOnClickListener(FragmentClickListener.create(this));
        }
    }

    boolean hideReplyPanelOnTouch(View view, MotionEvent event) {
        // Returns false so the EditText still handles the touch, such as placing the cursor.
        this.replyPanel.setVisibility(View.GONE);
        return false;
    }

    void showPhotos(PostsBean posts, int index, View view) {
        // Opens PhotosActivity with the full photo list and the tapped position under "current".
        Intent intent = new Intent(this.context, PhotosActivity.class);
        intent.putStringArrayListExtra("photos", posts.photo);
        intent.putExtra("current", index);
        this.context.startActivity(intent);
    }

    void sendReply(PostsBean posts, String isLike, View view) {
        this.sendComment(posts, isLike);
    }

    void viewPhotos(PostsBean posts, int index, View view) {
        // Does the same as showPhotos.
        Intent intent = new Intent(this.context, PhotosActivity.class);
        intent.putStringArrayListExtra("photos", posts.photo);
        intent.putExtra("current", index);
        this.context.startActivity(intent);
    }

    /**
     * 处理发送评论、点赞、删除等请求结果的Handler
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Built with the no-argument Handler constructor, so messages run on the looper of the
            // thread that created the adapter.
            super.handleMessage(message);
            switch (message.what) {
                case ServerApi.DIAN_ZAN_SUCCESSFUL:
                    try {
                        // obj is read as the album_id; the saved row, the in-memory post and the
                        // first comment by ctime order are all set to "1" so a later reload still
                        // shows the like.
                        PostsBean tmp = DatabaseHolder.db.selector(PostsBean.class).where("album_id", "=", message.obj.toString()).findFirst();
                        if (tmp != null)
                            tmp.is_like = "1";
                        DatabaseHolder.db.saveOrUpdate(tmp);
                        PostsAdapter.this.findPost(message.obj.toString()).is_like = "1";
                        LogUtils.logWithObjectTag(this, "start save comment like state || albumid = " + tmp.album_id);
                        PostsCommentBean comment = DatabaseHolder.db.selector(PostsCommentBean.class).where("album_id", "=", tmp.album_id).orderBy("ctime", true).findFirst();
                        if (comment != null) {
                            comment.is_like = "1";
                            DatabaseHolder.db.saveOrUpdate(comment);
                            LogUtils.logWithObjectTag(this, "save state successful");
                        } else {
                            LogUtils.logWithObjectTag(this, "comments == null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ServerApi.SEND_POSTS_COMMENT_SUCCESSFUL:
                    ToastUtils.getInstance(context).show("发送成功");
                    // obj is the new comment itself; saving it before notifyDataSetChanged lets
                    // loadComments read it from the database.
                    PostsCommentBean comment = (PostsCommentBean) message.obj;
                    try {
                        DatabaseHolder.db.saveOrUpdate(comment);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    inputBox.setText("");
                    inputBox.setHint("");
                    // Dropping focus runs the box's focus-loss handling, which hides the input
                    // bar.
                    inputBox.clearFocus();
                    PostsAdapter.this.notifyDataSetChanged();
                    break;
                case ServerApi.SEND_POSTS_COMMENT_FAIL:
                case ServerApi.DIAN_ZAN_FAIL:
                case ServerApi.DELETE_POSTS_FAIL:
                    // In these failure cases obj carries the message to show.
                    ToastUtils.getInstance(context).show(message.obj.toString());
                    break;
                case ServerApi.DELETE_POSTS_SUCCESSFUL: {
                    LogUtils.logWithObjectTag(this, "delete posts successful");
                    ToastUtils.getInstance(context).show("删除成功");
                    if (PostsAdapter.this.posts != null && PostsAdapter.this.posts.size() > 0) {
                        // obj is the deleted post's album_id; the position bound with the row may be stale by now.
                        PostsAdapter.this.posts.remove(PostsAdapter.this.findPost(message.obj.toString()));
                    }
                    // loadComments runs here before the rows are deleted, but the post is already
                    // out of the list so its comments are not loaded.
                    PostsAdapter.this.notifyDataSetChanged();
                    try {
                        // Removes the post and all of its comments from the local database.
                        DatabaseHolder.db.delete(PostsBean.class, WhereBuilder.b("album_id", "=", message.obj.toString()));
                        DatabaseHolder.db.delete(PostsCommentBean.class, WhereBuilder.b("album_id", "=", message.obj.toString()));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
                break;

            }
        }

    };


    @Override
    public int getCount() {
        // Counts the adapter's own copy, not the list given to the constructor.
        return this.posts.size();
    }

    @Override
    public Object getItem(int position) {

        return this.posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a post is removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A row is inflated only when there is no view to reuse; the holder's lookups happen once
        // and stay in the tag.
        if (view == null) {
            view = View.inflate(this.context, R.layout.item_posts, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        PostsBean postsBean = this.posts.get(position);
        // Each binder resets every view it touches, since the row may have shown another post
        // before.
        this.bindHeader(position, postsBean, holder);
        this.bindContent(position, postsBean, holder);
        this.bindComments(position, postsBean, holder);
        return view;
    }

    /**
     * 点赞对象中相关数据条目引用的缓存
     */
    public static class ViewHolder {
        public View itemView;
        ImageView headIcon;
        TextView nickName;
        TextView releaseTime;
        TextView postContent;
        TextView showMoreContent;
        LinearLayout photosLayout;
        ImageView likeIcon;
        TextView likeCount;
        ImageView replyIcon;
        TextView commentCount;
        LinearLayout commentLayout;
        TextView showMoreComments;
        TextView deleteButton;

        public ViewHolder(View view) {
            this.itemView = view;
            // Each child is looked up once per inflated row.
            headIcon = (ImageView) view.findViewById(R.id.iv_headicon);
            nickName = (TextView) view.findViewById(R.id.tv_nick_name);
            releaseTime = (TextView) view.findViewById(R.id.tv_release_time);
            postContent = (TextView) view.findViewById(R.id.tv_posts_content);
            showMoreContent = (TextView) view.findViewById(R.id.tv_show_more_content);
            photosLayout = (LinearLayout) view.findViewById(R.id.photos);
            likeIcon = (ImageView) view.findViewById(R.id.iv_zan);
            commentLayout = (LinearLayout) view.findViewById(R.id.ll_comment);
            showMoreComments = (TextView) view.findViewById(R.id.tv_show_more_comment);
            deleteButton = (TextView) view.findViewById(R.id.tv_delete_posts);
            likeCount = (TextView) view.findViewById(R.id.tv_zan_num);
            commentCount = (TextView) view.findViewById(R.id.tv_comment_count);
            replyIcon = (ImageView) view.findViewById(R.id.iv_reply);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The comment cache is reloaded before observers are notified, so the redraw that follows
        // reads lists matching the current posts.
        this.loadComments();
        super.notifyDataSetChanged();
    }
}
