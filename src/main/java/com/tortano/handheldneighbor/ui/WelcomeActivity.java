/*
 * Shows a welcome screen for 2 seconds, or until it is tapped, and then decides where to go. With
 * a saved login it logs in and downloads the key list before it opens MainActivity; otherwise it
 * opens LoginActivity. Every step reports back through one handler, which onDestroy empties so
 * that no delayed step runs after the activity is gone.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：欢迎页面, 有保存的登录信息则自动登录, 否则进入登录页面 页面文件：activity_welcome.xml
 */
@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity {
    private static final int SHOW_WELCOME = 0;

    @ViewInject(R.id.tv_welcome)
    private TextView welcomeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // 点击欢迎页跳过等待
        welcomeText.setOnClickListener(WelcomeClickListener.create(this));
        handler.sendEmptyMessageDelayed(SHOW_WELCOME, 2000);
    }

    void handleClick(View view) {
        // Removes the pending timer message so that goOn runs once and not again when the 2
        // seconds pass.
        handler.removeMessages(SHOW_WELCOME);
        goOn();
    }

    private void goOn() {
        // Dropping the listener keeps a second tap from starting another login.
        welcomeText.setOnClickListener(null);
        String userPhone = prefs.getString(getString(R.string.sp_save_userphone), "");
        String password = prefs.getString(getString(R.string.sp_save_password), "");
        // Auto-login needs the flag and both saved values. logout clears only the flag, so the
        // phone and password stay saved but the user still lands on LoginActivity.
        if (prefs.getBoolean(getString(R.string.sp_save_islogin), false) && !TextUtils.isEmpty(userPhone) && !TextUtils.isEmpty(password)) {
            // 自动登录
            ServerApi.getInstance().login(this, userPhone, password, PushManager.getInstance().getClientid(this), handler);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_WELCOME:
                    goOn();
                    break;
                case ServerApi.LOGIN_SUCCESSFUL:
                    // The handler passes itself, so the key-download result comes back to this
                    // switch.
                    ServerApi.downloadKeyList(WelcomeActivity.this, "", this);
                    break;
                case ServerApi.LOGIN_ERROR:
                case ServerApi.LOGIN_FAIL:
                    if (msg.obj != null)
                        ToastUtils.getInstance(WelcomeActivity.this).show(msg.obj.toString());
                    startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                    finish();
                    break;
                case ServerApi.DOWN_KEY_SUCCESSFUL:
                case ServerApi.DOWN_KWY_FAIL:
                    // Success and failure of the key download both lead to MainActivity, so a
                    // failed download does not block entry.
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };
}
