/*
 * Turns server JSON into rows of the le_share_user_list table, one LeShareUser per object, keyed
 * by userid. getLeUserList walks a JSONArray and hands each element to getLeUser, which reads the
 * fields one by one. The community value is taken from MyApplication.currentCommunityId when the
 * JSON is parsed, not from the JSON.
 */
package com.tortano.handheldneighbor.bean;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "le_share_user_list")
public class LeShareUser implements Serializable {
    @Column(name = "badges")
    public String badges;
    @Column(name = "community")
    public String community;
    @Column(name = "head")
    public String head;
    @Column(name = "is_top")
    public String is_top;
    @Column(isId = true, name = "userid")
    public String userid;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "rank")
    public int rank;
    @Column(name = "score")
    public String score;

    /**
     * No JSONException leaves this method: a missing required key is logged and a partly filled
     * user is returned. Fields read before the failing key keep their values and later ones stay
     * null or 0. For example, if "is_top" is absent, badges, head, nickname, score and community
     * are set, but userid stays null and rank stays 0.
     */
    public static LeShareUser getLeUser(JSONObject jsonObject){
        LeShareUser user = new LeShareUser();
        try {
            LogUtils.logWithObjectTag(user,"json---------------"+jsonObject);
            user.badges = ServerApi.getStringOrEmpty(jsonObject,"badges");
            // head, is_top, userid and rank use the plain JSONObject getters, which throw when the
            // key is absent, so any of these four ends the parse early.
            user.head = jsonObject.getString("head");
            user.nickname = ServerApi.getStringOrEmpty(jsonObject,"nickname");
            user.score = ServerApi.getStringOrEmpty(jsonObject,"score");
            // Rows record whichever community was current at parse time, so users parsed under
            // different communities can share the table.
            user.community = MyApplication.currentCommunityId;
            user.is_top = jsonObject.getString("is_top");
            user.userid = jsonObject.getString("userid");

            LogUtils.logWithObjectTag(user,"userid-----------------"+user.userid);
            user.rank = jsonObject.getInt("rank");
        } catch (JSONException e) {
            LogUtils.logWithObjectTag(user,jsonObject.toString());
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Returns null rather than an empty list for a null or empty array. An element that is not a
     * JSONObject is skipped, so the result can be shorter than the array.
     */
    public static ArrayList<LeShareUser> getLeUserList(JSONArray array){
        ArrayList<LeShareUser> users = null;
        if (array != null && array.length()>0){
            LogUtils.logWithObjectTag("LeShare",array.toString());
            users = new ArrayList<>();
            for (int i=0;i<array.length();i++){
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    LeShareUser leShareUser = getLeUser(jsonObject);
                    users.add(leShareUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return users;
    }
}
