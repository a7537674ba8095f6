package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.setting.SettingSystemActivity;
import com.talvifen.stub.server.StandInServer;

import org.junit.AfterClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.BindException;

/**
 * Starts the app as the launcher does, with the stand-in server running: the welcome screen fetches the
 * offline H5 packages, then the login screen shows. Prints each screen's texts and saves it as a PNG under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    /** Whether this test class started the stand-in server (it runs in its own sandbox, for the native graphics). */
    private static boolean ownServer;

    /**
     * A BindException means the other sandbox's server already holds the ports. ownServer then
     * stays false, and stopServer() leaves that server running.
     */
    private static void startServer() throws Exception {
        try {
            StandInServer.start();
            ownServer = true;
        } catch (BindException e) {
            // the server started by the tests of the other sandbox is already serving the same endpoints
        }
    }

    /** Frees the ports so that the other sandbox's tests can start their own server. */
    @AfterClass
    public static void stopServer() {
        if (ownServer) {
            StandInServer.stop();
        }
    }

    @Test
    public void launcherShowsWelcomeThenLogin() throws Exception {
        startServer();
        Application app = Screens.prepareApp();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry is the login activity, which shows the welcome view first.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        View welcome = activity.findViewById(R.id.welcomeView);
        View loginFrame = activity.findViewById(R.id.loginFrame);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(View.GONE, loginFrame.getVisibility());
        show(activity, "welcome");

        // Returns once the welcome screen has finished and hands over to the login frame.
        Screens.waitFor("login screen", () -> loginFrame.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, welcome.getVisibility());
        // the welcome screen stored both H5 packages from the update server
        assertTrue(new File(app.getFilesDir(), "huihaoowner/huihaoowner/index.html").exists());
        assertTrue(new File(app.getFilesDir(), "10050/10050/index.html").exists());
        show(activity, "login");
    }

    @Test
    public void settingsTitleBarShowsWholeBelowTheStatusBarStrip() throws Exception {
        startServer();
        Screens.prepareApp();
        Screens.login("13800000001", "123456");
        Activity activity = Robolectric.buildActivity(SettingSystemActivity.class).setup().get();

        // Finds the status-bar strip by the tag StatusBarCompat gives it.
        View strip = activity.getWindow().getDecorView().findViewWithTag("StatusBarCompat.statusBar");
        int[] stripAt = new int[2];
        int[] titleAt = new int[2];
        strip.getLocationInWindow(stripAt);
        activity.findViewById(R.id.view_title).getLocationInWindow(titleAt);
        assertTrue(strip.getHeight() > 0);
        // The title's top must be at or below the strip's bottom. For example, a strip at y 0 and
        // 50 px high needs the title at y ≥ 50.
        assertTrue(titleAt[1] >= stripAt[1] + strip.getHeight());
        show(activity, "setting-system");
    }

    private static void show(Activity activity, String name) throws Exception {
        File png = Screens.screenshot(activity, name);
        System.out.println("== " + name + " screen " + Screens.texts(activity.getWindow().getDecorView()) + " -> " + png);
    }
}
