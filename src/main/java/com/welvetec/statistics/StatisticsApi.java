/*
 * Posts pass time-cost records to the statistics endpoint as JSON through HttpSender. setBaseUrl
 * has to be called before uploading, because the URL is built by string concatenation and a null
 * base URL would produce one that begins with "null".
 */
package com.welvetec.statistics;

import com.google.gson.Gson;
import com.welvetec.http.HttpCallback;
import com.welvetec.http.HttpSender;
import com.welvetec.http.ResponseData;
import com.welvetec.opendoor.Logger;
import com.welvetec.statistics.model.PassTimeCostRecord;

import java.util.List;

import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatisticsApi{

    private String baseUrl;

    static final class InstanceHolder {
        static StatisticsApi instance = new StatisticsApi();
    }

    public static StatisticsApi getInstance() {
        return InstanceHolder.instance;
    }


    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final void uploadTimeCostRecords(List<PassTimeCostRecord> recordList, HttpCallback<ResponseData> httpCallback) {
        JSONObject params = new JSONObject();
        try {
            // Gson output is parsed back into a JSONArray so the list can be nested as an array
            // under "record_list"; two records give a body like {"record_list":[{...},{...}]}.
            String recordJsonArray = new Gson().toJson(recordList);
            params.put("record_list", new JSONArray(recordJsonArray));

            post(baseUrl + "/brake_api/Brake_Open_Time_Api/uploads/", params, httpCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure reaches the callback as code -1 with the exception message, so
            // callers handle it through the same error path as a failed request.
            httpCallback.onError(-1, e.getMessage());
        }
    }

    /**
     * Synchronized on the singleton, so logging and dispatching one request finish before another
     * can start.
     */
    private synchronized void post(String url, JSONObject params, Callback callback) {
        Logger.log("StatisticsApi", "url = " + url + " params == " + params);
        HttpSender.getInstance().post(url, params, callback);
    }

}
