/*
 * Robolectric tests of LoginActivity: login by password, logout after token expiry, client-side
 * checks, links to the other account screens, WeChat login, and cold starts from the launcher
 * intent. The @Before opens the screen with a plain component intent, so the login frame shows at
 * once. The cold-start tests use the package's launch intent instead, which brings the welcome,
 * automatic-login and ad paths into play. Outcomes are read from the started intents, the result
 * code, SPManager, UserDao and PortalApi records. Server-side steps are awaited with
 * Screens.waitFor or waitForToast.
 */
package com.talvifen.doorapp.view.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.Screens;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.opendoor.VisitorRecordActivity;
import com.talvifen.doorapp.wechat.WechatShareManager;
import com.talvifen.doorapp.wxapi.WXEntryActivity;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    /**
     * Replaced in the token-expiry test by the login screen the logout starts, so later calls to
     * login act on that screen.
     */
    private LoginActivity activity;

    @Before
    public void openLoginScreen() throws Exception {
        app = Screens.start();
        // opened again (not from the launcher): no welcome screen, the login frame shows at once
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginFrame).getVisibility());
    }

    /**
     * Types both fields and clicks login without waiting; each caller waits for the outcome it
     * expects.
     */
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
        // A password login ends on CordovaBaseActivity with a URL ending in the owner home page.
        assertTrue(next.getStringExtra("url").endsWith("huihaoowner/huihaoowner/index.html"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SPManager sp = SPManager.getInstance(app);
        assertFalse(sp.get("token", "").isEmpty());
        // A server login stores a non-empty token and clears "isLoginOffline", whose default here
        // is true.
        assertFalse(sp.get("isLoginOffline", true));
        User user = UserDao.getInstance().getUserByAccount("13800000001");
        assertEquals("1001", user.getUserId());
        // The account is stored locally with id "1001" and login status "1".
        assertEquals("1", user.getLoginStatus());
        // the door list of the account is fetched after login
        Screens.waitFor("door devices", () -> sp.get("doorDevicesInfo", "").contains("C8:FD:19:00:00:01"));
    }

    @Test
    public void afterTheTokenExpiredLogoutTheRightPasswordOpensTheH5HomeAgain() throws Exception {
        login("13800000001", "123456");
        Screens.waitFor("login to finish", activity::isFinishing);
        // expireToken makes the server refuse the token stored at login.
        PortalApi.expireToken(SPManager.getInstance(app).get("token", ""));
        // the next request with the stale token raises the token-expired dialog; its OK logs out
        Robolectric.buildActivity(VisitorRecordActivity.class, new Intent(app, VisitorRecordActivity.class)
                .putExtra("ownerId", "O-1")).setup();
        // The dialog is fetched by its key "tokenValidDialog" from EbeiApplication.
        Screens.waitFor("token-expired dialog", () -> EbeiApplication.getDialog("tokenValidDialog") != null);
        Screens.click(EbeiApplication.getDialog("tokenValidDialog").findViewById(com.talvifen.library.R.id.btn_ok));
        // Peeks at the application's started intents without consuming them until the newest is a
        // LoginActivity; the next line then takes it to build the new screen.
        Screens.waitFor("login screen", () -> shadowOf(app).peekNextStartedActivity() != null
                && LoginActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        activity = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        login("13800000001", "123456");
        Screens.waitFor("login to finish", activity::isFinishing);
        // After a fresh login no token-expired dialog remains registered.
        assertNull(EbeiApplication.getDialog("tokenValidDialog"));
        assertEquals(CordovaBaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        login("13800000001", "wrong-1");
        Screens.waitForToast("用户名或密码错误");
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused login stores no token.
        assertEquals("", SPManager.getInstance(app).get("token", ""));
    }

    @Test
    public void emptyFieldsAreRefusedByTheScreen() {
        // The account is checked before the password, so each empty field gives its own toast and
        // no request is made.
        login("", "123456");
        assertEquals(app.getString(R.string.ebei_login_account_null), ShadowToast.getTextOfLatestToast());
        login("13800000001", "");
        assertEquals(app.getString(R.string.ebei_login_password_null), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerAndForgottenPasswordOpenTheirScreens() {
        Screens.click(activity, R.id.tvRegister);
        // Both screens are started for a result, so receiveResult below can answer the register
        // request.
        Intent register = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        Screens.click(activity, R.id.tvForgetPassword);
        Intent forget = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForgetPassordActivity.class.getName(), forget.getComponent().getClassName());

        // a finished registration closes the login screen
        shadowOf(activity).receiveResult(register, Activity.RESULT_OK, null);
        // A RESULT_OK from registration finishes the login screen.
        assertTrue(activity.isFinishing());
    }

    /** WeChat answers the login request: the WeChat SDK writes the answer into the intent for the app's WXEntryActivity. */
    private void wechatAnswers(int errCode, String code) {
        // The response carries only errCode and code, the two values the app's handling varies by
        // in these tests.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + WechatShareManager.APP_ID;
        args.launchMode = 1;
        args.bundle = new Bundle();
        // The response is serialised into the bundle that MMessageActV2.send delivers to the
        // target package.
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app, args);
        // send starts an activity for the app's package; that intent is built into
        // WXEntryActivity, which hands the answer on to the login screen.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void wechatLoginOfABoundUserOpensTheH5HomeAndARefusalFails() throws Exception {
        // WeChat's answer comes back through the app's own WXEntryActivity only
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.huihao.community.ACTION_WEIXIN_LOGIN")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        // A denied authorisation must show the failure toast and keep the screen open.
        wechatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        Screens.waitForToast("登录失败");
        assertFalse(activity.isFinishing());

        // The account gets openid-wx-9 before the answer with code wx-9, so this login finds a
        // bound user and logs in as "1001".
        PortalApi.account("13800000001").openid = "openid-wx-9";
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-9");
        Screens.waitFor("login to finish", activity::isFinishing);
        assertEquals(CordovaBaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1001", EbeiApplication.getLoginUser().getUserId());
    }

    @Test
    public void unboundWechatUserIsSentToBindAPhone() throws Exception {
        // With no account holding its openid, this WeChat user is unbound.
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-1");
        Screens.waitFor("bind screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("ACTION_WX_BIND", bind.getAction());
        // The bind screen is RegisterActivity with ACTION_WX_BIND, and the "user" extra carries
        // the openid as its user id.
        assertEquals("openid-wx-1", ((User) bind.getSerializableExtra("user")).getUserId());
    }

    @Test
    public void coldStartWithoutTheUpdateServerEndsTheWelcomeWithTheLoginScreen() throws Exception {
        // With the server stopped the welcome's checks cannot succeed, yet the welcome must still
        // end on the login frame.
        StandInServer.stop();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Screens.waitFor("login screen", () -> first.findViewById(R.id.loginFrame).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, first.findViewById(R.id.welcomeView).getVisibility());
    }

    @Test
    public void coldStartOfALoggedInMemberLogsInAutomaticallyAndShowsTheStartAd() throws Exception {
        // Leaves a logged-in member behind, so the launch below logs in without the form.
        Screens.login("13800000001", "123456");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // On an automatic login the form never shows.
        assertEquals(View.GONE, first.findViewById(R.id.loginFrame).getVisibility());
        Screens.waitFor("automatic login", first::isFinishing);
        assertEquals(CordovaBaseActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The server records a start whose first log line begins with the member id "1001".
        assertTrue(PortalApi.startLogs().get(0).startsWith("1001 "));

        // a start-page ad stored by an earlier start shows with its countdown; tapping it opens its goods page too
        File ad = new File(app.getExternalCacheDir(), "welcome/ad-start.png");
        ad.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(ad)) {
            // A real 8x8 PNG is written so the ad image decodes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SPManager sp = SPManager.getInstance(app);
        // "advertisementFile" and "advertisementId" are the stored ad the second launch shows; the
        // id GM-1 later ends the goods page URL.
        sp.put("advertisementFile", ad.getPath());
        sp.put("advertisementId", "GM-1");
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        Screens.waitFor("ad splash", () -> second.findViewById(R.id.advertisementView).getVisibility() == View.VISIBLE);
        // The countdown text ends with the skip label.
        assertTrue(((TextView) second.findViewById(R.id.timeCountText)).getText().toString().endsWith("跳过"));
        Screens.click(second, R.id.advertisementImage);
        Screens.waitFor("home after the ad", second::isFinishing);
        // the last started first: the goods page over the H5 home
        assertTrue(shadowOf(second).getNextStartedActivity().getStringExtra("url").endsWith("#/commodityDetail/GM-1"));
        assertTrue(shadowOf(second).getNextStartedActivity().getStringExtra("url").endsWith("huihaoowner/index.html"));
    }
}
