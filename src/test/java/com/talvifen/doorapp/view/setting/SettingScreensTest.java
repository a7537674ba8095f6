/*
 * Checks the settings screens for a member logged in through the Screens helpers, with the
 * StandInServer behind them. Most tests build the screen they start from directly, find views by
 * their shown text, and follow the activity that screen starts. They then build that activity from
 * the captured intent, so each step runs against the intent the app itself produced.
 * Screens.waitFor and waitForToast hold a test until server work shows up in a view, a dialog, a
 * toast or a started activity. Files in the cache and files directories, the SPManager store and
 * the DAOs are checked after each flow.
 */
package com.talvifen.doorapp.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.Screens;
import com.talvifen.doorapp.domain.dao.AppInfoDao;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.view.VersionUpdateDialog;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings of a logged-in member: system settings, about, version check, password change and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /**
     * The application returned by Screens.start; shadowOf(app) sees activities started from the
     * application context.
     */
    private Application app;

    /**
     * Runs before each test, so every test begins logged in as the same member.
     */
    @Before
    public void logIn() throws Exception {
        app = Screens.start();
        Screens.login("13800000001", "123456");
    }

    private static View screen(android.app.Activity activity) {
        // The decor view covers the whole window, so text searches also reach the title bar.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void settingsOpenSystemSettingsAndAbout() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Screens.clickText(screen(setting), app.getString(R.string.ebei_setting_system));
        // Each click is followed by reading the next started activity, so the two rows are checked
        // one at a time.
        assertEquals(SettingSystemActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        Screens.clickText(screen(setting), app.getString(R.string.ebei_about));
        Intent about = shadowOf(setting).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Built from the intent that settings produced, so the about screen is checked as the app
        // would open it.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("当前版本：1.0.0", ((TextView) aboutScreen.findViewById(R.id.tv_version)).getText().toString());
        assertNotNull(((ImageView) aboutScreen.findViewById(R.id.iv_QRCode)).getDrawable());
        // The QR image shown on the about screen is written to the cache under this name.
        assertTrue(new File(app.getCacheDir(), "QRCode_IOS.jpg").exists());
    }

    @Test
    public void versionCheckOffersTheNewVersionAndDownloadsIt() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Screens.clickText(screen(setting), app.getString(R.string.ebei_check_version));
        // The dialog must exist and hold the new version text, so an earlier dialog with other
        // text does not count.
        Screens.waitFor("new version dialog", () -> ShadowDialog.getLatestDialog() != null
                && Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发现新版本2.0.0") != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.findText(offer.getWindow().getDecorView(), "修复已知问题"));

        Screens.clickText(offer.getWindow().getDecorView(), app.getString(R.string.ebei_download_right_now));
        // Tapping download replaces the offer with the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof VersionUpdateDialog);
        // The installer is started from the application, so the wait peeks at its queue without
        // consuming the intent.
        Screens.waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A non-empty update.apk shows that the download finished before the installer was opened.
        assertTrue(new File(app.getCacheDir(), "update.apk").length() > 0);
    }

    @Test
    public void passwordChangeIsCheckedByTheScreenThenByTheServer() throws Exception {
        SettingSystemActivity system = Robolectric.buildActivity(SettingSystemActivity.class).setup().get();
        Screens.clickText(screen(system), app.getString(R.string.ebei_change_password));
        Intent open = shadowOf(system).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, open).setup().get();

        // With all fields empty the screen refuses first and asks for the old password, sending
        // nothing.
        Screens.click(change, R.id.btnSubmit);
        assertEquals(app.getString(R.string.ebei_hint_old_password), ShadowToast.getTextOfLatestToast());
        ((EditText) change.findViewById(R.id.etOldPassword)).setText("wrong-1");
        ((EditText) change.findViewById(R.id.etPassword)).setText("abc123");
        ((EditText) change.findViewById(R.id.etPasswordAgain)).setText("abc123");
        Screens.click(change, R.id.btnSubmit);
        // The wrong old password passes the screen's checks, so this toast comes from the server
        // and the screen stays open.
        Screens.waitForToast("原密码错误");
        assertFalse(change.isFinishing());

        ((EditText) change.findViewById(R.id.etOldPassword)).setText("123456");
        Screens.click(change, R.id.btnSubmit);
        // Only a successful change finishes the screen, so isFinishing shows that the server
        // accepted it.
        Screens.waitFor("password changed", change::isFinishing);
        assertEquals(app.getString(R.string.ebei_modify_password_success), ShadowToast.getTextOfLatestToast());
        // Both sides are lowercased so that hex case in the digest does not affect the match.
        assertEquals(new MD5().getMD5ofStr("abc123").toLowerCase(), PortalApi.account("13800000001").passwordMd5.toLowerCase());
    }

    @Test
    public void cacheIsClearedAndLogoutReturnsToTheLoginScreen() throws Exception {
        SettingSystemActivity system = Robolectric.buildActivity(SettingSystemActivity.class).setup().get();
        // The logout row is visible because setUp logged the member in.
        assertEquals(View.VISIBLE, system.findViewById(R.id.view_logout).getVisibility());
        // The size text must be on screen before the file is added and the cache cleared.
        Screens.waitFor("cache size", () -> Screens.findText(screen(system), "清理") != null);
        File cached = new File(app.getCacheDir(), "some.zip");
        // createNewFile returns false if the file is already there, so the assertion also proves
        // it was new.
        assertTrue(cached.createNewFile());
        Screens.clickText(screen(system), "清理");
        // 0MB shows that the size was measured again after the clearing.
        Screens.waitFor("cache cleared", () -> Screens.findText(screen(system), "0MB") != null);
        assertFalse(cached.exists());

        Screens.click(system, R.id.btn_logout);
        // the confirm dialog, whatever other dialog has come up since
        Screens.waitFor("logout confirm", () -> logoutConfirm() != null);
        Dialog confirm = logoutConfirm();
        Screens.clickText(confirm.getWindow().getDecorView(), app.getString(R.string.ebei_ok));
        // LoginActivity is started from the application context, so its queue is watched instead
        // of the screen's.
        Screens.waitFor("login screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isLogout", false));
        // After logout the app is marked as logged in offline, and the member's stored login
        // status is "0".
        assertTrue(SPManager.getInstance(app).get("isLoginOffline", false));
        assertEquals("0", UserDao.getInstance().getUserByAccount("13800000001").getLoginStatus());
        assertTrue(system.isFinishing());
        // Built from the logout intent so isLogout reaches the login screen, which keeps the
        // account name in its field.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.loginFrame).getVisibility());
        assertEquals("13800000001", ((EditText) again.findViewById(R.id.etUserName)).getText().toString());
    }

    private Dialog logoutConfirm() {
        // Returns the first shown dialog still showing the logout prompt, or null if none is, so
        // waitFor keeps polling until it appears.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Screens.findText(dialog.getWindow().getDecorView(), app.getString(R.string.ebei_logout_remind)) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void appManagementInstallsAndUninstallsAPackagedApp() throws Exception {
        // no settings row opens this screen (its handler has no row), so it is started directly
        AppManageActivity manage = Robolectric.buildActivity(AppManageActivity.class).setup().get();
        // The list comes from the server, so the test waits for the app's title before reading its
        // row.
        Screens.waitFor("app list", () -> Screens.findText(screen(manage), "社区公告") != null);
        // The title's parent's parent is the row that holds the download and uninstall buttons.
        View item = (View) Screens.findText(screen(manage), "社区公告").getParent().getParent();
        assertEquals("下载", ((TextView) item.findViewById(R.id.btnLoad)).getText().toString());

        Screens.click(item.findViewById(R.id.btnLoad));
        // Installing unpacks the app into H5App under its id A-2 in the files directory.
        File index = new File(app.getFilesDir(), "H5App/A-2/index.html");
        // The row is looked up again on each poll, so the wait does not depend on the row view
        // found before the list refreshed.
        Screens.waitFor("installed", () -> "已安装".equals(((TextView) ((View) Screens.findText(screen(manage), "社区公告")
                .getParent().getParent()).findViewById(R.id.btnLoad)).getText().toString()));
        assertTrue(index.exists());
        // Only one app is stored, so the first entry's version is the installed 1.2.0.
        assertEquals("1.2.0", AppInfoDao.getInstance().getAppList(null).get(0).getVersion());

        // Found again because the list may have rebuilt its rows after the install.
        item = (View) Screens.findText(screen(manage), "社区公告").getParent().getParent();
        Screens.click(item.findViewById(R.id.btnUninstall));
        // The uninstall asks for confirmation in a dialog before removing the files.
        Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.ebei_ok));
        // The app counts as removed once its index.html is gone.
        Screens.waitFor("uninstalled", () -> !index.exists());
    }

    @Test
    public void aVersionCheckThatCannotReachTheServerSaysSo() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The server is stopped only after the settings screen is set up, so just the version
        // check fails to reach it.
        StandInServer.stop();
        try {
            Screens.clickText(screen(setting), app.getString(R.string.ebei_check_version));
            Screens.waitForToast(app.getString(R.string.ebei_network_load_failure));
        } finally {
            // Restarts the server even when the toast never shows and the wait fails.
            StandInServer.start();
        }
    }
}
