package com.talvifen.doorapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.talvifen.doorapp.FreshProcess;
import com.talvifen.doorapp.push.xiaomi.PushUtils;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.homepage.HomepageActivity;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;
import com.google.gson.JsonObject;
import com.huawei.android.pushagent.PushReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    private Context context;
    private Activity activity;
    private String manufacturer;

    @Before
    public void setUp() throws Exception {
        // The real value is saved because the Huawei test overwrites this static field, which
        // outlives a single test.
        manufacturer = Build.MANUFACTURER;
        FreshProcess.reset();
        StandInServer.start();
        PortalApi.reset();
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The user is marked as logged in online as user 1001, which is the userid each binding is
        // expected to carry.
        SPManager.getInstance(context).put("isLoginOffline", false);
        SPManager.getInstance(context).put("userId", "1001");
        // as the system does for the receivers the manifest declares for the push SDKs' actions
        for (String action : new String[]{PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushReceiver.ACTION_TOKEN,
                PushReceiver.ACTION_PUSH_MESSAGE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            // Each matching receiver class is created through its no-argument constructor and
            // registered only for the action it was found under; a class matched by several
            // actions gets one instance per action.
            for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                context.registerReceiver((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance(),
                        new IntentFilter(action));
            }
        }
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /** Delivers the push SDK's broadcast, then waits for the bind call to reach the stand-in server. */
    private JsonObject bindingFor(String platform) throws InterruptedException {
        // Runs the work startPushService queued, so channel_id and channel_style are stored before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = SPManager.getInstance(context).get("channel_id", "");
        assertEquals(platform, SPManager.getInstance(context).get("channel_style", ""));
        JsonObject binding = null;
        // The loop polls up to 500 times at 10 ms, about five seconds; with an empty token it
        // never asks the server, so binding stays null and the assertion fails.
        for (int i = 0; i < 500 && binding == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            binding = token.isEmpty() ? null : PortalApi.pushBinding(token);
        }
        assertNotNull("bind call for " + platform, binding);
        return binding;
    }

    @Test
    public void xiaomiRegistrationStoresTheIdAndBindsItToTheUserThenLogoutUnbinds() throws Exception {
        // With MANUFACTURER left at its default, the registration that gets stored is the xiaomi
        // one, as bindingFor asserts.
        PushUtils.startPushService(activity);
        JsonObject binding = bindingFor("xiaomi");
        assertEquals("xiaomi", binding.get("platform").getAsString());
        assertEquals("1001", binding.get("userid").getAsString());
        assertEquals("1", binding.get("bind").getAsString());

        // State "1" ends with the binding's bind flag at "0" on the server, which is what the loop
        // below waits for.
        PushUtils.sendMyStateUrl(context, "1");
        String token = SPManager.getInstance(context).get("channel_id", "");
        // Polls while the flag still reads "1", for at most about five seconds, before the final
        // check.
        for (int i = 0; i < 500 && "1".equals(PortalApi.pushBinding(token).get("bind").getAsString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0", PortalApi.pushBinding(token).get("bind").getAsString());
    }

    @Test
    public void huaweiTokenIsStoredAndBoundOnAHuaweiDevice() throws Exception {
        // The device now reports HUAWEI, so startPushService takes the Huawei path; tearDown puts
        // the old value back.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        PushUtils.startPushService(activity);
        JsonObject binding = bindingFor("huawei");
        assertEquals("huawei", binding.get("platform").getAsString());
        assertEquals("1", binding.get("bind").getAsString());
    }

    @Test
    public void huaweiMessageInTheBackgroundIsNotifiedWithItsOwnTitleAndCanBeCleared() {
        // With the app marked as not in the foreground, the message is expected to produce a
        // system notification.
        SPManager.getInstance(context).put("isAPPForeground", false);
        // The payload is split at "@ebei@": the part before it becomes the title and the part
        // after it the text, as the assertions show.
        context.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushReceiver.KEY_MSG_DATA, "门禁通知@ebei@访客已到达".getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("门禁通知", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("访客已到达", notification.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag is clear, so the user can dismiss the notification.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void tappingAXiaomiNotificationOpensTheHomepageInANewTask() {
        // KEY_CLICKED set to true delivers the message as a tap on its notification rather than as
        // a new arrival.
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.KEY_MESSAGE, new MiPushMessage("门禁通知", "", "访客已到达"))
                .putExtra(PushMessageReceiver.KEY_CLICKED, true));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomepageActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required by Android when an activity is started from a non-activity context
        // such as a receiver.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
