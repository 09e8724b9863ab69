/*
 * Runs end-to-end Robolectric tests of the account flows against a test server: registering with
 * an SMS code, resetting a password, the settings switches and logout, session expiry, and crash
 * reporting. Each test drives screens through the helpers at the bottom: click sleeps, clicks,
 * idles the main looper and peeks at the started intent. Screens started by a click are then built
 * by hand from that intent. Results that the framework would normally return between activities
 * are fed back with receiveResult, and waitFor polls until asynchronous work is done.
 */
package com.tortano.handheldneighbor;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.ui.ErrorActivity;
import com.tortano.handheldneighbor.ui.LoginActivity;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.RegisterActivity;
import com.tortano.handheldneighbor.ui.SelectCommunityActivity;
import com.tortano.handheldneighbor.ui.SettingsActivity;
import com.tortano.handheldneighbor.ui.WelcomeActivity;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    @Test
    public void registerWithSmsCodeThenLogsIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        Intent request = click(login, R.id.tv_regirst);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        String tel = "13900000031";
        type(register, R.id.et_phone, tel);
        sendCode(register, tel);
        TextView send = register.findViewById(R.id.tv_send_sms);
        assertFalse(send.isEnabled());
        // Moving the main looper on by one second shows the countdown label's 59-second text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后重新获取", send.getText().toString());
        type(register, R.id.et_password, "abc123");
        type(register, R.id.et_password_2, "abc124");
        String code = server.smsCode(tel);
        type(register, R.id.et_sms_number, code);
        click(register, R.id.bt_register);
        assertEquals("两次输入的密码不一致", lastToast());
        type(register, R.id.et_password_2, "abc123");
        click(register, R.id.bt_register);
        assertEquals("请先阅读并同意用户协议", lastToast());
        ((CheckBox) register.findViewById(R.id.cb_agree)).setChecked(true);
        // Chooses a code that surely differs from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(register, R.id.et_sms_number, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.bt_register);
        // The register button coming back enabled marks the end of the request, so the toast read
        // next belongs to it.
        waitFor(() -> register.findViewById(R.id.bt_register).isEnabled());
        assertEquals("验证码错误", lastToast());
        type(register, R.id.et_sms_number, code);
        click(register, R.id.bt_register);
        waitFor(register::isFinishing);
        // Passes the register screen's result to the login screen by hand, as the framework would,
        // and the login screen then finishes and opens the main screen.
        shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(tel, MyApplication.userResponse.bizobj.tel);
    }

    @Test
    public void resetPasswordRefusesTheOldOne() throws Exception {
        String tel = "13900000032";
        server.addUser(tel, "old111");
        LoginActivity login = start(LoginActivity.class);
        Intent request = click(login, R.id.tv_remomber);
        RegisterActivity reset = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        assertFalse(reset.findViewById(R.id.bt_register).isShown());
        type(reset, R.id.et_phone, tel);
        sendCode(reset, tel);
        type(reset, R.id.et_password, "new222");
        type(reset, R.id.et_password_2, "new222");
        type(reset, R.id.et_sms_number, server.smsCode(tel));
        click(reset, R.id.bt_resetpwd);
        waitFor(reset::isFinishing);
        assertEquals("密码重置成功", lastToast());
        shadowOf(login).receiveResult(request, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertEquals("new222", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        type(login, R.id.et_password, "old111");
        click(login, R.id.bt_login);
        waitFor(() -> login.findViewById(R.id.bt_login).isEnabled());
        assertEquals("手机号或密码错误", lastToast());
        type(login, R.id.et_password, "new222");
        click(login, R.id.bt_login);
        waitFor(login::isFinishing);
        assertEquals(tel, MyApplication.userResponse.bizobj.tel);
    }

    @Test
    public void settingsSwitchesReachTheirReadersAndExitLogsOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before login so that a shake listener registered later finds
        // a sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = login("13800000001", "123456");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, click(main, R.id.ll_settings)).setup().get();
        ListView list = settings.findViewById(R.id.lv_settings);
        shadowOf(list).populateItems();
        // Sleeping 350 ms before each tap keeps the taps more than 300 ms apart, so none is
        // dropped as a repeat.
        for (int item : new int[]{0, 1, 3}) {   // push, sound, vibrate off; shake stays on
            Thread.sleep(350);
            shadowOf(list).performItemClick(item);
        }
        // Repopulating makes the rows show the states the taps just stored.
        shadowOf(list).populateItems();
        assertFalse(list.getChildAt(0).findViewById(R.id.iv_state).isEnabled());
        assertTrue(list.getChildAt(2).findViewById(R.id.iv_state).isEnabled());

        // push off: a push brings its flag but no notification
        Intent push = new Intent("com.igexin.sdk.action." + app.getString(R.string.appid));
        // Sends a push broadcast with action 10001 and a payload of type album_2. With push off,
        // only the unread flag should be stored and no notification posted.
        push.putExtra("action", 10001).putExtra("payload", "{\"userid\":\"*\",\"type\":\"album_2\"}".getBytes());
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("msg_neighbor", settings.prefs.getString("unread_neighbor_msg", ""));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // shake on, vibrate and sound off: a shake opens the door silently
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{25, 0, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownDialog(R.id.tv_lock_name) != null);   // the waiting dialog of an open
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        click(settings, R.id.btn_exit);
        assertTrue(settings.isFinishing() && main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongTokenEndsTheSession() throws Exception {
        Context app = RuntimeEnvironment.getApplication();   // a login saved by an earlier run
        app.getSharedPreferences(app.getString(R.string.app_config_file), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.sp_save_userphone), "13800000001").putString(app.getString(R.string.sp_save_password), "123456")
                .putBoolean(app.getString(R.string.sp_save_islogin), true).commit();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.tv_welcome).performClick();
        waitFor(welcome::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        Intent select = click(main, R.id.title_communityicon);
        StubServer.stop();   // the server forgets every token
        startServer();
        SelectCommunityActivity screen = Robolectric.buildActivity(SelectCommunityActivity.class, select).setup().get();
        waitFor(screen::isFinishing);
        assertTrue(main.isFinishing());
        assertEquals("登录已过期，请重新登录", lastToast());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void crashOpensErrorScreenAndSendsTheLog() throws Exception {
        login("13800000002", "123456");
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        crash.start();
        // Joining waits until the uncaught exception has been handled before the started screen is
        // checked.
        crash.join();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        // The error screen is expected to be started, and the error log uploaded to the server,
        // with the exception message in it.
        waitFor(() -> server.errorLogs().stream().anyMatch(l -> l.contains("boom in a worker")));
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
        assertTrue(((TextView) error.findViewById(R.id.tv_msg)).getText().toString().contains("IllegalStateException: boom in a worker"));
        click(error, R.id.title_lefttv);
        assertTrue(error.isFinishing());
    }

    /**
     * Requests an SMS code and waits until the server holds it and the code-sent toast is shown.
     */
    private static void sendCode(RegisterActivity screen, String tel) throws InterruptedException {
        // the app's signing certificate, which the SMS sign is made from
        shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).signatures =
                new Signature[]{new Signature("3082016a30")};
        click(screen, R.id.tv_send_sms);
        waitFor(() -> server.smsCode(tel) != null && "验证码已发送".equals(lastToast()));
    }

    /** The shown dialog that holds the view. */
    static Dialog shownDialog(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(viewId) != null) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows view " + viewId);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps a view as a user does (xUtils drops a click within 300 ms of the last) and returns what it started. */
    static Intent click(Activity screen, int id) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in the queue, so later getNextStartedActivity
        // calls still see it.
        Thread.sleep(350);
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).peekNextStartedActivity();
    }
}
