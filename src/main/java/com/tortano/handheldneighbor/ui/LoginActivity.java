/*
 * Collects a phone number and password, checks them locally, and sends them with the push client
 * id to ServerApi.login, which reports back through the handler field. On login success the
 * handler saves the phone in the inherited prefs, and the password too if the checkbox is ticked.
 * It then requests the key list with the same handler, and either outcome of that download opens
 * MainActivity and finishes this screen. The two text links open RegisterActivity, and data it
 * returns prefills the fields; a returned registration also triggers a login. onCreate must run
 * before any handler message, because it creates the editor the handler writes through.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.igexin.sdk.PushManager;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.yahlj.yiyao.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：登录页面 页面文件：activity_login.xml
 */

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    /**
     * Request codes that let onActivityResult tell the two RegisterActivity launches apart:
     * REMEMBER only fills the fields, while REGISTER also logs in.
     */
    public static final int REMEMBER = 600;
    public static final int REGISTER = 601;

    @ViewInject(R.id.et_username)
    private EditText usernameInput;
    @ViewInject(R.id.et_password)
    private EditText passwordInput;
    @ViewInject(R.id.bt_login)
    private Button loginButton;
    @ViewInject(R.id.cb_rember_pwd)
    private CheckBox rememberPasswordCheckBox;
    /**
     * Hold the last submitted credentials until the asynchronous success message, which saves
     * these values rather than the current field contents.
     */
    private String userPhone, password;
    /**
     * Created in onCreate from the inherited prefs and null before then.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Shows a toast and returns false for empty input or anything but eleven digits starting with
     * 1. For example, "10000000000" passes, while the ten-digit "1000000000" and "1000000000a"
     * fail.
     */
    private boolean validatePhone(String userPhone) {
        if (TextUtils.isEmpty(userPhone)) {
            ToastUtils.getInstance(this).show(getString(R.string.userphone_cannot_null));
            return false;
        }
        Pattern pattern = Pattern.compile("^1[0-9]{10}$");
        Matcher matcher = pattern.matcher(userPhone);
        if (!matcher.matches()) {
            ToastUtils.getInstance(this).show(getString(R.string.userphone_format_error));
            return false;
        }
        return true;
    }

    /**
     * xUtils binds this to the three views, and onActivityResult also calls it with loginButton to
     * reuse the login path.
     */
    @Event(value = {R.id.bt_login, R.id.tv_remomber, R.id.tv_regirst}, type = View.OnClickListener.class)
    private void onClicks(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                attemptLogin();
                break;
            case R.id.tv_remomber:
                Intent remember = new Intent(this, RegisterActivity.class);
                // The boolean "action" extra is the only difference between this launch and the
                // register launch below.
                remember.putExtra("action", false);
                startActivityForResult(remember, REMEMBER);
                break;
            case R.id.tv_regirst:
                Intent register = new Intent(this, RegisterActivity.class);
                register.putExtra("action", true);
                startActivityForResult(register, REGISTER);
                break;
        }
    }

    private void attemptLogin() {
        // Input is trimmed, so surrounding spaces never reach the server or the saved preferences.
        userPhone = usernameInput.getText().toString().trim();
        if (!validatePhone(userPhone)) {
            return;
        }
        password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.getInstance(this).show(getString(R.string.password_cannot_null));
            return;
        }
        ToastUtils.getInstance(this).show(getString(R.string.loginning));
        ServerApi.getInstance().login(this, userPhone, password, PushManager.getInstance().getClientid(this), handler);
        // Disabled to stop repeat submissions; only the failure cases or the key-download cases in
        // the handler enable it again.
        loginButton.setEnabled(false);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent, as when the user backs out, leaves both fields unchanged.
        if (data != null) {
            String phone = data.getStringExtra("userphone");
            String pw = data.getStringExtra("password");
            if (requestCode == REGISTER) {
                usernameInput.setText(phone);
                passwordInput.setText(pw);
                // Runs the same validation as a tap, so an invalid returned phone only shows a
                // toast.
                onClicks(loginButton);
            } else if (requestCode == REMEMBER) {
                usernameInput.setText(phone);
                passwordInput.setText(pw);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        prefsEditor = prefs.edit();
        logout();

        usernameInput.setText(prefs.getString(getString(R.string.sp_save_userphone), ""));
        usernameInput.setSelection(usernameInput.getText().length());


        // The password is restored only when the remember flag was saved as true; otherwise the
        // field stays empty and the cursor sits at 0.
        if (prefs.getBoolean(getString(R.string.sp_rember_pwd), false))
            passwordInput.setText(prefs.getString(getString(R.string.sp_save_password), ""));
        passwordInput.setSelection(passwordInput.getText().length());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, so
     * ServerApi results run on the UI thread and may touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ServerApi.LOGIN_SUCCESSFUL:
                    if (rememberPasswordCheckBox.isChecked()) {
                        // Both branches save the phone and set the logged-in flag. Only the
                        // checked branch keeps the password; the other removes any saved password
                        // and clears the remember flag.
                        prefsEditor.putString(getString(R.string.sp_save_userphone), userPhone).putString(getString(R.string.sp_save_password), password)
                                .putBoolean(getString(R.string.sp_rember_pwd), true).putBoolean(getString(R.string.sp_save_islogin), true)
                                .apply();
                    } else
                        prefsEditor.putString(getString(R.string.sp_save_userphone), userPhone).remove(getString(R.string.sp_save_password))
                                .putBoolean(getString(R.string.sp_rember_pwd), false).putBoolean(getString(R.string.sp_save_islogin), true)
                                .apply();
                    // Passing this handler routes the download result to the DOWN_KEY cases below,
                    // and the login button stays disabled meanwhile.
                    ServerApi.downloadKeyList(LoginActivity.this, "", this);
                    // 清除 WebView 缓存
                    QbSdk.clear(LoginActivity.this);
                    QbSdk.clearAllWebViewCache(LoginActivity.this, true);

                    break;
                case ServerApi.LOGIN_ERROR:
                case ServerApi.LOGIN_FAIL:
                    // Shows the server's message when one is supplied, otherwise a fixed fallback
                    // text.
                    if (msg.obj != null)
                        ToastUtils.getInstance(LoginActivity.this).show(msg.obj.toString());
                    else
                        ToastUtils.getInstance(LoginActivity.this).show("登陆失败");
                    loginButton.setEnabled(true);
                    break;
                // A failed key download is handled like a successful one, so the user still moves
                // on to MainActivity.
                case ServerApi.DOWN_KEY_SUCCESSFUL:
                case ServerApi.DOWN_KWY_FAIL:
                    LogUtils.logWithObjectTag(this, "start mainactivity");
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // SINGLE_TOP reuses an existing MainActivity only when it is already on top of
                    // the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    loginButton.setEnabled(true);


                    break;
            }
        }
    };
}
