/*
 * Sets up the process-wide services once at start-up: xUtils, the Gson instance ServerApi uses,
 * the device id, the IWXAPI registered under APP_ID and the push manager. It also installs a crash
 * handler. The public static fields hold login and session state that other classes read directly;
 * for example, NeighborMessageBean reads userResponse for the current user id.
 */
package com.tortano.handheldneighbor;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.ResponseBean;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.bean.type.NeighborUserInfo;
import com.tortano.handheldneighbor.service.GetMessageService;
import com.tortano.handheldneighbor.ui.ErrorActivity;
import com.tortano.handheldneighbor.ui.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.xutils.x;

public class MyApplication extends Application {
    // 微信开放平台的 appId
    private static final String APP_ID = "wx0000000000000000";

    // 登录用户
    public static ResponseBean<User> userResponse;
    // 当前小区id, 与配置 current_communityid 一致
    public static String currentCommunityId;
    // 自己的邻圈资料
    public static NeighborUserInfo neighborUserInfo;
    public static MainActivity mainActivity;
    public static GetMessageService service;
    public static String deviceCode;
    public static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        ServerApi.gson = new Gson();
        deviceCode = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        wxApi.registerApp(APP_ID);

        PushManager.getInstance().initialize(getApplicationContext());

        // Replaces the default handler for every thread, so any uncaught exception ends up here
        // instead of in the system's own handling.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // 上传错误日志, 并显示错误界面
                StringWriter writer = new StringWriter();
                // The full stack trace is flattened into one string, which is both uploaded and
                // passed to ErrorActivity as the "msg" extra.
                ex.printStackTrace(new PrintWriter(writer));
                String msg = writer.toString();
                ServerApi.uploadErrorLog(MyApplication.this, msg);

                Intent intent = new Intent(MyApplication.this, ErrorActivity.class);
                intent.putExtra("msg", msg);
                // The Application is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // 结束出错的进程, 错误界面在新进程里打开
                Process.killProcess(Process.myPid());
            }
        });
    }
}
