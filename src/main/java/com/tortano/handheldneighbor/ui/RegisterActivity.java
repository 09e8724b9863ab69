/*
 * Drives one screen that either creates an account or resets a password, chosen by the boolean
 * "action" extra, which defaults to registering. Each button click first runs validatePhone and
 * validatePassword. These store the trimmed phone number and password in fields that the request
 * and, later, the handler read. The request then goes to ServerApi with the shared handler, and
 * the handler turns each reply into a toast, re-enables a button, runs the 60-second resend
 * countdown, or finishes the screen with phone and password in the result. SMS requests are signed
 * with an MD5 built from the app id, the phone number, a seconds timestamp and a key that a native
 * method derives from the app's signing certificate.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahlj.yiyao.R;

import java.util.regex.Pattern;

import org.xutils.common.util.MD5;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

/**
 *   注册
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {

    /*
      对应的资源文件id
     */
    @ViewInject(R.id.et_phone)
    private EditText phoneEdit;
    @ViewInject(R.id.et_password)
    private EditText passwordEdit;
    @ViewInject(R.id.et_password_2)
    private EditText passwordConfirmEdit;

    @ViewInject(R.id.et_sms_number)
    private EditText smsCodeEdit;
    @ViewInject(R.id.tv_send_sms)
    private TextView sendSmsView;
    @ViewInject(R.id.bt_resetpwd)
    private Button resetPwdButton;
    @ViewInject(R.id.bt_register)
    private Button registerButton;

    @ViewInject(R.id.cb_agree)
    private CheckBox agreeCheckBox;
    @ViewInject(R.id.tv_protocol)
    private TextView protocolView;

    @ViewInject(R.id.login_pwd)
    private ImageView pwdIcon;
    @ViewInject(R.id.login_phone)
    private ImageView phoneIcon;
    @ViewInject(R.id.login_yz)
    private ImageView smsIcon;

    private boolean isRegisterAction;

    private String phoneNumber;
    private String password;
    private String passwordConfirm;
    private String smsCode;


    /*
     * 查看注册协议
     */
    @Event(R.id.tv_protocol)
    private void onReadProtocol(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        // The protocol page address is the base URL resource plus a fixed path, with the app id as
        // query parameter; WebActivity receives it in the "url" extra.
        String url = getString(R.string.url) + "/common/viewUserProtocol.do?appid=" + getString(R.string.appid);
        intent.putExtra("url", url);
        startActivity(intent);

    }

    /*
     * 注册
     */
    @Event(R.id.bt_register)
    private void onRegister(View view) {
        // The checks short-circuit left to right, and each fills its fields as a side effect, so
        // phoneNumber and password are set before registerUser and the success handler read them.
        if (validatePhone() && validatePassword()) {
            if (agreeCheckBox.isChecked()) {
                // An empty SMS code is not rejected here; it is passed on as an empty string.
                smsCode = smsCodeEdit.getText().toString().trim();
                ServerApi.registerUser(RegisterActivity.this, phoneNumber, password, smsCode, handler);
                ToastUtils.getInstance(RegisterActivity.this).show(getString(R.string.please_wait));
                // Stays disabled until the handler gets REGISTER_FAIL; on REGISTER_SUCCESSFUL the
                // screen finishes instead.
                registerButton.setEnabled(false);
            } else {
                ToastUtils.getInstance(RegisterActivity.this).show(getString(R.string.read_protocol));
            }
        }
    }

    /**
     * 重置密码
     *
     * @param view
     */
    @Event(R.id.bt_resetpwd)
    private void onResetPwd(View view) {
        // No agreement check is made here; onCreate hides the checkbox in reset mode.
        if(validatePhone()&&validatePassword()){
            smsCode=smsCodeEdit.getText().toString().trim();
            ToastUtils.getInstance(this).show(getString(R.string.please_wait));
            ServerApi.resetPassword(this,phoneNumber,password,smsCode,handler);
            // Re-enabled by the handler on REGISTER_FAIL or RESET_FAIL; on RESET_SUCCESSFUL the
            // screen finishes.
            resetPwdButton.setEnabled(false);
        }
    }

    /*
     *  发送验证码
     */
    @Event(R.id.tv_send_sms)
    private void onSend(View view) {
        if (!validatePhone()) {
            ToastUtils.getInstance(this).show(getString(R.string.phone_is_error));
        } else {
            // Disabled until the countdown ends or the handler gets SEND_SMS_FAIL, which blocks
            // repeat sends while a request or countdown is pending.
            sendSmsView.setEnabled(false);
            // Unix time in whole seconds as text, e.g. 12345678 ms becomes "12345".
            String timestamp = (int) (System.currentTimeMillis() / 1000) + "";
            // The key comes from the native getMd5Key, fed the MD5 of this package's signing
            // certificate text.
            String md5key = getMd5Key(getSignMd5());
            // The four parts are joined without separators before hashing; the timestamp travels
            // with the sign so both sides hash the same string.
            String sign = MD5.md5(getString(R.string.appid) + phoneNumber + timestamp + md5key);
            ServerApi.sendSms(this, phoneNumber, isRegisterAction, timestamp, sign, handler);
        }
    }

    //验证手机号码格式是否正确
    private boolean validatePhone() {

        phoneNumber = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.getInstance(this).show(getString(R.string.userphone_cannot_null));
            return false;
        } else {
            // Accepts exactly 11 digits starting with 1: "13800000000" passes, while "1380000000"
            // (10 digits) and "23800000000" fail. Input is trimmed first, so surrounding spaces do
            // not cause a failure.
            if (!Pattern.compile("^1[0-9]{10}$").matcher(phoneNumber).matches()) {
                ToastUtils.getInstance(this).show(getString(R.string.phone_is_error));
                return false;
            }
            return true;
        }
    }

    private boolean validatePassword() {

        // Both fields are trimmed before comparing, so "abc " and "abc" match, and a password made
        // only of spaces counts as empty.
        password = passwordEdit.getText().toString().trim();
        passwordConfirm = passwordConfirmEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.getInstance(this).show(getString(R.string.pwd_is_enmty));
            return false;
        }
        if (!password.equals(passwordConfirm)) {
            ToastUtils.getInstance(this).show(getString(R.string.pwd_not_same));
            return false;
        }
        return true;
    }

    private String getSignMd5() {
        String md5 = "";
        //signature
        try {
            //获得包管理器
            PackageManager pm = getPackageManager();
            //获得应用程序信息，第二个参数为所要获取的信息内容
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is used; the MD5 is taken over its hex character form. On
            // NameNotFoundException the method returns "".
            Signature s = pi.signatures[0];
            String sign = s.toCharsString();
            LogUtils.logWithObjectTag(this, "sign : " + sign);

            md5 = MD5.md5(sign);
            LogUtils.logWithObjectTag(this, "MD5 : " + md5);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return md5;

    }

    Drawable phoneDrawable;
    Drawable pwdDrawable;
    Drawable smsDrawable;

    /**
     * DrawableCompat.wrap lets setTintList tint the icons on older API levels too; all three icons
     * share the blue_shen colour list.
     */
    private void initIcons() {
        Resources res = getResources();
        phoneDrawable = res.getDrawable(R.drawable.login_phone);
        smsDrawable = res.getDrawable(R.drawable.login_yz);
        pwdDrawable = res.getDrawable(R.drawable.login_pwd);
        ColorStateList colors = getResources().getColorStateList(R.color.blue_shen);
        phoneIcon.setImageDrawable(tintDrawable(phoneDrawable, colors));
        smsIcon.setImageDrawable(tintDrawable(smsDrawable, colors));
        pwdIcon.setImageDrawable(tintDrawable(pwdDrawable, colors));

    }

    public Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Shared by the SMS cases of the handler; it is set back to 60 when the countdown ends or
     * sending fails.
     */
    int countdownSeconds = 60;

    /*
     * 自定义一个handler消息处理类，处理不同线程传递过来的Message 之后刷新UI。
     */
    Handler handler = new Handler() {
        // Created without a looper, so it binds to the thread constructing the activity (the main
        // thread), and the UI updates below run there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The result reuses the launching intent, so its original extras go back along with
            // phone and password.
            Intent intent = getIntent();
            switch (msg.what) {
                // SEND_SMS_SUCCESSFUL: code sent; the first countdown tick follows one second
                // later.
                case ServerApi.SEND_SMS_SUCCESSFUL:
                    ToastUtils.getInstance(RegisterActivity.this).show(getString(R.string.send_sms_successful));
                    this.sendEmptyMessageDelayed(0, 1000);
                    break;
                case 0:
                    // Trace: a success posts the first tick at 1 s, which shows 59; the tick at 60
                    // s shows 0; the tick at 61 s resets the label and enables sending.
                    // removeMessages keeps at most one tick pending.
                    if (countdownSeconds > 0) {
                        countdownSeconds--;
                        sendSmsView.setText(countdownSeconds + getString(R.string.send_sms_after));
                        this.removeMessages(0);
                        this.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        countdownSeconds = 60;
                        sendSmsView.setText(getString(R.string.send));
                        sendSmsView.setEnabled(true);
                    }
                    break;
                case ServerApi.REGISTER_SUCCESSFUL:
                    ToastUtils.getInstance(RegisterActivity.this).show(getString(R.string.register_successful_msg));
                    // These are the values from the last validation, returned with result code 0.
                    intent.putExtra("userphone", phoneNumber);
                    intent.putExtra("password", password);
                    setResult(0, intent);
                    RegisterActivity.this.finish();
                    break;
                case ServerApi.RESET_SUCCESSFUL:
                    ToastUtils.getInstance(RegisterActivity.this).show(getString(R.string.reset_pwd_successful));
                    intent.putExtra("userphone", phoneNumber);
                    intent.putExtra("password", password);
                    setResult(0, intent);
                    RegisterActivity.this.finish();
                    break;

                // No break: REGISTER_FAIL falls through to RESET_FAIL, so a failed registration
                // also shows msg.obj and re-enables the reset button. msg.obj must be non-null for
                // both.
                case ServerApi.REGISTER_FAIL:
                    registerButton.setEnabled(true);
                case ServerApi.RESET_FAIL:
                    ToastUtils.getInstance(RegisterActivity.this).show(msg.obj.toString());
                    resetPwdButton.setEnabled(true);
                    break;

                // SEND_SMS_FAIL: sending failed; the countdown state is reset so a new code can be
                // requested at once.
                case ServerApi.SEND_SMS_FAIL:
                    countdownSeconds = 60;
                    sendSmsView.setText(getString(R.string.send));
                    sendSmsView.setEnabled(true);
                    ToastUtils.getInstance(RegisterActivity.this).show(msg.obj.toString());
                    break;
            }

        }
    };

    private native String getMd5Key(String sign);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        initIcons();

        // Without the extra, the screen stays in register mode.
        isRegisterAction = getIntent().getBooleanExtra("action", true);

        if (!isRegisterAction) {
            agreeCheckBox.setVisibility(View.GONE);
            protocolView.setVisibility(View.GONE);

            registerButton.setVisibility(View.GONE);
            resetPwdButton.setVisibility(View.VISIBLE);
        }

    }

    static {
        // Loading in the static initializer binds getMd5Key before any instance can call onSend.
        System.loadLibrary("ZhangLian");
    }


}
