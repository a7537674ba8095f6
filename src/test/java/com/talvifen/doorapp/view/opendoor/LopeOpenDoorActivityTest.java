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
import android.view.View;

import com.google.gson.JsonObject;
import com.talvifen.doorapp.R;
import com.talvifen.stub.device.BleDoorLock;
import com.talvifen.stub.server.PortalApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.List;

/** Phone unlock (plugin action openDoorView): the member's doors come from the server, the Lope SDK opens one in range. */
@RunWith(RobolectricTestRunner.class)
public class LopeOpenDoorActivityTest {
    private Context context;
    private final BleDoorLock lock = new BleDoorLock("C8FD19000009", 4242);

    @Before
    public void setUp() throws Exception {
        context = DoorTests.signedIn();
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the lock's key on the server is the user id the door lets in
        PortalApi.addDevice("D-09", "lope", lock.address, "4242", "2栋单元门");
        PortalApi.account("13800000001").deviceIds.add("D-09");
    }

    private LopeOpenDoorActivity open() {
        // the intent EbeiPlugins' openDoorView starts
        return Robolectric.buildActivity(LopeOpenDoorActivity.class,
                new Intent(context, LopeOpenDoorActivity.class)).setup().get();
    }

    /** The door SDK tests' radio (Robolectric's Bluetooth shadows) with the lock on the air. */
    private AutoCloseable onAir(BleDoorLock door) throws Exception {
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
            LopeOpenDoorActivity activity = open();
            DoorTests.until(40000, () -> !PortalApi.openDoorLogs().isEmpty());

            assertEquals(Integer.valueOf(1), lock.opens.get(4242L));
            assertTrue(toastShown("开门成功"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.door_layout).getVisibility());
            List<JsonObject> logs = PortalApi.openDoorLogs();
            assertEquals(1, logs.size());
            assertEquals("D-09", logs.get(0).get("deviceId").getAsString());
            assertEquals("2栋单元门", logs.get(0).get("address").getAsString());
            assertEquals("1001", logs.get(0).get("memberId").getAsString());
            assertEquals(1, logs.get(0).get("whetherSuccess").getAsInt());
            assertEquals("0", logs.get(0).get("openLog").getAsString());
        }
    }

    @Test
    public void withNoDoorInRangeTheScreenSaysSoAfterTheScanTimeout() throws Exception {
        open();
        DoorTests.until(40000, () -> toastShown("亲,请确认你的蓝牙是否打开,并保持在2米范围内。"));

        assertFalse(toastShown("开门成功"));
        assertTrue(PortalApi.openDoorLogs().isEmpty());
    }
}
