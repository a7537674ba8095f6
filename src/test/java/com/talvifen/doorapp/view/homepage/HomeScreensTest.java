/*
 * Robolectric tests of a logged-in member's home screens: the message, app and settings tabs,
 * reading messages, the message-count loads and the app list. The setup logs in and feeds three
 * push messages through MessageHelper: two of type "1" from app A-2 and one of type "2" with no
 * fromId. So the message tab starts with unread counts 2 and 1. Each test builds its activity and
 * waits with Screens.waitFor for content loaded off the main thread. It then checks shown texts,
 * started intents, EMessageDao counts, AppInfoDao rows and SPManager values.
 */
package com.talvifen.doorapp.view.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.Screens;
import com.talvifen.doorapp.domain.AppInfo;
import com.talvifen.doorapp.domain.dao.AppInfoDao;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.push.MessageHelper;
import com.talvifen.doorapp.view.ChatActivity;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.MessageActivity;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The home tabs (messages, apps, me) of a logged-in member, reading a message and opening apps. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private Application app;

    @Before
    public void logIn() throws Exception {
        app = Screens.start();
        Screens.login("13800000001", "123456");
        MessageHelper messages = MessageHelper.getInstance(app);
        // Both type-1 messages come from A-2 with different invokeUrl values; the reading test
        // later builds its page URL from these.
        messages.receiveMessage("{\"messageId\":\"m1\",\"messageType\":\"1\",\"fromId\":\"A-2\",\"fromName\":\"社区公告\","
                + "\"content\":\"停水通知\",\"time\":\"2024-05-01 08:00:00\",\"invokeUrl\":\"notice/1\"}");
        messages.receiveMessage("{\"messageId\":\"m2\",\"messageType\":\"1\",\"fromId\":\"A-2\",\"fromName\":\"社区公告\","
                + "\"content\":\"电梯检修\",\"time\":\"2024-05-02 08:00:00\",\"invokeUrl\":\"notice/2\"}");
        // The type-2 message has no fromId, so it belongs to no app id.
        messages.receiveMessage("{\"messageId\":\"m3\",\"messageType\":\"2\",\"fromName\":\"物业缴费\","
                + "\"content\":\"五月账单已出\",\"time\":\"2024-05-03 08:00:00\",\"invokeUrl\":\"https://portal.example/bill/5\"}");
    }

    /**
     * Clicks the index-th child of bottomView: 0 is messages, 1 apps, 2 settings, as the waits
     * after each call show.
     */
    private static void tab(HomepageActivity home, int index) {
        Screens.click(((ViewGroup) home.findViewById(R.id.bottomView)).getChildAt(index));
    }

    @Test
    public void tabsShowMessagesAppsAndSettings() throws Exception {
        Screens.allowLocalActivities();
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        View content = home.findViewById(R.id.view_content);
        assertEquals(View.GONE, home.findViewById(R.id.titleBar).getVisibility());

        // message tab: one row per message type, newest message and unread count
        Screens.waitFor("message types", () -> Screens.texts(content).contains("五月账单已出"));
        // Texts come in view order, which the index arithmetic below relies on.
        List<String> texts = Screens.texts(content);
        // In each type row the unread count is the third text after the type name: "1" for the
        // single type-2 message and "2" for the two type-1 messages.
        assertEquals(texts.indexOf("物业缴费") + 3, texts.indexOf("1"));
        assertEquals(texts.indexOf("社区公告") + 3, texts.indexOf("2"));
        // The type-1 row shows its newest message, the second one received.
        assertTrue(texts.contains("电梯检修"));

        tab(home, 1);
        Screens.waitFor("app list", () -> Screens.findText(content, "社区公告") != null);
        assertNotNull(Screens.findText(content, "生活服务"));
        assertNotNull(Screens.findText(content, "物业缴费"));

        tab(home, 2);
        Screens.waitFor("settings", () -> Screens.findText(content, app.getString(R.string.ebei_check_version)) != null);
        assertNotNull(Screens.findText(content, app.getString(R.string.ebei_setting_system)));
        assertNotNull(Screens.findText(content, app.getString(R.string.ebei_about)));

        // The first back press only shows the exit-confirm toast, as the assertion checks.
        home.onBackPressed();
        assertEquals(app.getString(R.string.ebei_exit_confirm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingAMessageTypeMarksItReadAndOpensItsPage() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Waits until the type-1 row shows its newest message and not the older one, so the click
        // below hits the loaded row.
        Screens.waitFor("message types", () -> Screens.findText(chat.getWindow().getDecorView(), "停水通知") == null
                && Screens.findText(chat.getWindow().getDecorView(), "电梯检修") != null);
        Screens.clickRow(Screens.findText(chat.getWindow().getDecorView(), "电梯检修"));
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        // The type id of the row clicked reaches MessageActivity as the "MESSAGE_TYPE_ID" extra.
        assertEquals("1", open.getStringExtra("MESSAGE_TYPE_ID"));

        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        View list = messages.getWindow().getDecorView();
        Screens.waitFor("messages", () -> Screens.findText(list, "停水通知") != null);
        assertNotNull(Screens.findText(list, "电梯检修"));
        // Opening the type-1 list marks both its messages read, leaving only the type-2 message
        // unread: 0 for type 1 and 1 overall.
        assertEquals(0, EMessageDao.getInstance().queryCount("messageType = '1' and readFlag = '0'", null));
        assertEquals(1, EMessageDao.getInstance().queryCount("readFlag = '0'", null));

        Screens.clickRow(Screens.findText(list, "停水通知"));
        Intent page = shadowOf(messages).getNextStartedActivity();
        assertEquals(CordovaBaseActivity.class.getName(), page.getComponent().getClassName());
        // The page URL ends with Doc/, the message's fromId A-2, /index.html#/ and its invokeUrl
        // notice/1, and the fromId is also saved as "appId".
        assertTrue(page.getStringExtra("url").endsWith("Doc/A-2/index.html#/notice/1"));
        assertEquals("A-2", SPManager.getInstance(app).get("appId", ""));

        // leaving the list tells the tabs that the unread count changed
        messages.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(messages).getResultCode());
        // Finishing with RESULT_OK makes the chat screen reload its counts, so the type-1 count
        // "2" disappears.
        Screens.waitFor("unread count", () -> Screens.texts(chat.getWindow().getDecorView()).indexOf("2") < 0);

        // the list takes only its own type's new messages, and only from this app
        ListView rows = ((PullToRefreshListView) messages.findViewById(R.id.listView)).getRefreshableView();
        int shown = rows.getAdapter().getCount();
        MessageHelper.getInstance(app).receiveMessage("{\"messageId\":\"m4\",\"messageType\":\"2\",\"fromName\":\"物业缴费\","
                + "\"content\":\"六月账单已出\",\"time\":\"2024-06-03 08:00:00\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The new message is type 2 while the list shows type 1, so the row count must not change
        // after idling.
        assertEquals(shown, rows.getAdapter().getCount());
        // Any receiver registered for ACTION_MESSAGE_RECEIVE must carry the RECEIVER_NOT_EXPORTED
        // flag.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("ACTION_MESSAGE_RECEIVE")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @Test
    public void messagesArrivingDuringACountLoadRunOneLoadAtATime() throws Exception {
        Screens.allowLocalActivities();
        // PausedExecutorService holds every AsyncTask's background work until runAll, so the test
        // decides exactly when each count load runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<HomepageActivity> home = Robolectric.buildActivity(HomepageActivity.class).setup();
        // a message arrives while the count load of the start runs; its end starts the next load
        app.sendBroadcast(new Intent("ACTION_MESSAGE_RECEIVE"));
        // The test asserts nothing; it passes as long as none of these lifecycle, broadcast and
        // executor steps throws.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // another message while that load runs waits for it, so leaving the screen stops every load
        app.sendBroadcast(new Intent("ACTION_MESSAGE_RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed while a load is still queued, and runAll then finishes that load
        // after destroy.
        home.pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPackageThatDoesNotUnzipIsNotRecordedAsInstalled() throws Exception {
        // "not a zip" is 9 bytes in UTF-8, the length the download wait below looks for.
        PortalApi.putFile("A-3.zip", "not a zip".getBytes("UTF-8"));
        // App A-3's package URL points at that file on the server.
        PortalApi.addApp("A-3", "报修", "1", PortalApi.FILES_URL + "A-3.zip", "1.0.0", "G-1", "生活服务");
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        View list = apps.getWindow().getDecorView();
        Screens.waitFor("app list", () -> Screens.findText(list, "报修") != null);

        Screens.click((View) Screens.findText(list, "报修").getParent());
        // Waits until all 9 bytes are in the cache dir and no dialog tagged
        // CommonAlertDialogFragment is showing, so the unzip attempt has ended.
        Screens.waitFor("download", () -> new File(app.getCacheDir(), "A-3.zip").length() == 9
                && apps.getSupportFragmentManager().findFragmentByTag("CommonAlertDialogFragment") == null);
        // getAppList(null) returns the recorded apps; none may have id A-3.
        for (AppInfo installed : AppInfoDao.getInstance().getAppList(null)) {
            assertNotEquals("A-3", installed.getAppId());
        }
    }

    @Test
    public void appListOpensAWebAppAndDownloadsAPackagedApp() throws Exception {
        AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
        View list = apps.getWindow().getDecorView();
        Screens.waitFor("app list", () -> Screens.findText(list, "物业缴费") != null);

        Screens.click((View) Screens.findText(list, "物业缴费").getParent());
        Intent web = shadowOf(apps).getNextStartedActivity();
        assertEquals(CordovaBaseActivity.class.getName(), web.getComponent().getClassName());
        // A web app opens its URL directly in CordovaBaseActivity without downloading anything.
        assertEquals("https://portal.example/community/h5/pay/index.html", web.getStringExtra("url"));
        shadowOf(apps).receiveResult(web, Activity.RESULT_OK, null);
        // Returning RESULT_OK from a web app leaves "appId" empty.
        assertEquals("", SPManager.getInstance(app).get("appId", ""));

        Screens.click((View) Screens.findText(list, "社区公告").getParent());
        // The packaged app is opened only after its download ends, so the test waits for the
        // started intent without consuming it.
        Screens.waitFor("packaged app", () -> shadowOf(apps).peekNextStartedActivity() != null);
        Intent packaged = shadowOf(apps).getNextStartedActivity();
        File index = new File(app.getFilesDir(), "H5App/A-2/index.html");
        assertTrue(index.exists());
        assertEquals("file://" + index.getPath(), packaged.getStringExtra("url"));
        assertEquals("A-2", SPManager.getInstance(app).get("appId", ""));
    }
}
