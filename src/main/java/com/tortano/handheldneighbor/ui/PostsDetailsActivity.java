/*
 * Shows one neighbourhood post with its photo grid, like count and comments, and lets the user
 * like it, reply to it or a comment, or delete it if they wrote it. onCreate takes the post from
 * the "posts" extra or, failing that, requests it by the "album_id" extra. Every server result
 * then arrives as a message in handler, which drives the rest. A loaded post leads to a comment
 * request, whose success calls showPost; showPost renders the post, reads comments from the local
 * database, and ends in updateLikeState and refreshComments. The fields post, comments, mMsgTo and
 * isLiked carry state between these steps and the click handlers.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tb.emoji.Emoji;
import com.tb.emoji.EmojiUtil;
import com.tb.emoji.FaceFragment;
import com.yahlj.yiyao.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_posts_details)
public class PostsDetailsActivity extends BaseActivity {
    /**
     * True exactly when the post's is_like is "0", as set in updateLikeState; it also picks the
     * flag sent with a reply.
     */
    private boolean isLiked;
    /**
     * Reply target set by tapping a comment: that comment's comment_id, nickname and userid, in
     * that order. It stays null until the first tap.
     */
    private String[] mMsgTo;
    /**
     * The post on display. Every request, render and like works on it, so it must be set before
     * any of them runs.
     */
    PostsBean post;

    @ViewInject(R.id.bt_send_reply)
    private Button mSend;

    @ViewInject(R.id.tv_delete_posts)
    private TextView mDeletePosts;

    @ViewInject(R.id.et_reply)
    private EditText mMsgText;

    @ViewInject(R.id.container)
    private FrameLayout mEmojiContainer;

    @ViewInject(R.id.ll_comment)
    private LinearLayout mCommentView;

    @ViewInject(R.id.iv_headicon)
    private ImageView mHead;
    @ViewInject(R.id.tv_nick_name)
    private  TextView mNick;
    @ViewInject(R.id.tv_posts_content)
    private TextView mPostsContent;
    @ViewInject(R.id.photos)
    private LinearLayout mPhotos;

    @ViewInject(R.id.tv_release_time)
    private TextView mTime;

    @ViewInject(R.id.tv_zan_num)
    private TextView mZan;

    @ViewInject(R.id.iv_zan)
    private ImageView mLikeIcon;


    @ViewInject(R.id.tv_comment_count)
    private TextView mCommentsCount;

    /**
     * Adds one row of thumbnails for photo_zip indices [start, end), so end must not exceed
     * photo_zip.size(). A tap opens the full list at that index.
     */
    private void addPhotoRange(int start, int end, PostsBean posts) {
        LinearLayout linearLayout = new LinearLayout(this);
        // Three columns per row, e.g. 265 px squares for an 870 px content width; the size is the
        // same whether the row is full or not.
        int width = (ScreenUtils.getScreenWidth(this) - DensityUtil.dpToPx(this, 70f)) / 3 - 25;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
        layoutParams.setMargins(3, 3, 3, 3);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        int index = start;
        for (; index < end; index++){
            ImageView iv = new ImageView(this);
            iv.setPadding(3,3,3,3);
            iv.setLayoutParams(layoutParams);
            // The image is decoded at a third of the full screen width minus 25, which is wider
            // than the view, and scaled down to fit.
            x.image().bind(iv, posts.photo_zip.get(index),
                    ImageUtils.squareBuilder.setSize(ScreenUtils.getScreenWidth(this) / 3 - 25, ScreenUtils.getScreenWidth(this) / 3 - 25).build());
            final int current = index;
            // current is copied on each pass so each thumbnail opens its own index.
            iv.setOnClickListener(v -> openPhoto(posts, current, v));
            linearLayout.addView(iv);
        }
        mPhotos.addView(linearLayout);
    }

    private void addPhotoRow(int from, PostsBean post) {
        LinearLayout linearLayout = new LinearLayout(this);
        // qty comes from the total photo count, not from how many photos remain, so with 5 photos
        // the last row of 2 still gets three-column squares.
        int qty = post.photo.size() >= 3 ? 3 : post.photo.size();
        // A single photo is sized as if two fit in the row, so it takes about half the width
        // instead of all of it.
        if (qty == 1) {
            qty++;
        }
        int width = ScreenUtils.getScreenWidth(this) - DensityUtil.dpToPx(this, 70f);
        // With width = 870 px, 2 columns give 870/2 - 35 = 400 px squares and 3 columns give
        // 870/3 - 25 = 265 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width / qty - (qty == 2 ? 35 : 25), width / qty - (qty == 2 ? 35 : 25));
        layoutParams.setMargins(3, 3, 3, 3);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams.setMargins(3, 3, 3, 3);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        int j = from;
        // Runs to the end of photo while reading the same indices from photo_zip, so photo_zip
        // must have at least as many entries as photo.
        for (; j < post.photo.size(); j++){
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(layoutParams);
            x.image().bind(iv, post.photo_zip.get(j),
                    ImageUtils.squareBuilder.setSize(ScreenUtils.getScreenWidth(this) / 3 - 25, ScreenUtils.getScreenWidth(this) / 3 - 25).build());
            final int current = j;
            iv.setOnClickListener(v -> openPhotoFromList(post, current, v));
            linearLayout.addView(iv);
        }
        mPhotos.addView(linearLayout);
    }

    /**
     * Created as a field on the UI thread, so server results posted to it run on that thread and
     * may touch views directly. The failure cases need a non-null msg.obj, since its text is
     * shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ServerApi.GET_POSTS_COMMEN_SUCCESSFUL:
                    LoadingDialog.dismissDialog();
                    showPost(msg);
                    break;
                case ServerApi.GET_POSTS_COMMEN_FAIL:
                case ServerApi.SEND_POSTS_COMMENT_FAIL:
                case ServerApi.DIAN_ZAN_FAIL:
                case ServerApi.DELETE_POSTS_FAIL:
                case ServerApi.GET_POSTS_FAIL:
                    LoadingDialog.dismissDialog();
                    ToastUtils.getInstance(PostsDetailsActivity.this).show(msg.obj.toString());
                    break;
                case ServerApi.SEND_POSTS_COMMENT_SUCCESSFUL:{
                    ToastUtils.getInstance(PostsDetailsActivity.this).show(PostsDetailsActivity.this.getString(R.string.send_comment_successful));
                    PostsCommentBean comment = (PostsCommentBean) msg.obj;
                    try {
                        if (comment != null) {
                            DatabaseHolder.db.saveOrUpdate(comment);
                            // comments is still null if no database read has happened or the read
                            // failed.
                            if (comments == null) {
                                comments = new ArrayList<PostsCommentBean>();
                            }
                            comments.add(comment);
                        }
                        // The count label must hold a plain integer here, or parseInt throws;
                        // refreshComments then sets it again from the list.
                        mCommentsCount.setText( "" + (Integer.parseInt(mCommentsCount.getText().toString())+1));
                        mMsgText.setHint("");
                        // Redraws the comment list, which now holds the new comment, and re-reads
                        // the like state.
                        updateLikeState(post);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    mMsgText.setText("");
                    hideSoftInput(null, null);
                    break;
                }
                case ServerApi.DIAN_ZAN_SUCCESSFUL:
                    ToastUtils.getInstance(PostsDetailsActivity.this).show(PostsDetailsActivity.this.getString(R.string.zan_is_successful));
                    // The count was already raised in likePost when the like was sent, so this
                    // writes back the number currently shown.
                    mZan.setText("" + (Integer.parseInt(mZan.getText().toString())));
                    break;
                case ServerApi.GET_POSTS_SUCCESSFUL:
                    // post fetched by id: cache it, then load its comments
                    post = (PostsBean) msg.obj;
                    try {
                        DatabaseHolder.db.saveOrUpdate(post);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    // Comments are requested only after the fetched post is in the field, since
                    // showPost reads from it.
                    ServerApi.getPostsComment(PostsDetailsActivity.this, post.album_id, handler);
                    break;
                case ServerApi.DELETE_POSTS_SUCCESSFUL:
                    ToastUtils.getInstance(PostsDetailsActivity.this).show(PostsDetailsActivity.this.getString(R.string.delete_posts_successful));
                    // The loading dialog can still be dismissed after finish, which only schedules
                    // the close.
                    finish();
                    LoadingDialog.dismissDialog();
                    break;
            }
        }
    };
    /**
     * Comments for the shown post. The database read in showPost replaces the list and a
     * successful reply appends to it; null means none have been read.
     */
    List<PostsCommentBean> comments;

    /**
     * Renders from the field post, which must already be set either from the intent or from
     * GET_POSTS_SUCCESSFUL. It is reached only through GET_POSTS_COMMEN_SUCCESSFUL.
     */
    private void showPost(Message msg) {
        x.image().bind(mHead,post.user_head,ImageUtils.headOptions);

        mNick.setText(post.user_nickname);
        // ctime must be a decimal epoch-millisecond string, or parseLong throws.
        mTime.setText(new SimpleDateFormat("yyyy年MM月dd日HH:mm").format(new Date(Long.parseLong(post.ctime))));
        mPostsContent.setText(post.content);
        mZan.setText(post.like_time);
        // The delete action is shown only to the post's author. MyApplication.userResponse must be
        // loaded.
        if(post.userid.equals(MyApplication.userResponse.bizobj.userid)){
            mDeletePosts.setVisibility(View.VISIBLE);
            mDeletePosts.setOnClickListener(this::confirmDelete);
        }else{
            mDeletePosts.setVisibility(View.GONE);
        }

        // Up to three photos per row: 1–3 use one row, 4–6 a full row and then the rest, 7–9 two
        // full rows and then the rest. A count of 0 or more than 9 adds no photos. For 5 photos,
        // indices 0–2 go in the first row and 3–4 in the second.
        int size = post.photo_zip.size();
        switch (size){
            case 1:
            case 2:
            case 3:
                addPhotoRow(0, post);
                break;
            case 4:
            case 5:
            case 6:
                addPhotoRange(0,3,post);
                addPhotoRow(3, post);
                break;
            case 7:
            case 8:
            case 9:
                addPhotoRange(0,3,post);
                addPhotoRange(3,6,post);
                addPhotoRow(6,post);
                break;
        }
        try {
            // Reads the comments with this post's album_id from the local database, ordered by
            // ctime; on failure the previous list stays.
            comments = DatabaseHolder.db.selector(PostsCommentBean.class).where("album_id", "=", post.album_id).orderBy("ctime", true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Runs last because it ends in refreshComments, which needs the comments loaded above.
        updateLikeState(post);
    }

    /**
     * Set in onCreate; every path that hides the keyboard uses it.
     */
    InputMethodManager inputMethodManager;
    @Event(R.id.iv_back)
    private void onBack(View view){
        finish();
    }

    @Event(type = View.OnClickListener.class, value = R.id.bt_send_reply)
    private  void onClick(View  v){
        // Text of only whitespace counts as empty; sendReply sends the trimmed text.
        if (TextUtils.isEmpty(mMsgText.getText().toString().trim())) {
            ToastUtils.getInstance(this).show(this.getString(R.string.reply_cannot_empty));
            return;
        }
        mEmojiContainer.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(mMsgText.getWindowToken(), 0);
        sendReply(post);
    }

    private void sendReply(PostsBean post) {
        String msgFrom = null;
        String msgTo = null;
        String replyUserId = null;
        String msgText = mMsgText.getText().toString().trim();
        // The send is a reply only while the hint still names the tapped comment's author.
        // cleanReply and a sent reply clear the hint, so the next send is a plain comment with
        // null target fields.
        if (mMsgTo != null&&mMsgText.getHint().equals("回复:"+mMsgTo[1])) {
            msgTo = mMsgTo[0];
            msgFrom = mMsgTo[1];
            replyUserId = mMsgTo[2];
        }
        // The like flag sent is the inverse of isLiked: "0" when it is true, "1" otherwise.
        ServerApi.sendPostsComment(this, post.album_id, msgText, msgTo, msgFrom,replyUserId,isLiked?"0":"1",handler);
    }

    private void updateLikeState(PostsBean post) {
        mZan.setText(post.like_time);
        // When the post has no is_like, the stored copy with the same album_id is used instead.
        // Only the local variable changes, not the field, and a missing row would make the next
        // line fail.
        if(post.is_like == null){
            try {
                post = DatabaseHolder.db.selector(PostsBean.class).where("album_id","=",post.album_id).findFirst();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        isLiked = "0".equals(post.is_like);
        // The icon is clickable only when is_like is "0"; likePost sets it to "1" and disables the
        // icon.
        mLikeIcon.setEnabled(isLiked);
        mLikeIcon.setOnClickListener(PostsDetailsClickListener2.create(this, post));
        refreshComments();
    }

    @Event(type = View.OnTouchListener.class, value = R.id.container)
    private boolean cleanReply(View v, MotionEvent event) {
        LogUtils.logWithObjectTag(this, "sv_froup ontouchlistener<----------------------------------");
        mMsgText.setHint("");
        mMsgText.setText("");
        return false;
    }

    @Event(type = View.OnTouchListener.class, value = R.id.container)
    private boolean hideSoftInput(View v, MotionEvent event) {
        inputMethodManager.hideSoftInputFromWindow(mMsgText.getWindowToken(), 0);
        mSend.requestFocus();
        return false;
    }
    private void refreshComments() {
        // Cleared first so repeated calls, one per reply or like-state refresh, do not duplicate
        // rows.
        mCommentView.removeAllViews();
        if (comments != null) {
            int size = comments.size();
            if (size >= 0) {
                mCommentView.setVisibility(View.VISIBLE);
            }else{
                mCommentsCount.setText("0");
                mCommentView.setVisibility(View.GONE);
                return;
            }
            // Set from the list size, then rewritten per row from the child count, which ends at
            // the same number.
            mCommentsCount.setText("" + size);
            for (final PostsCommentBean ct : comments) {
                View ll = View.inflate(this, R.layout.item_comment, null);
                TextView content = (TextView) ll.findViewById(R.id.tv_comment_content);
                content.setSingleLine(false);
                // comment_type "2" marks a reply, which is drawn with the target's nickname; any
                // other value is drawn as a plain comment.
                SpannableStringBuilder replyText = "2".equals(ct.comment_type) ?
                        EmojiUtil.buildReplyText(ct.user_nickname, ct.to_nickname,
                                ct.content) : EmojiUtil.buildCommentText(ct.user_nickname, ct.content);
                try {
                    EmojiUtil.showEmojiText(content, replyText,this);
                } catch (IOException e) {
                }
                mCommentView.addView(ll);
                mCommentsCount.setText("" + mCommentView.getChildCount());
                // Each row's listener holds its own comment, so a tap sets mMsgTo to that comment
                // after the loop has moved on.
                class CommentClickListener implements View.OnClickListener {
                    PostsCommentBean comment;

                    CommentClickListener(PostsCommentBean comment) {
                        this.comment = comment;
                    }

                    @Override
                    public void onClick(View v) {
                        mMsgTo = new String[]{comment.comment_id, comment.user_nickname, comment.userid};
                        // sendReply compares against this exact hint text to tell a reply from a
                        // plain comment.
                        mMsgText.setHint("回复:" + mMsgTo[1]);
                        mMsgText.setText("");
                        mMsgText.requestFocus();
                    }
                }
                ll.setOnClickListener(new CommentClickListener(ct));
            }
        } else {
            mCommentsCount.setText("0");
            mCommentView.setVisibility(View.GONE);
        }
    }

    @Event(type = View.OnClickListener.class, value = R.id.iv_piture)
    private void picOnClick(View view){
       // Showing the emoji panel hides the keyboard; hideEmojiPanel hides the panel again when the
       // reply box is touched.
       mEmojiContainer.setVisibility(View.VISIBLE);
        inputMethodManager.hideSoftInputFromWindow(mMsgText.getWindowToken(), 0);
    }

    void confirmDelete(View v){
        // Reachable only by the post's author, because showPost sets this listener only in that
        // branch.
        new AlertDialog.Builder(this).setMessage("真的要删除吗？").setPositiveButton("确定",PostsDetailsDialogListener.create(this)).setNegativeButton("取消",PostsDetailsDismissListener.create()).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getExtras must be non-null. The post comes from "posts" when present, and the "album_id"
        // extra is read only as a fallback.
        post = (PostsBean) intent.getExtras().get("posts");
        if (post != null) {
            // Both paths show the loading dialog; handler dismisses it on comment success or on
            // any failure.
            ServerApi.getPostsComment(this, post.album_id, handler);
            LoadingDialog.showMessageDialog(this, "请稍后。。。");
        } else {
            ServerApi.getPostById(this, intent.getExtras().getString("album_id"), handler);
            LoadingDialog.showMessageDialog(this, "请稍后。。。");
        }

        inputMethodManager = (InputMethodManager) PostsDetailsActivity.this.getSystemService
                (Context.INPUT_METHOD_SERVICE);
        // Views are used right here, so super.onCreate must already have injected them.
        inputMethodManager.hideSoftInputFromWindow(mMsgText.getWindowToken(), 0);
        hideTitleIcons();
        leftText.setText("返回");
        titleText.setText("好邻居");
        rightText.setText("");
        // keep focus away from the reply box
        mSend.requestFocus();
        // Opening the details clears the stored unread-neighbour marker.
        prefs.edit().putString("unread_neighbor_msg", "").apply();
        // Touching the reply box hides the emoji panel; the listener returns false so the box
        // still takes focus and brings up the keyboard.
        mMsgText.setOnTouchListener(this::hideEmojiPanel);

        FaceFragment fragment = FaceFragment.newInstance();
        // The emoji panel goes inside container, which stays hidden until picOnClick shows it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment).commit();
    }
    /**
     * Passes the full-size list photo, not the thumbnails in photo_zip, along with the tapped
     * index.
     */
    void openPhoto(PostsBean posts,int index,View v){
        Intent i = new Intent(PostsDetailsActivity.this,PhotosActivity.class);
        i.putStringArrayListExtra("photos", posts.photo);
        i.putExtra("current", index);
        startActivity(i);
    }
    /**
     * Updates optimistically before the server answers. is_like becomes "1" and, with the new
     * like count, is saved, so updateLikeState and its DB fallback see them later.
     */
    void likePost(PostsBean p, View v) {
        ServerApi.sendLike(this, p.album_id, handler);
        p.is_like = "1";
        mLikeIcon.setEnabled(false);
        // The label must hold a plain integer: "4" becomes "5".
        mZan.setText("" + (Integer.parseInt(mZan.getText().toString()) + 1));
        // The field and the argument share the new count, so a later updateLikeState shows it even
        // if p is a different object.
        post.like_time = p.like_time = mZan.getText().toString();
        try {
            DatabaseHolder.db.saveOrUpdate(p);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEmojiSelected(Emoji emoji) {
        if (emoji != null) {
            // The selection start is negative when the box has no cursor position; in that case
            // the emoji is appended at the end.
            int index = mMsgText.getSelectionStart();
            Editable editable = mMsgText.getEditableText();
            if (index < 0) {
                editable.append(emoji.getContent());
            } else {
                editable.insert(index, emoji.getContent());
            }
        }
    }

    boolean hideEmojiPanel(View v, MotionEvent event){
        mEmojiContainer.setVisibility(View.GONE);
        return false;
    }

    void deletePost(DialogInterface dialog, int which){
        // The result comes back to handler; on success it shows a message and closes the activity.
        ServerApi.deletePosts(this,post.album_id,0,handler);
    }

    /**
     * Static because it needs no activity state; its signature matches a dialog button listener.
     */
    static void handleDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    /**
     * Same as openPhoto; the last, partial row uses it.
     */
    void openPhotoFromList(PostsBean posts,int index,View v){
        Intent i = new Intent(this, PhotosActivity.class);
        i.putStringArrayListExtra("photos", posts.photo);
        i.putExtra("current", index);
        startActivity(i);
    }

    @Override
    public void onDeleteClicked() {
        String chat_msg = mMsgText.getText().toString();
        if (!chat_msg.isEmpty()) {
            // A trailing "]" is taken as the end of a bracketed token, and everything from the
            // last "[" is removed, so "hi[abc]" becomes "hi". This checks the end of the text, not
            // the cursor. An empty box does nothing, which also keeps substring from failing.
            if ("]"
                    .equals(chat_msg.substring(chat_msg.length() - 1,
                            chat_msg.length()))) {
                int index = chat_msg.lastIndexOf("[");
                // With no "[" the trailing "]" is an ordinary character, so a single backspace is
                // sent instead.
                if (index == -1) {
                    int action = KeyEvent.ACTION_DOWN;
                    int code = KeyEvent.KEYCODE_DEL;
                    KeyEvent event = new KeyEvent(action, code);
                    mMsgText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                    return;
                }
                mMsgText.getText().delete(index, chat_msg.length());
                return;
            }
            int action = KeyEvent.ACTION_DOWN;
            int code = KeyEvent.KEYCODE_DEL;
            KeyEvent event = new KeyEvent(action, code);
            // Any other text loses one character through a simulated backspace key press, which
            // the box applies at its cursor.
            mMsgText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
        }
    }
}
