/*
 * Turns a payment request into a mini-program launch. sendReq checks the PayReq and splits its
 * packageValue query string into path, body, fee and an optional name. It packs the signed payment
 * fields into JSON, encodes that, and builds a mini-program path that carries the data and the
 * parsed values as query parameters. The IWXAPI handle is either passed in or created and
 * registered in the constructor, and sendReq sends the launch request through it.
 */
package com.norviren.xcxyz;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class XcxyzApi {

    private static final String TAG = XcxyzApi.class.getSimpleName();
    private IWXAPI iwxapi;
    public XcxyzApi(IWXAPI iwxapi) {
        this.iwxapi = iwxapi;
    }
    /**
     * Registers the app id with the SDK right after creating the handle; sendReq later reuses
     * payReq.appId as the mini-program user name.
     */
    public XcxyzApi(Context context, String appId){
        iwxapi = WXAPIFactory.createWXAPI(context,appId);
        iwxapi.registerApp(appId);
    }

    /**
     * 发送支付请求
     * @param payReq
     * @return 是否发送成功
     */
    public boolean sendReq(PayReq payReq){
        if(payReq == null){
            Log.e(TAG,"PayReq不能为空");
            return false;
        }
        // An empty extData is replaced with a placeholder before checkArgs runs, so checkArgs
        // never sees it empty.
        payReq.extData = TextUtils.isEmpty(payReq.extData) ? "extData" :  payReq.extData;
        if(!payReq.checkArgs()){
            return false;
        }

        // {path=/subpages/pay/pay, fee=0, body=列名, name=自定义名称}这样的数据
        String rawData = payReq.packageValue;
        Map<String,String> packageValue = new HashMap<>();
        // Pairs are split on '&' and then '='; any pair without exactly one '=' stores null, so
        // "fee" or "a=b=c" map to null. A repeated key keeps its last value.
        String[] split = rawData.split("&");
        for (String s : split) {
            String[] keyValue = s.split("=");
            String v = null;
            if(keyValue.length == 2){
                v = keyValue[1];
            }
            packageValue.put(keyValue[0],v);
        }

        String path = packageValue.get("path");
        String body = packageValue.get("body");
        String fee = packageValue.get("fee");
        String name = packageValue.get("name");
        // name is optional, but path, body and fee must all be present.
        if(path == null || body == null || fee == null){
            Log.e(TAG,"packageValue参数中数据不完整");
            return false;
        }
        // fee is in cents and digits only, so "100" passes and "1.00" is rejected.
        if(!TextUtils.isDigitsOnly(fee)){
            Log.e(TAG,"packageValue参数中fee必须全为数字(交易金额单位为分)");
            return false;
        }



        // json对象
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Map<String,String> data = new HashMap<>();
        data.put("appid",payReq.appId);
        data.put("partnerid",payReq.partnerId);
        data.put("prepayid",payReq.prepayId);
        data.put("timeStamp",payReq.timeStamp);
        data.put("nonceStr",payReq.nonceStr);
        data.put("package",payReq.packageValue);
        data.put("sign",payReq.sign);
        String mpData = gson.toJson(data);
        Log.i(TAG,"----mpData1 = " + mpData);
        try {
            // URL-encodes the JSON, Base64-encodes it without line breaks, then URL-encodes again
            // because Base64 output can contain '+', '/' and '='.
            mpData = URLEncoder.encode(mpData,"utf-8");
            Log.i(TAG,"----mpData2 = " + mpData);
            mpData = base64Encode(mpData);
            Log.i(TAG,"----mpData3 = " + mpData);
            mpData = URLEncoder.encode(mpData,"utf-8");
            Log.i(TAG,"----mpData4 = " + mpData);
            body = URLEncoder.encode(body,"utf-8");
            if(!TextUtils.isEmpty(name)){
                name = URLEncoder.encode(name,"utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG,"内部错误");
            return false;
        }


        // fee goes in unencoded because it is digits only; a missing name becomes an empty
        // parameter.
        String wxpath = String.format("%s?data=%s&fee=%s&body=%s&name=%s",path,mpData,fee,body,name == null ? "" : name);

        WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
        launchMiniProgramReq.userName = payReq.appId;  // 填小程序原始id
        launchMiniProgramReq.path = wxpath;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        // Returns the SDK's result for sending the launch request, not the outcome of the payment.
        return iwxapi.sendReq(launchMiniProgramReq);
    }

    private String base64Encode(String str) throws UnsupportedEncodingException {
        return Base64.encodeToString(str.getBytes("utf-8"),Base64.NO_WRAP);
    }


}
