/*
 * Robolectric tests of the start and login screens against the stub server. The welcome screen
 * leads to login. A valid login opens the main screen, and the remember box decides whether the
 * password is stored or cleared. Bad input or a stopped server shows a toast and keeps the login
 * screen open. tryLogin fills both fields and clicks the button, pausing first so each click
 * counts.
 */
package com.tortano.handheldneighbor;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tortano.handheldneighbor.ui.LoginActivity;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.WelcomeActivity;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTestSupport {

    @Test
    public void startOpensLoginScreen() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        // The welcome text starts LoginActivity; the test checks that intent, then builds a login
        // screen of its own.
        welcome.findViewById(R.id.tv_welcome).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.et_username));
        assertEquals(true, login.findViewById(R.id.bt_login).isShown());
    }

    @Test
    public void loginOpensMainScreenAndRemembersThePassword() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.cb_rember_pwd)).setChecked(true);
        tryLogin(login, "13800000001", "123456");
        // Login closes its screen only once the server has answered, so the checks wait for that.
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000001", MyApplication.userResponse.bizobj.tel);
        // A second login screen reads the saved password back into its field.
        LoginActivity again = start(LoginActivity.class);
        assertEquals("123456", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        ((CheckBox) again.findViewById(R.id.cb_rember_pwd)).setChecked(false);
        tryLogin(again, "13800000001", "123456");
        waitFor(() -> again.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        // Logging in with the box unchecked leaves no saved password in the app's config
        // preferences.
        assertNull(app.getSharedPreferences(app.getString(R.string.app_config_file), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.sp_save_password), null));
    }

    @Test
    public void loginChecksItsInput() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // The first three cases are rejected before any request is sent, so their toasts are
        // checked at once.
        tryLogin(login, "", "123456");
        assertEquals("手机号不能为空", lastToast());
        // Ten digits starting with 2 fail the format check.
        tryLogin(login, "2380000000", "123456");
        assertEquals("手机号格式不正确", lastToast());
        tryLogin(login, "13800000001", "");
        assertEquals("密码不能为空", lastToast());
        tryLogin(login, "13800000001", "wrong");
        // A wrong password needs the server's answer, and the button coming back enabled marks the
        // end of the request.
        waitFor(() -> login.findViewById(R.id.bt_login).isEnabled());
        assertEquals("手机号或密码错误", lastToast());
        StubServer.stop();
        try {
            tryLogin(login, "13800000001", "123456");
            waitFor(() -> login.findViewById(R.id.bt_login).isEnabled());
            assertEquals("服务器连接失败", lastToast());
        } finally {
            startServer();
        }
        // No failed attempt closes the screen.
        assertFalse(login.isFinishing());
    }

    private static void tryLogin(LoginActivity login, String phone, String password) throws InterruptedException {
        Thread.sleep(350); // xUtils drops a click that comes within 300 ms of the last one
        ((EditText) login.findViewById(R.id.et_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
    }
}
