/*
 * Drives the phone-unlock screen under Robolectric against the StandInServer and BleDoorLock
 * locks. Each test starts from DoorTests.signedIn. setUp then grants the Bluetooth and location
 * permissions, switches the adapter on, registers door D-09 for the signed-in member with key
 * 4242, and adds an accelerometer. A test that needs a lock on the air wraps its steps in onAir,
 * and the radio is closed when the try block ends; without it a scan finds nothing.
 * DoorTests.until advances the main looper until the server holds an open log, a toast shows or a
 * view changes, and the assertions then read the lock's open counts and the server's logs.
 */
package com.talvifen.doorapp.view.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.talvifen.doorapp.R;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.device.BleDoorLock;
import com.talvifen.stub.server.PortalApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;

/** Phone unlock (plugin action openDoorView): the member's doors come from the server, the Lope SDK opens one in range. */
@RunWith(RobolectricTestRunner.class)
public class LopeOpenDoorActivityTest {
    private Context context;
    /**
     * Address and key match the D-09 record added in setUp, whose key is "4242", so this lock
     * accepts the member; the refusal tests use the same address with key 777 instead.
     */
    private final BleDoorLock lock = new BleDoorLock("C8FD19000009", 4242);

    @Before
    public void setUp() throws Exception {
        context = DoorTests.signedIn();
        // The scan and connect permissions are granted before any activity is built, so the
        // screen's first attempt can start scanning right away.
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the lock's key on the server is the user id the door lets in
        PortalApi.addDevice("D-09", "lope", lock.address, "4242", "2栋单元门");
        // Without this id in the account's list the server would not hand D-09 to the member, and
        // the screen would treat the lock as a door with no right to it.
        PortalApi.account("13800000001").deviceIds.add("D-09");
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist before the screen starts; the shake in the first test looks
        // it up again through getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private LopeOpenDoorActivity open(Intent intent) {
        // setup() runs create, start and resume, so the first unlock attempt can begin before the
        // test asks for anything.
        return Robolectric.buildActivity(LopeOpenDoorActivity.class, intent).setup().get();
    }

    /** As EbeiPlugins' openDoorView starts it. */
    private LopeOpenDoorActivity open() {
        return open(new Intent(context, LopeOpenDoorActivity.class));
    }

    /** The door SDK tests' radio (Robolectric's Bluetooth shadows) with the lock on the air. */
    private AutoCloseable onAir(BleDoorLock door) throws Exception {
        // The radio class is loaded by name and its constructor made accessible, so it can be
        // built even if it is not public; closing it takes the lock off the air again.
        Constructor<?> radio = Class.forName("com.welvetec.opendoor.BleRadio").getDeclaredConstructor(BleDoorLock.class);
        radio.setAccessible(true);
        return (AutoCloseable) radio.newInstance(door);
    }

    private static boolean toastShown(String text) {
        return ShadowToast.showedToast(text);
    }

    @Test
    public void aDoorInRangeOpensAndItsLogReachesTheServer() throws Exception {
        try (AutoCloseable radio = onAir(lock)) {
            // Started with the intent the H5 plugin action produces, so the test covers the path
            // from the web page as well as the screen.
            LopeOpenDoorActivity activity = open(DoorTests.pluginStarts("openDoorView"));
            // Up to 40000 ms of looper clock in 40 ms steps, which is at most 1000 polls before
            // DoorTests.until fails the test.
            DoorTests.until(40000, () -> !PortalApi.openDoorLogs().isEmpty());

            // opens is keyed by the lock's key as a Long, so 4242L counts the opens made with the
            // key the server gave.
            assertEquals(Integer.valueOf(1), lock.opens.get(4242L));
            assertTrue(toastShown("开门成功"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.door_layout).getVisibility());
            List<JsonObject> logs = PortalApi.openDoorLogs();
            assertEquals(1, logs.size());
            assertEquals("D-09", logs.get(0).get("deviceId").getAsString());
            assertEquals("2栋单元门", logs.get(0).get("address").getAsString());
            assertEquals("1001", logs.get(0).get("memberId").getAsString());
            assertEquals(1, logs.get(0).get("whetherSuccess").getAsInt());
            // openLog is "0" for this success, while the refused key in a later test logs "114".
            assertEquals("0", logs.get(0).get("openLog").getAsString());

            // a shake starts the next attempt, which opens the matched lock again without a scan
            SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // A reading of 25 on x next to gravity's 9.8 on z gives a strong sideways jolt that
            // the screen's shake listener can take as a shake.
            SensorEvent shake = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    new float[]{25f, 0f, 9.8f}).build();
            shadowOf(sensors).sendSensorEventToListeners(shake);
            // A second log appears only once the new attempt has opened the lock again, which the
            // count of 2 on the next line confirms.
            DoorTests.until(40000, () -> PortalApi.openDoorLogs().size() == 2);
            assertEquals(Integer.valueOf(2), lock.opens.get(4242L));
        }
    }

    @Test
    public void theUpdateButtonKeepsTheServersDoorsAndShowsTheMembersDoorCode() throws Exception {
        LopeOpenDoorActivity activity = open();
        // The update button is pressed only after code_layout is visible, once the screen has
        // finished loading the doors.
        DoorTests.until(40000, () -> activity.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btnUpdateInfo).performClick();
        // Both the success toast and the code dialog must appear; waiting on just one of them
        // could leave the other assertions racing the screen.
        DoorTests.until(40000, () -> toastShown("更新成功") && ShadowAlertDialog.getLatestAlertDialog() != null);
        // doorDevicesInfo holds the doors as JSON, so the id is matched with its quotes to avoid a
        // partial hit.
        assertTrue(SPManager.getInstance(context).get("doorDevicesInfo", "").contains("\"D-09\""));
        AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(code.isShowing());
        assertTrue(code.findViewById(R.id.code_img_id) instanceof ImageView);
    }

    @Test
    public void withBluetoothOffATapAsksToTurnItOn() throws Exception {
        // Bluetooth is turned off before the screen opens, so the tap meets a disabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LopeOpenDoorActivity activity = open();
        activity.findViewById(R.id.iv_open_door_icon).performClick();
        // Runs the posted work that shows the dialog fragment; without it the fragment lookup on
        // the next line would return null.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CommonAlertDialogFragment");
        ask.getDialog().findViewById(com.talvifen.library.R.id.btn_ok).performClick();
        // Pressing OK must lead to the system's request to enable Bluetooth, seen as the next
        // activity the screen starts.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aDoorThatRefusesTheKeyIsReportedAndLoggedAsAFailure() throws Exception {
        try (AutoCloseable radio = onAir(new BleDoorLock("C8FD19000009", 777))) {
            open();
            // Key 777 differs from the server's 4242 for this address, so the lock refuses and a
            // failure log is sent.
            DoorTests.until(40000, () -> !PortalApi.openDoorLogs().isEmpty());

            assertTrue(toastShown("开门失败"));
            JsonObject log = PortalApi.openDoorLogs().get(0);
            assertEquals("D-09", log.get("deviceId").getAsString());
            assertEquals(0, log.get("whetherSuccess").getAsInt());
            // 114 is the failure code reported for the refused key and stored as the log's
            // openLog.
            assertEquals("114", log.get("openLog").getAsString());
        }
    }

    @Test
    public void aLaterScanThatFindsOnlyAnotherDoorSaysTheMemberHasNoRightToIt() throws Exception {
        // Declared outside the first try so the same screen can be tapped after the refusing lock
        // is off the air.
        LopeOpenDoorActivity activity;
        try (AutoCloseable radio = onAir(new BleDoorLock("C8FD19000009", 777))) {
            activity = open();
            DoorTests.until(40000, () -> !PortalApi.openDoorLogs().isEmpty());
        }
        // the refused door is gone; the next tap's scan finds a door the member has not been given
        try (AutoCloseable radio = onAir(new BleDoorLock("C8FD190000AA", 4242))) {
            // C8FD190000AA is not among the member's doors on the server, so the scan finds a lock
            // the member has no right to.
            activity.findViewById(R.id.iv_open_door_icon).performClick();
            DoorTests.until(40000, () -> toastShown("亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。"));
        }
    }

    @Test
    public void leavingTheScreenDuringAnAttemptEndsIt() throws Exception {
        // The controller is kept so the test can drive the lifecycle itself instead of taking only
        // the built activity.
        ActivityController<LopeOpenDoorActivity> screen = Robolectric.buildActivity(LopeOpenDoorActivity.class,
                new Intent(context, LopeOpenDoorActivity.class)).setup();
        DoorTests.until(40000, () -> screen.get().findViewById(R.id.door_layout).getVisibility() == View.VISIBLE);
        // Ends the screen while the first attempt's scan is still running.
        screen.pause().stop().destroy();
        // Runs 300 steps of 40 ms, covering 12000 ms of clock, without failing, since the check is
        // for something that must not happen.
        for (int t = 0; t < 12000; t += 40) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        // The out-of-range toast would only show if the scan outlived the destroyed screen and
        // timed out.
        assertFalse(toastShown("亲,请确认你的蓝牙是否打开,并保持在2米范围内。"));
    }

    @Test
    public void withNoDoorInRangeTheScreenSaysSoAfterTheScanTimeout() throws Exception {
        // No onAir here, so the scan can find no lock and must run into its timeout.
        open();
        DoorTests.until(40000, () -> toastShown("亲,请确认你的蓝牙是否打开,并保持在2米范围内。"));

        assertFalse(toastShown("开门成功"));
        // With no door reached, the server must hold no open logs.
        assertTrue(PortalApi.openDoorLogs().isEmpty());
    }
}
