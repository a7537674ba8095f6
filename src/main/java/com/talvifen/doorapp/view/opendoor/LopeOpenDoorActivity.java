/*
 * Runs a phone door-opening screen: it loads the user's door devices, shows the door panel or the
 * code panel depending on each device's vendor, and opens a matching Bluetooth lock through
 * LopeAPI. An attempt starts in getPassDetailTask, which reads a cached JSON device list from
 * SPManager or fetches it from the server. It then scans in 500 ms rounds that onScanFail restarts
 * until a 10-second Handler message sets isTimeOut. onScanDetectedTogether matches scanned lock
 * MACs against infos and calls openLock, and the open callbacks end the attempt through
 * openDoorFinish and upload a result log. The flags isOpenDoor, isNeedScan and isTimeOut are
 * shared across these callbacks, while an OpenDoorManagerV4 scan feeds SSIDs into openDoorTest and
 * a separate request shows a door-code image.
 */
package com.talvifen.doorapp.view.opendoor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.CodeModel;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.util.ShakeUtils;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.anim.Rotate3dAnimation;
import com.talvifen.doorapp.view.opendoor.bean.Device;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.google.gson.Gson;
import com.lope.smartlife.frame.model.Access;
import com.lope.smartlife.frame.model.Lock;
import com.lope.smartlife.sdk.ILopeStateListener;
import com.lope.smartlife.sdk.LopeAPI;
import com.welvetec.opendoor.blue.scan.ScanResult;
import com.welvetec.opendoor.v4.OpenDoorCallback;
import com.welvetec.opendoor.v4.OpenDoorManagerV4;
import com.welvetec.qdaccess.QDAccessResult;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.statistics.StatisticsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Implements ILopeStateListener so that LopeAPI scan and open events drive each attempt, and
 * OnClickListener for the open icon, the code panel and the update link.
 */
public class LopeOpenDoorActivity extends BaseActivity implements ILopeStateListener,
        View.OnClickListener {
    private static final String TAG = "DEBUG";
    private CommonTitleBar commonTitleBar;
    private ImageView mOpenDoor;
    private Rotate3dAnimation rotate3dAnimationY;
    private BluetoothAdapter bluetoothAdapter;

    private long mCardNo;
    private Lock mCurLock;  // 当前蓝牙锁实体类
    private String mDeviceSsid;// 设备ssid

    /**
     * Length in milliseconds of one LopeAPI scan round passed to startScan; onScanFail keeps
     * starting new rounds of this length until the 10-second timeout has fired.
     */
    private int mScanDuration = 500;
    /**
     * Device list used for MAC matching; it is always replaced as a whole, from the SPManager
     * cache in getPassDetailTask or from the server response in getPassDetailFromWeb(false).
     */
    private ArrayList<DeviceInfo> infos = new ArrayList<>();
    /**
     * The device and lock matched by the last onScanDetectedTogether; while isNeedScan is false
     * they are reused to call openLock directly without a new scan.
     */
    private DeviceInfo rightDeviceInfo = null;
    private Lock rightLock = null;
    /**
     * Guard that makes getPassDetailTask ignore taps and shakes while an attempt runs; only
     * openDoorFinish sets it back to false.
     */
    private boolean isOpenDoor = false;
    /**
     * Set to true by mHandler once the 10-second message arrives, and read by onScanFail to decide
     * between rescanning and giving up.
     */
    private boolean isTimeOut = false;
    /**
     * Becomes false after a lock is matched and true again after an open failure or a scan
     * timeout, so only a remembered, working lock skips scanning.
     */
    private boolean isNeedScan = true;
    private String openDoorKey;
    private LinearLayout door_layout;
    private LinearLayout code_layout;
    private Context mContext;
    /**
     * Becomes "1" as soon as any device with a vendor other than "lingling" is loaded, and no code
     * here resets it; it gates both the shake trigger and scanning.
     */
    private String doorStatus = "";
    /**
     * Lets the automatic attempt started from onCreate run without the spinning animation; every
     * later attempt spins the icon.
     */
    private boolean isFirst = true;

    private ShakeUtils mShakeUtils;

    private SoundPool soundPool;
    private OpenDoorManagerV4 mOpenDoorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_lope_open_door);
        mContext = this;
        initView();

        // LopeAPI setup is wrapped so that a failure only prints a trace; the screen, the shake
        // listener and the code panel still get set up after it.
        try {
            LopeAPI.create(this, true);
            LopeAPI.get().setListener(this);
            LopeAPI.get().init("YOUR_LOPE_APP_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mShakeUtils = new ShakeUtils(this);
        // A shake starts an attempt only when a scan-capable device is known, and during a running
        // attempt the isOpenDoor guard in getPassDetailTask drops it.
        mShakeUtils.setOnShakeListener(new ShakeUtils.OnShakeListener() {
            @Override
            public void onShake() {
                if (doorStatus.equals("1")) {
                    getPassDetailTask();
                }
            }
        });
        initSound();

        // The manager is initialised with the application context rather than the activity and is
        // stopped in onDestroy.
        mOpenDoorManager = new OpenDoorManagerV4();
        mOpenDoorManager.init(getApplicationContext());

        // First attempt happens without user action; since isFirst is still true it plays the
        // sound but does not spin the icon.
        getPassDetailTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShakeUtils != null) {
            mShakeUtils.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mShakeUtils != null) {
            mShakeUtils.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout message and the delayed scan-results runnable so that
        // neither runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        soundPool.release();
        try {
            // The listener is detached inside try/catch, matching its setup, because LopeAPI.get()
            // may throw when creation failed.
            LopeAPI.get().setListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOpenDoorManager.stopScan();
    }

    private void initView() {
        commonTitleBar = (CommonTitleBar) findViewById(R.id.view_title);
        commonTitleBar.setTitle("手机开门");
        mOpenDoor = (ImageView) findViewById(R.id.iv_open_door_icon);
        mOpenDoor.setOnClickListener(this);

        TextView btnUpdateInfo = (TextView) findViewById(R.id.btnUpdateInfo);
        String updateInfo = btnUpdateInfo.getText().toString();
        SpannableString sp = new SpannableString(updateInfo);
        // The underline covers the whole label, from index 0 to its length, so the update link
        // looks like a hyperlink.
        sp.setSpan(new UnderlineSpan(), 0, updateInfo.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnUpdateInfo.setText(sp);
        btnUpdateInfo.setOnClickListener(this);

        door_layout = (LinearLayout) findViewById(R.id.door_layout);
        code_layout = (LinearLayout) findViewById(R.id.code_layout);
        code_layout.setOnClickListener(this);
    }

    private void rotateOnYCoordinate() {
        // The pivot is the centre of the icon at its current size, so it spins in place around its
        // vertical axis.
        final float centerX = mOpenDoor.getWidth() / 2.0f;
        final float centerY = mOpenDoor.getHeight() / 2.0f;
        rotate3dAnimationY = new Rotate3dAnimation(0, 360, centerX, centerY, 0,
                Rotate3dAnimation.ROTATE_Y_AXIS, true);
        // One full 0-to-360 turn takes 1000 ms and repeats with a linear speed until
        // openDoorFinish calls clearAnimation.
        rotate3dAnimationY.setDuration(1000);
        rotate3dAnimationY.setRepeatCount(Animation.INFINITE);
        rotate3dAnimationY.setRepeatMode(Animation.RESTART);
        rotate3dAnimationY.setInterpolator(new LinearInterpolator());
        mOpenDoor.startAnimation(rotate3dAnimationY);
    }

    @Override
    public void onInitSuccess() {

    }

    @Override
    public void onInitFail() {
        Toast.makeText(LopeOpenDoorActivity.this, "init fail", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScanning() {
        // Forgets the current lock at the start of every scan round.
        mCurLock = null;
    }

    @Override
    public void onScanFail(int errorCode) {
        Log.e("lock scan failed. " + errorCode + ", isTimeOut = " + isTimeOut);
        // After the 10-second timeout the attempt ends and isNeedScan is set so that the next
        // attempt scans again; before it, the failure just starts another round.
        if (isTimeOut) {
            isNeedScan = true;
            openDoorFinish();
            showCustomToast("亲,请确认你的蓝牙是否打开,并保持在2米范围内。");
        } else {
            try {
                LopeAPI.get().startScan(mScanDuration, false);
            } catch (Exception e) {
                e.printStackTrace();
                // If even restarting the scan throws, the attempt ends here so that the guard and
                // the animation are released.
                openDoorFinish();
            }
        }
    }

    @Override
    public void onScanDetectedTogether(List<Lock> locks) {
        // An empty result is reported as missing permission, the same as finding locks that match
        // no known device.
        if (locks.isEmpty()) {
            openDoorFinish();
            showCustomToast("亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。");
            return;
        }
        Lock matchedLock = null;
        rightDeviceInfo = null;
        // The inner break only leaves the device loop, so when several scanned locks match, the
        // last matching lock in the list wins.
        for (int i = 0; i < locks.size(); i++) {
            Lock lock = locks.get(i);
            for (int n = 0; n < infos.size(); n++) {
                DeviceInfo info = infos.get(n);
                if (lock.getMac().equals(info.getMac())) {
                    rightDeviceInfo = info;
                    matchedLock = lock;
                    break;
                }
            }
        }
        // rightDeviceInfo is cleared before matching, so only a lock found in this scan counts;
        // a device without a key is treated as having no permission.
        if (rightDeviceInfo == null || StringUtil.isStringNullOrEmpty(rightDeviceInfo.getKey())) {
            openDoorFinish();
            showCustomToast("亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。");
        } else {
            // The matched pair is remembered and isNeedScan is cleared, so the next attempt can
            // call openLock again without scanning.
            rightLock = matchedLock;
            isNeedScan = false;
            try {
                // The firmware version comes from the freshly scanned lock, while the MAC and key
                // come from the stored device info.
                LopeAPI.get().openLock(rightDeviceInfo.getMac(), rightDeviceInfo.getKey(),
                    matchedLock.getFwVersion());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScanDetectedImmediately(Lock lock) {

    }

    @Override
    public void onConnected() {
        Log.e("lock connected");
    }

    @Override
    public void onDisconnected() {
        Log.e("lock disconnected");
    }

    @Override
    public void onOpenSuccess() {
        Log.e("lock open success");
        // Success keeps isNeedScan false, so the same lock is reused next time, and a log with
        // whetherSuccess 1 and openLog "0" is uploaded.
        openDoorFinish();
        showCustomToast("开门成功");
        saveOpenDoorLogTask(1, "0");
    }

    @Override
    public void onOpenFailed(int errorCode) {
        Log.e("lock open fail. " + errorCode);
        // Failure forces a fresh scan on the next attempt; the error code is logged as text, for
        // example 5 becomes openLog "5".
        isNeedScan = true;
        openDoorFinish();
        showCustomToast("开门失败");
        saveOpenDoorLogTask(0, errorCode + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_layout:
                getDoorCode();
                break;
            case R.id.btnUpdateInfo:
                // Refreshes the device list with a progress dialog and at the same time requests
                // the door-code image.
                getPassDetailFromWeb(true);
                getDoorCode();
                break;
            case R.id.iv_open_door_icon:
                // Without Bluetooth, a dialog asks the user to enable it and the attempt does not
                // start; the dialog's button launches the system enable request.
                if (CommonUtil.isBluetoothAvailable(mContext)) {
                    getPassDetailTask();
                } else {
                    ViewUtil.showAlertDialog(mContext, R.string.ebei_tips,
                            R.string.ebei_please_open_bluetooth_first, new CommonAlertDialogFragment.OnBtnClickListener() {
                            @Override
                            public void onClick(View view, CommonAlertDialogFragment mDialog) {
                                ViewUtil.dismissDialog(mDialog);
                                Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                LopeOpenDoorActivity.this.startActivity(enableBtIntent);
                            }
                        }, null);
                }
                break;

            default:
                break;
        }
    }

    private void openDoorTest(final List<Device> devices) {
        List<String> list = new ArrayList<>();
        // Only each device's SSID is passed on; the signal strength stored in Device is not used
        // here.
        for (int i = 0; i < devices.size(); i++) {
            list.add(devices.get(i).getSsid());
        }

        mOpenDoorManager.openDoor(1234, list, new OpenDoorCallback() {
            @Override
            public void onOpenDoorResult(String mac, String pass_type, final QDAccessResult qdAccessResult) {
                android.util.Log.d(TAG, "onOpenDoorResult ssid" + mac + " pass_type = "+pass_type +" qdAccessResult "+qdAccessResult.getUserTips());
                // Toasts are posted to the UI thread because the result callback may arrive on
                // another thread; this path never calls openDoorFinish.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (qdAccessResult.isSuccess()) {
                            Toast.makeText(getApplicationContext(), "开门成功", Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getApplicationContext(), "开门失败:" + qdAccessResult.getUserTips(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onOpenDoorRecords(String mac, List<QDPassRecordEntity> list) {
                android.util.Log.d(TAG, " onOpenDoorRecords = " + list);
            }

            @Override
            public void onProgress(StatisticsHelper.OpenDoorsection openDoorsection) {
                android.util.Log.d(TAG, "开门中间过程 " + openDoorsection);
            }
        });
    }

    private void initSound() {
        // Pool of up to 10 streams on the system audio stream; the doorbell sound is loaded once
        // here and released in onDestroy.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(this, R.raw.doorbell, 1);
    }

    private void palyOpenSound() {
        // Plays the loaded sound once, since loop is 0, at full volume on both channels and normal
        // rate.
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    private void getPassDetailTask() {
        // Only one attempt at a time; every exit path that ends an attempt must call
        // openDoorFinish or later taps are ignored.
        if (isOpenDoor) {
            return;
        }
        isOpenDoor = true;
        if (!isFirst) {
            rotateOnYCoordinate();
        }
        isFirst = false;
        palyOpenSound();
        ArrayList<DeviceInfo> cachedInfos = new ArrayList<>();
        String doorDevicesInfo = SPManager.getInstance(mContext).get("doorDevicesInfo", "");
        // The cache is a JSON array of device objects; on the first parse error the catch stops
        // reading and any devices parsed before it are still used.
        if (!StringUtil.isStringNullOrEmpty(doorDevicesInfo)) {
            try {
                JSONArray array = new JSONArray(doorDevicesInfo);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    DeviceInfo info = new DeviceInfo();
                    info.initWithJson(object.toString());
                    cachedInfos.add(info);
                }
            } catch (Exception e) {

            }
        }
        // With no cached devices, the server request takes over the attempt and decides there
        // whether to scan.
        if (cachedInfos.size() == 0) {
            getPassDetailFromWeb(false);
        } else {
            infos.clear();
            infos.addAll(cachedInfos);
            // Each device switches on its own panel: "lingling" shows the code panel, and any
            // other vendor shows the door panel and enables scanning.
            for (int i = 0; i < infos.size(); i++) {
                if (infos.get(i).getDeviceVendor().equals("lingling")) {
                    code_layout.setVisibility(View.VISIBLE);
                } else {
                    door_layout.setVisibility(View.VISIBLE);
                    doorStatus = "1";
                }
            }

            // If only "lingling" devices exist nothing is scanned here.
            if (doorStatus.equals("1")) {
                // Reuses the lock from the last successful match; if openLock throws, the code
                // falls through to a normal scan.
                if (!isNeedScan) {
                    try {
                        LopeAPI.get().openLock(rightDeviceInfo.getMac(), rightDeviceInfo.getKey(),
                                rightLock.getFwVersion());
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {

                    LopeAPI.get().startScan(mScanDuration, false);


                    // The timeout flag is reset before the 10-second message is queued, so a
                    // message from an earlier attempt cannot end this one early.
                    isTimeOut = false;
                    mHandler.sendEmptyMessageDelayed(0,10000);

                    // The second scanner runs for the same 10 seconds; after 2 seconds whatever it
                    // has found so far is handed to openDoorTest, and if it has found nothing,
                    // nothing happens.
                    mOpenDoorManager.startScan(10000);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            List<ScanResult> scanResults = mOpenDoorManager.getScanResults();
                            if (scanResults.size() > 0) {

                                List<Device> devices = new ArrayList<>(scanResults.size());
                                for (ScanResult result : scanResults) {
                                    devices.add(new Device(result.ssid, result.rssi));
                                }
                                openDoorTest(devices);

                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    e.printStackTrace();
                    openDoorFinish();
                }
            }
        }
    }

    private void getDoorCode() {
        // The request sends the stored userId as memberId together with the stored projectId; both
        // default to empty strings when unset.
        final CommonAlertDialogFragment loadingDialog = ViewUtil.showProgressDialog(mContext, -1, R.string.ebei_loading);
        HttpOperateServiceRx httpOperateService =
                HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Map<String, String> params = new HashMap<>();
        String userId = SPManager.getInstance(mContext).get("userId", "");
        String projectId = SPManager.getInstance(mContext).get("projectId","");
        params.put("memberId", userId);
        params.put("projectId", projectId);
        Call<ResponseBody> call =
                httpOperateService.getDoorCode(params);
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(result);
                ViewUtil.dismissDialog(loadingDialog);
                if (result != null) {
                    Gson gson = new Gson();
                    CodeModel res = gson.fromJson(result, CodeModel.class);
                    // The dialog is shown only for status "200"; any other status just closes the
                    // loading dialog with no message.
                    if(res.getStatus().equals("200")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        LayoutInflater inflater = LayoutInflater.from(mContext);
                        View codeView = inflater.inflate(R.layout.code_item, null);
                        ImageView imageView = (ImageView) codeView.findViewById(R.id.code_img_id);
                        Glide.with(mContext).load(res.getData().getCard().getCode_path()).into(imageView);
                        Dialog alert = builder.create();
                        alert.setCanceledOnTouchOutside(true);
                        alert.show();
                        // setContentView is called after show() so that the inflated code view
                        // replaces the content AlertDialog installs when it is first shown.
                        alert.setContentView(codeView);
                    }
                }
            }

            @Override
            public void onError(EbeiErrorCode error) {
                ViewUtil.dismissDialog(loadingDialog);
                Log.d(error.getErrorMsg());
            }
        }, String.class, false);
    }

    private void getPassDetailFromWeb(final boolean isUpdateInfo) {
        // The progress dialog appears only for a manual update; background loads during an attempt
        // stay silent.
        final CommonAlertDialogFragment loadingDialog = isUpdateInfo ? ViewUtil.showProgressDialog(mContext, -1, R
                .string.ebei_loading) : null;
        HttpOperateServiceRx httpOperateService =
                HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Map<String, String> params = new HashMap<>();
        String userId = SPManager.getInstance(mContext).get("userId", "");
        params.put("memberId", userId);
        Call<ResponseBody> call =
                httpOperateService.getPassDetail(HttpService.generateParams(params),
                        HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            // State kept by this listener: onDoInBackground fills isSuccess, deviceInfos and msg,
            // and onSuccess reads them to update the screen.
            private boolean isSuccess;
            private ArrayList<DeviceInfo> deviceInfos = new ArrayList<>();
            private String msg;

            @Override
            public void onStart() {

            }

            @Override
            public void onError(EbeiErrorCode error) {
                String errorMsg = error.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(errorMsg)) {
                    msg = "接口异常";
                } else {
                    msg = errorMsg;
                }
                // Errors go through onSuccess with a null result so both outcomes share one UI
                // path; the argument is never read there, only the fields.
                onSuccess(null);
            }

            @Override
            public void onSuccess(String result) {
                // An update only adjusts the panels and does not replace infos; the new list
                // reaches infos on the next attempt through the cache written in onDoInBackground.
                if (isUpdateInfo) {
                    ViewUtil.dismissDialog(loadingDialog);
                    if (isSuccess) {
                        // Success is reported even if the server returned no devices, because
                        // isSuccess depends only on the status.
                        showCustomToast("更新成功");
                        for (int i = 0; i < deviceInfos.size(); i++) {
                            if (deviceInfos.get(i).getDeviceVendor().equals("lingling")) {
                                code_layout.setVisibility(View.VISIBLE);
                            } else {
                                door_layout.setVisibility(View.VISIBLE);
                                doorStatus = "1";
                            }
                        }
                    } else if (!StringUtil.isStringNullOrEmpty(msg)) {
                        showCustomToast(msg);
                    } else {
                        showCustomToast("更新失败");
                    }
                } else {
                    // In attempt mode infos is always cleared first, so an empty or failed
                    // response leaves no stale devices to match against.
                    infos.clear();
                    if (deviceInfos != null && deviceInfos.size() > 0) {
                        infos.addAll(deviceInfos);
                        for (int i = 0; i < infos.size(); i++) {
                            if (infos.get(i).getDeviceVendor().equals("lingling")) {
                                code_layout.setVisibility(View.VISIBLE);
                            } else {
                                door_layout.setVisibility(View.VISIBLE);
                                doorStatus = "1";
                            }
                        }

                        // Same reuse-or-scan step as in getPassDetailTask, but this path starts
                        // only the LopeAPI scan and its timeout.
                        if (!isNeedScan) {
                            try {
                                LopeAPI.get().openLock(rightDeviceInfo.getMac(),
                                        rightDeviceInfo.getKey(), rightLock.getFwVersion());
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            LopeAPI.get().startScan(mScanDuration, false);
                            isTimeOut = false;
                            mHandler.sendEmptyMessageDelayed(0, 10000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            openDoorFinish();
                        }
                    } else {
                        // Ends the attempt and shows the server's message when one was captured,
                        // otherwise a generic failure text.
                        openDoorFinish();
                        if (!StringUtil.isStringNullOrEmpty(msg)) {
                            showCustomToast(msg);
                        } else {
                            showCustomToast("获取设备信息失败...");
                        }
                    }
                }
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                // An empty body leaves isSuccess false and deviceInfos empty, which onSuccess then
                // reports as a failure.
                if (StringUtil.isStringNullOrEmpty(result)) {
                    return;
                }
                String devicesStr = "";
                try {
                    JSONObject jsonRoot = new JSONObject(result);
                    String status = jsonRoot.optString("status");
                    // Only status "200" counts as success; the raw devices array is kept as text
                    // so it can be cached exactly as received.
                    if ("200".equals(status)) {
                        isSuccess = true;
                        JSONObject jsonData = jsonRoot.optJSONObject("data");
                        JSONArray jsonArray = jsonData == null ? null : jsonData.optJSONArray(
                                "devices");
                        if (jsonArray != null) {
                            devicesStr = jsonArray.toString();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                DeviceInfo info = new DeviceInfo();
                                info.initWithJson(object.toString());
                                deviceInfos.add(info);
                            }
                        } else {
                            // Without a devices array, the server's msg text is kept for the toast
                            // shown in onSuccess.
                            msg = jsonData.optString("msg");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The cache is overwritten only when at least one device was parsed, so an empty
                // reply keeps the previous cached list.
                if (deviceInfos.size() > 0) {
                    SPManager.getInstance(mContext).put("doorDevicesInfo", devicesStr);
                }
            }
        }, String.class, false);
    }

    private void saveOpenDoorLogTask(int whetherSuccess, String openLog) {
        HttpOperateServiceRx httpOperateService =
                HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Map<String, String> params = new HashMap<>();
        String userId = SPManager.getInstance(mContext).get("userId", "");
        // The whole log travels as one JSON string in the noticeMsg parameter.
        params.put("noticeMsg", parseOpenDoorLog(whetherSuccess, openLog));
        Call<ResponseBody> call =
                httpOperateService.saveOpenDoorLog(HttpService.generateParams(params),
                        HttpService.generateHeaders(params));
        // The upload ignores its result and any error.
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            private ArrayList<DeviceInfo> infosT = new ArrayList<>();

            @Override
            public void onStart() {

            }

            @Override
            public void onError(EbeiErrorCode error) {
            }

            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
            }
        }, String.class, false);
    }

    /**
     * Builds {"noticeName":"","msg":{...}} with the matched device's id and address, the current
     * time, the member id, the 1 or 0 result and the log text.
     */
    private String parseOpenDoorLog(int whetherSuccess, String openLog) {
        String userId = SPManager.getInstance(mContext).get("userId", "");
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject msgObject = new JSONObject();
            // Without a matched device, deviceId and address are sent as empty strings instead of
            // being left out.
            if (rightDeviceInfo != null) {
                msgObject.put("deviceId", rightDeviceInfo.getDeviceId());
            } else {
                msgObject.put("deviceId", "");
            }
            msgObject.put("openDate", TimeUtil.getCurrentTime());
            msgObject.put("address", rightDeviceInfo == null ? "" : rightDeviceInfo.getAddress());
            msgObject.put("deviceType", "1");
            msgObject.put("memberId", userId);
            msgObject.put("whetherSuccess", whetherSuccess);
            msgObject.put("openLog", openLog);
            msgObject.put("type", "1");
            jsonObject.put("noticeName", "");
            jsonObject.put("msg", msgObject);
            Log.e("jsonData == " + jsonObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, in which case the null becomes the noticeMsg value.
        return null;
    }

    private void showCustomToast(String message) {
        ViewUtil.toastMsg(mContext, message);
    }

    private void openDoorFinish() {
        // Releases the attempt guard, stops the spin and removes the pending timeout so it cannot
        // mark a later attempt as timed out.
        isOpenDoor = false;
        if (mOpenDoor != null) {
            mOpenDoor.clearAnimation();
        }
        mHandler.removeMessages(0);
    }

    // Marks the scan as timed out when the delayed message arrives
    private Handler mHandler = new Handler() {
        // Any message sets the flag; only what 0 is ever sent, with a 10000 ms delay, from the two
        // scan start paths.
        @Override
        public void handleMessage(Message msg) {
            isTimeOut = true;
        }
    };

    @Override
    public void onSetLockSetSuccess() {

    }

    @Override
    public void onSetLockSetFail() {

    }

    @Override
    public void onTagAccessNotify(List<Access> accesses) {

    }
}
