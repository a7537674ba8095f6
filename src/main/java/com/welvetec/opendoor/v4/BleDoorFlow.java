/*
 * Runs one BLE open-door session. connect() opens the link and starts a 10-second watchdog.
 * ServiceDiscoveryCallback then fills in the characteristics and calls the callback's start(), and
 * the callback sends commands through sendCommand. Each command goes out chunk by chunk, and a new
 * chunk is written only after the previous write is acknowledged. The callback is told when the
 * last chunk is done, when the write characteristic is read and when notifications arrive.
 * Teardown is driven by the single pending WHAT_DISCONNECT message from scheduleDisconnect, which
 * closes the manager on the shared looper and fires the completion listener.
 */
package com.welvetec.opendoor.v4;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.core.AppLooper;
import com.welvetec.opendoor.bean.Contants;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.blue.BleCallbackAdapter;
import com.welvetec.opendoor.blue.BluetoothLeManager;
import com.welvetec.opendoor.v4.handler.BaseOpenDoorHandler;

public final class BleDoorFlow {

    private static boolean enableLog = true;
    /**
     * enableLog is static, so switching it affects the logging of every instance.
     */
    private static void log(String log) { if (enableLog) Logger.log("BleConnectOpenDoorHelper", log); }

    /**
     * Command currently being written; writeCommand pulls one chunk per call through nextChunk,
     * and each sendCommand replaces it.
     */
    protected PacketChunker pendingCommand;

    /**
     * Must be a BaseOpenDoorHandler, because connect() casts it to that type to hand over this
     * flow.
     */
    BleOpenDoorCallback callback;

    BluetoothLeManager bleManager;
    /**
     * These stay null until service discovery assigns them; command writes are skipped while
     * writeCharacteristic is null, and the disconnect byte and notification shutdown are skipped
     * while theirs are null.
     */
    BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic, disconnectCharacteristic;

    // handler发送延时消息
    private Handler handler = new Handler(AppLooper.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            log("handleMessage " + msg.what);
            // Every message runs on the AppLooper thread, so delayed chunk writes, posted
            // notifications and teardown run one after another there.
            switch (msg.what) {
            case WHAT_WRITE_CHARACTERISTIC:
                log("writeCharacteristic delay");
                writeCommand();
                break;
            case WHAT_DISCONNECT:
                log("disconnect");
                // 断开连接
                BluetoothLeManager bleManager = BleDoorFlow.this.bleManager;
                // Stays 0 unless the disconnect byte is written; then the looper sleeps 100 ms
                // before close so that write has time to go out.
                int disconnectDelay = 0;
                if (bleManager != null) {
                    // Services and GATT callbacks are cleared first, so no discovery result or
                    // characteristic event reaches this flow while it is shutting down.
                    bleManager.setServicesCallback(null);
                    bleManager.setGattCallback(null);
                    if (disconnectCharacteristic != null) {
                        byte[] value = new byte[] {1};
                        disconnectCharacteristic.setValue(value);// disconnect
                        boolean result = bleManager.writeCharacteristic(disconnectCharacteristic);
                        if (result) {
                            log(" write is disconnect ");
                        }
                        disconnectDelay = 100;
                    }
                    if (notifyCharacteristic != null) {
                        bleManager.setCharacteristicNotification(notifyCharacteristic, false);
                        notifyCharacteristic = null;
                    }
                }
                // This sleep blocks the AppLooper thread, so other queued messages wait as well.
                SystemClock.sleep(disconnectDelay);
                // 关闭蓝牙管理类
                bleManager = BleDoorFlow.this.bleManager;
                if (bleManager != null) {
                    bleManager.close();
                    bleManager.setConnectCallback(null);
                    // With bleManager null, later reads skip their GATT call, pending chunk writes
                    // stop, and the disconnect callback no longer reconnects.
                    BleDoorFlow.this.bleManager = null;
                }
                // 通知完成监听
                CompletionListener finishListener = BleDoorFlow.this.finishListener;
                if (finishListener != null) {
                    finishListener.onFinished();
                    // Clearing the listener after the call means a second WHAT_DISCONNECT does not
                    // fire onFinished again.
                    BleDoorFlow.this.finishListener = null;
                }
                break;
            }
        }
    };

    /**
     * Message codes for the handler; they only need to differ from each other.
     */
    private static final int WHAT_WRITE_CHARACTERISTIC = 2016115;
    private static final int WHAT_DISCONNECT = 20180411;

    private static final class ConnectState {
        // 正在连接
        public static final int connecting = 1;
        // 正在发现服务
        public static final int discovering = 2;
        // 已连接
        public static final int connected = 3;
        // 已完成
        public static final int finished = 4;

        // 所有状态
        private static final int[] allStates = {connecting, discovering, connected, finished};
        protected ConnectState() {}
    }

    // 蓝牙设备信息
    DeviceInfo deviceInfo;
    private UserInfo userInfo;

    // 连接状态
    private int state;

    // 当前连接的重试的次数
    private int reconnectCount;

    /**
     * Told once the session is over; connect() also calls it directly when no manager is bound,
     * without clearing it.
     */
    private CompletionListener finishListener;

    public BleDoorFlow(CompletionListener finishListener) {
        this.finishListener = finishListener;
    }

    public final void clearFinishListener() {
        this.finishListener = null;
    }

    /**
     * Must run before connect(); otherwise connect() finishes at once and returns false. It also
     * installs gattCallback, which routes reads, acks and notifications to this flow.
     */
    public final void bindBleManager(BluetoothLeManager bleManager) {
        this.bleManager = bleManager;
        bleManager.setGattCallback(gattCallback);
    }

    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    public final void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }

    public final void setCallback(BleOpenDoorCallback callback) {
        this.callback = callback;
    }

    /**
     * 连接
     *
     * @return 是否成功发起连接
     */
    public final boolean connect() {
        // Resetting the count gives each connect() call a fresh budget of three reconnects.
        reconnectCount = 0;
        if (bleManager == null) {
            if (finishListener != null)
                finishListener.onFinished();
            return false;
        }
        ((BaseOpenDoorHandler) this.callback).setHelper(this);

        // deviceInfo must be set before this call, because its address is read unconditionally.
        String address = deviceInfo.getAddress();
        // The returned value only says whether the manager started the attempt; the callbacks
        // below are installed after the call.
        boolean result = bleManager.connect(address);
        state = ConnectState.connecting;
        bleManager.setConnectCallback(new BluetoothLeManager.ConnectCallback() {
            @Override
            public void onConnected() {
                // 延时10秒后发现服务没完成则断开连接
                scheduleDisconnect(10000);
                log("discoverService...");
                BluetoothLeManager bleManager = BleDoorFlow.this.bleManager;
                if (bleManager != null) {
                    // A new discovery callback is created for each connection, so each one writes
                    // its characteristics straight into this flow.
                    bleManager.setServicesCallback(new ServiceDiscoveryCallback(BleDoorFlow.this));
                    bleManager.discoverServices();
                    state = ConnectState.discovering;
                }
            }
        });
        bleManager.setDisconnectCallback(new BluetoothLeManager.DisconnectCallback() {
            @Override
            public void onDisconnected() {
                log("onDisconnect");
                // The count is never reset within a session. On disconnects one to three it goes
                // 0→1→2→3 and each time reconnects to the same address; the fourth disconnect
                // schedules an immediate teardown.
                if (bleManager != null && reconnectCount < 3) {
                    reconnectCount++;
                    bleManager.disconnect();
                    boolean reconnect = bleManager.connect(deviceInfo.getAddress());
                    log("reconnect = " + reconnect);
                } else {
                    scheduleDisconnect(0);
                }
            }
        });
        // 延时10秒后发现服务没完成则断开连接
        scheduleDisconnect(10000);
        return result;
    }

    private BluetoothLeManager.GattCallback gattCallback = new BleCallbackAdapter() {
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            log(" handleCharacteristicRead...status:" + status);
            // Forwards the value only when the characteristic read is the write characteristic.
            if (writeCharacteristic != null
                    && writeCharacteristic.getUuid().equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                if (callback != null) callback.onDataRead(gatt, value, status);
            }
        }

        @Override
        public void onChunkAck(int status) {
            log(" onCharacteristicWrite...status:" + status);
            // On a non-success status no further chunk is sent, and the session waits for the
            // pending disconnect deadline.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                int writeChuckDelayTime = 0;
                // Discovery sets the edition before start() runs. V1 devices get a 50 ms gap
                // between chunks, and other editions get the next chunk without delay.
                if (deviceInfo.getDeviceEdition().equals(Contants.DeviceEdition.V1))
                    writeChuckDelayTime = 50;
                // The next chunk is written by writeCommand on the looper, not on the GATT
                // callback thread.
                handler.sendEmptyMessageDelayed(WHAT_WRITE_CHARACTERISTIC, writeChuckDelayTime);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The bytes are read here, before posting, so the callback receives this
            // notification's value rather than whatever the characteristic holds when the runnable
            // runs.
            final byte[] data = characteristic.getValue();
            handler.post(new Runnable(){
                @Override
                public void run() {
                    if (callback != null) callback.onDataReceived(gatt, data);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("onReadRemoteRssi " + gatt.getDevice().getName() + " rssi " + rssi);
            } else {
                log("onReadRemoteRssi is not  GATT_SUCCESS status :" + status + "rssi" + rssi);
            }
        }
    };

    /**
     * 写入指令
     */
    public final void sendCommand(PacketChunker commandBuilder) {
        // The first chunk is written on the caller's thread; onChunkAck then drives the remaining
        // chunks.
        this.pendingCommand = commandBuilder;
        writeCommand();
    }

    /**
     * Returns true only when a chunk was handed to the manager. Returns false when there is no
     * manager or write characteristic, when the write is refused, or when the command is finished.
     */
    private boolean writeCommand() {
        boolean result = false;
        if (bleManager != null && writeCharacteristic != null) {
            byte[] value = pendingCommand.nextChunk();
            // A null chunk means every chunk has been sent and acknowledged, so the callback is
            // told the command is complete and nothing is written.
            if (value != null) {
                writeCharacteristic.setValue(value);
                result = bleManager.writeCharacteristic(writeCharacteristic);
                if (result) {
                    log(" mWrite is success length:" + writeCharacteristic.getValue().length);
                }
            } else if (callback != null) {
                callback.onCommandPrepared(pendingCommand);
            }
        }
        log("writeCharacteristic result == " + result);
        return result;
    }

    /**
     * 读Characteristic返回的值
     */
    public final void readCharacteristic() {
        log("readCharacteristic...");
        // This is the same READ-property test that discovery uses to mark a device as V2, so on V1
        // devices this only logs.
        if ((writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
            BluetoothLeManager bleManager = this.bleManager;
            if (bleManager != null && writeCharacteristic != null) {
                boolean readResult = bleManager.readCharacteristic(writeCharacteristic);
                log("readCharacteristic result = " + readResult);
            }
        } else {
            log("can not readCharacteristic");
        }
    }

    public final void scheduleDisconnect(int delay) {
        // Removing the pending message first keeps a single deadline. For example, connect()
        // schedules 10 s, and onConnected at 2 s moves the teardown to 12 s.
        handler.removeMessages(WHAT_DISCONNECT);
        handler.sendEmptyMessageDelayed(WHAT_DISCONNECT, delay);
    }

    /**
     * Same as scheduleDisconnect; it is a second name for arming the teardown deadline.
     */
    public final void startTimeout(int delay) {
        scheduleDisconnect(delay);
    }

    public interface CompletionListener {
        void onFinished();
    }
}
