package com.tortano.handheldneighbor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.NeighborMessageBean;
import com.tortano.handheldneighbor.ui.NeighborMessageActivity;
import com.tortano.handheldneighbor.ui.UnReadMessageActivity;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.util.ArrayList;

public class GetMessageService extends Service {

    private final int pollWhat = 0;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SharedPreferences sp = getSharedPreferences(getString(R.string.app_config_file), Context.MODE_PRIVATE);
            boolean pushSwitch = sp.getBoolean(getString(R.string.sp_switch_push), true);
            boolean soundSwitch = sp.getBoolean(getString(R.string.sp_switch_music), true);

            switch (msg.what) {
                case pollWhat:
                    ServerApi.getLeshareUnreadMsg(GetMessageService.this, this);
                    ServerApi.getTopMessages(GetMessageService.this, this);
                    ServerApi.getMessageList(GetMessageService.this, null, this);

                    sendEmptyMessageDelayed(pollWhat, 1000 * 60 * 2);
                    break;
                case ServerApi.GET_NEIGHBOR_MESSAGE_SUCCESSFUL:/*邻里互动消息*/
                    showNeighborNotification(msg, pushSwitch, soundSwitch);
                    break;
                case ServerApi.GET_LESHARE_UNREAD_MSG_SUCCESSFUL:/*获取LeShare未读消息*/
                    showLeShareNotification(msg, pushSwitch, soundSwitch);
                    break;
            }
        }
    };


    private void showNeighborNotification(Message msg, boolean pushSwitch, boolean soundSwitch) {
        ArrayList<NeighborMessageBean> list = (ArrayList<NeighborMessageBean>) msg.obj;
        if (list != null && list.size() > 0) {
            for (NeighborMessageBean bean : list) {
                if ("1".equals(bean.status)) {/*有未读消息*/
                    ToastUtils.getInstance(this).show("未读消息");
                    SharedPreferences sp = getSharedPreferences(getString(R.string.app_config_file), Context.MODE_PRIVATE);
                    sp.edit().putString("unread_neighbor_msg", "msg_neighbor").apply();

                    if (pushSwitch) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent intent = new Intent(this, NeighborMessageActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notification = new Notification.Builder(this)
                                    .setContentTitle(getString(R.string.you_have_some_sms))
                                    .setContentIntent(pendingIntent)
                                    .setSmallIcon(R.mipmap.icon)
                                    .build();
                        } else {
                            notification = new Notification();
                            notification.icon = R.mipmap.icon;
                            notification.tickerText = getString(R.string.you_have_some_sms);
                            notification.contentIntent = pendingIntent;
                        }
                        if (soundSwitch) {
                            notification.defaults = Notification.DEFAULT_SOUND;
                        }
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(1, notification);
                    }
                }
            }
        }
    }

    private void showLeShareNotification(Message msg, boolean pushSwitch, boolean soundSwitch) {
        ArrayList<LeShareMessage> list = (ArrayList<LeShareMessage>) msg.obj;
        if (list != null && list.size() > 0) {/*有未读消息*/
            ToastUtils.getInstance(this).show(getString(R.string.have_unread_msg));

            SharedPreferences sp = getSharedPreferences(getString(R.string.app_config_file), Context.MODE_PRIVATE);
            sp.edit().putString("unread_msg", "msg_leshare").apply();
            boolean isGroup = true;
            for (LeShareMessage bean : list) {
                if (bean.type.equals("1"))/*群通知,只要有一条个人消息就不都是群通知*/
                    isGroup = false;
            }
            if (pushSwitch) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(this, UnReadMessageActivity.class);
                intent.putExtra("is_community", isGroup);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = new Notification.Builder(this)
                            .setContentTitle(getString(R.string.you_have_some_sms))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.icon)
                            .build();
                } else {
                    notification = new Notification();
                    notification.icon = R.mipmap.icon;
                    notification.tickerText = getString(R.string.you_have_some_sms);
                    notification.contentIntent = pendingIntent;
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                if (soundSwitch) {
                    notification.defaults = Notification.DEFAULT_SOUND;
                }
                notificationManager.notify(1, notification);
            }
        }
    }

    public GetMessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MyApplication.service = this;

        ServerApi.getLeshareUnreadMsg(this, handler);
        ServerApi.getMessageList(this, null, handler);
        handler.removeMessages(pollWhat);
        handler.sendEmptyMessageDelayed(pollWhat, 1000 * 60 * 2);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        handler.removeMessages(pollWhat);
        super.onDestroy();
    }
}
