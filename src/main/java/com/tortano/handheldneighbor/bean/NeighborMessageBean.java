/*
 * Maps one stored neighbour-interaction message through xUtils annotations, keyed by msg_id.
 * getMessage turns a JSON array from the server into these rows and stamps each row with the id of
 * the logged-in user at parse time.
 */
package com.tortano.handheldneighbor.bean;

import com.tortano.handheldneighbor.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 邻里互动消息的数据表
 */
@Table(name = "neighbor_message")
public class NeighborMessageBean {
    @Column(name = "msg_id", isId = true)
    public String msg_id;
    @Column(name = "userid")
    public String userid;
    @Column(name = "user_nickname")
    public String user_nickname;
    @Column(name = "user_head")
    public String user_head;
    @Column(name = "msg_type")
    public String msg_type; // 1,3 评论, 2 赞
    @Column(name = "ctime")
    public String ctime;
    @Column(name = "album_id")
    public String album_id;
    @Column(name = "status")
    public String status; // 1 未读
    @Column(name = "self_user_id")
    public String self_user_id; // 消息所属的登录用户

    /**
     * Every message of the reply belongs to the logged-in user, who is stored as self_user_id.
     */
    public static ArrayList<NeighborMessageBean> getMessage(JSONArray array) throws JSONException {
        // Entries keep the array's order. getString throws JSONException when a key is missing, so
        // one incomplete entry fails the whole call and no partial list is returned.
        ArrayList<NeighborMessageBean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            NeighborMessageBean bean = new NeighborMessageBean();
            // JSONObject.getString coerces non-string values, so a numeric id in the reply is
            // stored as its decimal text.
            bean.msg_id = object.getString("msg_id");
            bean.userid = object.getString("userid");
            bean.user_nickname = object.getString("user_nickname");
            bean.user_head = object.getString("user_head");
            bean.msg_type = object.getString("msg_type");
            bean.ctime = object.getString("ctime");
            bean.album_id = object.getString("album_id");
            bean.status = object.getString("status");
            // This must run after login has set MyApplication.userResponse and its bizobj.
            bean.self_user_id = MyApplication.userResponse.bizobj.userid;
            list.add(bean);
        }
        return list;
    }
}
