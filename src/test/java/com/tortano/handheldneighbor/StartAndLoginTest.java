package com.tortano.handheldneighbor;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.tortano.handheldneighbor.ui.LoginActivity;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.WelcomeActivity;
import com.yahlj.yiyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTestSupport {

    @Test
    public void startOpensLoginScreen() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.tv_welcome).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.et_username));
        assertEquals(true, login.findViewById(R.id.bt_login).isShown());
    }

    @Test
    public void loginOpensMainScreen() {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000001", MyApplication.userResponse.bizobj.tel);
    }
}
