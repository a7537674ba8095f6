package com.talvifen.doorapp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.camera.QPIPicturePreviewActivity;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.Screens;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.PreviewPictureActivity;
import com.talvifen.doorapp.view.WebviewActivity;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.opendoor.LopeOpenDoorActivity;
import com.talvifen.doorapp.view.opendoor.VisitorTrafficActivity;
import com.talvifen.doorapp.view.setting.SettingActivity;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;
import com.polites.android.GestureImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EbeiPluginsTest {

    /**
     * This is the page under test; screens it starts and results it receives are read through its
     * activity.
     */
    private H5Page page;

    @Before
    public void openHome() {
        page = new H5Page();
    }

    private Intent nextStarted() {
        // Takes the next intent that the page's activity started off the queue, so each call sees
        // the one after the last.
        return shadowOf(page.activity).getNextStartedActivity();
    }

    private static String json(String text) {
        // Quotes text as a JSON string literal, so that a JSON object or array can be passed as
        // one string element of the argument array.
        return JSONObject.quote(text);
    }

    private File appFile(String name, byte[] data) throws Exception {
        File file = new File(PublicUtil.getAppFile(page.activity), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private static byte[] jpeg() {
        // A 40 by 30 single-colour bitmap compressed to JPEG at quality 90 gives real picture
        // bytes that can be decoded.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void navigationBarActionsChangeTheTitleBar() throws Exception {
        View titleBar = page.activity.findViewById(R.id.view_title);
        assertTrue(page.exec("setNavigationItemTitle", "[\"访客\"]").startsWith("S01"));
        assertEquals("访客", ((TextView) titleBar.findViewById(R.id.tvTitle)).getText().toString());
        page.exec("setBackButtonHidden", "[true]");
        assertEquals(View.INVISIBLE, titleBar.findViewById(R.id.btnBack).getVisibility());
        // The buttons arrive as one JSON string inside the array; each entry gives a name and the
        // script to run on a click.
        page.exec("setNavigationRightButtons", "[" + json("[{\"name\":\"message\",\"script\":\"openMessages()\"}]") + "]");
        ViewGroup right = (ViewGroup) titleBar.findViewById(R.id.right_layout);
        assertEquals(1, right.getChildCount());
        right.getChildAt(0).performClick();
        // Clicking a right button loads its script into the page's web view as a javascript: URL.
        assertEquals("javascript:openMessages()",
                shadowOf((android.webkit.WebView) page.activity.getWebView().getView()).getLastLoadedUrl());
        page.exec("cleanNavigationRightButton", "[]");
        assertEquals(0, right.getChildCount());
        page.exec("setNavigationBarHidden", "[true]");
        // Hiding the bar makes it GONE, while the hidden back button stays INVISIBLE and keeps its
        // space.
        assertEquals(View.GONE, titleBar.getVisibility());
    }

    @Test
    public void unknownActionSucceedsAndMissingArgumentFails() throws Exception {
        // An action the plugin does not know still answers S01, while showToast without its text
        // argument answers F09.
        assertTrue(page.exec("noSuchAction", "[]").startsWith("S01"));
        assertTrue(page.exec("showToast", "[]").startsWith("F09"));
        assertTrue(page.exec("showToast", "[\"你好\"]").startsWith("S01"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenActionsOpenTheirScreens() throws Exception {
        page.exec("settingView", "[]");
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        page.exec("openDoorView", "[]");
        assertEquals(LopeOpenDoorActivity.class.getName(), nextStarted().getComponent().getClassName());
        page.exec("visitorPassView", "[]");
        assertEquals(VisitorTrafficActivity.class.getName(), nextStarted().getComponent().getClassName());
        // weatherView opens the given URL with the fixed titleName checked below.
        page.exec("weatherView", "[\"https://portal.example/weather.html\"]");
        Intent weather = nextStarted();
        assertEquals("信息资讯", weather.getStringExtra("titleName"));
        // outUrlView picks the screen by URL: this payment URL opens WebviewActivity with a
        // payment title, and any other URL opens a CordovaBaseActivity with isLoadTitle set.
        page.exec("outUrlView", "[\"https://yaoyao.cebbank.com/pay?id=1\"]");
        Intent bank = nextStarted();
        assertEquals(WebviewActivity.class.getName(), bank.getComponent().getClassName());
        assertEquals("支付详情", bank.getStringExtra("titleName"));
        page.exec("outUrlView", "[\"https://portal.example/news.html\"]");
        Intent other = nextStarted();
        assertEquals(CordovaBaseActivity.class.getName(), other.getComponent().getClassName());
        assertTrue(other.getBooleanExtra("isLoadTitle", false));
        page.exec("openCordovaPage", "[" + json("{\"appId\":\"huihaoowner\",\"path\":\"visitor\",\"query\":{\"a\":\"1\"},"
                + "\"startupParams\":{\"from\":\"home\"}}") + "]");
        Intent local = nextStarted();
        assertTrue(local.getStringExtra("url"), local.getStringExtra("url").matches(
                "file://.*/huihaoowner/huihaoowner/index\\.html#/visitor\\?.*indexPage=1.*"));
        assertEquals("home", local.getStringExtra("from"));
        // goBack finishes the page's own activity.
        page.exec("goBack", "[]");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void localUserInfoIsTheLoggedInUserAndNoneAfterALogout() throws Exception {
        // Before any login there is no user to report, so the answer is F09.
        assertTrue(page.exec("getLocalUserInfo", "[]").startsWith("F09"));
        User user = new User();
        user.setUserId("42");
        user.setUserAccount("13800000000");
        user.setToken("tok");
        // as a login does: online, then the member
        SPManager.getInstance(page.activity).put("isLoginOffline", false);
        EbeiApplication.setUser(user);
        String answer = page.exec("getLocalUserInfo", "[]");
        // The payload starts at the first brace; memberId, phoneNumber and access_token come from
        // the user's id, account and token.
        JSONObject info = new JSONObject(answer.substring(answer.indexOf('{')));
        assertEquals("42", info.getString("memberId"));
        assertEquals("13800000000", info.getString("phoneNumber"));
        assertEquals("tok", info.getString("access_token"));

        StandInServer.start();
        // Logout ends up finishing the page, which the wait below uses as its signal; afterwards
        // getLocalUserInfo fails again as it did before the login.
        PublicUtil.doLogout(page.activity);
        Screens.waitFor("logout", page.activity::isFinishing);
        assertTrue(page.exec("getLocalUserInfo", "[]").startsWith("F09"));
    }

    @Test
    public void paramInvalidAlertLogsOutOnOk() throws Exception {
        StandInServer.start();
        // The answer reads S01, then the callback id, EbeiPlugins plus digits, then t or f.
        assertTrue(page.exec("networkStatusFunc", "[]").matches("S01 EbeiPlugins\\d+ [tf]"));
        // The argument -2 leads to the parameter-check message asserted below.
        page.exec("showParamInvalidAlert", "[\"-2\"]");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("参数校验失败，请确认请求来源",
                ((TextView) alert.findViewById(com.talvifen.library.R.id.tv_message)).getText().toString());
        alert.findViewById(com.talvifen.library.R.id.btn_ok).performClick();
        // The login screen is started from the application, not from the page, so the
        // application's queue is polled up to 250 times at 20 ms, about 5 s, idling the main
        // looper each time.
        Intent login = null;
        for (int i = 0; i < 250 && login == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // isLogout is true on the login screen that the OK button opened.
        assertTrue(login.getBooleanExtra("isLogout", false));
    }

    @Test
    public void tokenInvalidAlertIsShown() throws Exception {
        page.exec("showTokenInvalidAlert", "[]");
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(com.talvifen.library.R.id.tv_message);
        // The alert text is the app's login_token_invalid_remind string.
        assertEquals(page.activity.getString(R.string.login_token_invalid_remind), message.getText().toString());
    }

    @Test
    public void shareChecksItsContent() throws Exception {
        // Each share type checks its content first: empty text for a text share, and a missing
        // object for a webpage share; the failure message is part of the answer.
        assertTrue(page.exec("shareByApp", "[\"wechatsession\", \"text\", " + json("{\"text\":\"\"}") + "]")
                .contains("分享内容不能为空"));
        assertTrue(page.exec("shareByApp", "[\"wechatsession\", \"webpage\", \"{}\"]").contains("分享对象不能为空"));
    }

    @Test
    public void currentProjectIsKept() throws Exception {
        page.exec("setCurrentProject", "[" + json("{\"projectId\":\"p7\",\"name\":\"A\"}") + "]");
        // The projectId field of the object is kept in shared preferences under projectId.
        assertEquals("p7", SPManager.getInstance(page.activity).get("projectId", ""));
    }

    @Test
    public void payByAppReportsUnpaid() throws Exception {
        // The chinaums and swiftpass channels both answer without taking any payment and toast an
        // unpaid notice; swiftpass adds its tokenId in brackets.
        assertTrue(page.exec("payByApp", "[\"1\", " + json("{\"appPayRequest\":{}}") + ", \"chinaums\"]").startsWith("S01"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未支付"));
        page.exec("payByApp", "[\"1\", " + json("{\"tokenId\":\"t1\"}") + ", \"swiftpass\"]");
        assertEquals("未支付 (t1)", ShadowToast.getTextOfLatestToast());
        // Pay type 3 answers F09, with a toast saying the payment method is not connected.
        assertTrue(page.exec("payByApp", "[\"3\", \"{}\", \"chinaums\"]").startsWith("F09"));
        assertEquals("支付方式未对接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takePhotoGoesThroughCameraAndPreview() throws Exception {
        // call returns the callback id; the answer arrives only after the camera's result is
        // handed back at the end.
        String callbackId = page.call("takePhoto", "[" + json("{\"enabledcamera\":true,\"mediatype\":1}") + "]");
        shadowOf(Looper.getMainLooper()).idle();
        Intent cameraIntent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // mediatype 1 in the request reaches the camera as the int extra mediaType.
        assertEquals(1, cameraIntent.getIntExtra("mediaType", 0));

        ActivityController<QPIMediaActivity> camera = Robolectric.buildActivity(QPIMediaActivity.class, cameraIntent).setup();
        // The shutter button starts the preview for a result, with the saved picture's path in the
        // extra named bitmap path extra.
        camera.get().findViewById(R.id.start).performClick();
        ShadowActivity.IntentForResult previewRequest = shadowOf(camera.get()).getNextStartedActivityForResult();
        String photo = previewRequest.intent.getStringExtra("bitmap path extra");
        // The camera under test gives no picture bytes: put a real picture where it was saved.
        new FileOutputStream(photo).write(jpeg());

        ActivityController<QPIPicturePreviewActivity> preview =
                Robolectric.buildActivity(QPIPicturePreviewActivity.class, previewRequest.intent).setup();
        // Gives the preview's background work about 1 s, idling the main looper, before the use
        // button is clicked.
        waitForBackground();
        preview.get().findViewById(R.id.view_use).performClick();
        ShadowActivity shadowPreview = shadowOf(preview.get());
        assertEquals(Activity.RESULT_OK, shadowPreview.getResultCode());
        // Robolectric does not pass results between activities built separately, so each result is
        // delivered here: from the preview to the camera, then from the camera to the page.
        shadowOf(camera.get()).receiveResult(previewRequest.intent, Activity.RESULT_OK, shadowPreview.getResultIntent());

        ShadowActivity shadowCamera = shadowOf(camera.get());
        assertTrue(camera.get().isFinishing());
        shadowOf(page.activity).receiveResult(cameraIntent, shadowCamera.getResultCode(), shadowCamera.getResultIntent());
        String answer = page.answer(callbackId);
        JSONObject picture = new JSONArray(answer.substring(answer.indexOf('['))).getJSONObject(0);
        assertEquals("ebeifile://" + new File(photo).getName(), picture.getString("bigimageUrl"));
        assertEquals("1", picture.getString("mediaType"));
        String thumbnail = picture.getString("imageUrl").substring("ebeifile://".length());
        assertTrue(new File(PublicUtil.getAppFile(page.activity), thumbnail).exists());
    }

    @Test
    public void previewFileOpensThePicturePreview() throws Exception {
        File picture = appFile("door.jpg", jpeg());
        assertTrue(page.exec("previewFile", "[\"ebeifile://door.jpg\"]").startsWith("S01"));
        Intent intent = nextStarted();
        assertEquals(PreviewPictureActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the preview from the started intent to check that the pager's first image is the
        // file written above.
        PreviewPictureActivity preview = Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup().get();
        ViewGroup pager = (ViewGroup) preview.findViewById(R.id.viewpager);
        assertEquals(picture.getAbsolutePath(), ((GestureImageView) pager.getChildAt(0)).getImagePath());

        // A file that does not exist gets an answer with a file-not-found message instead of a
        // preview.
        assertTrue(page.exec("previewFile", "[\"ebeifile://missing.jpg\"]").contains("文件不存在"));
    }

    @Test
    public void uploadLocalFileReachesTheServer() throws Exception {
        StandInServer.start();
        appFile("note.txt", "门禁记录".getBytes("UTF-8"));
        String answer = page.exec("uploadLocalFile", "[" + json("{\"fileId\":\"f-1\",\"filePath\":\"ebeifile://note.txt\"}") + "]");
        assertTrue(answer, answer.startsWith("S01"));
        JSONObject result = new JSONObject(answer.substring(answer.indexOf('{')));
        assertEquals("f-1", result.getString("fileId"));
        // PortalApi.uploadedFile gives back the bytes the server received for f-1, which match the
        // file's text.
        assertEquals("门禁记录", new String(PortalApi.uploadedFile("f-1"), "UTF-8"));
        assertTrue(result.getString("fileWebPath").startsWith("https://"));

        // A path that climbs out of the app folder with .. is refused with F09.
        String outside = page.exec("uploadLocalFile", "[" + json("{\"fileId\":\"f-2\",\"filePath\":\"ebeifile://../../shared_prefs/x.xml\"}") + "]");
        assertTrue(outside.startsWith("F09"));
    }

    @Test
    public void fileBase64OnlyInsideTheAppFolder() throws Exception {
        appFile("a.txt", "abc".getBytes("UTF-8"));
        // The payload is the third space-separated part; after its first character is dropped and
        // it is trimmed, it reads YWJj, the Base64 of abc.
        assertEquals("YWJj", page.exec("getFileBase64", "[\"ebeifile://a.txt\"]").split(" ", 3)[2].substring(1).trim());
        assertTrue(page.exec("getFileBase64", "[\"ebeifile://../../a.txt\"]").startsWith("F09"));
    }

    @Test
    public void pageDatabaseKeepsARowThroughTheSQLitePlugin() throws Exception {
        // What SQLitePlugin.js sends for openDatabase({name: "h5.db", androidDatabaseProvider: "system"}) and a transaction.
        String open = page.answer(page.call("SQLitePlugin", "open",
                "[{\"name\":\"h5.db\",\"androidDatabaseProvider\":\"system\",\"androidOldDatabaseImplementation\":1}]"));
        assertTrue(open, open.startsWith("S01"));
        String answer = page.answer(page.call("SQLitePlugin", "backgroundExecuteSqlBatch", "[{\"dbargs\":{\"dbname\":\"h5.db\"},"
                + "\"executes\":[{\"sql\":\"CREATE TABLE note (text)\",\"params\":[]},{\"sql\":\"INSERT INTO note VALUES (?)\","
                + "\"params\":[\"gate\"]},{\"sql\":\"SELECT text FROM note\",\"params\":[]}]}]"));
        // The batch answers every statement, and the SELECT's entry carries the inserted row under
        // rows.
        assertTrue(answer, answer.contains("{\"rows\":[{\"text\":\"gate\"}]}"));
    }

    private static void waitForBackground() throws InterruptedException {
        // Fifty rounds of 20 ms, about 1 s in all, each idling the main looper so posted work can
        // finish.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
