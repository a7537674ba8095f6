/*
 * Sends the SDK's server calls through every registered ServerApi and stores the parsed replies in
 * local managers and DAOs. A lookup for an app user requests the door and room list, which then
 * requests the internal numeric user id from its callback. Separately, the lookup fetches the card
 * black and white lists and uploads pending card state logs. postUserLogToServer pushes unsent
 * pass logs and card state logs on a background executor, and each flagged reply marks the local
 * records uploaded. Every request loops over mRequest, which starts with an OkHttpRequestImpl and
 * grows through registsDoorRequest.
 */
package com.welvetec.opendoor.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.BaseRequest;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.ResponseHandler;
import com.welvetec.opendoor.ServerApi;
import com.welvetec.opendoor.config.ConfigStore;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.executor.BackgroundExecutor;
import com.welvetec.opendoor.impl.OkHttpRequestImpl;
import com.welvetec.opendoor.json.JsonUtils;
import com.welvetec.opendoor.json.JsonUtils.JsonResult;
import com.welvetec.opendoor.server.cardlist.MacCardList;
import com.welvetec.opendoor.server.model.BaseResponse;
import com.welvetec.opendoor.server.model.CardAccessList;
import com.welvetec.opendoor.server.model.TransformedUserId;
import com.welvetec.opendoor.server.model.UserDoorRoomInfo;
import com.welvetec.sqldatabase.OpendoorRFCardLog;
import com.welvetec.sqldatabase.OpendoorRFCardLogManager;
import com.welvetec.sqldatabase.OpendoorRFCardManager;
import com.welvetec.sqldatabase.UserPasslog;
import com.welvetec.sqldatabase.UserPasslogManager;
import com.welvetec.sqldatabase.UserRoomLocationInfoManager;
import com.welvetec.statistics.StatisticsApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceFactory {
    
    private static final String TAG = "QC202/ServiceFactory";
    
    /**
     * Host chosen by setSDKHostURL; it stays null until that call and is returned unchanged by
     * getSDKHost.
     */
    private BaseRequest.Host mHost;

    /**
     * A CopyOnWriteArrayList lets the for-each loops below iterate over a snapshot even if
     * registsDoorRequest adds an entry meanwhile. Each request is sent once per entry, so a second
     * registration means duplicate calls and duplicate callbacks.
     */
    private CopyOnWriteArrayList<ServerApi> mRequest = new CopyOnWriteArrayList<ServerApi>();

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and once, on the first getInstance call.
     */
    private static final class InstanceHolder {
        public static ServiceFactory INSTANCE = new ServiceFactory();
    }

    /**
     * Private so that getInstance is the only source; the OkHttp-backed ServerApi is always the
     * first entry.
     */
    private ServiceFactory() {
        mRequest.add(new OkHttpRequestImpl());
    }

    public static ServiceFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    public void registsDoorRequest(ServerApi request) {
        mRequest.add(request);
    }

    /**
     * 根据用户APPid查询用户的可用的门禁信息
     * 
     * @param context             APP context
     * @param outer_app_user_id    用户APP ID
     */
    public void getUserDoorListInfoFromServer(Context context, final String outer_app_user_id) {
        //先存储context
        if (AppContextHolder.appContext == null && context != null) {
            // Keeps only the first non-null context seen; later calls do not replace it.
            AppContextHolder.appContext = context;
        }
        Logger.log(TAG, "getUserDoorListInfoFromServer outer_app_user_id:" + outer_app_user_id);
        // A null id skips the whole lookup, so only the log line above happens.
        if (outer_app_user_id != null) {
            //根据用户APPId查询用户门禁信息, 并查询所有卡的黑白名单
            getUserCanOpenDoorListByAppUserId(outer_app_user_id, null);
        }
    }

    /**
     * 提交用户历史的开门记录和离线刷卡的状态
     *
     * @param context
     * @param outer_app_user_id 用户APPid
     */
    public void postUserLogToServer(final Context context, final String outer_app_user_id) {
        //如果未注册对应的SDK，则忽略
        if (mRequest == null || mRequest.size() <= 0) {
            return;
        }

        //执行异步操作，提交用户历史开门记录
        BackgroundExecutor.getInstance().execute(new Runnable() {
            // Runs on the background executor; pass logs are submitted first, then card state
            // logs.
            @Override
            public void run() {
                //提交历史开门记录
                commitUserHistoryPassLog(context);

                //提交离线刷卡状态(白名单/黑名单)
                commitRFCardStateOfList(outer_app_user_id);
            }
        });
    }

    /**
     * 提交历史未上传的开门记录
     * @param context
     */
    private void commitUserHistoryPassLog(Context context) {
        UserPasslogManager.getInstance();
        // Loads the manager's new pass logs with the "100" argument; an empty list skips the
        // upload entirely.
        final List<UserPasslog> userLogList = UserPasslogManager.loadNewPasslogs("100");
        if (userLogList.size() > 0) {
            //json转化
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // Only fields marked @Expose on UserPasslog are written into the JSON body.
            String currentUserLog = gson.toJson(userLogList);

            Logger.log(TAG, "commitHistoryUserPassLog userLogList:" + currentUserLog);
            // The handler holds the same list it sent, so a flagged reply marks exactly those
            // entries and not logs added since.
            ResponseHandler historyPasslogHandler = new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, byte[] response) {
                    String str = new String(response);
                    Logger.log(TAG, " commitHistoryUserPassLog...suc:" + str);

                    //json解析
                    JsonResult<BaseResponse> jsonResult = JsonUtils.parse(
                            BaseResponse.class, str);
                    if (jsonResult.isFlagged()) {
                        Logger.log(TAG, "commitHistoryUserPassLog onSuccess");
                        // Each entry's status becomes "uploaded" and the whole list is written
                        // back through replacePasslogs; a reply that is not flagged leaves them
                        // untouched.
                        for(int i = 0; i < userLogList.size(); i++){
                            userLogList.get(i).setStatus("uploaded");
                        }
                        UserPasslogManager.getInstance();
                        UserPasslogManager.replacePasslogs(userLogList);
                    } else {
                        Logger.log(TAG, " commitHistoryUserPassLog onSuccess response fail");
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    // Failure only logs; the stored entries are left as they were.
                    Logger.logError(TAG, " commitHistoryUserPassLog fail ", error);
                }
            };

            // With several ServerApi entries the same JSON is posted to each, and each flagged
            // reply rewrites the list again.
            for (ServerApi request: mRequest) {
                request.requestPassLogUpload(currentUserLog, historyPasslogHandler);
            }
        }
    }
    
    public void setSDKHostURL(BaseRequest.Host host) {
        mHost = host;
        // Selecting the API host turns logging off; other hosts leave logging as it is.
        if (BaseRequest.Host.API.equals(mHost)) {
            Logger.disableLogging();
        }
        StatisticsApi.getInstance().setBaseUrl(mHost.getUrl());
        if (mRequest != null && mRequest.size() > 0) {
            for (ServerApi request: mRequest) {
                request.setHost(mHost);
                // The break means only the first entry, the built-in OkHttp request, receives the
                // host; setHost is not called on entries registered later.
                break;
            }
        }
    }
    
    public BaseRequest.Host getSDKHost() {
        return mHost;
    }

    /**
     * 获取内部的id
     * @param appUserId
     * @param responseHandler
     */
    private void getTransformedAppUserId(final String appUserId, final ResponseHandler responseHandler){
        // Resolves the external app user id to the server's numeric id and stores the pair in
        // ConfigStore; the caller's handler is told afterwards whatever the parse outcome.
        Logger.log(TAG, "getTransformedAppUserId...");

        ResponseHandler userIdHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] response) {
                String str = new String(response);
                Logger.log(TAG, " getTransformedAppUserId...suc:" + str);

                //json解析
                JsonResult<TransformedUserId> jsonResult = JsonUtils.parse(
                        TransformedUserId.class, str);
                if (jsonResult.isFlagged()) {
                    try{
                        // Any exception while reading or saving the id, such as a null data
                        // payload, is caught and logged so that the caller's handler is still
                        // reached.
                        long transformedAppUserId = jsonResult.getData().getApp_user_id();
                        ConfigStore.getInstance().saveAppUserId(appUserId, transformedAppUserId);
                    }catch (Exception ex){
                        Logger.logError(TAG, " getTransformedAppUserId...Exception:", ex);
                    }
                } else {
                    Logger.log(TAG, " getTransformedAppUserId onSuccess response fail:");
                }

                // The caller's handler gets the raw response of this id request even when the
                // parse was not flagged, so it must check the body itself.
                if (responseHandler != null) {
                    responseHandler.onSuccess(statusCode, response);
                }
            }
            @Override
            public void onFailure(int statusCode, Throwable error) {
                Logger.logError(TAG, " getTransformedAppUserId fail ", error);

                if (responseHandler != null) {
                    responseHandler.onFailure(statusCode, error);
                }
            }
        };

        for (ServerApi request: mRequest) {
            request.requestUserInfo(appUserId, userIdHandler);
        }
    }

    /**
     * 根据用户APPId查询可用的门禁列表/自编号/白名单/黑名单
     * @param appUserId
     */
    public void getUserCanOpenDoorListByAppUserId(final String appUserId, final ResponseHandler responseHandler){
        // Starts three independent steps for one user. The handler passed in is notified only by
        // the internal-id request chained from the door list callback, not by the card list or
        // upload steps.
        Logger.log(TAG, "getUserDoorInfoByAppUserId...");

        //请求用户可用门禁列表
        getUserDoorInfoByAppUserId(appUserId, responseHandler);

        //获取卡的黑白名单
        getUserOpendoorRFCardsList(appUserId);

        //提交所有卡的状态
        commitRFCardStateOfList(appUserId);
    }

    /**
     * 根据用户APPId查询可用的门禁列表
     * @param outAppUserId
     */
    private void getUserDoorInfoByAppUserId(final String outAppUserId, final ResponseHandler responseHandler){
        ResponseHandler doorListHandler = new ResponseHandler() {

            // The internal id is requested before parsing, so it runs on both a good and a bad
            // door list reply, and on failure below as well.
            @Override
            public void onSuccess(int statusCode, byte[] response) {
                //请求内部ID
                getTransformedAppUserId(outAppUserId, responseHandler);

                String str = new String(response);
                Logger.log(TAG, "getUserDoorInfoByAppUserId... response: " + str);

                //json解析
                JsonResult<UserDoorRoomInfo> jsonResult = JsonUtils.parse(UserDoorRoomInfo.class, str);
                // A flagged reply is stamped with the external id, then its doors are saved under
                // that id and its rooms are inserted; an unflagged reply stores nothing.
                if (jsonResult.isFlagged()) {
                    UserDoorRoomInfo info = jsonResult.getData();
                    info.setAppUserId(outAppUserId);

                    //保存列表数据
                    DeviceInfoDao.getInstance().insertDoorList(outAppUserId, info.getDoorList());

                    //保存房间信息
                    UserRoomLocationInfoManager.getInstance().insertRoomLocationInfos(info.getRoomList());
                } else {
                    Logger.log(TAG, "getUserDoorInfoByAppUserId error: "
                            + jsonResult.getMessage());
                }
            }

            // A failed door list request still triggers the internal id lookup, and the caller's
            // handler is reached only through that request.
            @Override
            public void onFailure(int statusCode, Throwable error) {
                Logger.logError(TAG, " getUserDoorInfoByAppUserId fail ", error);

                //请求内部ID
                getTransformedAppUserId(outAppUserId, responseHandler);
            }
        };

        for (ServerApi request: mRequest) {
            request.requestDeviceInfo(outAppUserId, doorListHandler);
        }
    }

    /**
     * 根据用户APPID获取已保存的卡的列表
     * @param app_user_id
     */
    private void getUserOpendoorRFCardsList(final String app_user_id){
        // getAllCards tags each fetched card with the user id and a CANCELED or ACTIVIATED state
        // before OpendoorRFCardManager stores them.
        ResponseHandler cardListHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] response) {
                String str = new String(response);
                Logger.log(TAG, "getUserOpendoorRFCardsList... suc:" + str);

                //json解析
                JsonResult<CardAccessList> jsonResult = JsonUtils.parse(
                        CardAccessList.class, str);
                if (jsonResult.isFlagged()) {
                    OpendoorRFCardManager.getInstance().insertCards(app_user_id, jsonResult.getData().getAllCards(app_user_id));
                } else {
                    Logger.log(TAG, "getBlackListOfCard error: "
                            + jsonResult.getMessage());
                }
            }
            @Override
            public void onFailure(int statusCode, Throwable error) {
                Logger.logError(TAG, " getBlackListOfCard fail ", error);
            }
        };

        for (ServerApi request: mRequest) {
            request.requestCardInfo(app_user_id, cardListHandler);
        }
    }

    /**
     * 提交所有卡的状态
     * @param app_user_id App用户ID
     */
    private void commitRFCardStateOfList(final String app_user_id){
        //获取所有的刷卡上传状态
        List<OpendoorRFCardLog> logs = OpendoorRFCardLogManager.getInstance().getNotUploadedLogs(app_user_id);

        // Reads the user's not-uploaded card logs; a null or empty result means no request is
        // made.
        if (logs != null && logs.size() > 0) {
            uploadRFCardState(logs);
        }
    }

    /**
     * 提交卡黑白名单
     * @param appLogList
     */
    private void uploadRFCardState(final List<OpendoorRFCardLog> appLogList) {

        ResponseHandler cardStateHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, byte[] response) {
                String str = new String(response);
                Logger.log(TAG, "uploadRFCardState... suc:" + str);

                //json解析
                JsonResult<BaseResponse> jsonResult = JsonUtils.parse(
                        BaseResponse.class, str);
                // On a flagged reply the whole input list is marked uploaded, including logs whose
                // state was neither CANCELED nor ACTIVIATED and so was left out of the JSON.
                if (jsonResult.isFlagged()) {
                    Logger.log(TAG, "uploadRFCardState...success");
                    OpendoorRFCardLogManager.getInstance().updateLogs(appLogList, true);
                } else {
                    Logger.log(TAG, "uploadRFCardState ...error: "
                            + jsonResult.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Logger.logError(TAG, " uploadRFCardState...fail:", error);
            }
        };

        Logger.log(TAG, "uploadRFCardState...logs:" + appLogList);

        //将列表转化成map对应的json
        //生成对应的json, 每mac对应的白名单和黑名单
        List<MacCardList> mapJson = new ArrayList<MacCardList>();
        // One probe object is reused for every indexOf lookup, matched through MacCardList.equals;
        // a miss creates and appends a fresh entry for that mac.
        MacCardList queryMapObj = new MacCardList();
        for (OpendoorRFCardLog log: appLogList) {
            queryMapObj.setMac(log.getMac());
            // Where equality compares macs, the logs (A, CANCELED, 1), (A, ACTIVIATED, 2) and (B,
            // CANCELED, 3) yield two entries: A with black list [1] and white list [2], and B with
            // black list [3].
            int index = mapJson.indexOf(queryMapObj);
            MacCardList macList = null;
            if (index != -1) { //该mac已存在
                macList = mapJson.get(index);
            } else {
                macList = new MacCardList(log.getMac());
                mapJson.add(macList);
            }

            // CANCELED card numbers go to the mac's black list and ACTIVIATED ones to its white
            // list.
            switch (log.getCard_state()) {
                case CANCELED:
                    macList.getBlackList().add(log.getCard_no());
                    break;
                case ACTIVIATED:
                    macList.getWhiteList().add(log.getCard_no());
                    break;
                // Any other state adds no card number, but the mac entry made above still stays in
                // the list sent.
                default:
                    break;
            }
        }

        //日志上传
        Gson gson = new Gson();
        // Plain Gson writes all non-transient fields of MacCardList, unlike the @Expose-only Gson
        // used for pass logs.
        String cardActionListJson = gson.toJson(mapJson);
        Logger.log(TAG, "uploadRFCardState...json:" + cardActionListJson);

        for (ServerApi request: mRequest) {
            request.requestLogUpload(cardActionListJson, cardStateHandler);
        }
    }
    
    // ---------------------------------------Server apis---------------------------------------------------
    public void download(String interfaceName, Map<String, String> params, ResponseHandler responseHandler) {
        // Generic passthrough: interfaceName and params go unchanged to every registered
        // ServerApi, each calling the same handler.
        for (ServerApi request: mRequest) {
            request.postRequest(interfaceName, params, responseHandler);
        }
    }
}
