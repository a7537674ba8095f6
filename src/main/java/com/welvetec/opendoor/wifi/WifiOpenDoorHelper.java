/*
 * Runs one Wi-Fi door-open attempt. openDoor resets the per-attempt state, registers a Wi-Fi state
 * receiver, and either switches Wi-Fi on or starts scanning. A background thread then polls scan
 * results for the strongest "QD_" network that maps to a stored device for the current user, joins
 * it, and opens a UDP sender whose data and errors go to the listener. A handler posts a 10-second
 * scan timeout. loopFlag is the shared stop signal for every polling loop, and release clears it.
 * setUserInfo must come before openDoor, and initUdpSocket before sendOpenDoorCommand.
 */
package com.welvetec.opendoor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.welvetec.opendoor.IOpenDoorCallback;
import com.welvetec.opendoor.IQDAccessBusiness;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.OpenDoorRequestBase;
import com.welvetec.opendoor.core.AppLooper;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.bean.Contants;
import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.opendoor.callback.IStandaloneCardCallback;
import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.opendoor.impl.OpenDoorCallBackImpl;
import com.welvetec.opendoor.v4.DeviceInfo;
import com.welvetec.opendoor.v4.StandaloneCardBundle;
import com.welvetec.opendoor.v4.UserInfo;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.sqldatabase.UserDoorDeviceInfo;
import com.welvetec.statistics.StatisticsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WifiOpenDoorHelper extends OpenDoorRequestBase implements IQDAccessBusiness {
	private final static String TAG = "QC202/WifiOpenDoorHelper";
	/**
	 * Handles only MSG_SCAN_TIMEOUT, which is posted 10 s after scanning begins and removed once a
	 * match is found. It nulls the callback field before using it, so the callback gets the
	 * timeout only once.
	 */
	private final Handler handler = new Handler(AppLooper.getLooper(TAG)){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_SCAN_TIMEOUT){//10s超时
				Logger.log(TAG, "MSG_SCAN_TIMEOUT status:"+status);
				loopFlag = false;
				release();
				if(callback != null){
					IOpenDoorCallback result = callback;
					callback = null;
					result.onOpenScanTimeOut();
					// A "QD_" network that was seen but had no usable stored device gives the
					// no-authorize code; seeing no such network at all gives plain not-found.
					QDAccessResult ret = deviceUnauthorized ? QDAccessResult.ERROR_NO_FIND_DEVICE_NOAUTHORIZE : QDAccessResult.ERROR_NO_FIND_DEVICE;
					result.onOpenDoorResult(deviceMac, "1", ret);
				}
			}
		}
	};
	private Contants.DeviceEdition mDeviceEdition;// 电子锁的版本
	private static final int MSG_SCAN_TIMEOUT = 20160101;
	private Context context;
	private WifiOpenDoorListener listener;
	/**
	 * The scan and connect loops keep running while this is true. The timeout handler, the UDP
	 * onError and release all set it false, from other threads.
	 */
	private boolean loopFlag = true;
	private WifiConnectionHelper wifiConnectionHelper = null;
	private List<ScanResult> scanResults;

	/**
	 * Rises through the STATUS_ constants as the attempt moves on. Values run from 1 to 15, with
	 * gaps, and status is only ever set to a constant, never compared by order.
	 */
	private volatile int status = STATUS_ENABLE_WIFI;//默认未启动
	private volatile boolean deviceUnauthorized=false;//是否扫描到QD_开头的wifi，用于区分超时原因
	/**
	 * 目前的几个状态
	 */
	private static final int STATUS_ENABLE_WIFI = 1;//手机未启用wifi功能
	private static final int STATUS_ENABLE_WIFI_OK = 2;//正在启用手机wifi功能
	private static final int STATUS_START_SCAN = 3;//手机wifi功能启动成功，开始scan
	private static final int STATUS_MATCH_WIFIHADOPEN = 4;//满足条件的wifi
	private static final int STATUS_CONNECTING = 5;//正在连接wifi
	private static final int STATUS_GOT_NETCONNECT = 6;//WifiConnectionHelper上报已成功连接wifi
	private static final int STATUS_OPEN_DEVICE = 11;//已发送开门指令
	private static final int STATUS_WAITING_OPENDOOR_RESULT = 14;//已收到设备数据
	private static final int STATUS_CANCEL_OPEN = 15;

	//socket
	private WifiUdpSender udpSocketHelper;
	
	//监听手机wifi
	private WifiReceiver wifiReceiver;
	/**
	 * Guards only the check-and-set in scanAndConnectWifiDevice.
	 */
	private Object statusLock = new Object();

	/**
	 * Pairs each registerReceiver call in openDoor with at most one unregisterReceiver call.
	 */
	private AtomicBoolean receiverRegistered = new AtomicBoolean();
	
	public WifiOpenDoorHelper(Context context) {
		this.context = context;
	}

	public void setListener(WifiOpenDoorListener l){
		listener = l;
	}

	public void cancelOpenDoor() {
		// Only the status value changes here; the scan and connect loops stop on loopFlag, not on
		// status.
		status = STATUS_CANCEL_OPEN;
	}

	public int getStatus() {
		return status;
	}

	private synchronized void unregisterWifiReceiver(){
		if (receiverRegistered.compareAndSet(true, false)&& wifiReceiver != null){
			context.unregisterReceiver(wifiReceiver);
			wifiReceiver=null;
		}
	}

	private void notifyResult(QDAccessResult result){
		if (listener != null) {
			listener.onOpenDoorResult(result);
		}
	}
	
	/**
	 * Both openDoor and the receiver's ENABLED broadcast call this. The check-and-set means a
	 * second call while status is already STATUS_START_SCAN starts no second scan thread.
	 */
	private void scanAndConnectWifiDevice() {
		boolean isNeedToStart=false;
		synchronized (statusLock){
			if (status != STATUS_START_SCAN){
				isNeedToStart=true;
			}
			status=STATUS_START_SCAN;
		}
		if (isNeedToStart) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Logger.log(TAG, "scanAndConnectWifiDevice...");
					ScanResult result = scanForQdWifi();
					if (result != null){
						// The timeout covers scanning only; once a match is found, connecting may
						// take longer without it firing.
						handler.removeMessages(MSG_SCAN_TIMEOUT);
						if(callback != null){
							callback.onScanWifi(scanResults);
						}
						if (listener != null){
							listener.onDeviceFound(deviceMac, mDeviceEdition);
						}
						Logger.log(TAG, "scanAndConnectWifiDevice:"+deviceMac+",ssid:"+result.SSID);
						// 连接wifi
						StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.WIFI_CONNECT);

						// Blocks until the phone is on this network or loopFlag is cleared.
						boolean isSuccess=preConnectDevice(result.SSID,result.level);
						
						StatisticsHelper.getInstance().recordTimeCost(
								StatisticsHelper.OpenDoorsection.WIFI_SEND_OPENDOOR_COMMAND);
						if (isSuccess){
							// 准备udp连接
							initUdpSocket();
						}else{
							Logger.log(TAG, "preConnectDevice...failed");
						}
					}else{
						Logger.log(TAG, "findMatchQdWifi...failed");
					}
				}
			}).start();
		}
	}

	/**
	 * Polls every 100 ms and asks for a fresh scan on polls 0, 25, 50 and so on, about every 2.5
	 * s. It returns a match, or null once loopFlag drops; after the 10 s timeout that is about 100
	 * polls and 4 scans.
	 */
	ScanResult scanForQdWifi() {
		StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.WIFI_SCAN);
		handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, 10000);
		int count = 0;
		ScanResult result = null;
		while (true) {
			try {
				// 每25次轮询重新发起一次扫描
				if (count++ % 25 == 0) {
					wifiConnectionHelper.startScan();
				}
				Thread.sleep(100L);

				try {
					scanResults = wifiConnectionHelper.getScanResults();
					
				} catch(SecurityException e) {
					e.printStackTrace();
					notifyResult(QDAccessResult.ERROR_NO_LOCATION_PREMISSION);
				}

				if (scanResults != null && scanResults.size() > 0) {
					// 找到信号最强的wifi
					Logger.log(TAG, "getScanResults size:" + scanResults.size());
					//需要判断ssid是不是QD_开头，信号强度是否为目前最强
					result = findMatchQdWifi(scanResults);
				} 
			} catch (InterruptedException e) {
				Logger.logError(TAG, " mWifiManager.getScanResults()...InterruptedException:", e);
			}
			// An interrupt does not end the loop; only a match or a cleared loopFlag does.
			if (result != null || !loopFlag) {
				break;
			}
		}
		return result;
	}

	/**
	 * Iterates over a copy of the list and keeps the "QD_" entry with the highest level: QD_A at
	 * -70 and QD_B at -55 gives QD_B. It then needs a stored device for userId and that SSID, and
	 * a known edition, before it returns a result.
	 */
	private synchronized ScanResult findMatchQdWifi(List<ScanResult> scanResults) {
		Logger.log(TAG, "findMatchQdWifi start ");
		ScanResult maxWifi = null;
		List<ScanResult> scanFilterResult = new ArrayList<>();
		scanFilterResult.addAll(scanResults);

		// 筛选开门wifi
		for (ScanResult info : scanFilterResult) {
			boolean checkRet = info != null && info.SSID != null && info.SSID.startsWith("QD_");

			if (checkRet) {
				if (maxWifi == null || info.level > maxWifi.level) {
					maxWifi = info;
				}
			}
		}
		Logger.log(TAG, "maxWifi.SSID == " + (maxWifi != null ? maxWifi.SSID : null));
		// Cleared on every pass so that a device from an earlier pass is never reported.
		deviceMac = null;
		if (maxWifi != null) {
			//找到了满足条件的wifi
			deviceUnauthorized = true;
			//筛选能开门的wifi
			String macStr = null;
				UserDoorDeviceInfo deviceInfo = DeviceInfoDao.getInstance().findByUserAndSsid(userId, maxWifi.SSID);
			if (deviceInfo != null){
				macStr = deviceInfo.devicemac;
				}
				// With no stored device the scan keeps going, and deviceUnauthorized stays true
				// for the timeout report.
				if (macStr == null) {
					return null;
				}
			String deviceVersion = DeviceInfoDao.getInstance().getDeviceVersion(userId, macStr);
			Logger.log(TAG, "device_version:"+deviceVersion);
			// A device with no stored version is treated as V1.0.0.
			if (TextUtils.isEmpty(deviceVersion)){
				// 没有版本时按V1.0.0处理
				deviceVersion = "V1.0.0";
			}
			mDeviceEdition =  Contants.DeviceEdition.getEdition(deviceVersion);
			// An unknown edition is reported, and the scan loop keeps polling.
			if (mDeviceEdition == null){
				// 不支持的设备版本
				notifyResult(QDAccessResult.ERROR_NOT_COMPITABLE_DEVICE);
				return null;
				}
			deviceMac = macStr;
			status = STATUS_MATCH_WIFIHADOPEN;
		}
		return maxWifi;
	}

	/**
	 * Joins the network with WPA2, then polls ConnectivityManager every 100 ms until Wi-Fi is
	 * connected or loopFlag drops. Success also needs the current SSID to contain the target SSID.
	 * On failure, while loopFlag is still true, it waits 100 ms and calls itself again, so it
	 * returns false only after a stop.
	 */
	private boolean preConnectDevice(String bestSignalWifiSSID, int level) {
		status = STATUS_CONNECTING;
		// 连接wifi，wpa2
		boolean isWifiConnectSuccess = wifiConnectionHelper.connect(bestSignalWifiSSID, "abc123456", WifiConnector.AuthType.WPA2);
		boolean isSuccess=isWifiConnectSuccess;
		if(isWifiConnectSuccess){
			Logger.log(TAG, "preConnectDevice... " + deviceMac);
			ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (;;) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.logError(TAG, " mWifi.isConnected()...InterruptedException:", e);
				}
				NetworkInfo netinfo = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netinfo != null && netinfo.isConnected()) {
					break;
				} else {
					if (!loopFlag) {
						break;
					}
				}
			}
			String currentSSID = wifiConnectionHelper.getCurrentSsid();
			Logger.log(TAG, "preConnectDevice:"+deviceMac+",bestSignalWifiSSID:"+bestSignalWifiSSID+",ssid:" + wifiConnectionHelper.getCurrentSsid());
			// loopFlag is checked again because the wait loop may have ended on a stop rather than
			// on a connection.
			if (loopFlag && currentSSID != null && currentSSID.contains(bestSignalWifiSSID)) {
				status = STATUS_GOT_NETCONNECT;

				isSuccess=true;
			} else {
				isSuccess=false;
			}
		}
		if (loopFlag && !isSuccess) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Logger.logError(TAG, " preConnectDevice...InterruptedException:", e);
			}
			isSuccess = preConnectDevice(bestSignalWifiSSID, level);

		}else{
			Logger.log(TAG, "preConnectDevice:"+deviceMac+",result:"+isSuccess+",mLoopFlag:"+loopFlag);
		}
		return isSuccess;
	}
	/**
	 * 初始化Udp连接
	 */
	protected final void initUdpSocket(){
		Logger.log(TAG, "initUdpSocket :");
		// The sender and its listener are created once and reused on later attempts; only
		// initSockets runs each time.
		if(udpSocketHelper == null) {
			udpSocketHelper = new WifiUdpSender();
			udpSocketHelper.setListener(new WifiUdpSender.Listener() {

				@Override
				public void onData(byte[] data) {
					Logger.log(TAG, "RECEIVE_WIFI_MESSAGE result :"+ (data != null ? data.length : 0));
					// Any packet from the device moves the attempt to waiting for the open-door
					// result, and the raw bytes go to the listener.
					status = STATUS_WAITING_OPENDOOR_RESULT;
					if(listener != null){
						listener.onDataReceived(data);
					}
				}

				@Override
				public void onError(QDAccessResult result) {
					//就不能再wifi开门了
					loopFlag = false;
					if(udpSocketHelper != null){
						udpSocketHelper.stopReading();
					}
					WifiOpenDoorHelper.this.notifyResult(result);
				}
			});
		}

		if(udpSocketHelper.initSockets()) {
			if(listener != null){
				listener.onWifiConnected();
			}
		}
	}
	
	/**
	 * udpSocketHelper is null until initUdpSocket has run. The packet is kept in cardInfo.
	 */
	public void sendOpenDoorCommand(PacketChunker packet) {
		cardInfo = packet;
		udpSocketHelper.send(cardInfo.getData());
		status = STATUS_OPEN_DEVICE;
	}

	@Override
	public void readCard(int timeout, IReadCardCallback iReadCardCallback) {

	}

	@Override
	public void setDeviceList(List<DeviceInfo> userDoorDeviceList) {

	}

	@Override
	public void setDeviceMacList(List<String> deviceMacList) {

	}

	@Override
	public void setUserInfo(UserInfo userInfo) {
		 // Later device lookups by user and SSID use this id, so it has to be set before openDoor.
		 userId = userInfo.getOuter_app_user_id();
	}

	/**
	 * 
	 * 注册监听网络
	 */
	@Override
	public void openDoor(String macSsid, OpenDoorCallBackImpl callback) {
		// Resets the per-attempt state, so the same helper can run openDoor again after a timeout
		// or release.
		retryCount = 5;
		StatisticsHelper.getInstance().recordTimeCost(StatisticsHelper.OpenDoorsection.WIFI_OPEN);
		status = STATUS_ENABLE_WIFI;
		Logger.log(TAG,"initWifiDevice status " + status);
		loopFlag = true;
		deviceUnauthorized=false;
		cardList = null;
		if (wifiConnectionHelper == null) {
			wifiConnectionHelper = new WifiConnectionHelper(context);
		}
		wifiConnectionHelper.init();
		// Registers the receiver only if it is not already registered, so repeated openDoor calls
		// do not stack receivers.
		if (receiverRegistered.compareAndSet(false, true)) {
			/** 监听wifi状态 */
			if (wifiReceiver == null) {
				wifiReceiver = new WifiReceiver();
			}
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			context.registerReceiver(wifiReceiver, intentFilter);
		}
		// When Wi-Fi is off, the scan starts from the receiver's WIFI_STATE_ENABLED broadcast
		// instead of from here.
		if (!wifiConnectionHelper.isWifiEnabled()) {
			status = STATUS_ENABLE_WIFI_OK;
			Logger.log(TAG, " enable wifi");
			if(!wifiConnectionHelper.enableWifi()){
				notifyResult(QDAccessResult.ERROR_NO_WIFI_PREMISSION);
			}
		} else {
			scanAndConnectWifiDevice();
		}
		if (listener != null) {
			listener.onUserId(userId);
		}
		this.callback = callback;
		if (listener != null) {
			// The listener gets the same callback that the timeout and the scan thread report to.
			listener.setOpenDoorCallback(this.callback);
		}
	}
	
	/**
	 * 断开udp
	 */
	public void release() {
		// Removes the pending timeout and stops the loops before closing the sockets, receiver and
		// Wi-Fi helper.
		handler.removeMessages(MSG_SCAN_TIMEOUT);
		loopFlag = false;
		if(udpSocketHelper != null){
			udpSocketHelper.stopReading();
			udpSocketHelper.closeSockets();
		}
		unregisterWifiReceiver();
		wifiConnectionHelper.close();
	}

	@Override
	public void writeCard(HashMap<String, String> cardInfo, final int timeout, final IWriteCardCallback iWriteCard) {

	}

	@Override
	public void executeStandaloneCard(final StandaloneCardBundle cardBundle, IStandaloneCardCallback iStandaloneCardCallback) {

	}

	@Override
	public void cancelWriteCard() {

	}

	/**
	 * Reacts to Wi-Fi state changes only: ENABLED starts the scan, and DISABLED is only logged.
	 */
	protected final class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.log(TAG, "WifiReceiver...onReceive...action:" + action);
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				switch (state) {
				    case WifiManager.WIFI_STATE_ENABLED:
				    	Logger.log(TAG, "WifiReceiver...WIFI_STATE_ENABLED");
				    	scanAndConnectWifiDevice();
				    	break;
				    case WifiManager.WIFI_STATE_DISABLED:
				    	Logger.log(TAG, "WifiReceiver...WIFI_STATE_DISABLED");
				    	break;
				    }
			}
		}
	};
}
