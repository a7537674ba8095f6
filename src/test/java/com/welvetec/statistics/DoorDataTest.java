/*
 * Exercises the SDK's data side against StandInServer under Robolectric. Before each test, setUp
 * starts the server, sets AppContextHolder.appContext and points ServiceFactory at
 * BaseRequest.Host.API. The tests write through PassLogSaver, DatabaseManager, ServiceFactory,
 * CardSyncHelper, StatisticsHelper, StatisticsApi, HttpSender and BrakeFirmwareManager. They then
 * read back both the local stores and BrakeApi's static lists. setOnline swaps the shadow
 * ConnectivityManager's active network, and the offline test shows that pass logs are then kept
 * but not posted.
 */
package com.welvetec.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.talvifen.stub.server.BrakeApi;
import com.talvifen.stub.server.StandInServer;
import com.welvetec.http.HttpCallback;
import com.welvetec.http.HttpSender;
import com.welvetec.http.ResponseData;
import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.BaseRequest;
import com.welvetec.opendoor.ResponseHandler;
import com.welvetec.opendoor.core.CardSyncHelper;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.server.ServiceFactory;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.qdaccess.QDRFCardItem;
import com.welvetec.qdaccess.firmware.BrakeFirmwareManager;
import com.welvetec.qdaccess.firmware.CheckVersionResult;
import com.welvetec.sqldatabase.DatabaseManager;
import com.welvetec.sqldatabase.OpendoorRFCardLogManager;
import com.welvetec.sqldatabase.OpendoorRFCardManager;
import com.welvetec.sqldatabase.UserPasslog;
import com.welvetec.sqldatabase.UserPasslogManager;
import com.welvetec.sqldatabase.firmware.FirmwareVersionDao;
import com.welvetec.statistics.model.PassTimeCostRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** Door SDK data side: pass logs, card lists, timing records and firmware against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DoorDataTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Each test uses its own MACs and user ids, so lookups by them find only that test's rows
        // and server entries.
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        ServiceFactory.getInstance().setSDKHostURL(BaseRequest.Host.API);
    }

    /**
     * idleMainLooper with no duration runs the tasks already due without moving the clock. Each of
     * up to 500 rounds then sleeps 20 ms of real time, about 10 s in all.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Online installs a connected Wi-Fi NetworkInfo as the active network; offline sets the active
     * network to null.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /**
     * Every field is a string, including the record index and, for a result marker, the code
     * carried in app_user_id.
     */
    private static QDPassRecordEntity record(String index, String method, String userId, String time) {
        QDPassRecordEntity r = new QDPassRecordEntity();
        r.record_index = index;
        r.passby_method = method;
        r.app_user_id = userId;
        r.create_time = time;
        return r;
    }

    /**
     * Keeps only this mac's logs from the list of new logs, so logs left by other tests do not
     * count.
     */
    private static List<UserPasslog> newLogsOf(String mac) {
        List<UserPasslog> logs = new ArrayList<>();
        for (UserPasslog log : UserPasslogManager.loadNewPasslogs("100")) {
            if (mac.equals(log.getDeviceMac())) {
                logs.add(log);
            }
        }
        return logs;
    }

    /**
     * Returns the first pass log in BrakeApi's list with this mac, read under the BrakeApi.class
     * monitor, or null.
     */
    private static JsonObject postedLog(String mac) {
        synchronized (BrakeApi.class) {
            for (JsonObject log : BrakeApi.passLogs) {
                if (mac.equals(log.get("mac").getAsString())) {
                    return log;
                }
            }
        }
        return null;
    }

    @Test
    public void passLogsAreSavedThenUploadedAndMarked() throws Exception {
        setOnline(true);
        // a lock's batch: an open by user 7 (method 10) and its result marker (method 12, not stored)
        PassLogSaver.saveAndUploadPassLog("A1B2C3D4E501", "u-log", Arrays.asList(
                record("9", "10", "7", "1700000000"), record("10", "12", "113", "1700000000")));
        // Waits until the server has the open and no log for this mac is still new, that is, until
        // the saved log has been uploaded and marked.
        await(() -> postedLog("A1B2C3D4E501") != null && newLogsOf("A1B2C3D4E501").isEmpty());
        JsonObject posted = postedLog("A1B2C3D4E501");
        assertEquals("7", posted.get("app_user_id").getAsString());
        assertEquals("10", posted.get("pass_type").getAsString());
        // The marker's code, passed as its app_user_id "113", ends up as the open's
        // pass_result_code; user 7 and method 10 become app_user_id and pass_type.
        assertEquals(113, posted.get("pass_result_code").getAsInt());
        // the record index is read as a number: 10 is above 9
        PassLogSaver.saveAndUploadPassLog("A1B2C3D4E501", "u-log", Arrays.asList(record("10", "10", "7", "1700000100")));
        // Once the second batch is uploaded, the uploaded record index for this mac reads 10.
        await(() -> newLogsOf("A1B2C3D4E501").isEmpty() && UserPasslogManager.getUploadedRecordIndex("A1B2C3D4E501") == 10);
    }

    @Test
    public void passLogsStayNewOffline() throws Exception {
        setOnline(false);
        PassLogSaver.saveAndUploadPassLog("A1B2C3D4E502", "u-off", Arrays.asList(record("1", "0", "7", "1700000200")));
        // Waits 300 ms of real time, without running the looper, before checking that nothing went
        // out while offline.
        Thread.sleep(300);
        assertEquals(1, newLogsOf("A1B2C3D4E502").size());
        assertNull(postedLog("A1B2C3D4E502"));
        // a result marker without a code leaves the open's code unset and the open is still saved
        PassLogSaver.saveAndUploadPassLog("A1B2C3D4E506", "u-off", Arrays.asList(
                record("1", "10", "7", "1700000300"), record("2", "12", "", "1700000300")));
        // A marker with an empty code still leaves the open saved as one new log.
        assertEquals(1, newLogsOf("A1B2C3D4E506").size());
        // Restores the online state so that tests running afterwards in the same process start
        // online.
        setOnline(true);
    }

    @Test
    public void batchInsertWithAFailingRowReportsFailure() {
        ContentValues row = new ContentValues();
        row.put("id", 900001);
        row.put("app_user_id", "u-dup");
        // The same row is passed twice, so both copies carry id 900001 and the second one fails;
        // insertAll then returns false rather than true.
        assertFalse(DatabaseManager.getInstance().insertAll("userroomlocationinfo", Arrays.asList(row, row)));
    }

    @Test
    public void cardListsAreStoredAndUnsentCardsPicked() throws Exception {
        setOnline(true);
        BrakeApi.grantDoor("u-card", "A1B2C3D4E503", "V2.0.1", "p", "c", "x");
        BrakeApi.addRoom("u-card", 42, 1);
        BrakeApi.listCard("u-card", 5001, 1600000000, true);
        BrakeApi.listCard("u-card", 5002, 1600000001, false);
        // A one-element array lets the anonymous handler set the flag. On failure the flag stays
        // false, so await times out.
        final boolean[] answered = new boolean[1];
        ServiceFactory.getInstance().getUserCanOpenDoorListByAppUserId("u-card", new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] responseBody) {
                answered[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
            }
        });
        // Both the reply and a non-null unsent-card list for this user and door must be present.
        await(() -> answered[0] && OpendoorRFCardManager.getInstance().getUnhandledCards("u-card", "A1B2C3D4E503") != null);
        assertNotNull(DeviceInfoDao.getInstance().findDevice("u-card", "A1B2C3D4E503"));
        assertEquals("V2.0.1", DeviceInfoDao.getInstance().getVersion("u-card", "A1B2C3D4E503"));
        List<QDRFCardItem> cards = OpendoorRFCardManager.getInstance().getUnhandledCards("u-card", "A1B2C3D4E503");
        assertEquals(2, cards.size());

        // the lock took the white-listed card: only the other stays unsent for that lock
        QDRFCardItem white = cards.get(0).getCardState() == 2 ? cards.get(0) : cards.get(1);
        CardSyncHelper.syncCards("u-card", "A1B2C3D4E503", Arrays.asList(white));
        cards = OpendoorRFCardManager.getInstance().getUnhandledCards("u-card", "A1B2C3D4E503");
        assertEquals(1, cards.size());
        assertEquals(5002, cards.get(0).getCardNo());

        // its state goes to the server with the next log upload, then counts as uploaded
        ServiceFactory.getInstance().postUserLogToServer(RuntimeEnvironment.getApplication(), "u-card");
        await(() -> OpendoorRFCardLogManager.getInstance().getNotUploadedLogs("u-card").isEmpty());
        JsonObject operation = null;
        // The loop keeps the last matching operation, not the first.
        for (JsonObject o : BrakeApi.cardOperations) {
            if ("A1B2C3D4E503".equals(o.get("mac").getAsString())) {
                operation = o;
            }
        }
        assertEquals(5001, operation.getAsJsonArray("white_card_no_list").get(0).getAsLong());
    }

    @Test
    public void timingRecordIsKeptThenUploaded() throws Exception {
        setOnline(false);
        StatisticsHelper helper = StatisticsHelper.getInstance();
        helper.startRecordTimeCost("u-time");
        helper.recordTimeCost(StatisticsHelper.OpenDoorsection.BLE_SCAN_DEVICE);
        // While offline, the committed record goes to TimeCostRecordCache instead of the server.
        helper.commitTimeCostRecord("A1B2C3D4E504", 100, 0, "7");
        await(() -> TimeCostRecordCache.InstanceHolder.instance.getRecords().size() == 1);

        setOnline(true);
        helper.uploadCacheTimeCostRecord();
        // The cache empties once the upload succeeds. The 100 given to commitTimeCostRecord comes
        // back as pass_info.pass_mode, and the start call's user becomes outer_app_user_id.
        await(() -> TimeCostRecordCache.InstanceHolder.instance.getRecords().isEmpty());
        JsonObject posted = BrakeApi.openTimeRecords.get(BrakeApi.openTimeRecords.size() - 1);
        assertEquals("A1B2C3D4E504", posted.get("machine_mac").getAsString());
        assertEquals("u-time", posted.get("outer_app_user_id").getAsString());
        assertTrue(posted.getAsJsonObject("pass_time_cost").has("12"));
        assertEquals(100, posted.getAsJsonObject("pass_info").get("pass_mode").getAsInt());
    }

    @Test
    public void statisticsRepliesReachTheCallbackWithDataOnTheMainThread() throws Exception {
        // Each entry pairs the reply's flag or error code with whether the callback ran on the
        // main looper.
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        HttpCallback<ResponseData> callback = new HttpCallback<ResponseData>(ResponseData.class) {
            @Override
            public void onSuccess(ResponseData data) {
                got.add(data.flag + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int error, String msg) {
                got.add(error + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        // Even an empty list of timing records gets a success reply with flag Y.
        StatisticsApi.getInstance().uploadTimeCostRecords(new ArrayList<PassTimeCostRecord>(), callback);
        await(() -> got.size() == 1);
        assertEquals("Y true", got.get(0));
        // a non-2xx reply comes back on the main thread too
        HttpSender.getInstance().post(BaseRequest.Host.API.getUrl() + "/no_such_api/", new JSONObject(), callback);
        await(() -> got.size() == 2);
        assertEquals("404 true", got.get(1));
    }

    @Test
    public void firmwareCheckDownloadsAndVerifiesMd5() throws Exception {
        setOnline(true);
        byte[] good = "firmware V2.1.0 image".getBytes("UTF-8");
        byte[] bad = "firmware V2.2.0 image".getBytes("UTF-8");
        BrakeApi.publishFirmware("gdszgood", 210, "V2.1.0", good, BrakeApi.md5(good));
        // The bad project is published with the good image's MD5, so its download cannot match. It
        // is stored but stays disabled.
        BrakeApi.publishFirmware("gdszbad", 220, "V2.2.0", bad, BrakeApi.md5(good));
        BrakeApi.grantDoor("u-fw", "A1B2C3D4E505", "V2.0.1", "gd", "sz", "good");
        // A null handler is passed; this call serves only to store the door with project
        // gd+sz+good, that is gdszgood.
        ServiceFactory.getInstance().getUserCanOpenDoorListByAppUserId("u-fw", null);
        await(() -> DeviceInfoDao.getInstance().findDevice("u-fw", "A1B2C3D4E505") != null);

        BrakeFirmwareManager.getInstance().checkBrakeFirmwareVersion("u-fw");
        await(() -> version("gdszgood") != null && version("gdszgood").isEnable() && version("gdszbad") != null);
        // 300 more ms of real time, so a late enable of the bad project would show up in the check
        // below.
        Thread.sleep(300);
        assertFalse(version("gdszbad").isEnable());
        assertEquals(good.length, new File(version("gdszgood").getVersionInfo().getFile_path()).length());
        // reading a frame of the file leaves no handle open on it
        final Path file = Paths.get(version("gdszgood").getVersionInfo().getFile_path()).toRealPath();
        // Frame 0 of the 21-byte image is the whole file.
        assertEquals(good.length, BrakeFirmwareManager.getFileFrame(file.toString(), 0).length);
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    return file.equals(Files.readSymbolicLink(fd));
                } catch (IOException e) {
                    return false;
                }
            }).count());
        }
        // the lock of that project at version 200 is offered the downloaded file, at 210 nothing
        assertEquals(210, BrakeFirmwareManager.getInstance().getNewVersion("u-fw", "A1B2C3D4E505", 200).getVersionInfo().getVersion_code());
        assertNull(BrakeFirmwareManager.getInstance().getNewVersion("u-fw", "A1B2C3D4E505", 210));
    }

    private static CheckVersionResult.VersionInfo version(String project) {
        // Returns the first stored version whose project matches, or null.
        for (CheckVersionResult.VersionInfo v : FirmwareVersionDao.queryAll()) {
            if (project.equals(v.getProject())) {
                return v;
            }
        }
        return null;
    }
}
