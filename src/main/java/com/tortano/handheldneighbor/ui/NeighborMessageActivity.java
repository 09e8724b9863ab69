/*
 * Lists the current user's neighbor messages, first from rows cached in the local database and
 * then from the server. onCreate shows the cached rows and calls ServerApi.getMessageList with a
 * null cursor, while pull-up loading passes the last shown message as cursor; both replies arrive
 * in the handler. A reply with arg1 of 0 replaces the list and is saved to the database, and any
 * other reply is appended. Pull-down refresh only stops its indicator.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.NeighborMessageAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.NeighborMessageBean;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;
import com.yahlj.yiyao.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_message)
public class NeighborMessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener ,MySwipeRefreshLayout.OnLoadListener{

    //下拉刷新布局
    @ViewInject(R.id.srl_message_list) private MySwipeRefreshLayout refreshLayout;
    private NeighborMessageAdapter adapter;

    @ViewInject(R.id.lv_neighbor_message) private ListView listView;
    List<NeighborMessageBean> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideTitleIcons();

        try {
            // Cached rows are matched on self_user_id to the logged-in user's id. The adapter is
            // made only when the query returns a list; otherwise it stays null until the first
            // server reply.
            messages = DatabaseHolder.db.selector(NeighborMessageBean.class).where("self_user_id","=",MyApplication.userResponse.bizobj.userid).findAll();
            if(messages != null){
                adapter = new NeighborMessageAdapter(messages,this);
                listView.setAdapter(adapter);
            }

        } catch (DbException e) {
            e.printStackTrace();
        }

        //获取消息列表
        ServerApi.getMessageList(NeighborMessageActivity.this,null,handler);

        refreshLayout.setOnLoadListener(this);
        refreshLayout.setOnRefreshListener(this);
        // The refresh indicator stays visible until the handler's reply clears it.
        refreshLayout.setRefreshing(true);

        hideTitleIcons();
        titleText.setText("");
        leftText.setText("");
        rightText.setText("");
    }

    @Override
    public void onLoad() {
    	loadMore();
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // Only stops the indicator; no request is sent, so the list changes through load-more or
        // the first request.
        if(refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(false);
        }
    }

    //上拉加载更多
    public void loadMore(){
        // Needs an adapter, which exists once the cache query or a reply has created it. The
        // msg_id of the last shown message is the paging cursor; with an empty list no request is
        // made.
        if(adapter.messages.size()>0){
            ServerApi.getMessageList(NeighborMessageActivity.this, adapter.messages.get(adapter.messages.size()-1).msg_id, handler);
        }
    }

    //获取消息列表
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                //获取消息列表成功
                case ServerApi.GET_NEIGHBOR_MESSAGE_SUCCESSFUL:
                    // An arg1 of 0 is treated as a fresh list that replaces messages; any other
                    // value marks a further page appended to the current one.
                    if(msg.arg1 == 0){
                        //下拉刷新
                        if(refreshLayout.isLoading()){
                            refreshLayout.setLoading(false);
                        }
                        if(refreshLayout.isRefreshing()){
                            refreshLayout.setRefreshing(false);
                        }

                        // an empty reply keeps the list shown, which item clicks index
                        if(msg.obj != null && ((List) msg.obj).size() > 0){
                            messages = (ArrayList<NeighborMessageBean>) msg.obj;
                            try {
                            	for (NeighborMessageBean neighborMessageBean : messages) {
                            		LogUtils.logWithObjectTag(this, neighborMessageBean.userid+"\t"+"name"+neighborMessageBean.user_nickname);
								}
                                // Only fresh lists are written back to the cache, via
                                // saveOrUpdate; a database failure is printed and the list is
                                // still shown.
                                DatabaseHolder.db.saveOrUpdate(messages);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }else{
                            ToastUtils.getInstance(NeighborMessageActivity.this).show(NeighborMessageActivity.this.getString(R.string.no_hava_more));
                            break;
                        }

                    }else{
                        //上拉加载更多

                        //下拉刷新
                        if(refreshLayout.isRefreshing()){
                            refreshLayout.setRefreshing(false);
                        }
                        refreshLayout.setLoading(false);

                        // messages can still be null here when the cache query failed and no fresh
                        // list has arrived, so the page is appended to a new empty list.
                        if(messages == null){
                            messages = new ArrayList<NeighborMessageBean>();
                        }
                        ArrayList<NeighborMessageBean> beans = (ArrayList<NeighborMessageBean>)msg.obj;
                        if(beans != null && beans.size()>0){
                            messages.addAll(beans);
                        }
                    }

                    // Both branches leave adapter.messages and the messages field as the same
                    // list, which itemClick indexes by position.
                    if(adapter == null){
                        adapter = new NeighborMessageAdapter(messages,NeighborMessageActivity.this);
                        listView.setAdapter(adapter);
                    }else{
                        adapter.messages = messages;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                //获取消息列表失败
                case ServerApi.GET_NEIGHBOR_MESSAGE_FAIL:
                    ToastUtils.getInstance(NeighborMessageActivity.this).show(msg.obj.toString());
                    //下拉刷新
                    if(refreshLayout.isLoading()){
                        refreshLayout.setLoading(false);
                    }
                    if(refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                    }
                    break;
            }
        }
    };

    /**
     * 返回按钮
     * @param v
     */
    @Event(R.id.title_lefttv)
    private void onback(View v){
        finish();
    }

    /**
     * item 点击事件
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Event(type = AdapterView.OnItemClickListener.class,value = R.id.lv_neighbor_message)
    private void itemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this,PostsDetailsActivity.class);
        intent.putExtra("album_id",messages.get(position).album_id);
        startActivity(intent);
    }

}
