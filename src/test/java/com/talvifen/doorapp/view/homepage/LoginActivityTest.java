package com.talvifen.doorapp.view.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.Screens;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private LoginActivity activity;

    @Before
    public void openLoginScreen() throws Exception {
        app = Screens.start();
        // opened again (not from the launcher): no welcome screen, the login frame shows at once
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginFrame).getVisibility());
    }

    private void login(String account, String password) {
        ((EditText) activity.findViewById(R.id.etUserName)).setText(account);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        Screens.click(activity, R.id.btnLogin);
    }

    @Test
    public void loginWithServerAccountOpensTheH5Home() throws Exception {
        login("13800000001", "123456");
        Screens.waitFor("login to finish", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CordovaBaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("url").endsWith("huihaoowner/huihaoowner/index.html"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SPManager sp = SPManager.getInstance(app);
        assertFalse(sp.get("token", "").isEmpty());
        assertFalse(sp.get("isLoginOffline", true));
        User user = UserDao.getInstance().getUserByAccount("13800000001");
        assertEquals("1001", user.getUserId());
        assertEquals("1", user.getLoginStatus());
        // the door list of the account is fetched after login
        Screens.waitFor("door devices", () -> sp.get("doorDevicesInfo", "").contains("C8:FD:19:00:00:01"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        login("13800000001", "wrong-1");
        Screens.waitForToast("用户名或密码错误");
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", SPManager.getInstance(app).get("token", ""));
    }

    @Test
    public void emptyFieldsAreRefusedByTheScreen() {
        login("", "123456");
        assertEquals(app.getString(R.string.ebei_login_account_null), ShadowToast.getTextOfLatestToast());
        login("13800000001", "");
        assertEquals(app.getString(R.string.ebei_login_password_null), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerAndForgottenPasswordOpenTheirScreens() {
        Screens.click(activity, R.id.tvRegister);
        Intent register = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        Screens.click(activity, R.id.tvForgetPassword);
        Intent forget = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForgetPassordActivity.class.getName(), forget.getComponent().getClassName());

        // a finished registration closes the login screen
        shadowOf(activity).receiveResult(register, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unboundWechatUserIsSentToBindAPhone() throws Exception {
        activity.sendBroadcast(new Intent("com.huihao.community.ACTION_WEIXIN_LOGIN").putExtra("weChatCode", "wx-1"));
        Screens.waitFor("bind screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("ACTION_WX_BIND", bind.getAction());
        assertEquals("openid-wx-1", ((User) bind.getSerializableExtra("user")).getUserId());
    }
}
