/*
 * Retrofit endpoints for building, door card, visit pass, pass detail, visit reason, door log and
 * app list requests, each returning Call<ResponseBody> so callers parse the raw body. Methods
 * taking an okhttp RequestBody send it as given, so the caller chooses its content type; Map
 * bodies go through the configured converter.
 */
package com.talvifen.doorapp.http.service;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Full URLs bypass the base URL, getBuildLocation fixes a literal 1 in its path, and
 * saveOpenDoorLog sends its fields form-encoded; doLoadAppList passes no parameters or headers of
 * its own.
 */
public interface HttpOperateServiceRx {
    /** 获取楼栋信息 **/
    @POST("ownerAuthInfo/findBuildLocation/1")
    Call<ResponseBody> getBuildLocation(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 获取门禁卡信息 **/
    @POST("accessDevice/getDeviceCard")
    Call<ResponseBody> getDoorCode(@Body Map<String, String> map);
    /** 保存访客码的信息 **/
    @POST("https://portal.example/community/crmVisitPass/saveCrmVisitPassForBluetooth")
    Call<ResponseBody>  saveVisitPass(@Body RequestBody request);
    /** 获取访客记录 **/
    @POST("https://portal.example/community/crmVisitPass/getVisitors")
    Call<ResponseBody>  getVisitorRecord(@Body RequestBody request);
    /** 获取访客码的信息 **/
    @POST("https://portal.example/community/crmVisitPass/getCrmVisitPassDetailForBluetooth")
    Call<ResponseBody>  getVisitPass(@Body RequestBody request);
    /** 获取通行详情 **/
    @POST("accessDevice/getPassDetailForBluetooth")
    Call<ResponseBody>  getPassDetail(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 获取访问原因列表 **/
    @GET("https://portal.example/community/tsDictDetail/getListByMap")
    Call<ResponseBody>  downVisitReason(@QueryMap Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 保存开门日志 **/
    @FormUrlEncoded
    @POST("https://portal.example/community/accessDevice/saveLogForNuopudun")
    Call<ResponseBody> saveOpenDoorLog(@FieldMap Map<String, String> params, @HeaderMap Map<String, String> headerMap);


    /** 获取应用列表 **/
    @GET("platform/app/list")
    Call<ResponseBody> doLoadAppList();
}
