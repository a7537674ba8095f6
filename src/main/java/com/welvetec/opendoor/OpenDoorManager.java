/*
 * Front door for opening doors and reading or writing cards, delegating to a WiFi helper or to
 * OpenDoorManagerV4. The constructor records the application context and the manifest version
 * data. init builds the helper once per instance, and every init call updates the user ID and room
 * list. openDoor, writeCard and readCard first look for the user's stored devices; if there are
 * none, they fetch them from the server and retry. Before a call, initOpendoorHelper pushes the
 * user and device list into the helper. init must run before these operations, because those paths
 * call mOpendoorHelper without a null check.
 */
package com.welvetec.opendoor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvetec.opendoor.blue.scan.BleScanner;
import com.welvetec.opendoor.blue.scan.ScanResult;
import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.opendoor.callback.IStandaloneCardCallback;
import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.opendoor.callback.ScanDeviceCallback;
import com.welvetec.opendoor.callback.statistics.OpenDoorTimingCallback;
import com.welvetec.opendoor.config.ConfigStore;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.executor.BackgroundExecutor;
import com.welvetec.opendoor.impl.OpenDoorCallBackImpl;
import com.welvetec.opendoor.json.NetworkUtil;
import com.welvetec.opendoor.server.ServiceFactory;
import com.welvetec.opendoor.v4.DeviceInfo;
import com.welvetec.opendoor.v4.OpenDoorManagerV4;
import com.welvetec.opendoor.v4.StandaloneCardBundle;
import com.welvetec.opendoor.v4.UserInfo;
import com.welvetec.opendoor.wifi.WifiOpenDoorController;
import com.welvetec.opendoor.wifi.WifiOpenDoorHelper;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.firmware.BrakeFirmwareManager;
import com.welvetec.sqldatabase.UserDoorDeviceInfo;
import com.welvetec.sqldatabase.UserDoorDeviceInfoManager;
import com.welvetec.statistics.StatisticsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OpenDoorManager implements IQDAccessBusiness {
    /**
     * Logger adds its tagPrefix in front of this tag.
     */
    private String TAG = "QC202" + "/OpenDoorManager";
    private static String SDK_VERSION;
    private static String BUILD_NO;
    /**
     * Ensures that only the first init call creates the helper; later calls only update the user
     * and room data.
     */
    private AtomicBoolean isInit = new AtomicBoolean(false);
    private Context mContext;
    private IQDAccessBusiness mOpendoorHelper;
    private String mUserID;
    private String mPassType;
    private boolean isOnlyWifi = false;
    private ArrayList<String> mRoomIDList;
    private String mTestMac;

    public OpenDoorManager(Context context, boolean isOnlyWifi) {
        // Only the first manager created sets the shared context, and it stores the application
        // context, not the context that was passed in.
        if(AppContextHolder.appContext == null) {
            AppContextHolder.appContext = context.getApplicationContext();
        }
        mContext = context;
        this.isOnlyWifi = isOnlyWifi;
        loadBuildVerisonInfo(context);
    }

    public OpenDoorManager(Context context) {
        this(context, false);
    }

    private void loadBuildVerisonInfo(Context context){
        SDK_VERSION = getMetaData(context, "SDK_VERSION");
        BUILD_NO = getMetaData(context, "BUILD_NO");
        if(SDK_VERSION == null){
            SDK_VERSION = "";
        }
        if (BUILD_NO == null){
            BUILD_NO = "";
        }
        Logger.log(TAG, "SDK_VERSION == " + SDK_VERSION + ", BUILD_NO = " + BUILD_NO);
    }

    /**
     * Reads the application's manifest meta-data. An Integer value comes back as its decimal
     * string, so 42 gives "42". A String value comes back unchanged. Any other type, a missing
     * key, or any exception (for example no meta-data bundle) gives "".
     */
    public static String getMetaData(final Context context, final String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            Object tempRet = bundle.get(key);
            if (tempRet instanceof Integer) {
                long value = ((Integer) tempRet).longValue();
                return String.valueOf(value);
            }

            if (tempRet instanceof String) {
                return String.valueOf(tempRet);
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * 初始化开门管家、设置用户识别身份
     *
     * @param roomIDList
     *            支持的小区列表
     * @param userId
     *            用户标识
     */
    public void init(ArrayList<String> roomIDList, String userId) {
        Logger.log(TAG, "USER_ID = " + userId);
        // compareAndSet flips false to true atomically, so two concurrent first calls cannot both
        // build a helper.
        if (isInit.compareAndSet(false, true)) {

            StringBuilder sb = new StringBuilder();
            sb.append(" Model:").append(Build.MODEL).append(", PRODUCT: ").append(Build.PRODUCT).append(", CPU_ABI: ").append(Build.CPU_ABI)
                    .append(", CPU_ABI2: ").append(Build.CPU_ABI2).append(", USER: ").append(Build.USER).append(", DEVICE: ").append(Build.DEVICE)
                    .append(", MANUFACTURER: ").append(Build.MANUFACTURER).append(", HARDWARE: ").append(Build.HARDWARE).append(", Version INCREMENTAL: ")
                    .append(Build.VERSION.INCREMENTAL).append(", Version SDK_INT: ").append(Build.VERSION.SDK_INT).append(", Version CODENAME: ")
                    .append(Build.VERSION.CODENAME).append(", Version RELEASE: ").append(Build.VERSION.RELEASE);
            Logger.log(TAG, " onInit phone msg ");

            // The WiFi helper is used when WiFi-only mode was requested or when the device lacks
            // the BLE system feature; its pass type is "1".
            if (isOnlyWifi || !supportBLE()) {
                mPassType = "1";
                mOpendoorHelper = new WifiOpenDoorHelper(mContext);
                // Sets the default API host only when no SDK host has been configured yet, so an
                // existing host is kept.
                if (ServiceFactory.getInstance().getSDKHost() == null) {
                    ServiceFactory.getInstance().setSDKHostURL(BaseRequest.Host.API);
                }
                // The controller is registered as the helper's listener, so the helper's events
                // drive the controller.
                WifiOpenDoorController wifiController = new WifiOpenDoorController((WifiOpenDoorHelper)mOpendoorHelper);
                ((WifiOpenDoorHelper)mOpendoorHelper).setListener(wifiController);
                // Cached timing records are uploaded on the background executor so that init does
                // not block on it.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        StatisticsHelper.getInstance().uploadCacheTimeCostRecord();
                    }
                });
            } else {
                // BLE path: the pass type comes from OpenDoorConfig, which picks advertiser or
                // connect mode depending on advertiser support.
                mOpendoorHelper = new OpenDoorManagerV4();
                mPassType = OpenDoorConfig.getPassType();
                ((OpenDoorManagerV4)mOpendoorHelper).init(mContext);
            }
        }
        // Runs on every init call, including repeated ones, so the user ID and room list can be
        // changed without rebuilding the helper.
        setOpenDeviceInfo(roomIDList, userId);
    }

    public void setFirmwareUpgradeEnable(boolean enable) {
        OpenDoorConfig.setFirmwareUpgradeEnabled(enable);
    }

    /**
     * 自行调用蓝牙扫描接口
     *
     * @param timeout
     *            单次扫描时间
     * @param scanCallback
     *            扫描信息出回调
     */
    public void scanDevice(final int timeout, final ScanDeviceCallback scanCallback) {
        // If starting the scan throws, the error is only logged, and scanCallback gets neither
        // results nor a finish event.
        try {
            BleScanner.getInstance().startScan(mContext, timeout, new BleScanner.ScanListener() {
                private boolean scanFinished = false;

                @Override
                public void onScanResult(ScanResult result) {
                    Logger.log(TAG, "onScanResult == " + result);
                    if (scanCallback != null) {
                        // Null results are dropped; only the SSID and RSSI of each result reach
                        // the caller.
                        if (result != null) {
                            scanCallback.onScanResult(result.ssid, result.rssi);
                        }
                    }
                }

                @Override
                public void onScanFinish() {
                    if (scanCallback != null) {
                        scanCallback.onScanFinish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, e.toString());
        }
    }

    private void setOpenDeviceInfo(ArrayList<String> roomIDList, String USER_ID) {
        Logger.log(TAG, "setOpenDeviceInfo USER_ID = " + USER_ID);
        // A null room list keeps the previous one.
        if (roomIDList != null) {
            mRoomIDList = roomIDList;
        }
        // A null or blank ID keeps the previous user. The ID is persisted under
        // "outer_app_user_id" only when it differs from the current one.
        if(USER_ID != null && !USER_ID.trim().equals("")) {
            if (!USER_ID.equals(mUserID)) {
                mUserID = USER_ID;
                ConfigStore.getInstance().putString("outer_app_user_id", USER_ID);
            }
        }

        // The firmware check uses the current mUserID, which is still null if no valid ID has ever
        // been given.
        if (NetworkUtil.isNetworkAvailable(mContext)) {
            BrakeFirmwareManager.getInstance().checkBrakeFirmwareVersion(mUserID);
        }
    }

    public void setTestMac(String mac) {
        mTestMac = mac;
    }

    /**
     * 设置用户信息
     */
    @Override
    public void setUserInfo(UserInfo userinfo) {
        // Before init there is no helper, so this call and the other setters are silently ignored.
        if(mOpendoorHelper != null) {
            mOpendoorHelper.setUserInfo(userinfo);
        }
    }

    /**
     * 设置设备mac列表
     */
    @Override
    public void setDeviceMacList(List<String> deviceMacList) {
        if(mOpendoorHelper != null) {
            mOpendoorHelper.setDeviceMacList(deviceMacList);
        }
    }
    @Override
    public void setDeviceList(List<DeviceInfo> deviceMacList) {
        if(mOpendoorHelper != null) {
            mOpendoorHelper.setDeviceList(deviceMacList);
        }
    }

    @Override
    public void openDoor(final String mac, final OpenDoorCallBackImpl callbackBase) {
        // Wraps the caller's callback so that the timing statistics for this user are recorded
        // around the result.
        final OpenDoorTimingCallback timingCallback = new OpenDoorTimingCallback(mUserID, callbackBase);
        if (isHasOpendoorDevices()) {
            // 距上次同步超过30分钟时重新同步设备列表
            long lastSyncTime = ConfigStore.getInstance().getLong("last_sync_time_" + mUserID);
            if (System.currentTimeMillis() - lastSyncTime > 1000 * 60 * 30) {
                syncDeviceFromServer();
                ConfigStore.getInstance().putLong("last_sync_time_" + mUserID, System.currentTimeMillis());
            }
            initOpendoorHelper();
            mOpendoorHelper.openDoor(mac, timingCallback);
        } else {
            // With no stored devices, the list is fetched from the server, and the request runs
            // only if devices are found afterwards.
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                // Progress is reported before the fetch so that the timing statistics mark the
                // device-list stage.
                timingCallback.onProgress(StatisticsHelper.OpenDoorsection.GET_DEVICE_LIST);
                getUserDeviceList(new DeviceSyncCallback() {
                    @Override
                    public void onSuccess() {
                        initOpendoorHelper();
                        mOpendoorHelper.openDoor(mac, timingCallback);
                    }

                    @Override
                    public void onFailure() {
                        // checkErr can still return OK, for example when devices are stored and
                        // the account ID is valid despite the failed fetch; the open then proceeds
                        // as on success.
                        QDAccessResult errcode_crr = checkErr();
                        if(errcode_crr.isSuccess()) {
                            onSuccess();
                        } else {
                            timingCallback.onOpenDoorResult("", mPassType, errcode_crr);
                        }
                    }
                });
            } else {
                // With no network and no stored devices, the result is ERROR_BLEDEVICE_NULL with
                // an empty MAC.
                timingCallback.onOpenDoorResult("", mPassType, QDAccessResult.ERROR_BLEDEVICE_NULL);
            }
        }
    }

    @Override
    public void writeCard(final HashMap<String, String> cardInfo, final int timeout, final IWriteCardCallback callbackBase) {
        // Same flow as openDoor, but with no periodic sync and no timing wrapper; callbackBase may
        // be null and is checked before each error report.
        if (isHasOpendoorDevices()) {
            initOpendoorHelper();
            mOpendoorHelper.writeCard(cardInfo, timeout, callbackBase);
        } else {
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                getUserDeviceList(new DeviceSyncCallback() {
                    @Override
                    public void onSuccess() {
                        initOpendoorHelper();
                        mOpendoorHelper.writeCard(cardInfo, timeout, callbackBase);
                    }

                    @Override
                    public void onFailure() {
                        QDAccessResult errcode_crr = checkErr();
                        if (errcode_crr.isSuccess()) {
                            onSuccess();
                        } else if (callbackBase != null) {
                            callbackBase.onWriteCardAck(errcode_crr, "");
                        }
                    }
                });
            } else if (callbackBase != null) {
                // Offline with no stored devices: the error is reported with an empty card string.
                callbackBase.onWriteCardAck(QDAccessResult.ERROR_BLEDEVICE_NULL, "");
            }
        }
    }

    @Override
    public void cancelWriteCard() {
        if(mOpendoorHelper != null) {
            mOpendoorHelper.cancelWriteCard();
        }
    }

    @Override
    public void readCard(final int timeout, final IReadCardCallback callbackBase) {
        // Mirrors writeCard: stored devices go straight to the helper, otherwise it fetches and
        // retries, and errors go to onReadCardResult.
        if (isHasOpendoorDevices()) {
            initOpendoorHelper();
            mOpendoorHelper.readCard(timeout, callbackBase);
        } else {
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                getUserDeviceList(new DeviceSyncCallback() {
                    @Override
                    public void onSuccess() {
                        initOpendoorHelper();
                        mOpendoorHelper.readCard(timeout, callbackBase);
                    }

                    @Override
                    public void onFailure() {
                        QDAccessResult errcode_crr = checkErr();
                        if (errcode_crr.isSuccess()) {
                            onSuccess();
                        } else if (callbackBase != null) {
                            callbackBase.onReadCardResult(errcode_crr, "");
                        }
                    }
                });
            } else if (callbackBase != null) {
                callbackBase.onReadCardResult(QDAccessResult.ERROR_BLEDEVICE_NULL, "");
            }
        }
    }

    @Override
    public void executeStandaloneCard(StandaloneCardBundle requestData, IStandaloneCardCallback resultBase) {
        // Delegates directly, with no device check and no null check, so init must have run first.
        mOpendoorHelper.executeStandaloneCard(requestData, resultBase);
    }

    /**
     * 将当前用户信息及可开门设备列表传给开门实现
     */
    private void initOpendoorHelper() {
        // The internal user ID is read from ConfigStore under a key that is the outer app user ID
        // itself.
        UserInfo userInfo = new UserInfo();
        userInfo.setOuter_app_user_id(mUserID);
        userInfo.setUserId(ConfigStore.getInstance().getLong(mUserID));
        mOpendoorHelper.setUserInfo(userInfo);

        // Builds the helper's device list from the locally stored devices of this user.
        List<UserDoorDeviceInfo> openDoorDeviceList = UserDoorDeviceInfoManager.getInstance().getDevicesByAppUserId(mUserID);
        ArrayList<DeviceInfo> deviceInfoArrayList = new ArrayList<DeviceInfo>();
        String[] user_device_mac = new String[openDoorDeviceList.size()];
        if (!openDoorDeviceList.isEmpty()) {
            int index = 0;
            for (UserDoorDeviceInfo deviceInfo : openDoorDeviceList) {
                user_device_mac[index++] = deviceInfo.getDeviceMAC();
                DeviceInfo deviceInfoObject = new DeviceInfo();
                deviceInfoObject.setMac(deviceInfo.getDeviceMAC());

                // Keeps the default minimum RSSI unless the stored record holds an integer string.
                // matches needs the whole string to fit, so "-70" gives -70, while "-70dBm" or ""
                // keeps the default.
                int minRssi = DeviceInfo.BLUETOOTH_DEFAULT_MIN_VALUE;
                UserDoorDeviceInfo storedDevice = DeviceInfoDao.getInstance().findDevice(mUserID, deviceInfo.getDeviceMAC());
                String rssi = storedDevice != null ? storedDevice.bluetooth_rssi : null;
                if (rssi != null && rssi.matches("^-?\\d+")) {
                    minRssi = Integer.valueOf(rssi);
                }
                deviceInfoObject.setMinRssi(minRssi);
                deviceInfoArrayList.add(deviceInfoObject);
            }

            // 设置了测试mac时只使用该设备
            if (!TextUtils.isEmpty(mTestMac)) {
                deviceInfoArrayList.clear();
                DeviceInfo testDeviceInfo = new DeviceInfo();
                testDeviceInfo.setMac(mTestMac);
                testDeviceInfo.setMinRssi(DeviceInfo.BLUETOOTH_DEFAULT_MIN_VALUE);
                deviceInfoArrayList.add(testDeviceInfo);
            }
        }
        // Logs both the stored MACs and the final list, which differ when a test MAC is set.
        Logger.log(TAG, "user device mac == " + Arrays.toString(user_device_mac));
        int index = 0;
        String[] opendoor_mac = new String[deviceInfoArrayList.size()];
        for (DeviceInfo deviceInfo : deviceInfoArrayList) {
            opendoor_mac[index++] = deviceInfo.getMac();
        }
        Logger.log(TAG, "opendoor_mac == " + Arrays.toString(opendoor_mac));
        mOpendoorHelper.setDeviceList(deviceInfoArrayList);
    }

    /**
     * True only when the local store holds at least one device for mUserID.
     */
    private boolean isHasOpendoorDevices() {
        Logger.log(TAG, "mUserId  = " + mUserID);
        int count = UserDoorDeviceInfoManager.getInstance().countDevicesByAppUserId(mUserID);
        Logger.log(TAG, "mUserId  = " + mUserID + " device count = " + count);
        return (count > 0);
    }

    /**
     * 获取用户的设备列表
     */
    private void getUserDeviceList(final DeviceSyncCallback callback) {
        // Success from the server is not enough: the local store is checked again, and if it still
        // holds no devices for the user, the callback gets onFailure.
        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] responseBody) {
                Logger.log(TAG, " onSuccess... ");
                if (isHasOpendoorDevices()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Logger.log(TAG, "onFailure... inin second Device fail ");
                callback.onFailure();
            }
        };
        // Without a user ID, the request is skipped and failure is reported at once.
        if (mUserID != null) {
            syncDeviceFromServer(mUserID, responseHandler);
        }else{
            callback.onFailure();
        }
    }

    /**
     * 不定期同步权限
     */
    public void syncDeviceFromServer() {
        Logger.log(TAG, "syncDeviceFromServer init ........" + mUserID);

        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] responseBody) {
                Logger.log(TAG, "syncDeviceFromServer onSuccess...");
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Logger.log(TAG, "syncDeviceFromServer onFailure...");
            }
        };
        if (mUserID != null) {
            syncDeviceFromServer(mUserID, responseHandler);
        }
    }

    private void syncDeviceFromServer(String userId, ResponseHandler responseHandler) {
        ServiceFactory.getInstance().getUserCanOpenDoorListByAppUserId(userId, responseHandler);
    }

    public void postUserLogToServer() {
        // Log upload needs a non-empty user ID; otherwise it only logs.
        if (!TextUtils.isEmpty(mUserID)) {
            ServiceFactory.getInstance().postUserLogToServer(mContext, mUserID);
        } else {
            Logger.log(TAG, "mUserID is empty,can not postUserLogToServer");
        }
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getSDKBuildNo() {
        return BUILD_NO;
    }

    /**
     * Checks only that the hardware declares BLE, not whether Bluetooth is switched on.
     */
    private boolean supportBLE() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns the reason an operation cannot proceed, or OK. With no stored devices, the answer is
     * the room-specific error when the room list is non-empty, and otherwise ERROR_BLEDEVICE_NULL.
     * With devices, an account of 0, an empty ID or "-1" gives ERROR_SZ_APP_USER_ID_NULL. For
     * example, devices stored and account 1234 give OK.
     */
    private QDAccessResult checkErr() {
        QDAccessResult errcode = QDAccessResult.OK;
        if (!isHasOpendoorDevices()) {
            if (mRoomIDList != null && mRoomIDList.size() > 0) {
                errcode = QDAccessResult.ERROR_BLEDEVICE_NULL_WITH_ROOM;
            } else {
                errcode = QDAccessResult.ERROR_BLEDEVICE_NULL;
            }
            return errcode;
        }
        boolean isAppUserIDErr = false;
        long account = ConfigStore.getInstance().getLong(mUserID);
        if (account == 0 || TextUtils.isEmpty(mUserID) || "-1".equals(mUserID)) {
            isAppUserIDErr = true;
        }
        // userId错误
        if (isAppUserIDErr) {
            errcode = QDAccessResult.ERROR_SZ_APP_USER_ID_NULL;
        }
        return errcode;
    }

    /**
     * Outcome of getUserDeviceList: onSuccess only when devices are stored locally after the
     * fetch.
     */
    interface DeviceSyncCallback {
        void onSuccess();

        void onFailure();
    }

}
