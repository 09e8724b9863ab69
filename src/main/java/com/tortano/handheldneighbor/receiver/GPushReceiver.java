package com.tortano.handheldneighbor.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.NeighborMessageActivity;
import com.tortano.handheldneighbor.ui.UnReadMessageActivity;
import com.tortano.handheldneighbor.util.LogUtils;
import com.yahlj.yiyao.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GPushReceiver extends BroadcastReceiver {
    public static final String NEW_KEY = "key_1";/* 有新钥匙*/
    public static final String NEIGHBOR_POSTS_COMMENT = "album_1";/* 邻里互动,有人评论了他的帖子*/
    public static final String NEIGHBOR_POSTS_ZAN = "album_2";/* 邻里互动,有人赞了他的帖子*/
    public static final String NEIGHBOR_NEW_COMMENT = "album_3";/* 有人评论了他的评论*/
    public static final String LESHARE_NEW_MESSAGE = "msg_1";/* LeShare有新消息*/
    public static final String LESHARE_COMMUNITY_MESSAGE = "msg_2";/* 社区发了消息*/
    public static final String WEB_REPAIRER_ORDER = "fix_1";/* 有维修师新订单*/
    public boolean repairOrderReceived = false;

    public GPushReceiver() {
    }

    private void handlePayload(Context context, String payload) throws JSONException {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.app_config_file), Context.MODE_PRIVATE);
        boolean pushSwitch = sp.getBoolean(context.getString(R.string.sp_switch_push), true);
        boolean soundSwitch = sp.getBoolean(context.getString(R.string.sp_switch_music), true);

        JSONObject data = new JSONObject(payload);
        try {
            String userid = data.getString("userid");
            if (!userid.equals("*")) {/* 对指定用户推送*/
                if (TextUtils.isEmpty(MyApplication.userResponse.bizobj.userid))
                    return;
                if (!MyApplication.userResponse.bizobj.userid.equals(userid))
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        boolean isCommunity = false;
        String title = "";
        Class intentClass = null;
        String mainKey = "";
        String subKey = "";
        switch (data.getString("type")) {
            case NEW_KEY:/* 有新钥匙*/
                intentClass = MainActivity.class;
                title = context.getString(R.string.you_have_new_key);
                break;
            case NEIGHBOR_POSTS_COMMENT:/* 邻里互动,有人评论了他的帖子*/
                intentClass = NeighborMessageActivity.class;
                title = context.getString(R.string.your_posts_have_comment);
                mainKey = "unread_neighbor_msg";
                subKey = "msg_neighbor";
                break;
            case NEIGHBOR_POSTS_ZAN:/* 邻里互动,有人赞了他的帖子*/
                intentClass = NeighborMessageActivity.class;
                mainKey = "unread_neighbor_msg";
                subKey = "msg_neighbor";
                title = context.getString(R.string.your_posts_is_zan);
                break;
            case NEIGHBOR_NEW_COMMENT:/* 有人评论了他的评论*/
                intentClass = NeighborMessageActivity.class;
                mainKey = "unread_neighbor_msg";
                subKey = "msg_neighbor";
                title = context.getString(R.string.your_comment_have_comment);
                break;
            case LESHARE_NEW_MESSAGE:/* LeShare有新消息*/
                intentClass = UnReadMessageActivity.class;
                mainKey = "unread_msg";
                subKey = "msg_leshare";
                isCommunity = false;
                title = context.getString(R.string.have_unread_msg);
                break;
            case LESHARE_COMMUNITY_MESSAGE:/* 社区发了消息*/
                intentClass = MainActivity.class;
                mainKey = "unread_msg_community";
                subKey = "msg_leshare";
                isCommunity = true;
                title = context.getString(R.string.hava_new_community_msg);
                break;
            case WEB_REPAIRER_ORDER:/* 有维修师新订单*/
                intentClass = MainActivity.class;
                mainKey = "repairer_order";
                subKey = "1";
                isCommunity = false;
                title = "有新的维修订单";
                repairOrderReceived = true;

                MediaPlayer player = MediaPlayer.create(context, R.raw.repairer_order);
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
                break;
            default:
                return;
        }
        sp.edit().putString(mainKey, subKey).apply();

        if (pushSwitch) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, intentClass);
            intent.putExtra("album_id", "");
            intent.putExtra("is_community", isCommunity);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentIntent(pendingIntent)
                        .setContentText(title)
                        .setSmallIcon(R.mipmap.icon)
                        .build();
            } else {
                notification = new Notification();
                notification.icon = R.mipmap.icon;
                notification.tickerText = title;
                notification.contentIntent = pendingIntent;
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (soundSwitch) {
                notification.defaults = Notification.DEFAULT_SOUND;
            }
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        switch (bundle.getInt("action")) {
            default:
                break;
            case 10001:/* 透传消息*/
                String appid = bundle.getString("appid");
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                if (payload != null) {
                    String data = new String(payload);
                    try {
                        handlePayload(context, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 10002:/* 客户端 id*/
                String cid = bundle.getString("clientid");
                LogUtils.logWithObjectTag(this, "receiver clientid\t" + cid);
                break;
            case 10007:/* 在线状态*/
                boolean online = bundle.getBoolean("onlineState");
                Log.d("GetuiSdkDemo", "online = " + online);
                break;
            case 10009:
                String sn = bundle.getString("sn");
                String code = bundle.getString("code");
                Integer.valueOf(code);
                break;
        }// switch
    }

}
