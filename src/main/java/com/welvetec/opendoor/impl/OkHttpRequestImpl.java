/*
 * Sends the SDK's server calls over OkHttp. Each request method builds a URL from the shared
 * static host plus a fixed path, posts a form with one or two fields, and enqueues the call on the
 * short-timeout client. postRequest instead fetches a URL the caller supplies, with the caller's
 * headers, on a longer-timeout client. Responses reach the caller's ResponseHandler through
 * createCallback on OkHttp's worker threads. An exception thrown while building a request is
 * reported at once on the calling thread with code -1. The host must be set before any request,
 * because buildUrl reads it.
 */
package com.welvetec.opendoor.impl;

import com.welvetec.opendoor.BaseRequest;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.ResponseHandler;
import com.welvetec.opendoor.ServerApi;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @ClassName: OkHttpRequestImpl
 * @Description:
 * Http接口基于OkHttp实现
 */

public final class OkHttpRequestImpl extends BaseRequest implements ServerApi {
    private OkHttpClient client;
    private OkHttpClient downloadClient;

    {
        // The timeout values come from BaseRequest and must already be set when this initializer
        // runs, which is right after the superclass constructor; writes reuse the connect timeout.
        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .build();

        // newBuilder shares the first client's connection pool and dispatcher but uses the longer
        // operation timeout for reads and writes; only postRequest uses this client.
        downloadClient = client.newBuilder()
                .readTimeout(operationTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(operationTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void setHost(Host host) {
        // host is a static field, so this changes the target for every request instance at once.
        BaseRequest.host = host;
    }

    // 上传用户开关门记录信息 -------------------
    @Override
    public void requestPassLogUpload(String passLogJson, final ResponseHandler responseHandler) {
        try {
            Callback callback = createCallback(responseHandler);

            // The form field user_pass_list carries the JSON text unchanged, and the response body
            // is handed to the handler as raw bytes.
            String url = buildUrl("/brake_api/Brake_Pass_Api/set_user_pass_list/");

            Logger.log("QC202/BaseRequest", "submitUserPassLogList " + url);
            FormBody body = new FormBody.Builder()
                    .add("user_pass_list", passLogJson).build();
            Request request = new Request.Builder().url(url).post(body)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(callback);

        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "submitUserPassLogList...Exception:", e);
            // This is reached only for failures before enqueue, such as a host that is not yet
            // set; network errors arrive later through createCallback.
            responseHandler.onFailure(-1, e);
        }
    }

    @Override
    public void requestUserInfo(String outerAppUserId, final ResponseHandler responseHandler) {
        try {
            Callback callback = createCallback(responseHandler);

            // This follows the same pattern as the pass log upload, with outer_app_user_id as the
            // only form field.
            String url = buildUrl("/basedata_api/Basedata_Bj_App_User_Api/get_app_user_id/");

            Logger.log("QC202/BaseRequest", "getTransformedAppUserId " + url);
            FormBody body = new FormBody.Builder()
                    .add("outer_app_user_id", outerAppUserId).build();
            Request request = new Request.Builder().url(url).post(body).build();

            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "getTransformedAppUserId...Exception:", e);
            responseHandler.onFailure(-1, e);
        }
    }

    @Override
    public void requestDeviceInfo(String outerAppUserId, final ResponseHandler responseHandler) {
        try {
            Callback callback = createCallback(responseHandler);

            // This uses the same form field as requestUserInfo with a different path.
            String url = buildUrl("/basedata_api/Basedata_Bj_App_User_Api/get_app_user_can_open_door_list/");

            Logger.log("QC202/BaseRequest", "getUserDoorInfoByAppUserId " + url);
            FormBody body = new FormBody.Builder()
                    .add("outer_app_user_id", outerAppUserId).build();
            Request request = new Request.Builder().url(url).post(body).build();

            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "getUserDoorInfoByAppUserId...Exception:", e);
            responseHandler.onFailure(-1, e);
        }
    }

    @Override
    public void requestCardInfo(String outerAppUserId, final ResponseHandler responseHandler) {
        // Here createCallback runs outside the try, but it only builds an object, so the behavior
        // matches the other methods.
        Callback callback = createCallback(responseHandler);

        try {
            String url = buildUrl("/brake_api/Brake_Card_Api/get_black_and_white_list/");
            Logger.log("QC202/BaseRequest", "getUserOpendoorRFCardsList: " + url);
            FormBody body = new FormBody.Builder()
                    .add("outer_app_user_id", outerAppUserId).build();
            Request request = new Request.Builder().url(url).post(body)
                    .build();

            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "getUserOpendoorRFCardsList...Exception:", e);
            responseHandler.onFailure(-1, e);
        }
    }

    @Override
    public void requestLogUpload(String cardLogJson, final ResponseHandler responseHandler) {
        try {
            Callback callback = createCallback(responseHandler);

            String url = buildUrl("/brake_api/Brake_Card_Api/clear_or_add_open_door_list/");

            Logger.log("QC202/BaseRequest", "syncRFCardStateOfList: " + url);
            FormBody body = new FormBody.Builder()
                    .add("operate_list", cardLogJson).build();
            Request request = new Request.Builder().url(url).post(body).build();

            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "syncRFCardStateOfList...Exception:", e);
            responseHandler.onFailure(-1, e);
        }
    }

    @Override
    public void requestFirmwareVersion(String outerAppUserId, final ResponseHandler responseHandler) {
        try {
            Callback callback = createCallback(responseHandler);

            String url = buildUrl("/basedata_api/Basedata_Bj_App_User_Api/check_brake_firmware_version/");

            Logger.log("QC202/BaseRequest", "checkBrakeFirmwareVersion url =  " + url);
            FormBody body = new FormBody.Builder()
                    .add("outer_app_user_id", outerAppUserId).build();
            Request request = new Request.Builder().url(url).post(body).build();

            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "checkBrakeFirmwareVersion...Exception:", e);
            responseHandler.onFailure(-1, e);
        }
    }

    @Override
    public void postDeviceRecord(String mac, String version, final ResponseHandler responseHandler) {
        try {
            Callback callback = createCallback(responseHandler);

            String url = buildUrl("/basedata_api/Basedata_Bj_App_User_Api/set_brake_firmware_version/");

            Logger.log("QC202/BaseRequest", "setBrakeFirmwareVersion url =  " + url);
            FormBody body = new FormBody.Builder()
                    .add("mac", mac).add("version", version).build();
            Request request = new Request.Builder().url(url).post(body)
                    .build();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "setBrakeFirmwareVersion...Exception:", e);
            responseHandler.onFailure(-1, e);
        }
    }

    @Override
    public void postRequest(String url, Map<String, String> headerParams, final ResponseHandler responseHandler) {
        try {
            Callback callback = createCallback(responseHandler);

            Logger.log("QC202/BaseRequest", "download url =  " + url);

            Request.Builder builder = new Request.Builder();
            // A null map adds no headers. Entries with a null key or value are skipped, and
            // addHeader keeps repeated names rather than replacing them.
            if(null != headerParams) {
                for(Map.Entry entry : headerParams.entrySet()) {
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    if (key != null && value != null) {
                        builder.addHeader(key, value);
                    }
                }
            }

            Request request = builder.url(url).build();
            // This uses the download client, so reads and writes wait up to operationTimeout.
            downloadClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "setBrakeFirmwareVersion...Exception:", e);
            // Unlike the other methods, this one accepts a null handler.
            if(responseHandler != null) {
                responseHandler.onFailure(-1, e);
            }
        }
    }

    private static String buildUrl(String path) {
        // The host URL and path are simply concatenated, so a host URL ending in '/' gives a
        // double slash. A null host throws, and the callers' catch blocks report that error.
        return host.getUrl() + path;
    }

    private Callback createCallback(final ResponseHandler responseHandler) {
        return new Callback() {
            // Transport failures such as timeouts or refused connections map to code -1, the same
            // code used for request-building errors.
            public void onFailure(Call call, IOException e) {
                if (responseHandler != null)
                    responseHandler.onFailure(-1, e);
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (responseHandler != null) {
                    // Any 2xx status passes the whole body to onSuccess as bytes. Other statuses
                    // go to onFailure with the HTTP code and an Exception holding the status
                    // message, so a 404 gives onFailure(404, ...).
                    if (response.isSuccessful()) {
                        responseHandler.onSuccess(response.code(), response.body().bytes());
                    } else {
                        responseHandler.onFailure(response.code(), new Exception(response.message()));
                    }
                }
            }
        };
    }
}
