/*
 * Runs one Bluetooth LE door operation at a time against the devices in deviceList: open door,
 * read card, write card, or a standalone card operation. Each public entry calls resetState, which
 * registers the broadcast receiver, replaces the BluetoothLeManager and BleDoorFlow, arms a 10 s
 * release, and starts scanning, or first asks for the adapter to be enabled and resumes when it
 * reports STATE_ON. Scan results are matched to deviceList by a MAC parsed from the advertised
 * name. For open door, an advertisement built from the MAC and user id may be sent. A listed
 * device above its min RSSI is connected through BleDoorFlow, with the current operation handler
 * as its callback. Timeouts are messages on one Handler, and outcomes go out through
 * internalCallback or the read/write callbacks; userInfo is dereferenced when advertising and
 * before card connects, so setUserInfo has to come first.
 */
package com.welvetec.opendoor.v4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.OpenDoorConfig;
import com.welvetec.opendoor.protocol.AdvertiserNameCodec;
import com.welvetec.opendoor.core.AppLooper;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.config.ConfigStore;
import com.welvetec.opendoor.bean.Contants;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.blue.BlueBroadcastReceiver;
import com.welvetec.opendoor.blue.BluetoothLeManager;
import com.welvetec.opendoor.blue.advertiser.BleAdvertiser;
import com.welvetec.opendoor.blue.scan.BleScanner;
import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.opendoor.callback.statistics.ReadCardCallbackWrapper;
import com.welvetec.opendoor.callback.statistics.WriteCardCallbackWrapper;
import com.welvetec.opendoor.v4.handler.BaseOpenDoorHandler;
import com.welvetec.opendoor.v4.handler.ReadCardOperation;
import com.welvetec.opendoor.v4.handler.StandaloneCardOperation;
import com.welvetec.opendoor.v4.handler.V2OpenDoorHandler;
import com.welvetec.opendoor.v4.handler.WriteCardOperation;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.statistics.StatisticsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public final class BleOpendoorHelper {
    private static final String TAG = "BleOpendoorHelper";
    /**
     * Handler message codes: a 5 s scan timeout re-armed on each scan start, a 10 s manager
     * release armed on each reset, and a 10 s wait for the adapter to turn on.
     */
    private static final int OPEN_DOOR_TIME_OUT = 1001;
    private static final int DESTORY_TIME_OUT = 1003;
    private static final int BLE_ENABLE_TIME_OUT = 10002;
    /**
     * Only scan filter used; startScanBlue drops it and scans unfiltered when advertising is not
     * supported.
     */
    private static final UUID[] SERVICE_UUIDS = new UUID[]{UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")};
    /**
     * Flags for the current operation: ready once any scanned name yields a MAC, active once a
     * listed device is seen, locked once an OK open-door result is delivered. resetState replaces
     * the whole object.
     */
    private DeviceFlags openDoorState;
    /**
     * Stages: one when a listed device is seen, two once an advertisement has been sent, three
     * once doorFlow.connect returned true; stage three ends the timeout fallback and further
     * connect attempts.
     */
    private OpenDoorStage advertiseState;
    private Context context;
    private Handler handler;
    private List<DeviceInfo> deviceList;
    private BleDoorFlow doorFlow;
    private UserInfo userInfo;
    /**
     * compareAndSet pairs registerReceiver and unregisterReceiver so each runs once per
     * registration.
     */
    private AtomicBoolean receiverRegistered = new AtomicBoolean();
    private BleAdvertiser advertiser;
    /**
     * Set by advertiserCallback; with advertisedDevice it lets a later scan result report OK, and
     * it picks the pass type in notifyOpenDoorResult.
     */
    private boolean advertiserSuccess;
    private DeviceInfo advertisedDevice;
    private OpType opType;
    private OpenDoorCallback openDoorCallback;
    private IWriteCardCallback writeCardCallback;
    private IReadCardCallback readCardCallback;
    private DeviceInfo currentDevice;
    /**
     * Handler for the current opType, cast to its concrete class where needed and handed to
     * doorFlow as its callback.
     */
    private BaseOpenDoorHandler operation;
    private final BroadcastReceiver receiver;
    final BleScanner.ScanCallback scanCallback;
    /**
     * Wraps openDoorCallback so every open-door result passes through the locked check.
     */
    private OpenDoorCallback internalCallback;
    private BleAdvertiser.BleAdvertiserCallback advertiserCallback;
    private BluetoothLeManager bleManager;
    private StatisticsHelper.OpenDoorsection progressSection;

    public BleOpendoorHelper(Context context) {
        this.openDoorState = new DeviceFlags();
        this.advertiseState = new OpenDoorStage();
        // All timeouts and posted scan starts run on AppLooper's looper.
        this.handler = new Handler(AppLooper.getLooper()) {
            public final void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == BleOpendoorHelper.DESTORY_TIME_OUT) {
                    Logger.log(BleOpendoorHelper.TAG, "destory_time_out");
                    BleOpendoorHelper.this.bleManager.release();
                } else if (message.what == BleOpendoorHelper.BLE_ENABLE_TIME_OUT) {
                    Logger.log(BleOpendoorHelper.TAG, "ble_enable_time_out");
                    BleOpendoorHelper.this.bleManager.release();
                    // The adapter did not reach STATE_ON within 10 s of requestEnable, so this is
                    // reported as a permission error.
                    BleOpendoorHelper.this.notifyOpenDoorResult("", QDAccessResult.ERROR_NO_BLUETOOTH_PREMISSION);
                } else if (message.what == BleOpendoorHelper.OPEN_DOOR_TIME_OUT) {
                    Logger.log(BleOpendoorHelper.TAG, "scan_time_out");
                    // Scanning and advertising stop first; the per-type fallback runs only when no
                    // connection was started.
                    BleOpendoorHelper.this.stopAdvertising();
                    BleOpendoorHelper.this.stopScanBlue();
                    if (!BleOpendoorHelper.this.advertiseState.isStageThreeReached()) {
                        if (BleOpendoorHelper.this.opType == BleOpendoorHelper.OpType.OPENDOOR) {
                            // Open door falls back to the last connected device, if it is still in
                            // deviceList, and connects without having seen it in this scan.
                            BleOpendoorHelper.this.currentDevice = BleOpendoorHelper.this.loadLastDevice();
                            if (BleOpendoorHelper.this.currentDevice != null) {
                                BleOpendoorHelper.this.connectDevice(BleOpendoorHelper.this.currentDevice, BleOpendoorHelper.this.userInfo);
                            } else {
                                if (internalCallback != null) {
                                    // Ready means some scanned name gave a MAC that is not in
                                    // deviceList, so the error says not authorized; otherwise
                                    // nothing with a usable name was seen.
                                    notifyOpenDoorResult("", openDoorState.getReady() ? QDAccessResult.ERROR_NO_FIND_DEVICE_NOAUTHORIZE : QDAccessResult.ERROR_NO_FIND_DEVICE);
                                }
                                Logger.log(BleOpendoorHelper.TAG, "opendoor_test end");
                                bleManager.release();
                            }
                        } else if (BleOpendoorHelper.this.opType == BleOpendoorHelper.OpType.READ_CARD) {
                            if (readCardCallback != null) {
                                readCardCallback.onReadCardResult(openDoorState.getReady() ? QDAccessResult.ERROR_NO_FIND_DEVICE_NOAUTHORIZE : QDAccessResult.ERROR_BLE_SCAN_TIMEOUT, "");
                            }
                            bleManager.release();
                        } else if (BleOpendoorHelper.this.opType == BleOpendoorHelper.OpType.WRITE_CARD) {
                            if (writeCardCallback != null) {
                                writeCardCallback.onWriteCardAck(openDoorState.getReady() ? QDAccessResult.ERROR_NO_FIND_DEVICE_NOAUTHORIZE : QDAccessResult.ERROR_BLE_SCAN_TIMEOUT, "");
                            }
                            bleManager.release();
                        } else if (BleOpendoorHelper.this.opType == BleOpendoorHelper.OpType.STANDALONE_CARD &&
                                operation != null) {
                            ((StandaloneCardOperation) operation).reportResult(openDoorState.getReady() ?
                                    QDAccessResult.ERROR_NO_FIND_DEVICE_NOAUTHORIZE : QDAccessResult.ERROR_BLE_SCAN_TIMEOUT, 0L);
                        }
                    }
                }
            }
        };
        this.receiver = new BlueBroadcastReceiver() {
            public final void onReceive(Context receiverContext, Intent intent) {
                if (intent == null) {
                    Logger.log("BleOpendoorHelper", "intent == null == null");
                    return;
                }
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                Bundle extras = intent.getExtras();
                // The adapter state is read for every action but used only in case 5.
                int code = extras.getInt("android.bluetooth.adapter.extra.STATE");
                // actionCodes, from BlueBroadcastReceiver, maps the action to a case; cases 1 to 4
                // only log.
                switch (this.actionCodes.get(action)) {
                    case 1:
                        Logger.log("BleOpendoorHelper", device.getName() + " Device found");
                        break;
                    case 2:
                        Logger.log("BleOpendoorHelper", device.getName() + " Device is now connected");
                        break;
                    case 3:
                        Logger.log("BleOpendoorHelper", device.getName() + " Device is about to disconnect");
                        break;
                    case 4:
                        Logger.log("BleOpendoorHelper", device.getName() + " Device is  disconnected");
                        break;
                    case 5:
                        // Adapter came on after requestEnable: the enable timeout is cancelled and
                        // the scan that resetState skipped starts now, plus advertising to the
                        // last device for open door. The released check skips a manager already
                        // released by a timeout.
                        if (code == BluetoothAdapter.STATE_ON) {
                            Logger.log("BleOpendoorHelper", " BluetoothAdapter.STATE_ON");
                            BleOpendoorHelper.this.handler.removeMessages(BLE_ENABLE_TIME_OUT);
                            if ((bleManager != null) && !(bleManager.isReleased())) {
                                startScanBlue(SERVICE_UUIDS);
                                if (opType == OpType.OPENDOOR) {
                                    tryAdvertise();
                                }
                            }
                        } else if (code == BluetoothAdapter.STATE_OFF) {
                            Logger.log("BleOpendoorHelper", " BluetoothAdapter.STATE_OFF");
                            if ((bleManager != null) && !(bleManager.isReleased())) {
                                // Bluetooth turned off while the manager is live is reported as a
                                // permission error.
                                notifyOpenDoorResult("", QDAccessResult.ERROR_NO_BLUETOOTH_PREMISSION);
                            }
                        }
                        break;
                }
            }
        };
        this.scanCallback = new BleScanner.ScanCallback() {
            public final void onScanResult(BluetoothDevice device, String advertisedName, int rssi, byte[] scanRecord) {
                String name;
                Matcher matcher;
                String mac;
                DeviceInfo deviceInfo;
                name = device.getName();
                mac = null;
                if (advertisedName != null) {
                    // The advertised name is preferred over device.getName(); the first run of
                    // word characters, '/', '+' and '=' is kept, which drops any trailing bytes.
                    matcher = Pattern.compile("[_\\w\\d/\\+=]+").matcher(advertisedName);
                    if (matcher.find()) {
                        name = matcher.group();
                    }
                }
                // A device whose name yields no MAC, including the empty string from a short tail,
                // is ignored.
                mac = parseMacFromName(name);
                if (TextUtils.isEmpty(mac)) {
                    return;
                }
                // Set even when the MAC is not in deviceList, so timeouts can tell "not
                // authorized" from "nothing found".
                openDoorState.setReady(true);
                deviceInfo = findDeviceByMac(mac);
                if (deviceInfo == null) {
                    return;
                }
                Logger.log(BleOpendoorHelper.TAG, "onScanResult name :" + device.getName() + " rssi:" + rssi + " mac = " + mac + " version = " + deviceInfo.getDeviceEdition());
                advertiseState.setStageOne();
                if (opType == OpType.OPENDOOR) {
                    Logger.log(BleOpendoorHelper.TAG, " mOpType == " + opType);
                    // After advertising, the tail of the name is checked for a reply; the result
                    // is only logged.
                    if (advertiseState.isStageTwoReached()) {
                        Logger.log(TAG, "parseAdvertiserResult == " + checkAdvertiserResult(advertisedName));
                    }
                    // OK is reported when the advertiser started and the device is seen again;
                    // internalCallback then locks, so repeated scan results do not deliver OK
                    // again.
                    if (advertiserSuccess && deviceInfo.equals(advertisedDevice)) {
                        Logger.log(TAG, " AdvertiserSuccess ");
                        notifyOpenDoorResult(mac, QDAccessResult.OK);
                    }
                    // The advertisement is sent at most once per operation, on the first sighting
                    // above the threshold.
                    if (!advertiseState.isStageTwoReached()) {
                        // The comparison is strict: with minRssi -80, rssi -80 does not qualify
                        // and -79 does.
                        if (rssi > deviceInfo.getMinRssi()) {
                            openDoorWithAdvertiser(deviceInfo);
                            advertiseState.setStageTwo();
                            reportProgress(StatisticsHelper.OpenDoorsection.BLE_SEND_ADVERTISER);
                        } else {
                            Logger.log(TAG, "rssi < minRssi ");
                        }
                    }
                }
                // deviceInfo is non-null here, so active becomes true once a listed device is
                // seen; onFinished then reports a timeout rather than "not found".
                openDoorState.setActive(deviceInfo != null);
                // Every operation type connects here; each qualifying scan result tries again
                // until connect succeeds and stage three is set.
                if (deviceInfo != null && rssi > deviceInfo.getMinRssi() && !advertiseState.isStageThreeReached()) {
                    // Without advertising support, scanning and the scan timeout stop before
                    // connecting; with it, scanning continues so an advertiser reply can still be
                    // seen.
                    if (! (BleAdvertiser.isSupported())) {
                        handler.removeMessages(OPEN_DOOR_TIME_OUT);
                        Logger.log(BleOpendoorHelper.TAG, "kbtest stopScanBlue");
                        stopScanBlue();
                        stopAdvertising();
                    }
                    Logger.log(BleOpendoorHelper.TAG, "kbtest connectDevice");
                    // The address and edition from this scan are written onto the DeviceInfo held
                    // in deviceList.
                    deviceInfo.setAddress(device.getAddress());
                    deviceInfo.setDeviceEdition(getEdition(advertisedName));
                    connectDevice(deviceInfo, userInfo);
                }
            }

            // Names starting with "QD_" carry the MAC as plain text after the prefix; other names
            // starting with "QD" carry it Base64-encoded. Anything else gives null.
            private String parseMacFromName(String name) {
                String mac = null;

                if (name != null) {
                    if (name.trim().matches("^QD_.+")) {
                        mac = name.substring(3);
                    } else if (name.trim().matches("^QD.+")) {
                        // substring(3) also skips the character after "QD".
                        String baseMac = name.substring(3);
                        String hexMac = "";
                        Logger.log(BleOpendoorHelper.TAG, "getBluedeviceMac...baseMac:" + baseMac);
                        // With fewer than eight characters the result is the empty string, which
                        // onScanResult rejects.
                        if (baseMac.length() >= 8) {
                            // Eight Base64 characters give six bytes.
                            byte[] macBytes = Base64.decode(baseMac.substring(0, 8), Base64.NO_PADDING);
                            // Six bytes become twelve uppercase hex characters; findDeviceByMac
                            // compares with String.equals, so stored MACs must match that case.
                            hexMac = new String(Hex.encodeHex(macBytes)).toUpperCase();
                        }
                        mac = hexMac;
                    }
                }
                return mac;
            }
        };
        this.internalCallback = new OpenDoorCallback() {
            public final void onOpenDoorResult(String mac, String openType, QDAccessResult result) {
                Logger.log(BleOpendoorHelper.TAG, "onOpenDoorResult == " + result.getUserTips());
                // After an OK, later results such as timeouts or finish errors are dropped, so the
                // caller sees one success and nothing after. Failures do not lock, so an error
                // followed by OK delivers both.
                if (openDoorState.getLocked()) {
                    return;
                }
                if (openDoorCallback != null) {
                    openDoorCallback.onOpenDoorResult(mac, openType, result);
                }
                openDoorState.setLocked(result == QDAccessResult.OK);
            }

            // Records are forwarded even when locked.
            public final void onOpenDoorRecords(String mac, List<QDPassRecordEntity> records) {
                Logger.log(BleOpendoorHelper.TAG, "onOpenDoorRecords mCallback == " + openDoorCallback);
                if (openDoorCallback != null) {
                    openDoorCallback.onOpenDoorRecords(mac, records);
                }
            }

            public final void onProgress(StatisticsHelper.OpenDoorsection section) {
                if (openDoorCallback != null) {
                    openDoorCallback.onProgress(section);
                }
            }
        };
        this.advertiserCallback = new BleAdvertiser.BleAdvertiserCallback() {
            // Only the flag is set here; OK is reported later, when onScanResult sees the
            // advertised device again.
            public final void onSuccess() {
                Logger.log(TAG, "mOnAdvertiserCallback onSuccess");
                advertiserSuccess = true;
            }
        };
        this.context = context;
        this.deviceList = new ArrayList<DeviceInfo>();
    }

    /**
     * Only the MAC is taken from the stored JSON, and the entry comes from the current deviceList,
     * so a device no longer listed gives null. A missing key gives null too.
     */
    private DeviceInfo loadLastDevice() {
        String lastDeviceJson = ConfigStore.getInstance().getString("last_device", "");
        if (!TextUtils.isEmpty(lastDeviceJson)) {
            return findDeviceByMac(new Gson().fromJson(lastDeviceJson, DeviceInfo.class).getMac());
        }
        return null;
    }

    public final void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Keeps the given list itself; findDeviceByMac reads it on each scan result. Returns this for
     * chaining.
     */
    public final BleOpendoorHelper setDeviceList(List<DeviceInfo> devices) {
        this.deviceList = devices;
        return this;
    }

    /**
     * resetState takes the callback, so failures it reports reach the caller.
     * DESTORY_TIME_OUT is cancelled so the new manager is not released after ten seconds during an
     * open-door attempt.
     */
    public final void openDoor(OpenDoorCallback callback) {
        Logger.log("BleOpendoorHelper", "openDoor");
        resetState(callback);
        this.handler.removeMessages(DESTORY_TIME_OUT);
        this.opType = OpType.OPENDOOR;
        this.openDoorState.setLocked(false);
        this.openDoorState.setReady(false);
        // The handler reports through internalCallback, so the locked check also covers results
        // from the connection.
        this.operation = new V2OpenDoorHandler();
        ((V2OpenDoorHandler) this.operation).setOpenDoorCallback(this.internalCallback);
        // With the adapter off, advertising waits for STATE_ON in the receiver.
        if (this.bleManager.isEnabled()) {
            tryAdvertise();
        }
    }

    /**
     * Advertises to the last connected device before any scan result arrives, if advertising is
     * supported.
     */
    private void tryAdvertise() {
        this.currentDevice = loadLastDevice();
        if ((this.currentDevice != null) && (BleAdvertiser.isSupported())) {
            Logger.log("BleOpendoorHelper", "supportAdvertiser");
            openDoorWithAdvertiser(this.currentDevice);
        }
    }

    public final void writeCard(HashMap<String, String> cardMap, int timeout, WriteCardCallbackWrapper writeCallback) {
        // The connect timeout scales with the number of cards: timeout 5 with 4 cards gives 20.
        OpenDoorConfig.setConnectTimeout(timeout * cardMap.size());
        // resetState clears the card callbacks, so the callback is assigned after it. With a null
        // openDoorCallback, setup failures sent through notifyOpenDoorResult reach no caller.
        resetState(null);
        this.opType = OpType.WRITE_CARD;
        this.operation = new WriteCardOperation();
        this.writeCardCallback = writeCallback;
        ((WriteCardOperation) this.operation).setCardData(cardMap);
        ((WriteCardOperation) this.operation).setCallback(writeCallback);
    }

    /**
     * Sends the write-card cancel message through the current flow, only while the manager is live
     * and the operation is a write card.
     */
    public final void flushStandaloneCard() {
        if (bleManager.isReleased()) {
            return;
        }

        if (this.operation instanceof WriteCardOperation) {
            PacketChunker chunker = ((WriteCardOperation) this.operation).buildCancelMessage();
            this.doorFlow.sendCommand(chunker);
        }
    }

    public final void readCard(int timeout, ReadCardCallbackWrapper readCallback) {
        OpenDoorConfig.setReadTimeout(timeout);
        resetState(null);
        this.opType = OpType.READ_CARD;
        this.operation = new ReadCardOperation();
        this.readCardCallback = readCallback;
        ((ReadCardOperation) this.operation).setCallback(readCallback);
    }

    /**
     * The caller supplies the operation; timeouts and finish errors are reported through its
     * reportResult.
     */
    public final void startStandaloneCard(StandaloneCardOperation standaloneOperation) {
        resetState(null);
        this.opType = OpType.STANDALONE_CARD;
        this.operation = standaloneOperation;
    }

    private void resetState(OpenDoorCallback callback) {
        Logger.log("BleOpendoorHelper", "opendoor_test start");
        this.advertiseState.reset();
        this.openDoorState = new DeviceFlags();
        this.advertiserSuccess = false;
        this.writeCardCallback = null;
        this.readCardCallback = null;
        this.openDoorCallback = callback;
        this.advertisedDevice = null;
        // Registered once; onFinished unregisters, and the next reset registers it again.
        if (this.receiverRegistered.compareAndSet(false, true)) {
            IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
            intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            this.context.registerReceiver(this.receiver, intentFilter);
        }
        // Scanning, advertising and the connection of the previous manager are torn down before it
        // is replaced.
        if ((this.bleManager != null) && (!this.bleManager.isReleased())) {
            stopAdvertising();
            stopScanBlue();
            this.bleManager.release();
        }
        this.bleManager = new BluetoothLeManager(this.context);
        // Safety release after 10 s. Only openDoor cancels it, so for other operations the new
        // manager is released after 10 s unless a later call resets it. The previous operation's
        // pending release is removed first, so it cannot release the new manager early.
        this.handler.removeMessages(DESTORY_TIME_OUT);
        this.handler.sendEmptyMessageDelayed(DESTORY_TIME_OUT, 10000L);
        this.advertiser = new BleAdvertiser();
        // The old flow's finish listener is cleared first, so its disconnect cannot report into
        // the new operation.
        if (this.doorFlow != null) {
            this.doorFlow.clearFinishListener();
            this.doorFlow.scheduleDisconnect(0);
        }
        this.doorFlow = new BleDoorFlow(new BleDoorFlow.CompletionListener() {
            public final void onFinished() {
                Logger.log("BleOpendoorHelper", "opendoor_test end");
                unregisterBleReceiver();
                // Failure is reported only when the operation did not succeed. The result starts
                // as not found, becomes not authorized if ready, and becomes a timeout if active;
                // active wins, so seeing a listed device gives the timeout.
                if ((operation == null) || (!operation.isOpenDoorSuccess())) {
                    QDAccessResult result = QDAccessResult.ERROR_NO_FIND_DEVICE;

                    if (openDoorState.getReady()) {
                        result = QDAccessResult.ERROR_NO_FIND_DEVICE_NOAUTHORIZE;
                    }

                    if (openDoorState.getActive()) {
                        result = QDAccessResult.ERROR_BLE_OPEN_DOOR_TIMEOUT;
                    }
                    String mac = currentDevice == null ? null : currentDevice.getMac();

                    if (opType == OpType.OPENDOOR) {
                        notifyOpenDoorResult(mac, result);
                    } else if ((opType == OpType.READ_CARD) || (opType == OpType.WRITE_CARD)) {
                        // The write callback is checked before the read callback; when active,
                        // each uses its own timeout result.
                        if (writeCardCallback != null) {
                            if (openDoorState.getActive()) {
                                result = QDAccessResult.WRITE_CARD_TIMEOUT;
                            }
                            writeCardCallback.onWriteCardAck(result, "");
                        } else if (readCardCallback != null) {
                            if (openDoorState.getActive()) {
                                result = QDAccessResult.READ_CARD_RESULT_TIMEOUT;
                            }
                            readCardCallback.onReadCardResult(result, "");
                        }
                    } else if ((opType == OpType.STANDALONE_CARD) && (
                            operation != null)) {
                        long interval = 0L;

                        if (openDoorState.getActive()) {
                            // A standalone operation that saw a listed device is reported with a
                            // null result and interval 0.
                            result = null;
                        }

                        ((StandaloneCardOperation) operation).reportResult(result, interval);
                    }
                }
            }
        });
        // On setup failure nothing is scanned; the error reaches a caller only for open door,
        // since card operations pass a null openDoorCallback.
        if (!this.bleManager.setupBluetooth()) {
            Logger.log("BleOpendoorHelper", "initBluetoothLeDevice is null");
            notifyOpenDoorResult("", QDAccessResult.ERROR_BLE_INIT_EXCEPTION);
            this.bleManager.release();
            return;
        }
        // Adapter off: enabling is requested and the receiver's STATE_ON case resumes scanning;
        // the 10 s message ends the wait.
        if (!this.bleManager.isEnabled()) {
            reportProgress(StatisticsHelper.OpenDoorsection.BLE_OPEN);
            if (!this.bleManager.requestEnable()) {
                notifyOpenDoorResult("", QDAccessResult.ERROR_NO_BLUETOOTH_PREMISSION);
                this.bleManager.release();
                return;
            }
            this.handler.removeMessages(BLE_ENABLE_TIME_OUT);
            this.handler.sendEmptyMessageDelayed(BLE_ENABLE_TIME_OUT, 10000);
            return;
        }
        startScanBlue(SERVICE_UUIDS);
    }

    private void reportProgress(StatisticsHelper.OpenDoorsection section) {
        // A section is forwarded only if its ordinal is later than progressSection's.
        if ((this.progressSection == null) || (section.ordinal() > this.progressSection.ordinal())) {
            this.internalCallback.onProgress(section);
        }
    }

    protected final void unregisterBleReceiver() {
        if (this.receiverRegistered.compareAndSet(true, false)) {
            this.context.unregisterReceiver(this.receiver);
        }
    }

    private void startScanBlue(final UUID[] filter) {
        // the service filter is only applied when advertising is supported
        final UUID[] scanFilter = !BleAdvertiser.isSupported() ? null : filter;
        // Posted so the scan starts on the handler's thread; each start re-arms the 5 s scan
        // timeout.
        this.handler.post(new Runnable() {
            public final void run() {
                Logger.log("BleOpendoorHelper", "startScanBlue");
                reportProgress(StatisticsHelper.OpenDoorsection.BLE_SCAN_DEVICE);
                bleManager.setScanCallback(scanCallback);
                boolean bInitScan = bleManager.startScan(scanFilter);
                Logger.log("BleOpendoorHelper", "startScanBlue ...result:" + bInitScan);
                handler.removeMessages(OPEN_DOOR_TIME_OUT);
                handler.sendEmptyMessageDelayed(OPEN_DOOR_TIME_OUT, 5000);
            }
        });
    }

    private void openDoorWithAdvertiser(DeviceInfo deviceInfo) {
        String mac = deviceInfo.getMac();
        Logger.log("BleOpendoorHelper", "openDoorWithAdvertiser " + mac);
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        // Progress is sent directly here, without the ordinal check of reportProgress.
        this.internalCallback.onProgress(StatisticsHelper.OpenDoorsection.BLE_SEND_ADVERTISER);
        try {
            if (BleAdvertiser.isSupported()) {
                AdvertiserNameCodec.init();
                String advertiserName = AdvertiserNameCodec.buildAdvertiserName(mac, this.userInfo.getUserId());
                Logger.log("BleOpendoorHelper", "Advertiser name = " + advertiserName + " mac = " + mac);
                this.bleManager.setLocalName(advertiserName);
                this.advertiser.callback = this.advertiserCallback;
                this.advertiser.start();
                // advertisedDevice is set only after start() returns; if a RuntimeException is
                // thrown it stays unchanged and advertising is skipped.
                this.advertisedDevice = deviceInfo;
            }
            return;
        } catch (RuntimeException loge) {
            loge.printStackTrace();
            Logger.log("BleOpendoorHelper", loge.getMessage());
        }
    }

    private void stopAdvertising() {
        Logger.log("BleOpendoorHelper", " stopAdvertiser...");
        // Also disconnects the manager, so the timeout path closes any connection.
        this.advertiser.stop();
        if (this.bleManager != null) {
            this.bleManager.disconnect();
        }
    }

    private void stopScanBlue() {
        if (this.bleManager != null) {
            // The callback is cleared before stopping, so late results are not handled.
            this.bleManager.setScanCallback(null);
            this.bleManager.stopScan();
        }
        Logger.log("BleOpendoorHelper", "stopScanBlue ...");
    }

    private DeviceInfo findDeviceByMac(String mac) {
        Iterator iterator = this.deviceList.iterator();

        while (iterator.hasNext()) {
            DeviceInfo deviceInfo = (DeviceInfo) iterator.next();
            // Linear search; the first entry with an equal MAC wins.
            if (mac.equals(deviceInfo.getMac())) {
                return deviceInfo;
            }
        }

        return null;
    }

    private void connectDevice(DeviceInfo deviceInfo, UserInfo userInfo) {
        this.doorFlow.setDeviceInfo(deviceInfo);
        this.doorFlow.setUserInfo(userInfo);

        // A successful open-door connect target is saved as last_device for the timeout fallback
        // and tryAdvertise.
        if (this.opType == OpType.OPENDOOR) {
            String deviceJson = new Gson().toJson(deviceInfo);
            this.currentDevice = deviceInfo;
            ConfigStore.getInstance().putString("last_device", deviceJson);
        } else if (this.opType != OpType.STANDALONE_CARD) {
            // Read and write card both need a stored version whose edition supports card writing.
            String outer_app_user_id = this.userInfo.getOuter_app_user_id();
            String mac = deviceInfo.getMac();
            String version = DeviceInfoDao.getInstance().getVersion(outer_app_user_id, mac);
            Logger.log("BleOpendoorHelper", "version == " + version);
            boolean enabled = false;

            if (!(TextUtils.isEmpty(version))) {
                Contants.DeviceEdition edition = Contants.DeviceEdition.getEdition(version);
                if ((edition != null) && (edition.isSupportWrtieCard())) {
                    enabled = true;
                }
            }
            // Unsupported: whichever card callback is set gets WRITE_CARD_UNSUPPORT, even for read
            // card. The callback is cleared, scanning stops and the manager is released before any
            // connect.
            if (!(enabled)) {
                if (writeCardCallback != null) {
                    writeCardCallback.onWriteCardAck(QDAccessResult.WRITE_CARD_UNSUPPORT, "");
                    writeCardCallback = null;
                    stopAdvertising();
                    stopScanBlue();
                    bleManager.release();
                    return;
                }
                if (readCardCallback != null) {
                    readCardCallback.onReadCardResult(QDAccessResult.WRITE_CARD_UNSUPPORT, "");
                    readCardCallback = null;
                    stopAdvertising();
                    stopScanBlue();
                    bleManager.release();
                    return;
                }
            }
        }
        operation.setDeviceInfo(deviceInfo);
        operation.setUserInfo(userInfo);
        doorFlow.setCallback(operation);
        doorFlow.bindBleManager(bleManager);
        // Stage three is set only when connect returns true; otherwise the next qualifying scan
        // result tries again.
        if (doorFlow.connect()) {
            advertiseState.setStageThree();
        }
    }

    private void notifyOpenDoorResult(String mac, QDAccessResult result) {
        // The pass type depends on whether the advertiser started, not on which path produced the
        // result.
        this.internalCallback.onOpenDoorResult(mac, this.advertiserSuccess ? OpenDoorCallback.PASS_TYPE_BLE_ADVERTISER : OpenDoorCallback.PASS_TYPE_BLE_CONNECT, result);
    }

    private boolean parseAdvertiserResult(byte[] data) {
        boolean bAdvertiserResult = false;
        Logger.log("BleOpendoorHelper", "parseAdvertiserResult...");

        // Each pass decodes the whole array. With i stepping by 4 while below length/4, inputs of
        // 4 to 19 bytes give one pass, and under 4 bytes give none and return false.
        int count = data.length / 4;

        for (int i = 0; i < count; i += 4) {
            Logger.log("BleOpendoorHelper", "data  = " + Arrays.toString(data));
            byte[] decoded = Base64.decode(data, Base64.NO_PADDING);
            Logger.log("BleOpendoorHelper", "byteRc  = " + Arrays.toString(decoded));
            // A reply decodes to three bytes: a status, then the low two bytes of the user id.
            if (decoded.length == 3) {
                long userId = this.userInfo.getUserId();
                Logger.log("BleOpendoorHelper", "result:" + decoded[0] + ",hash:" + String.format("%x", userId) + ",byteRc:" + new String(Hex.encodeHex(decoded)));
                // bytes 1 and 2 echo the two low bytes of the user id
                if (((0xFFL & userId) == (0xFF & decoded[1])) && ((255L & userId >>> 8) == (0xFF & decoded[2]))) {
                    byte status = decoded[0];
                    // Only statuses 113 and 116 count as success; a matching user id with any
                    // other status ends the search with false.
                    if ((113 != status) && (116 != status)) {
                        return bAdvertiserResult;
                    }
                    return true;
                }
            }
        }
        return bAdvertiserResult;
    }

    private boolean checkAdvertiserResult(String name) {
        boolean bRc = false;
        if (!(TextUtils.isEmpty(name))) {
            // Only Base64-style "QD" names are checked, not "QD_" ones.
            if (!name.trim().matches("^QD_.+") && !(TextUtils.isEmpty(name)) && name.trim().matches("^QD.+")) {
                String baseMac = name.substring(3);
                Logger.log("BleOpendoorHelper", "getBluedeviceMac...baseMac:" + baseMac);
                // The first eight characters of the tail hold the MAC, so the reply starts at
                // index 8; a tail of at least twelve characters leaves at least four for it.
                if (baseMac.length() >= 12) {
                    bRc = parseAdvertiserResult(baseMac.substring(8).getBytes());
                }
            }
        }
        return bRc;
    }

    /**
     * "QD_" names give V1 and other "QD" names give V2; null or other names default to V1.
     */
    private static Contants.DeviceEdition getEdition(String name) {
        Contants.DeviceEdition edition = Contants.DeviceEdition.V1;
        if (name != null) {
            if (name.trim().matches("^QD_.+")) {
                edition = Contants.DeviceEdition.V1;
            } else if (name.trim().matches("^QD.+")) {
                edition = Contants.DeviceEdition.V2;
            }
        }
        return edition;
    }

    /**
     * Selects the timeout fallback, the connect checks and how onFinished reports failure.
     */
    private static enum OpType {
        OPENDOOR,
        WRITE_CARD,
        READ_CARD,
        STANDALONE_CARD;
    }
}
