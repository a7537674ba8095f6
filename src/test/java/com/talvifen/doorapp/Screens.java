package com.talvifen.doorapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.talvifen.doorapp.push.MessageHelper;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers for the app's screens: stand-in server, waiting on the main looper, screen texts and pictures. */
public final class Screens {

    private Screens() {
    }

    /** Starts the stand-in server with its seed data and prepares the app. */
    public static Application start() throws Exception {
        // The server is started first, then PortalApi.reset() puts its seed data back.
        StandInServer.start();
        PortalApi.reset();
        return prepareApp();
    }

    /** Grants the permissions the manifest declares. */
    public static Application prepareApp() throws Exception {
        // each test gets a new application and new files, but the app's singletons outlive it
        FreshProcess.reset();
        MessageHelper.stopMessage();
        Application app = RuntimeEnvironment.getApplication();
        // Mounted external storage lets the app's file paths resolve.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests, so runtime permission checks pass.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return app;
    }

    /**
     * Lets an ActivityGroup start its child activities: LocalActivityManager's launch path asks the package manager
     * about SDK-sandbox activities (behind a feature flag), which Robolectric's package manager does not answer.
     */
    public static void allowLocalActivities() throws Exception {
        // Wraps the real flag implementation and overrides only this flag, to false.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        // The static field stays replaced for the rest of the sandbox.
        setStatic(Flags.class, "FEATURE_FLAGS", flags);
    }

    /** Logs in with a stand-in account through the login screen. */
    public static void login(String account, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(account);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        click(login, R.id.btnLogin);
        waitFor("login", login::isFinishing);
        shadowOf(app).clearNextStartedActivities();
    }

    /** The first visible view showing the text. */
    public static TextView findText(View root, String text) {
        // Hidden views and everything under them are skipped. The search is depth-first in child
        // order, so the first match wins.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (and its clock) until the condition holds; the app's network calls run on other threads. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 60 s real-time deadline. A condition already true returns before any looper work.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Advances the looper clock by 100 ms so delayed posts run, then sleeps 100 ms of real
            // time for the background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Clicks a view and runs the main looper once: ButterKnife's click debouncing is one static switch that a
     * posted runnable turns back on, so every click must let that runnable run.
     */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            fail("no view shows " + text);
        }
        // Climbs to the nearest ancestor with a click listener. If none has one, the walk reaches
        // a parent that is not a View and the cast throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** Clicks the list row holding the view, as a tap on that row does. */
    public static void clickRow(View inRow) {
        View row = inRow;
        // Climbs to the direct child of the AdapterView, which is the row.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // A listener on the row itself takes precedence. Otherwise the item click gets the row's
        // position and id, as a tap would pass them.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Lets the debounce-reset runnable run, as click() does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void waitForToast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Visible texts (or hints of empty fields) of a screen, top to bottom. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field reports its hint instead.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Re-measures and lays out at the window's current size, so the drawing matches what is on
        // screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the test's working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
