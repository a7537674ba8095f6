/*
 * Declares Retrofit endpoints for general app requests. Most return Call<ResponseBody>, so the raw
 * body is fetched and parsed by the caller, while getCompanyConfig and getH5UpdateInfo return
 * Observables of typed beans, which needs an RxJava call adapter and a converter. Paths without a
 * scheme resolve against the Retrofit base URL, and full URLs ignore it. @HeaderMap lets each
 * caller supply its own headers per call.
 */
package com.talvifen.doorapp.http.service;

import com.talvifen.doorapp.http.model.CompanyConfigBean;
import com.talvifen.doorapp.view.homepage.bean.UpdateBean;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface HttpCommonServiceRx {
    /** 进入app调用接口 **/
    @POST("wechatInfo/appStartAddLog/{memberId}")
    Call<ResponseBody> appStartAddLog(@Path("memberId") String memberId, @Body Map<String, String> map);
    /** 登录 **/
    @POST("tboMemberInfo/loginMember")
    Call<ResponseBody> doLogin(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 注册**/
    @POST("tboMemberInfo/registerMember")
    Call<ResponseBody> doRegister(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 修改已登录用户的密码 **/
    @POST("tboMemberInfo/changPwd")
    Call<ResponseBody> changePassword(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 通过短信验证码修改密码 **/
    @POST("tboMemberInfo/changPwdByCode")
    Call<ResponseBody> changePasswordByCode(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 获取短信验证码 **/
    @POST("ownerAuthInfo/getSmsCode")
    Call<ResponseBody> getSecurityCode(@Body Map<String, String> map);
    /** 编辑用户信息 **/
    @POST("tboMemberInfo/editTboMemberInfo")
    Call<ResponseBody> editUserInfo(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 检测更新版本 **/
    @GET("https://update.example/ios/app/versionInfo.txt")
    Call<ResponseBody> checkVersion(@QueryMap Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 通过手机号绑定微信 **/
    @POST("wechatInfo/appBindingMemberByPhone")
    Call<ResponseBody> doBindWechat(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 微信登录 **/
    @POST("wechatInfo/appLogin")
    Call<ResponseBody> doLoginByWechat(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 绑定推送token **/
    @FormUrlEncoded
    @POST("https://portal.example/MQTTProxy/redis_Redis_device.do")
    Call<ResponseBody> doBindPush(@FieldMap Map<String, String> params, @HeaderMap Map<String, String> headerMap);
    /** 解绑推送token **/
    @FormUrlEncoded
    @POST("https://portal.example/MQTTProxy/redis_Redis_device.do")
    Call<ResponseBody> doUnBindPush(@FieldMap Map<String, String> params, @HeaderMap Map<String, String> headerMap);

    /** 获取app广告 **/
    @POST("gbSlideInfo/getListByMap")
    Call<ResponseBody> getAPPAdvertisement(@Body Map<String, String> map, @HeaderMap Map<String, String> headerMap);
    /** 获取配置信息 **/
    @FormUrlEncoded
    @POST("companyConfig/getCompanyConfig")
    Observable<CompanyConfigBean> getCompanyConfig(@FieldMap Map<String, String> params);
    /** 获取h5 最新版本信息 **/
    @GET("platform-api/app/byAppId/{h5Code}")
    Observable<UpdateBean> getH5UpdateInfo(@Path("h5Code") String appId);
    /** 获取文件上传和下载地址url **/
    @GET(FILE_UPLOAD_AND_DOWNLOAD_SERVLET)
    Call<ResponseBody> getFileUrl(@HeaderMap Map<String, String> params);
    String FILE_UPLOAD_AND_DOWNLOAD_SERVLET ="https://portal.example/filemanager/FileUploadAndDownloadServlet" ;

    /** 获取用户信息 **/
    @GET("platform/user/info")
    Call<ResponseBody> getUserInfo();
    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);
}
