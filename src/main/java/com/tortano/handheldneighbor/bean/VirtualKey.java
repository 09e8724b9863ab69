/*
 * A door key as read from the server JSON by Gson (the SerializedName keys) and cached in the
 * keylist table. getMDVirtualKey and getMDVirtualKeys turn stored keys into the door SDK's
 * MDVirtualKey objects. getVirtualKey maps an SDK key back to its stored row by pid through the
 * shared DatabaseHolder.db.
 */
package com.tortano.handheldneighbor.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.db.DatabaseHolder;

import java.util.ArrayList;
import java.util.List;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

@Table(name = "keylist")
public class VirtualKey {
    @SerializedName("key_content")
    @Column(name = "keyId", property = "UNIQUE")
    public String keyId;
    @SerializedName("id")
    @Column(name = "lock_id", isId = true)
    public String lock_id;
    @SerializedName("plat_community")
    @Column(name = "community")
    public String community;
    @SerializedName("communityid")
    @Column(name = "communityid")
    public String communityid;
    @SerializedName("community_name")
    @Column(name = "community_name")
    public String communityName;
    @SerializedName("key_name")
    @Column(name = "keyName")
    public String keyName;
    @SerializedName("deadline")
    @Column(name = "deadline")
    public long deadline;
    @SerializedName("sdk_userid")
    @Column(name = "userId")
    public String userId;
    @SerializedName("tel")
    @Column(name = "userphone")
    public String userPhone;
    @SerializedName("pid")
    @Column(name = "pid")
    public String pid; // 锁id
    @SerializedName("expire")
    @Column(name = "expire")
    public String expire;
    @SerializedName("bak1")
    @Column(name = "bak1")
    public String bak1;

    // 由VirtualKey构建SDK的钥匙对象
    public static MDVirtualKey getMDVirtualKey(Context context, VirtualKey key) {
        // Only userId, keyName, community and keyId reach the SDK, and a null key gives null.
        return key != null ? MiaodouKeyAgent.makeVirtualKey(context, key.userId, key.keyName, key.community, key.keyId) : null;
    }

    // 转换为SDK的钥匙列表
    public static ArrayList<MDVirtualKey> getMDVirtualKeys(Context context, List<VirtualKey> keys) {
        // Null or empty input gives an empty list, never null. A null element adds a null entry.
        ArrayList<MDVirtualKey> virtualKeys = new ArrayList<>();
        if (keys != null && keys.size() > 0) {
            for (VirtualKey key : keys) {
                virtualKeys.add(getMDVirtualKey(context,key));
            }
        }
        return virtualKeys;
    }

    // 根据 pid 找VirtualKey
    public static VirtualKey getVirtualKey(MDVirtualKey key) {
        VirtualKey virtualKey = null;
        try {
            virtualKey = DatabaseHolder.db.selector(VirtualKey.class).where("pid", "=", key.pid).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return virtualKey;
    }

}
