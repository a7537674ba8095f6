/*
 * Measures how long an open-door attempt takes, both overall and per stage, and queues the result
 * for upload. A caller starts a record with startRecordTimeCost, marks each stage with
 * recordTimeCost, and finishes with commitTimeCostRecord or stopRecordTimeCost; a stage ends when
 * the next one is marked or when the record stops. Stage durations are stored in milliseconds
 * under each OpenDoorsection key, and key "0" holds the total. Finished records go to
 * TimeCostRecordCache on a background thread, and the cache is then uploaded through
 * StatisticsApi. Only one record is tracked at a time, in unsynchronized singleton fields.
 */
package com.welvetec.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welvetec.http.HttpCallback;
import com.welvetec.http.ResponseData;
import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.executor.BackgroundExecutor;
import com.welvetec.opendoor.json.NetworkUtil;
import com.welvetec.statistics.model.PassTimeCostRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class StatisticsHelper {
    private static final String TAG = StatisticsHelper.class.getSimpleName();

    /**
     * Null whenever no record is in progress; the recording methods check it, log and return.
     */
    private PassTimeCostRecord mCurrentRecord;
    private long mCurrentRecordStart;//开始记录时间

    /**
     * Start times of the stages that are still open, keyed by section.
     */
    private HashMap<OpenDoorsection,Long>mSectionStartTime = new HashMap<>();

    /**
     * Each key is written as-is into the uploaded pass_time_cost map, so changing a key changes
     * what the server receives.
     */
    public enum OpenDoorsection{
        ALL ("0"),//总耗时

        GET_DEVICE_LIST("10"),//获取设备信息列表

        BLE_OPEN("11"),//蓝牙开门
        BLE_SCAN_DEVICE("12"),//扫描门锁蓝牙设备信息，
        BLE_SEND_ADVERTISER("13"),//发送蓝牙广播信息
        BLE_RECEIVE_ADVERTISER_RESULT("14"),//接收蓝牙广播回应包
        BLE_CONNECT_DEVICE("15"),//建立蓝牙连接
        BLE_SEND_OPENDOOR_COMMAND("16"),//发送开门指令
        BLE_RECEIVE_OPENDOOR_RESULT("17"),//接收开门结果

        WIFI_OPEN("20"),//wifi开门
        WIFI_SCAN("21"),//扫描wifi设备
        WIFI_CONNECT("22"),//链接wifi设备
        WIFI_SEND_OPENDOOR_COMMAND("23"),//发送wifi开门请求
        WIFI_RECEIVE_RESULT("24"),//接收wifi开门结果

        WRITE_CARD_SEND_REQUEST("31"),
        WRITE_CARD_RECEIVE_ACK("32"),
        WRITE_CARD_RECEIVE_RESULT("33"),

        READ_CARD_SEND_REQUEST("41"),
        READ_CARD_RECEIVE_ACK("42"),
        READ_CARD_RECEIVE_RESULT("43");


        String key;
        OpenDoorsection(String key){
            this.key = key;
        }

        public final String getKey(){
            return this.key;
        }
    }


    private static final class InstanceHolder {
        static StatisticsHelper instance = new StatisticsHelper();
    }

    public static StatisticsHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 开始统计时间
     * @param openDoorUserId
     * @return
     */
    public final PassTimeCostRecord startRecordTimeCost(String openDoorUserId) {

        // Calling this again discards the record in progress without uploading it. Clearing the
        // pending stage starts keeps stages from an earlier attempt from leaking into this one.
        mCurrentRecordStart = System.currentTimeMillis();
        mCurrentRecord = new PassTimeCostRecord() ;

        PassTimeCostRecord.AppDeviceInfo appDeviceInfo = new PassTimeCostRecord.AppDeviceInfo() ;
        appDeviceInfo.setApp_version(getAppVersion(AppContextHolder.appContext));//版本号
        appDeviceInfo.setBrand(Build.BRAND);//品牌
        appDeviceInfo.setDevice_model(Build.MODEL);//手机型号
        appDeviceInfo.setPlatform("android");//平台
        appDeviceInfo.setPlatform_version(Build.VERSION.RELEASE);//系统版本号
        mCurrentRecord.setApp_device_info(appDeviceInfo);

        PassTimeCostRecord.PassInfo passInfo = new PassTimeCostRecord.PassInfo() ;
        // pass_time is in seconds, while every stage cost is in milliseconds.
        passInfo.setPass_time(System.currentTimeMillis()/1000);
        mCurrentRecord.setPass_info(passInfo);

        mCurrentRecord.setOuter_app_user_id(openDoorUserId);
        // A LinkedHashMap keeps keys in the order their stages ended, and Gson serializes them in
        // that order.
        mCurrentRecord.setPass_time_cost(new LinkedHashMap<String,Integer>());//这里记录没段时间

        mSectionStartTime.clear();

        return mCurrentRecord ;
    }

    /**
     * 记录时间消耗
     * @param section
     */
    public void recordTimeCost(OpenDoorsection section) {
        if (mCurrentRecord == null) {
            Logger.log(TAG, "record time cost already stop or not start");
            return;
        }

        //当前区间未结束，这里增加一个区间结束时间记录（比如：如果之前调用了recordTimeCost(section1) 这里又调用了recordTimeCost(section2),
        if(!mSectionStartTime.isEmpty()){
            // Example: recordTimeCost(BLE_SCAN_DEVICE), then recordTimeCost(BLE_CONNECT_DEVICE)
            // 300 ms later, stores "12"→300 and starts timing "15". Marking the same section again
            // ends it and restarts it.
            Set<OpenDoorsection> keySet = mSectionStartTime.keySet() ;
            for(OpenDoorsection s1 : keySet){
                endRecordTime(s1);
            }
        }

        //记录下时间
        mSectionStartTime.put(section,System.currentTimeMillis());
    }

    /**
     * 记录区间耗时,
     * @param section
     */
    private void endRecordTime(OpenDoorsection section){

        if (mCurrentRecord == null) {
            Logger.log(TAG, "record time cost already stop or not start");
            return;
        }

        // Sections that are not open are ignored. Ending a section that already has an entry
        // replaces the earlier duration.
        if(mSectionStartTime.containsKey(section)){
            long start = mSectionStartTime.remove(section);
            if(start>0){
                // Elapsed milliseconds are truncated to int. A zero or negative result, from the
                // same millisecond or a clock moved back, is stored as 1, so every ended stage has
                // a positive entry.
                int timecost = (int)(System.currentTimeMillis()-start) ;
                if(timecost<=0)
                    timecost = 1 ;
                mCurrentRecord.getPass_time_cost().put(section.getKey(), timecost);
            }
        }
    }

    /**
     * 提交记录
     * <p/>
     *
     * @param deviceMac
     * @param opendoorresult
     */
    public final void commitTimeCostRecord(String deviceMac ,int opendoorresult){
        // Fills in mode 100 and type "0" for callers that only report a result.
        this.commitTimeCostRecord(deviceMac,100,opendoorresult,"0");
    }

    /**
     * 提交记录（带开门模式和开门类型）
     * <p/>
     * @param deviceMac
     * @param mode
     * @param opendoorresult
     * @param type
     */
    public final void commitTimeCostRecord(String deviceMac ,int mode ,int opendoorresult,String type){
        // Only mode, result code and type are taken from this PassInfo; the pass_time set at start
        // is kept.
        PassTimeCostRecord.PassInfo passInfo = new PassTimeCostRecord.PassInfo();
        passInfo.setPass_mode(mode);//开门方式
        passInfo.setPass_result_code(opendoorresult);//开门结果 成功/失败

        passInfo.setPass_type(type);//开门类型
        stopRecordTimeCost(deviceMac,passInfo);
    }

    /**
     * 结束记录开门记录
     * <p/>
     *
     * @param deviceMAC
     * @param mPassInfo， 里面保存 开门方式、开门结果、 开门类型 等信息
     */
    public final void stopRecordTimeCost(String deviceMAC , PassTimeCostRecord.PassInfo mPassInfo) {
        // mPassInfo must be non-null, because its fields are read without a check.
        if (mCurrentRecord == null) {
            Logger.log(TAG, "record time cost already stop or not start");
            return;
        }

        //当前区间未结束，这里增加一个区间结束时间记录（比如：如果之前调用了recordTimeCost(section1) 这里又调用了recordTimeCost(section2),
        if(!mSectionStartTime.isEmpty()){
            // The keys are copied first because endRecordTime removes entries from the map inside
            // this loop.
            Set<OpenDoorsection> keySet = new HashSet<>()  ;
            keySet.addAll(mSectionStartTime.keySet()) ;

            for(OpenDoorsection s1 : keySet){
                endRecordTime(s1);
            }
        }

        // The total runs from startRecordTimeCost, so it includes time spent outside any marked
        // stage.
        int timeCost = (int) (System.currentTimeMillis() - mCurrentRecordStart);
        //保存总计耗时
        mCurrentRecord.getPass_time_cost().put(OpenDoorsection.ALL.getKey(), timeCost);//记录总耗时
        mCurrentRecord.setMachine_mac(deviceMAC);

        mCurrentRecord.getPass_info().setPass_mode(mPassInfo.getPass_mode());
        mCurrentRecord.getPass_info().setPass_result_code(mPassInfo.getPass_result_code());
        mCurrentRecord.getPass_info().setPass_type(mPassInfo.getPass_type());

        // The record is detached before it is checked, so a second stop returns early and a new
        // start can begin straight away. A record that fails the check is dropped.
        final PassTimeCostRecord record = mCurrentRecord;
        mCurrentRecord = null ;

        // The total is always present and stage entries are at least 1, so this check can only
        // fail on a negative total, for example when the system clock moved back during the
        // attempt.
        if (!checkRecord(record)) {
            Logger.log(TAG, "illegal open time cost record");
            return;
        }

        // Caching writes to SharedPreferences with commit and then starts the upload, so both run
        // off the caller's thread.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TimeCostRecordCache.InstanceHolder.instance.cacheRecord(record);
                uploadCacheTimeCostRecord();
            }
        });
    }

    /**
     * 检查记录是否合法
     * <p/>
     *
     * @param record
     * @return true/false
     */
    private boolean checkRecord(PassTimeCostRecord record) {
        // Rejects a record with no timings, or with any null or negative duration.
        if (record.getPass_time_cost() == null || record.getPass_time_cost().isEmpty()) {
            return false;
        }

        for (String key : record.getPass_time_cost().keySet()) {
            if (record.getPass_time_cost().get(key) == null || record.getPass_time_cost().get(key) < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * 上传缓存的开门时间统计记录
     * <p/>
     */
    public final void uploadCacheTimeCostRecord() {


        // When offline, records stay cached and go out with a later upload.
        if (!NetworkUtil.isNetworkAvailable(AppContextHolder.appContext)){
            return;
        }

        // The snapshot is a copy, and it is sent in one request.
        List<PassTimeCostRecord> records = TimeCostRecordCache.InstanceHolder.instance.getRecords();
        if (records.isEmpty()) {
            return;
        }

        StatisticsApi.InstanceHolder.instance.uploadTimeCostRecords(records, new HttpCallback<ResponseData>(ResponseData.class) {
            @Override
            public void onSuccess() {
                Logger.log(TAG, "uploadOpenTimeRecords success ");
                // Success clears every cached record, both in memory and in preferences.
                TimeCostRecordCache.InstanceHolder.instance.clearRecords();
            }

            @Override
            public void onError(int erroCode, String errMsg) {
                // On failure the cache is left as it is, so these records are retried on the next
                // upload.
                Logger.log(TAG, "uploadOpenTimeRecords onFail erroCode = " + erroCode + " errMsg = " + errMsg);
            }
        });

    }

    /**
     * Falls back to "0" when the package lookup throws NameNotFoundException.
     */
    private static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        String version = "0";
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
