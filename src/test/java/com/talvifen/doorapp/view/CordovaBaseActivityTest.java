package com.talvifen.doorapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import com.talvifen.stub.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class CordovaBaseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    }

    /**
     * Builds the activity on the given URL and reports it loaded, so each test starts from a page
     * that has finished loading.
     */
    private CordovaBaseActivity open(String url) {
        CordovaBaseActivity activity = Robolectric.buildActivity(CordovaBaseActivity.class,
                new Intent(app, CordovaBaseActivity.class).putExtra("url", url)).setup().get();
        // The page loads, as the web view reports it; otherwise Cordova's load timeout shows its error in a later test.
        activity.getWebView().getWebViewClient().onPageStarted(activity.getWebView(), url, null);
        activity.getWebView().getWebViewClient().onPageFinished(activity.getWebView(), url);
        return activity;
    }

    /**
     * Reads from the Android WebView behind the X5 wrapper; its shadow keeps the last URL passed
     * to loadUrl, including javascript: URLs.
     */
    private static String lastLoaded(CordovaBaseActivity activity) {
        return shadowOf((android.webkit.WebView) activity.getWebView().getView()).getLastLoadedUrl();
    }

    private static String text(WebResourceResponse response) throws Exception {
        // Reads the whole response body and decodes it as UTF-8.
        return new String(FileUtil.readInputStream(response.getData()), "UTF-8");
    }

    @After
    public void resetHooks() {
        // The computation-scheduler hook is cleared so the TestScheduler set in one test does not
        // reach the next.
        RxJavaHooks.reset();
    }

    @Test
    public void homeLoadsFromTheUnpackedBundle() throws Exception {
        H5Util h5Util = new H5Util(app);
        h5Util.initH5Url();
        Bundle extras = new Bundle();
        // Turning the version dialog off keeps the home page from running an update check in this
        // test.
        extras.putBoolean("isHomeShowVersionDialog", false);
        h5Util.skipToCordovaView(null, extras, true);
        // The activity is built from the intent skipToCordovaView started, so it gets the same URL
        // and extras the app would pass.
        CordovaBaseActivity activity = Robolectric.buildActivity(CordovaBaseActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        File home = new File(CommonUtil.getFile(app, "huihaoowner"), "huihaoowner/index.html");
        // The unpacked index.html contains the bundled heading, which shows the page came from the
        // unpacked bundle rather than elsewhere.
        assertTrue(new String(FileUtil.readInputStream(new java.io.FileInputStream(home)), "UTF-8").contains("<h1>首页</h1>"));
        assertEquals("file://" + home.getPath(), lastLoaded(activity));
        // The page's scripts reach no other local file and no plain-http content.
        android.webkit.WebSettings settings = ((android.webkit.WebView) activity.getWebView().getView()).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // The page loads: a progress dialog while it starts, gone once it has finished.
        WebViewClient client = activity.getWebView().getWebViewClient();
        // Another page start brings the progress dialog back, and the finish that follows
        // dismisses it.
        client.onPageStarted(activity.getWebView(), lastLoaded(activity), null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(activity.getWebView(), lastLoaded(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeGetsTheBridgeScriptsFromTheContainer() throws Exception {
        H5Util h5Util = new H5Util(app);
        h5Util.initH5Url();
        CordovaBaseActivity activity = open(h5Util.getH5Url(null));
        WebViewClient client = activity.getWebView().getWebViewClient();
        File home = new File(CommonUtil.getFile(app, "huihaoowner"), "huihaoowner/index.html");
        Matcher src = Pattern.compile("<script src=\"(ebeiapp://[^\"]+)\"").matcher(
                new String(FileUtil.readInputStream(new java.io.FileInputStream(home)), "UTF-8"));
        Map<String, String> scripts = new HashMap<>();
        while (src.find()) {
            scripts.put(src.group(1), text(client.shouldInterceptRequest(activity.getWebView(), src.group(1))));
            assertFalse(src.group(1), scripts.get(src.group(1)).isEmpty());
        }
        assertEquals(4, scripts.size());
        // cordova.js loads the listed modules from where it came from.
        Matcher file = Pattern.compile("\"file\": \"([^\"]+)\"").matcher(scripts.get("ebeiapp://cordova_plugins.js"));
        while (file.find()) {
            assertFalse(file.group(1), text(client.shouldInterceptRequest(activity.getWebView(), "ebeiapp://" + file.group(1))).isEmpty());
        }
        // Reads the plugin's Java source relative to the module directory; for each action it
        // compares with equals, ebeiplugins.js must pass that action to exec with service
        // "EbeiPlugins", so the JS wrapper and the Java plugin cannot drift apart.
        Matcher action = Pattern.compile("\"(\\w+)\"\\.equals\\(action\\)").matcher(new String(Files.readAllBytes(
                Paths.get("src/main/java/com/talvifen/doorapp/plugin/EbeiPlugins.java")), "UTF-8"));
        while (action.find()) {
            assertTrue(action.group(1), scripts.get("ebeiapp://ebeiplugins.js").contains("\"EbeiPlugins\", \"" + action.group(1) + "\""));
        }
    }

    @Test
    public void pageResourcesComeFromTheAssetsAndTheAppFolder() throws Exception {
        CordovaBaseActivity activity = open("file:///android_asset/www/index.html");
        WebViewClient client = activity.getWebView().getWebViewClient();
        FileOutputStream out = new FileOutputStream(new File(PublicUtil.getAppFile(activity), "doc.txt"));
        out.write("门禁".getBytes("UTF-8"));
        out.close();

        assertEquals("门禁", text(client.shouldInterceptRequest(activity.getWebView(), "ebeifile://doc.txt")));
        // A path that climbs out of the app folder gets a response with no data instead of the
        // file's contents.
        assertNull(client.shouldInterceptRequest(activity.getWebView(), "ebeifile://../../shared_prefs/a.xml").getData());
        assertEquals(new String(FileUtil.readInputStream(app.getAssets().open("www/js/NewMessage.js")), "UTF-8"),
                text(client.shouldInterceptRequest(activity.getWebView(), "ebeiapp://js/NewMessage.js")));
    }

    @Test
    public void broadcastsRunTheNewMessageScriptAndCloseThePage() throws Exception {
        CordovaBaseActivity activity = open("file:///android_asset/www/index.html");
        // The message broadcast makes the page run NewMessage.js as a javascript: URL and raises
        // newMessageCount from 0 to 1.
        app.sendBroadcast(new Intent("ACTION_MESSAGE_RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:" + new String(FileUtil.readInputStream(app.getAssets().open("www/js/NewMessage.js"))),
                lastLoaded(activity));
        assertEquals("1", SPManager.getInstance(app).get("newMessageCount", "0"));

        // This broadcast finishes the activity.
        app.sendBroadcast(new Intent("com.huihao.community.ACTION_EXIT_APP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsThePickedPictureToThePage() {
        CordovaBaseActivity activity = open("file:///android_asset/www/index.html");
        // A holder for the array the chooser callback receives; it stays null if the callback
        // never runs.
        final Uri[][] chosen = new Uri[1][];
        activity.getWebView().getWebChromeClient().onShowFileChooser(activity.getWebView(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the chooser dialog starts the album picker for a result; returning RESULT_OK
        // with a picture Uri must reach the callback as the first element.
        shadowOf(dialog).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(album.intent, android.app.Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, chosen[0][0]);
    }

    @Test
    public void holdingTheTitleBarOpensTheH5TestPage() {
        // The test clock replaces the computation scheduler before the activity is built, so any
        // timer the activity schedules there advances only through advanceTimeBy.
        TestScheduler time = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> time);
        CordovaBaseActivity activity = open("file:///android_asset/www/index.html");
        View title = activity.findViewById(R.id.view_title);
        long now = SystemClock.uptimeMillis();
        // Held on the title text, which leaves the touch to the title bar.
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, title.getWidth() / 2f,
                title.getHeight() / 2f, 0));
        // Advancing five seconds of test time completes the hold without the test actually
        // waiting.
        time.advanceTimeBy(5, TimeUnit.SECONDS);
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5TestActivity.class.getName(), test.getComponent().getClassName());

        H5TestActivity page = Robolectric.buildActivity(H5TestActivity.class, test).setup().get();
        ((EditText) page.findViewById(R.id.et_url)).setText("https://portal.example/h5/test.html");
        // The open button starts a page carrying the typed address as its "url" extra.
        page.findViewById(R.id.btn_open).performClick();
        assertEquals("https://portal.example/h5/test.html", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void homeAsksToUpdateWhenTheServerHasANewerVersion() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(CordovaBaseActivity.class,
                new Intent(app, CordovaBaseActivity.class).putExtra("url", "file:///android_asset/www/index.html")
                        .putExtra("isHomeShowVersionDialog", true)).setup();
        for (int i = 0; i < 250 && SPManager.getInstance(app).get("checkUpdateTime", "").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(com.talvifen.library.R.id.tv_message);
        // The dialog's message must contain the expected update note from the version check.
        assertTrue(message.getText().toString(), message.getText().toString().contains("修复已知问题"));
    }

    @Test
    public void bankPageOpensInThePlainWebPage() {
        // WebviewActivity shows the titleName extra in its title and loads the url extra into the
        // X5 view, whose underlying Android WebView records the URL.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, new Intent(app, WebviewActivity.class)
                .putExtra("url", "https://yaoyao.cebbank.com/pay?id=1").putExtra("titleName", "支付详情")).setup().get();
        assertEquals("支付详情", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("https://yaoyao.cebbank.com/pay?id=1",
                shadowOf((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.webView)).getView())
                        .getLastLoadedUrl());
    }
}
