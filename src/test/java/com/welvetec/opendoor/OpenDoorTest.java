package com.welvetec.opendoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.talvifen.stub.device.BleDoorLock;
import com.talvifen.stub.device.WifiDoor;
import com.talvifen.stub.server.BrakeApi;
import com.talvifen.stub.server.StandInServer;
import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.opendoor.config.ConfigStore;
import com.welvetec.opendoor.core.AppLooper;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.callback.IStandaloneCardCallback;
import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.opendoor.impl.OpenDoorCallBackImpl;
import com.welvetec.opendoor.v4.StandaloneCardBundle;
import com.welvetec.opendoor.wifi.WifiConnector;
import com.welvetec.opendoor.wifi.WifiUdpSender;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.firmware.BrakeFirmwareManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Door SDK opening side through OpenDoorManager: BLE lock on Robolectric's radio, Wi-Fi door on UDP loopback. */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    /**
     * The Robolectric application, set in setUp before every test and passed to each
     * OpenDoorManager and to every system-service lookup here.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Called before every test, so the server is asked to start once per test rather than once
        // per class.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Declares BLE on the shadow package manager, so feature queries report it as present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the phone opens over a GATT connection (pass type "7"), where the lock answers
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network as the active one for every test; the Wi-Fi test adds a
        // separate TYPE_WIFI entry on top of it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The caller's callback: each result is queued. */
    static final class Results extends OpenDoorCallBackImpl {
        /**
         * Success enqueues the string "OK" and failure enqueues the boxed errCode, so a test
         * compares the first item with either "OK" or an Integer code; the mac and data arguments
         * are ignored.
         */
        final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void onOpenDoorSuc(String mac, byte[] data) {
            queue.add("OK");
        }

        @Override
        public void onOpenDoorFail(String mac, int errCode, String reason) {
            queue.add(errCode);
        }

        /**
         * Runs up to 300 rounds, each stepping the main looper 50 ms of Robolectric time and then
         * waiting up to 50 ms of real time. That is about 15 s on both clocks before it fails. It
         * returns only the first result queued, and later ones stay in the queue.
         */
        Object next() throws Exception {
            for (int i = 0; i < 300; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Object result = queue.poll(50, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            throw new AssertionError("no result");
        }
    }

    /**
     * Checks the condition after each 50 ms looper step and then sleeps 50 ms of real time, giving
     * up after 300 rounds, so roughly 15 s on each clock.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The open-door throttle is 3 s for the whole process. */
    static void nextAttempt() throws Exception {
        // Sleeps on the wall clock rather than idling the looper; 3100 ms clears the 3 s throttle
        // by 100 ms.
        Thread.sleep(3100);
    }

    /** The pass log the server got for this door (or user id) and pass type. */
    static JsonObject passLog(String macOrUser, String passType) {
        // Walks passLogs under the BrakeApi.class monitor and returns the first log in list order
        // whose mac or app_user_id equals the argument and whose pass_type matches; if none does,
        // it returns null.
        synchronized (BrakeApi.class) {
            for (JsonObject log : BrakeApi.passLogs) {
                if ((macOrUser.equals(log.get("mac").getAsString()) || macOrUser.equals(log.get("app_user_id").getAsString()))
                        && passType.equals(log.get("pass_type").getAsString())) {
                    return log;
                }
            }
        }
        return null;
    }

    /** The SDK started for a user, with the user's doors synced from the server. */
    private OpenDoorManager manager(final String user, final String mac, boolean onlyWifi) throws Exception {
        // Builds the manager with the onlyWifi flag, calls init with a null first argument and the
        // user, and then starts the server sync. The helper returns only after the sync has stored
        // data.
        OpenDoorManager manager = new OpenDoorManager(app, onlyWifi);
        manager.init(null, user);
        manager.syncDeviceFromServer();
        // Both parts must hold: the door is stored for this user, and ConfigStore holds a non-zero
        // long under the bare user id.
        await(() -> DeviceInfoDao.getInstance().findDevice(user, mac) != null && ConfigStore.getInstance().getLong(user) != 0);
        // synced just now: an open does not start another sync that rewrites the door list while it reads it
        ConfigStore.getInstance().putLong("last_sync_time_" + user, System.currentTimeMillis());
        return manager;
    }

    /** Lets the phone's events and timers run for a while (Robolectric's clock moves only when told). */
    static <T> T poll(LinkedBlockingQueue<T> queue) throws Exception {
        // Works like Results.next for any queue, but with 500 rounds of 50 ms looper steps and 50
        // ms waits, so about 25 s on each clock.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T item = queue.poll(50, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("nothing came");
    }

    @Test
    public void bleOpenDoorOpensForPermittedUserAndIsRefusedForAnother() throws Exception {
        // Both users are granted the same door, but the lock is built knowing only u-ble's app
        // user id, so only that user's open is carried out.
        BrakeApi.grantDoor("u-ble", "C0FFEE000001", "V2.0.1", "gd", "sz", "a");
        BrakeApi.grantDoor("u-ble-other", "C0FFEE000001", "V2.0.1", "gd", "sz", "a");
        BleDoorLock lock = new BleDoorLock("C0FFEE000001", BrakeApi.appUserId("u-ble"));
        try (BleRadio radio = new BleRadio(lock)) {
            // Waits out the throttle first, in case an earlier test in the same process opened a
            // door less than 3 s ago.
            nextAttempt();
            Results results = new Results();
            manager("u-ble", "C0FFEE000001", false).openDoor("", results);
            assertEquals("OK", results.next());
            // lock.opens counts opens per app user id: one for u-ble after this attempt.
            assertEquals(Integer.valueOf(1), lock.opens.get(BrakeApi.appUserId("u-ble")));
            // the lock's pass record reaches the server with the result code of its marker record
            await(() -> passLog("C0FFEE000001", "10") != null);
            assertEquals(113, passLog("C0FFEE000001", "10").get("pass_result_code").getAsInt());
            // the lock reported its firmware version
            await(() -> "V2.0.1".equals(BrakeApi.firmwareVersions.get("C0FFEE000001")));

            nextAttempt();
            results = new Results();
            manager("u-ble-other", "C0FFEE000001", false).openDoor("", results);
            // The refused user gets ERROR_BLE_OPEN_DOOR_TIMEOUT, and lock.opens still has its
            // single key. The failure then reaches the server as pass type "0", carrying the
            // refused user's app id.
            assertEquals(QDAccessResult.ERROR_BLE_OPEN_DOOR_TIMEOUT.getErrCode(), results.next());
            assertEquals(1, lock.opens.size());
            await(() -> passLog("C0FFEE000001", "0") != null);
            assertEquals(String.valueOf(BrakeApi.appUserId("u-ble-other")), passLog("C0FFEE000001", "0").get("app_user_id").getAsString());
        }
    }

    @Test
    public void bleOpenDoorUpgradesTheLocksFirmware() throws Exception {
        // Random seeded with 7 gives the same 700 bytes on every run. The door's three trailing
        // grant arguments join as gd+sz+fw, the project name published here with version code 210.
        byte[] image = new byte[700];
        new Random(7).nextBytes(image);
        BrakeApi.publishFirmware("gdszfw", 210, "V2.1.0", image, BrakeApi.md5(image));
        BrakeApi.grantDoor("u-upgrade", "C0FFEE000006", "V2.0.1", "gd", "sz", "fw");
        BleDoorLock lock = new BleDoorLock("C0FFEE000006", BrakeApi.appUserId("u-upgrade"));
        // a new process: the firmware list is fetched once per process
        AppContextHolder.appContext = app;
        // Replaces the INSTANCE field of the nested ManagerHolder with a newly constructed
        // BrakeFirmwareManager, so getInstance starts with no firmware list and fetches it again.
        // AppContextHolder.appContext is set just before this.
        ReflectionHelpers.setStaticField(Class.forName(BrakeFirmwareManager.class.getName() + "$ManagerHolder"), "INSTANCE",
                ReflectionHelpers.callConstructor(BrakeFirmwareManager.class));
        try (BleRadio radio = new BleRadio(lock)) {
            OpenDoorManager manager = manager("u-upgrade", "C0FFEE000006", false);
            // Waits until a lock at version code 201, below the published 210, is offered the new
            // firmware.
            await(() -> BrakeFirmwareManager.getInstance().getNewVersion("u-upgrade", "C0FFEE000006", 201) != null);
            // each open the lock's state report lets the SDK send the descriptor or the next file frames
            for (int i = 0; i < 6 && !"V2.1.0".equals(DeviceInfoDao.getInstance().getVersion("u-upgrade", "C0FFEE000006")); i++) {
                nextAttempt();
                Results results = new Results();
                manager.openDoor("", results);
                results.next();
            }
            // The lock ends up with byte-for-byte the published image and version code 210. Both
            // the server and DeviceInfoDao then record V2.1.0.
            assertArrayEquals(image, lock.firmware);
            assertEquals(210, lock.versionCode);
            await(() -> "V2.1.0".equals(BrakeApi.firmwareVersions.get("C0FFEE000006")));
            assertEquals("V2.1.0", DeviceInfoDao.getInstance().getVersion("u-upgrade", "C0FFEE000006"));
        }
    }

    @Test
    public void bleOpenDoorTimesOutWhenNoDoorAnswers() throws Exception {
        // No BleRadio or lock is created, so the scan finds nothing and the open fails with
        // ERROR_NO_FIND_DEVICE.
        BrakeApi.grantDoor("u-none", "C0FFEE000002", "V2.0.1", "gd", "sz", "a");
        nextAttempt();
        Results results = new Results();
        manager("u-none", "C0FFEE000002", false).openDoor("", results);
        assertEquals(QDAccessResult.ERROR_NO_FIND_DEVICE.getErrCode(), results.next());
        // no door answered, so the failure log names none
        final String user = String.valueOf(BrakeApi.appUserId("u-none"));
        // With no door found, the failure log is matched through its app_user_id rather than a
        // mac.
        await(() -> passLog(user, "0") != null);
        assertEquals(QDAccessResult.ERROR_NO_FIND_DEVICE.getErrCode(), passLog(user, "0").get("pass_result_code").getAsInt());
    }

    @Test
    public void cardsAreReadAndWritten() throws Exception {
        BrakeApi.grantDoor("u-card2", "C0FFEE000003", "V2.0.1", "gd", "sz", "a");
        // The lock is built without a user id, and CARD01 sits on its reader for the read and the
        // write.
        BleDoorLock lock = new BleDoorLock("C0FFEE000003");
        lock.cardOnReader = "CARD01";
        try (BleRadio radio = new BleRadio(lock)) {
            OpenDoorManager manager = manager("u-card2", "C0FFEE000003", false);
            final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
            // The read gets a 5000 ms timeout. onRequestReadCard must come first, and then the
            // result, whose string form is "OK", followed by the card uuid.
            manager.readCard(5000, new IReadCardCallback() {
                @Override
                public void onRequestReadCard() {
                    events.add("ready");
                }

                @Override
                public void onReadCardResult(QDAccessResult result, String uuid) {
                    events.add(result + " " + uuid);
                }
            });
            assertEquals("ready", poll(events));
            assertEquals("OK CARD01", poll(events));

            HashMap<String, String> cards = new HashMap<>();
            cards.put("CARD01", "ROOM-301");
            IWriteCardCallback written = new IWriteCardCallback() {
                @Override
                public void onRequestReadCard() {
                    events.add("ready");
                }

                @Override
                public void onWriteCardAck(QDAccessResult result, String reason) {
                    events.add(result + " " + reason);
                }
            };
            // the write comes a few seconds later: the read's safety release, due 10 s after the read began, does not end it;
            // the SDK's looper is held while the clock steps past that instant, so the write's flow then runs in real time
            ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
            // The 7 s step plus the 3 s step, added to the time the polls already used, carry the
            // main clock past the 10 s mark. AppLooper is paused across both the writeCard call
            // and the second step.
            shadowOf(AppLooper.getLooper()).pause();
            manager.writeCard(cards, 3000, written);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            shadowOf(AppLooper.getLooper()).unPause();
            assertEquals("ready", poll(events));
            assertEquals("OK CARD01", poll(events));
            // writtenCards maps each card uuid to the value written, here ROOM-301 from the map
            // handed to writeCard.
            assertEquals("ROOM-301", lock.writtenCards.get("CARD01"));
        }
    }

    @Test
    public void standaloneCardsAreAddedAndDeleted() throws Exception {
        BleDoorLock lock = new BleDoorLock("C0FFEE000004");
        try (BleRadio radio = new BleRadio(lock)) {
            // No door is granted and nothing is synced. The bundle's mac alone points the SDK at
            // the lock, and init is given only a user id.
            OpenDoorManager manager = new OpenDoorManager(app);
            manager.init(null, "u-standalone");
            final LinkedBlockingQueue<String> acks = new LinkedBlockingQueue<>();
            IStandaloneCardCallback callback = new IStandaloneCardCallback() {
                @Override
                public void onHandleCardAck(int operation, QDAccessResult result, long cardNo) {
                    acks.add(operation + " " + result + " " + cardNo);
                }
            };
            // Operation 2 adds card 12345678, with end time 1900000000, floors 3 and 5 and a 5000
            // ms timeout. The ack echoes the card number.
            manager.executeStandaloneCard(new StandaloneCardBundle.StandaloneCardBundleBuilder().setOperation(2)
                    .setMac("C0FFEE000004").setCardNos(Arrays.asList(12345678L)).setEndTime(1900000000L)
                    .setFloors(Arrays.asList(3, 5)).setTimeout(5000).build(), callback);
            assertEquals("2 OK 12345678", poll(acks));
            assertTrue(lock.standaloneCards.contains(12345678L));

            manager.executeStandaloneCard(new StandaloneCardBundle.StandaloneCardBundleBuilder().setOperation(3)
                    .setMac("C0FFEE000004").setCardNos(Arrays.asList(12345678L)).setTimeout(5000).build(), callback);
            // The delete ack reports card number 0, unlike the add ack.
            assertEquals("3 OK 0", poll(acks));
            assertTrue(lock.standaloneCards.isEmpty());
            // the card is gone: the lock answers a second deletion with a failure
            manager.executeStandaloneCard(new StandaloneCardBundle.StandaloneCardBundleBuilder().setOperation(3)
                    .setMac("C0FFEE000004").setCardNos(Arrays.asList(12345678L)).setTimeout(5000).build(), callback);
            assertEquals("3 DELETE_CARD_FAIL 0", poll(acks));
        }
    }

    @Test
    public void wifiOpenDoorOverLoopback() throws Exception {
        BrakeApi.grantDoor("u-wifi", "C0FFEE000005", "V2.0.1", "gd", "sz", "a");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The scan result's SSID is QD_ followed by the door's mac. Setting it as the connection
        // info makes the phone already joined to that network.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("QD_C0FFEE000005", "c0:ff:ee:00:00:05", "[WPA2-PSK]", -50, 2412)));
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("QD_C0FFEE000005");
        shadowOf(wifi).setConnectionInfo(joined);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // WifiDoor listens on loopback and records each opening user's app id in door.opens, which
        // after one open holds exactly u-wifi's id.
        try (WifiDoor door = new WifiDoor("127.0.0.1", "C0FFEE000005", BrakeApi.appUserId("u-wifi"))) {
            Results results = new Results();
            // The true flag makes this manager an onlyWifi one.
            manager("u-wifi", "C0FFEE000005", true).openDoor("", results);
            assertEquals("OK", results.next());
            assertEquals(Arrays.asList(BrakeApi.appUserId("u-wifi")), door.opens);
            // the attempt's timing record reaches the server as a Wi-Fi pass (type "1")
            await(() -> {
                synchronized (BrakeApi.class) {
                    for (JsonObject record : BrakeApi.openTimeRecords) {
                        if (record.has("machine_mac") && "C0FFEE000005".equals(record.get("machine_mac").getAsString())) {
                            return "1".equals(record.getAsJsonObject("pass_info").get("pass_type").getAsString());
                        }
                    }
                }
                return false;
            });
        }
    }

    @Test
    public void wifiNetworksAreConfiguredWithQuotedNameKeyAndKeyManagement() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // WifiConnector writes into the shadow WifiManager, whose configured-network list keeps
        // connect order: index 0 is the WPA network and index 1 is the WEP one.
        WifiConnector connector = new WifiConnector(wifi);
        assertTrue(connector.connect("QD_WPA", "pass1234", WifiConnector.AuthType.WPA));
        assertTrue(connector.connect("QD_WEP", "abcde", WifiConnector.AuthType.WEP));
        List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
        // Network names are stored wrapped in double quotes. The WPA network gets WPA_PSK key
        // management, and the WEP key is quoted too, in wepKeys slot 0.
        assertEquals("\"QD_WPA\"", configs.get(0).SSID);
        assertTrue(configs.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"QD_WEP\"", configs.get(1).SSID);
        assertEquals("\"abcde\"", configs.get(1).wepKeys[0]);
    }
}
