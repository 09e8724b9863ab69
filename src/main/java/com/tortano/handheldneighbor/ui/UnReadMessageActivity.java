/*
 * Lists the unread chat messages of one kind and opens a chat when a row is tapped. onCreate reads
 * the is_community extra and attaches the adapter. Each onResume asks ServerApi for unread
 * messages, and the handler keeps only the personal or only the community messages, refills the
 * shared list and notifies the adapter. A tap builds the chat partner's details from the tapped
 * message and passes them to LeShareTalkActivity.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：乐享未读消息列表, 点击进入聊天 页面文件：activity_unread_message.xml
 */
@ContentView(R.layout.activity_unread_message)
public class UnReadMessageActivity extends BaseActivity {

    @ViewInject(R.id.lv_unread_message)
    private ListView messageList;
    private boolean isCommunity;
    /**
     * The single data source: the adapter reads it, the handler refills it and onMessageClick
     * indexes into it, so list positions and adapter positions match.
     */
    private final ArrayList<LeShareMessage> messages = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses the recycled row when one is given. The two-line system layout shows the
                // sender nickname above the content.
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            LeShareMessage message = messages.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(message.sender_nickname);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(message.content);
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftText.setText("返回");
        titleText.setText("未读消息");
        // Read in onCreate, which runs before onResume starts the first request, so the handler
        // filters with the right mode.
        isCommunity = getIntent().getBooleanExtra("is_community", false);
        // messageList is injected by BaseActivity's onCreate, so it can be used only after
        // super.onCreate.
        messageList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从聊天返回时刷新
        ServerApi.getLeshareUnreadMsg(this, handler);
    }

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }

    @Event(value = R.id.lv_unread_message, type = AdapterView.OnItemClickListener.class)
    private void onMessageClick(AdapterView<?> parent, View view, int position, long id) {
        LeShareMessage message = messages.get(position);
        // Only nickname and head are filled; the other details keep their defaults of zero or
        // null.
        LeShareUserDetails user = new LeShareUserDetails();
        user.nickname = message.sender_nickname;
        user.head = message.sender_head;
        Intent intent = new Intent(this, LeShareTalkActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("userid", message.sender_userid);
        intent.putExtra("nickname", message.sender_nickname);
        intent.putExtra("is_community", isCommunity);
        startActivity(intent);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ServerApi.GET_LESHARE_UNREAD_MSG_SUCCESSFUL:
                    // 个人消息 type 为 1, 其他为社区通知
                    messages.clear();
                    // Each reply replaces the list's content, so repeated onResume refreshes do
                    // not stack duplicates.
                    for (LeShareMessage message : (ArrayList<LeShareMessage>) msg.obj) {
                        // Keeps a message when the test result differs from isCommunity. With
                        // isCommunity false, type "1" gives true and is kept, while type "2" gives
                        // false and is dropped. With isCommunity true the outcome flips, and a
                        // null type counts as not "1".
                        if ("1".equals(message.type) != isCommunity) {
                            messages.add(message);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case ServerApi.GET_LESHARE_UNREAD_MSG_FAIL:
                    ToastUtils.getInstance(UnReadMessageActivity.this).show(msg.obj.toString());
                    break;
            }
        }
    };
}
