/*
 * Routes Bluetooth scanning, door opening, card reading and writing, and offline card operations
 * to one BleOpendoorHelper created in init. User and device settings are pushed into that helper,
 * and later door and card calls act on what it last received. Scanning goes straight to the
 * BleScanner singleton, which either fills a list read through getScanResults or forwards each
 * result to a caller callback. The deprecated openDoor overload adds a 3000 ms throttle kept in a
 * static field shared by all instances.
 */
package com.welvetec.opendoor.v4;

import android.content.Context;

import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.BaseRequest;
import com.welvetec.opendoor.IQDAccessBusiness;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.OpenDoorConfig;
import com.welvetec.opendoor.blue.scan.BleScanner;
import com.welvetec.opendoor.blue.scan.ScanResult;
import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.opendoor.callback.IStandaloneCardCallback;
import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.opendoor.callback.ScanDeviceCallback;
import com.welvetec.opendoor.callback.statistics.ReadCardCallbackWrapper;
import com.welvetec.opendoor.callback.statistics.WriteCardCallbackWrapper;
import com.welvetec.opendoor.impl.OpenDoorCallBackImpl;
import com.welvetec.opendoor.server.ServiceFactory;
import com.welvetec.opendoor.v4.handler.StandaloneCardOperation;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.statistics.PassLogSaver;
import com.welvetec.statistics.StatisticsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * 蓝牙开门管理工具类。
 * 该类完成以下的功能:
 * </p>
 * <div>
 * <ul>
 * <li>蓝牙扫描。</li>
 * <li>写卡操作。</li>
 * <li>读卡操作。</li>
 * <li>蓝牙开门操作。</li>
 * <li>离线卡操作。</li>
 * </ul>
 * </div>
 */
public final class OpenDoorManagerV4 implements IQDAccessBusiness {

    private static final String TAG = "OpenDoorManagerV4";

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 开门协助类
     */
    private BleOpendoorHelper mBleOpendoorHelper;

    /**
     * 当前的开门用户
     */
    private UserInfo mUserInfo;

    /**
     * 同步方式扫描蓝牙列表-扫描状态
     */
    private AtomicBoolean mSyncScanState = new AtomicBoolean(false);

    /**
     * 同步方式扫描到的蓝牙列表
     */
    private List<ScanResult> mSyncScanResults;

    /**
     * 最小开门时间间隔
     */
    private static final long MIN_OPENDOOR_INTERVAL = 3000;

    /**
     * 上一次开门时间
     */
    private static long mLastOpenDoorTime = 0;

    /**
     * 初始化组件
     *
     * @param context 上下文
     */
    public void init(Context context) {
        mContext = context;
        // Every helper-backed method dereferences this object, so calling one before init throws
        // NullPointerException.
        mBleOpendoorHelper = new BleOpendoorHelper(mContext);
        // A host set earlier is kept; the default API host is applied only when none exists.
        if (ServiceFactory.getInstance().getSDKHost() == null) {
            ServiceFactory.getInstance().setSDKHostURL(BaseRequest.Host.API);
        }
        // Only the first context supplied is stored globally; later init calls do not replace it.
        if (AppContextHolder.appContext == null) {
            AppContextHolder.appContext = context;
        }
    }

    /**
     * 设置用户信息
     *
     * @param userInfo 用户信息
     */
    @Override
    public void setUserInfo(UserInfo userInfo) {
        // The copy kept here supplies the outer app user id when the deprecated openDoor uploads
        // pass records.
        mBleOpendoorHelper.setUserInfo(userInfo);
        mUserInfo = userInfo;
    }

    /**
     * 添加蓝牙设备mac地址信息。设置蓝牙设备可识别的信号强度默认为-90
     *
     * @param deviceMacList 蓝牙设备mac地址列表
     */
    @Override
    public void setDeviceMacList(List<String> deviceMacList) {
        // Each MAC becomes a DeviceInfo with the -90 threshold; duplicates stay as separate
        // entries, and an empty list yields an empty device list.
        List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
        for (String mac : deviceMacList) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setMac(mac);
            deviceInfo.setMinRssi(DeviceInfo.BLUETOOTH_DEFAULT_MIN_VALUE);
            deviceInfoList.add(deviceInfo);
        }
        mBleOpendoorHelper.setDeviceList(deviceInfoList);
    }

    /**
     * 添加蓝牙设备信息。分别设置不同蓝牙设备的mac地址和相对应的可被识别的强度。
     *
     * @param deviceInfoList 蓝牙设备信息列表
     */
    @Override
    public void setDeviceList(List<DeviceInfo> deviceInfoList) {
        mBleOpendoorHelper.setDeviceList(deviceInfoList);
    }

    /**
     * <p>时间同步方式开启蓝牙扫描。</p>
     * <p>可通过调用{@code getScanResults()}的方式获取某段时间内扫描到的蓝牙设备列表。</p>
     *
     * @param timeout 扫描超时时间
     */
    public void startScan(int timeout) {
        // Only one synchronous scan runs at a time: a call made while the flag is true does
        // nothing and leaves the running scan and its list untouched.
        if (mSyncScanState.compareAndSet(false, true)) {
            if (mSyncScanResults == null) {
                mSyncScanResults = new ArrayList<>();
            } else {
                // The list is reset at the start of each new scan, so getScanResults reflects only
                // the latest scan.
                mSyncScanResults.clear();
            }
            BleScanner.getInstance().startScan(mContext, timeout, new BleScanner.ScanListener() {
                @Override
                public void onScanResult(ScanResult scanResult) {
                    // A result already in the list, by ScanResult equality, only has its rssi
                    // refreshed, so repeated sightings keep one entry with the most recent signal.
                    int index = mSyncScanResults.indexOf(scanResult);
                    if (index != -1) {
                        mSyncScanResults.get(index).rssi = scanResult.rssi;
                    } else {
                        mSyncScanResults.add(scanResult);
                    }
                }

                @Override
                public void onScanFinish() {
                    // Clearing the flag here is what lets the next startScan(timeout) begin a new
                    // scan.
                    mSyncScanState.set(false);
                }
            });
        }
    }

    /**
     * <p>获取上一次扫描到的蓝牙列表。</p>
     * <p>注意此方法的调用必须在调用了{@code startScan(int timeout)}之后。</p>
     *
     * @return 上一次扫描到的蓝牙列表
     */
    public List<ScanResult> getScanResults() {
        // Returns a copy, so later scan updates do not change a list already handed out; before
        // the first startScan the field is null and this throws NullPointerException.
        return new ArrayList<>(mSyncScanResults);
    }

    /**
     * 异步方式开启一次蓝牙扫描。扫描到设备时通过
     * {@link ScanDeviceCallback#onScanResult(String, int)} 方法回调给用户。扫描停止后回调{@link ScanDeviceCallback#onScanFinish()}方法
     *
     * @param timeout   扫描超时时间
     * @param scanCallback 蓝牙扫描回调
     */
    public void startScan(int timeout, final ScanDeviceCallback scanCallback) {
        // This variant has no running-scan guard and keeps no list; null results are dropped, and
        // only the ssid and rssi reach the callback.
        BleScanner.getInstance()
                .startScan(mContext, timeout, new BleScanner.ScanListener() {
                    @Override
                    public void onScanResult(ScanResult scanResult) {
                        if (scanCallback != null && scanResult != null) {
                            scanCallback.onScanResult(scanResult.ssid, scanResult.rssi);
                        }
                    }

                    @Override
                    public void onScanFinish() {
                        if (scanCallback != null) {
                            scanCallback.onScanFinish();
                        }
                    }
                });
    }

    /**
     * 停止蓝牙扫描。在蓝牙未完成扫描时可提前结束扫描
     */
    public void stopScan() {
        BleScanner.getInstance()
                .stopScan();
    }

    /**
     * 执行开门动作。
     *
     * @param userId       用户id
     * @param deviceMacList 用户有权限的蓝牙设备列表
     * @param callBack  开门流程回调方法
     */
    public void openDoor(final int userId, List<String> deviceMacList,
                         final OpenDoorCallback callBack) {
        // The field mUserInfo is updated too, because setUserInfo assigns it.
        UserInfo userInfo = new UserInfo();
        // The same id fills both the outer app user id and the numeric user id.
        userInfo.setOuter_app_user_id(String.valueOf(userId));
        userInfo.setUserId(userId);
        setUserInfo(userInfo);
        setDeviceMacList(deviceMacList);
        openDoor(callBack);
    }

    public void openDoor(final OpenDoorCallback callBack) {
        // Forwards all three events unchanged; unlike the deprecated overload, it applies no
        // throttle and does not save pass records itself.
        OpenDoorCallback helperCallback = new OpenDoorCallback() {
            @Override
            public void onOpenDoorResult(String mac, String passType, QDAccessResult result) {
                callBack.onOpenDoorResult(mac, passType, result);
            }

            @Override
            public void onOpenDoorRecords(String mac, List<QDPassRecordEntity> records) {
                callBack.onOpenDoorRecords(mac, records);
            }

            @Override
            public void onProgress(StatisticsHelper.OpenDoorsection section) {
                callBack.onProgress(section);
            }
        };
        mBleOpendoorHelper.openDoor(helperCallback);
    }

    @Override
    @Deprecated
    public void openDoor(final String mac, final OpenDoorCallBackImpl callback) {
        // Requests that come less than 3000 ms after the last recorded time never reach the
        // helper. For example, a last time of 10000 and a current time of 12500 give 2500, which
        // is below 3000, so the caller gets ERROR_OPEN_DOOR_FREQUENTLY with an empty MAC.
        if (System.currentTimeMillis() - mLastOpenDoorTime < MIN_OPENDOOR_INTERVAL) {//开门过于频繁
            callback.onOpenDoorResult("", OpenDoorConfig.getPassType(), QDAccessResult.ERROR_OPEN_DOOR_FREQUENTLY);
        } else {
            // The timestamp is taken when the request is made, so a second request within 3000 ms
            // is rejected even while the first is still running.
            mLastOpenDoorTime = System.currentTimeMillis();
            OpenDoorCallback helperCallback = new OpenDoorCallback() {

                @Override
                public void onOpenDoorResult(String mac, String passType, QDAccessResult result) {
                    if (QDAccessResult.OK == result) {
                        // A success moves the start of the window to the moment of the result, so
                        // the next 3000 ms count from the opening.
                        mLastOpenDoorTime = System.currentTimeMillis();
                    }
                    // The pass type from the helper is replaced by the configured one.
                    callback.onOpenDoorResult(mac, OpenDoorConfig.getPassType(), result);
                }

                @Override
                public void onOpenDoorRecords(String mac, List<QDPassRecordEntity> records) {
                    // Records are saved and uploaded here instead of reaching the caller;
                    // mUserInfo is read at this moment, so setUserInfo must already have run.
                    PassLogSaver.saveAndUploadPassLog(mac, mUserInfo.getOuter_app_user_id(), records);
                }

                @Override
                public void onProgress(StatisticsHelper.OpenDoorsection section) {
                    callback.onProgress(section);
                }
            };
            mBleOpendoorHelper.openDoor(helperCallback);
        }
    }

    /**
     * 执行写卡操作。
     *
     * @param writeCardInfo  需要写入蓝牙设备的卡信息
     * @param timeout  操作超时时间
     * @param callback 写卡回调
     */
    @Override
    public void writeCard(HashMap<String, String> writeCardInfo, int timeout, IWriteCardCallback callback) {
        // The caller's callback is wrapped in WriteCardCallbackWrapper before it reaches the
        // helper; readCard does the same with ReadCardCallbackWrapper.
        mBleOpendoorHelper.writeCard(writeCardInfo, timeout, new WriteCardCallbackWrapper(callback));
    }

    /**
     * 取消写卡
     */
    @Override
    public void cancelWriteCard() {
        mBleOpendoorHelper.flushStandaloneCard();
    }

    /**
     * 执行读卡操作。
     *
     * @param timeout  操作超时时间
     * @param callback 读卡回调
     */
    @Override
    public void readCard(int timeout, IReadCardCallback callback) {
        mBleOpendoorHelper.readCard(timeout, new ReadCardCallbackWrapper(callback));
    }

    /**
     * 执行离线卡操作
     *
     * @param standaloneCardBundle 离线卡参数封装
     * @param callback             离线卡操作回调
     */
    @Override
    public void executeStandaloneCard(StandaloneCardBundle standaloneCardBundle,
                                      IStandaloneCardCallback callback) {
        Logger.log(TAG, "executeStandaloneCard...bundle:" + standaloneCardBundle);
        // Before the operation starts, the helper is given a device list holding only the bundle's
        // MAC at the default -90 threshold.
        setDeviceMacList(Arrays.asList(standaloneCardBundle.getMac()));
        StandaloneCardOperation standaloneCardOperation = new StandaloneCardOperation(
                standaloneCardBundle, callback);
        mBleOpendoorHelper.startStandaloneCard(standaloneCardOperation);
    }

}
