/*
 * Shows a one-to-one chat with the user whose id comes in the launching intent. The list is first
 * filled from messages stored locally for that id, and then the server is asked for the latest
 * page. Server replies come back through the Handler: a fetched page either replaces the message
 * list or is put in front of it. A successful send becomes a local LeShareMessage that is saved to
 * the database and appended to the list. refreshAdapter is the only place that creates the
 * ChatMessageAdapter or hands it a new list, and scrolling to the top asks the server for an older
 * page.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.ChatMessageAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_leshare_talk)
public class LeShareTalkActivity extends BaseActivity {
    @ViewInject(R.id.et_content)
    private EditText contentEdit;
    @ViewInject(R.id.container)
    private FrameLayout emojiContainer;
    private ImageView faceButton;

    @ViewInject(R.id.ll_controll_bottom)
    public LinearLayout bottomLayout;

    @ViewInject(R.id.lv_talk)
    private ListView talkList;

    /**
     * Ordered oldest to newest. It stays null only until onCreate finishes; after that the adapter
     * holds this same list reference, so in-place additions show up on the next notify.
     */
    private List<LeShareMessage> messages;
    private ChatMessageAdapter adapter;
    /**
     * The chat partner's id. It is used for the database query, for every server request, and as
     * the receiver of messages sent from here.
     */
    private String userId;
    /**
     * The trimmed text of the last submit. saveMessage reads it when the text-send success
     * arrives, so a second submit before the reply replaces it.
     */
    private String content;
    /**
     * Local image paths ending in .jpg, recorded by saveMessage. onDestroy deletes every file in
     * this list.
     */
    private ArrayList<String> tempImagePaths=new ArrayList<String>();
    InputMethodManager inputMethodManager;

    /**
     * When true, the adapter is built in community mode and the bottom input bar is hidden once
     * messages exist.
     */
    boolean isCommunity;

    public LeShareUserDetails userDetails;

    /**
     * Created during field initialisation on the UI thread, so ServerApi callbacks are delivered
     * to handleMessage on that thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ServerApi.GET_LESHARE_TALK_LIST_SUCCESSFUL:
                    // The payload is expected to be an ArrayList; an empty or null page changes
                    // nothing on screen.
                    ArrayList<LeShareMessage> tempMessages= (ArrayList<LeShareMessage>) msg.obj;
                    if (tempMessages!=null&&tempMessages.size()>0) {

                        //get所得数据是按照时间由近到远的，给list设置adapter需要从远到近，所以先对list进行reverse
                        tempMessages=reverseList(tempMessages);
                        //arg1为0时替换整个列表，否则添加到list的首部。
                        updateBottomVisibility();
                        if (msg.arg1 == 0) {
                            messages=tempMessages;
                            refreshAdapter();
                        } else {
                            // Older messages go at the front so the newest stay at the end. For
                            // example, 20 shown plus 10 fetched gives 30, with the fetched ones at
                            // positions 0 to 9 and selection moved to 9.
                            messages.addAll(0, tempMessages);
                            refreshAdapter();
                            //为保持列表条目不跳动，将位置设在指定条目位置
                            talkList.setSelection(tempMessages.size()-1);
                        }
                    }
                    break;
                case ServerApi.SEND_TALK_TEXT_SUCCESSFUL:
                    //发送成功后，将消息更新进数据库，同时进行条目刷新
                    saveMessage(msg, ServerApi.TYPE_TEXT);
                    // Jumps to the message that saveMessage just appended.
                    if (messages.size()>=1) {
                        talkList.setSelection(messages.size() - 1);
                    }
                    contentEdit.setText("");
                    break;
                case 132:
                // Both failure codes carry a String in obj, which is shown as a toast.
                case ServerApi.SEND_TALK_FAIL:
                case ServerApi.GET_LESHARE_TALK_LIST_FAIL:
                    ToastUtils.getInstance(LeShareTalkActivity.this).show((String) msg.obj);
                    break;
                case ServerApi.SEND_TALK_IMAGE_SUCCESSFUL:
                    // Image sends reuse the same path as text sends, but the record gets no text
                    // content.
                    saveMessage(msg, ServerApi.TYPE_IMAGE);
                    if (messages.size()>1) {
                        talkList.setSelection(messages.size() - 1);
                    }
                    contentEdit.setText("");
                    break;


            }
        }
    };

    /**
     * 颠倒List
     * @param tempMessages
     * @return
     */
    private ArrayList<LeShareMessage> reverseList(ArrayList<LeShareMessage> tempMessages){
        // Builds a new list rather than reversing in place; [c, b, a] becomes [a, b, c], and an
        // empty input gives an empty list.
        ArrayList<LeShareMessage> tempList=new ArrayList<LeShareMessage>();
        for(int i=tempMessages.size()-1;i>=0;i--){
            tempList.add(tempMessages.get(i));
        }
        return tempList;
    }

    /**
     * Builds the local record for a confirmed send: the signed-in user is the sender, the chat
     * partner (from userDetails) is the receiver, and the id comes from the reply bundle's
     * "msg_id". The record is then persisted, appended and the list refreshed.
     */
    private void saveMessage(Message msg, String content_type) {
        User user=MyApplication.userResponse.bizobj;
        LeShareMessage leShareMessage=new LeShareMessage();
        leShareMessage.sender_userid=user.userid;
        leShareMessage.sender_head=user.photo;
        leShareMessage.sender_nickname=user.nickname;

        // Image messages carry no text, so a stale content from an earlier text send is never
        // attached to them.
        leShareMessage.content=ServerApi.TYPE_IMAGE.equals(content_type)? null : content;

        leShareMessage.receiver_userid=userId;
        leShareMessage.receiver_nickname=userDetails.nickname;
        leShareMessage.receiver_head=userDetails.head;

        leShareMessage.content_type = content_type;

        leShareMessage.type="1";
        // State 1 matches the value onCreate writes to every message loaded from the database.
        leShareMessage.state=1;
        Bundle data = msg.getData();
        leShareMessage.id = data.getString("msg_id");
        if (ServerApi.TYPE_IMAGE.equals(content_type)) {
            leShareMessage.p_zip = data.getString("");
            leShareMessage.image = data.getString("");
            // A path is recorded once only, and only if it ends in .jpg, so onDestroy never tries
            // to delete the same file twice.
            if (!tempImagePaths.contains(leShareMessage.p_zip)&&leShareMessage.p_zip.endsWith(".jpg")) {
                tempImagePaths.add(leShareMessage.p_zip);
            }
        }
        // Stamped with the device clock, which is the field onCreate sorts by when it reloads this
        // conversation.
        leShareMessage.publish_time=System.currentTimeMillis();
        try {
            // A database failure is only printed; the message is still added to the visible list.
            DatabaseHolder.db.saveOrUpdate(leShareMessage);
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (messages==null){
            messages=new ArrayList<LeShareMessage>(  );
            messages.add(leShareMessage);
        }else{
            messages.add(leShareMessage);
        }
        refreshAdapter();

        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Event(R.id.iv_back)
    private void onback(View view){
        finish();
    }


    /**
     * Does nothing while the list is empty, so the bar keeps whatever visibility the layout gave
     * it until a message exists.
     */
    private void updateBottomVisibility() {
        if (messages!=null&&messages.size()>0) {
            if (isCommunity) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads history on demand: when scrolling stops with the first row visible, it requests
     * messages older than the adapter's first message id, and handler puts the reply in front of
     * the list.
     */
    private void setupScrollListener() {
        talkList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LogUtils.logWithObjectTag(this, "TalkListScrollState: " + scrollState);
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    //加载更多
                    ServerApi.getPersonTalkList(LeShareTalkActivity.this, adapter.messages.get(0).id, userId, handler);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
    /**
     * On the first non-empty data it creates and attaches the adapter and jumps to the newest row;
     * after that it only swaps the adapter's list and notifies. With no adapter and no messages it
     * does nothing.
     */
    private void refreshAdapter(){
        if (adapter==null && messages != null && messages.size() > 0) {
            adapter=new ChatMessageAdapter(messages, LeShareTalkActivity.this, isCommunity);
            talkList.setAdapter(adapter);
            talkList.setSelection(messages.size() - 1);
        }else if(adapter!=null&&messages!=null){
            adapter.messages=messages;
            adapter.notifyDataSetChanged();
        }
    }

    @Event(R.id.iv_photo)
    private void shouwpic(View view) {
        // Allows up to nine gallery images without the camera. Request code 307 is matched in
        // onActivityResult.
        MultiImageSelector.create(this)
                .showCamera(false)
                .count(9)
                .multi()
                .start(this, 307);
    }

    @Event(R.id.bt_send)
    private void submit(View view) {
        // Closes the emoji panel and keyboard before every send attempt, including ones rejected
        // as empty.
        emojiContainer.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        content = contentEdit.getText().toString().trim();
        // Text made only of whitespace is trimmed to empty here and rejected with a toast.
        if(TextUtils.isEmpty(content)) {
            ToastUtils.getInstance(this).show(getString(R.string.send_content_cannot_null));
        } else {
            ServerApi.sendLeShareText(LeShareTalkActivity.this, content, userId, handler);
        }
    }

    @Override
    public void onEmojiSelected(com.tb.emoji.Emoji emoji) {
        if (emoji != null) {
            // Inserts at the cursor; getSelectionStart is negative when the field has no
            // selection, and then the emoji is appended.
            int index = contentEdit.getSelectionStart();
            Editable editable =contentEdit.getEditableText();
            if (index < 0) {
                editable.append(emoji.getContent());
            } else {
                editable.insert(index, emoji.getContent());
            }
        }
    }

    @Override
    public void onDeleteClicked() {
        // Removes a whole bracketed emoji token from the end of the text in one step. For
        // "hi[smile]", "[" is at index 2, so characters 2 to 9 are deleted and "hi" remains. Any
        // other last character is removed with a simulated DEL key press.
        String text = contentEdit.getText().toString();
        if (!text.isEmpty()) {
            String deleteChar = text.substring(text.length() - 1, text.length());
            if ("]".equals(deleteChar)) {
                int preIndex = text.lastIndexOf("[");
                if (preIndex == -1) {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    contentEdit.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                } else {
                    contentEdit.getText().delete(preIndex, text.length());
                }
            } else {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                contentEdit.onKeyDown(KeyEvent.KEYCODE_DEL, event);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each selected image is compressed and sent with its own request, so handler receives one
        // success or failure per image.
        if (requestCode == 307 && data != null && data.getStringArrayListExtra("select_result") != null) {
            List<String> tempPaths = data.getStringArrayListExtra("select_result");
            for(int i=0;i<tempPaths.size();i++) {
                ServerApi.sendLeShareImage(LeShareTalkActivity.this, ImageUtils.compressAndSaveImage(LeShareTalkActivity.this, tempPaths.get(i)), userId, handler);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        faceButton = (ImageView) findViewById(R.id.iv_face);
        faceButton.setOnClickListener(new ShowEmojiPanelListener());
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        hideTitleIcons();
        leftText.setText("");
        rightText.setVisibility(View.GONE);

        // The partner's details, community mode, id and nickname all come from the launching
        // intent; saveMessage later reads userDetails for the receiver fields.
        userDetails = (LeShareUserDetails) getIntent().getSerializableExtra("user");
        isCommunity = getIntent().getBooleanExtra("is_community", false);
        userId = getIntent().getStringExtra("userid");
        String nickname = getIntent().getStringExtra("nickname");
        if(isCommunity) {
            titleText.setText("");
        } else {
            titleText.setText(TextUtils.isEmpty(nickname)? "" : nickname);
        }
        try {
            // Loads every stored message where the partner is either sender or receiver, oldest
            // first by publish_time.
            messages= DatabaseHolder.db.selector(LeShareMessage.class).where("sender_userid", "=", userId).or("receiver_userid", "=", userId).orderBy("publish_time").findAll();
            if (messages!=null&&messages.size()>0) {
                // The title comes from the partner's nickname on the first message that names
                // them. The loop stops at that message.
                for (LeShareMessage message : messages) {
                    message.state=1;
                    if (message.receiver_userid.equals(userId)){
                        titleText.setText(message.receiver_nickname);
                        break;
                    }
                    if (message.sender_userid.equals(userId)){
                        titleText.setText(message.sender_nickname);
                        break;
                    }
                }
                // Marks every loaded message with state 1 and writes them all back.
                for (LeShareMessage message : messages) message.state=1;
                DatabaseHolder.db.saveOrUpdate(messages);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Shows the cached conversation right away; the server request below then replaces it with
        // a fresh page.
        refreshAdapter();
        setupScrollListener();
        // Guarantees a non-null list so handler can call addAll and size on it later.
        if (messages==null){
            messages=new ArrayList<LeShareMessage>();
        }
        //因为avatar和nickname用户信息从上一界面传来，所以先显示下，然后再刷新。
         ServerApi.getPersonTalkList(LeShareTalkActivity.this, null, userId, handler);

        updateBottomVisibility();

        // Touching the input hides the emoji panel. Returning false lets the EditText still handle
        // the touch, so focus and the cursor work as usual.
        contentEdit.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch (View v, MotionEvent event) {
                emojiContainer.setVisibility(View.GONE);
                return false;
            }});

        // The emoji fragment lives in the container that ShowEmojiPanelListener shows and that
        // submit and touching the input hide.
        com.tb.emoji.FaceFragment faceFragment = com.tb.emoji.FaceFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container,faceFragment).commit();

    }

    @Override
    protected void onDestroy() {
        // Deletes the tracked image files before the activity is torn down; files already gone are
        // skipped.
        if (tempImagePaths.size()>0) {
            for (int i = 0; i < tempImagePaths.size(); i++) {
                File imagefile=new File(tempImagePaths.get(i));
                if (imagefile.exists()) {
                    imagefile.delete();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the emoji panel in place of the soft keyboard, closing the keyboard so the two do not
     * overlap.
     */
    class ShowEmojiPanelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            emojiContainer.setVisibility(View.VISIBLE);
            inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
       }
    }
}
