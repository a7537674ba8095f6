/*
 * Robolectric tests that drive the account screens through their views: register by phone, then
 * fill in the profile, bind a WeChat user to a phone, and reset a forgotten password. Each flow
 * gets a real SMS code via typeSmsCode, which reads it back from PortalApi after the send toast.
 * Client-side checks are asserted straight after a click from the latest toast. Server answers are
 * awaited with Screens.waitFor and waitForToast. Results are checked on the activity's result
 * code, its next started intent, SPManager values and the account records PortalApi holds.
 */
package com.talvifen.doorapp.view.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.Screens;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register, bind a WeChat user to a phone, forgotten password and profile completion against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Set fresh for every test by setUp, so no test depends on another's state.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.start();
    }

    /**
     * Sets the text directly; no key events are sent, so only what the screen reads on submit is
     * exercised.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Asks the server for an SMS code for the phone typed on the screen and types the code it sent. */
    private static void typeSmsCode(Activity activity, String phone) throws Exception {
        type(activity, R.id.etUserName, phone);
        Screens.click(activity, R.id.btnGetSecurityCode);
        // The code only exists once the server has answered the send request, so the test waits
        // for the success toast before reading it.
        Screens.waitForToast("发送成功");
        // smsCodeSentTo returns the code the server recorded for this phone, so the screen is
        // checked with exactly what would arrive by SMS.
        type(activity, R.id.etSecurityCode, PortalApi.smsCodeSentTo(phone));
    }

    @Test
    public void registerByPhoneThenCompleteTheProfile() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Submitting an empty form must stop at the phone hint toast, before any request is made.
        Screens.click(register, R.id.btnSubmit);
        assertEquals(app.getString(R.string.ebei_hint_phone), ShadowToast.getTextOfLatestToast());
        typeSmsCode(register, "13900000009");
        Screens.click(register, R.id.btnSubmit);
        // A valid phone and code are still refused until the protocol is agreed.
        assertEquals(app.getString(R.string.ebei_protocol_not_agreed), ShadowToast.getTextOfLatestToast());
        // Clicking tvProtocol is what lets the next submit pass the agreement check.
        Screens.click(register, R.id.tvProtocol);
        Screens.click(register, R.id.btnSubmit);
        Screens.waitFor("registration", register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        PortalApi.Account account = PortalApi.account("13900000009");
        assertNotNull(account);
        // The saved "userId" must equal the memberId the server gave the new account.
        assertEquals(account.memberId, SPManager.getInstance(app).get("userId", ""));
        // The intent that started the profile screen is reused to build it, so whatever extras
        // registration passed reach UserInfoCompleteActivity.
        Intent complete = shadowOf(register).getNextStartedActivity();
        assertEquals(UserInfoCompleteActivity.class.getName(), complete.getComponent().getClassName());

        UserInfoCompleteActivity profile = Robolectric.buildActivity(UserInfoCompleteActivity.class, complete).setup().get();
        type(profile, R.id.etFullName, "王芳");
        type(profile, R.id.etNickName, "芳芳");
        // "123456" is refused with password_not_valid, so this input shows the screen's password
        // rule without needing the rule itself.
        type(profile, R.id.etPassword, "123456");
        type(profile, R.id.etPasswordAgain, "123456");
        Screens.click(profile, R.id.btnSubmit);
        assertEquals(app.getString(R.string.ebei_password_not_valid), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.etPassword, "abc123");
        // A valid password with a one-letter-different repeat must give the inconsistency toast.
        type(profile, R.id.etPasswordAgain, "abc124");
        Screens.click(profile, R.id.btnSubmit);
        assertEquals(app.getString(R.string.ebei_password_inconsitent), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.etPasswordAgain, "abc123");
        Screens.click(profile, R.id.btnSubmit);
        Screens.waitFor("profile saved", profile::isFinishing);

        assertEquals("王芳", account.fullName);
        assertEquals("芳芳", account.nickname);
        // Both hashes are lower-cased before comparing, so hex case does not matter; the server
        // must hold the MD5 of the accepted password.
        assertEquals(new MD5().getMD5ofStr("abc123").toLowerCase(), account.passwordMd5.toLowerCase());
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(CordovaBaseActivity.class.getName(), home.getComponent().getClassName());
        // Only the newest broadcast is checked, and it must carry the action
        // "userInfoCompleteSuccess".
        assertEquals("userInfoCompleteSuccess", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void registerRefusesAWrongCodeWithTheServersMessage() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        typeSmsCode(register, "13900000009");
        // The real code is fetched first and then overwritten, so only the code is wrong and the
        // refusal must come from the server.
        type(register, R.id.etSecurityCode, "000000x");
        Screens.click(register, R.id.tvProtocol);
        Screens.click(register, R.id.btnSubmit);
        Screens.waitForToast("验证码错误");
        // A server refusal leaves the screen open for another try.
        assertFalse(register.isFinishing());
    }

    @Test
    public void bindingAWechatUserToAPhoneOpensTheH5Home() throws Exception {
        User wxUser = new User();
        // isBind "0" marks the WeChat user as unbound; passed as the "user" extra with
        // ACTION_WX_BIND, it turns the register screen into a bind screen whose submit button
        // reads ebei_bind_phone.
        wxUser.initWithJson("{\"isBind\":\"0\",\"memberId\":\"openid-wx-2\"}");
        Intent intent = new Intent(app, RegisterActivity.class).setAction("ACTION_WX_BIND").putExtra("user", wxUser);
        RegisterActivity bind = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.ebei_bind_phone), ((android.widget.TextView) bind.findViewById(R.id.btnSubmit)).getText());

        typeSmsCode(bind, "13800000002");
        Screens.click(bind, R.id.tvProtocol);
        Screens.click(bind, R.id.btnSubmit);
        Screens.waitFor("binding", bind::isFinishing);

        // Binding stores the WeChat openid on the phone's account, and the saved "userId" becomes
        // that account's id "1002", not the openid.
        assertEquals("openid-wx-2", PortalApi.account("13800000002").openid);
        assertEquals("1002", SPManager.getInstance(app).get("userId", ""));
        assertEquals(CordovaBaseActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() throws Exception {
        ForgetPassordActivity forget = Robolectric.buildActivity(ForgetPassordActivity.class).setup().get();
        // The typeSmsCode step also requires that sending a code to this phone succeeds.
        typeSmsCode(forget, "13800000001");
        type(forget, R.id.etPassword, "newpass1");
        type(forget, R.id.etPasswordAgain, "newpass1");
        Screens.click(forget, R.id.btnSubmit);
        Screens.waitFor("password reset", forget::isFinishing);

        // The success toast is read only after the screen finished, so it must be the last toast
        // shown.
        assertEquals(app.getString(R.string.ebei_modify_password_success), ShadowToast.getTextOfLatestToast());
        assertEquals(new MD5().getMD5ofStr("newpass1").toLowerCase(), PortalApi.account("13800000001").passwordMd5.toLowerCase());
    }

    @Test
    public void forgottenPasswordRefusesAnUnknownPhoneWithTheServersMessage() throws Exception {
        ForgetPassordActivity forget = Robolectric.buildActivity(ForgetPassordActivity.class).setup().get();
        // The code request for this phone still has to succeed, because typeSmsCode waits for the
        // send toast; only the reset itself is refused with the server's message.
        typeSmsCode(forget, "13900000007");
        type(forget, R.id.etPassword, "newpass1");
        type(forget, R.id.etPasswordAgain, "newpass1");
        Screens.click(forget, R.id.btnSubmit);
        Screens.waitForToast("该手机号未注册");
        assertFalse(forget.isFinishing());
    }
}
