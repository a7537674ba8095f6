/*
 * Receives the WeChat SDK's callback intent, hands it to an SDK handle built with the shared
 * APP_ID, and finishes. Only auth responses lead to any action: onResp broadcasts the login code
 * within this app's package. Other responses and every incoming request are ignored.
 */
package com.talvifen.doorapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvifen.doorapp.wechat.WechatShareManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调界面：授权登录的结果以广播 ACTION_WEIXIN_LOGIN 送回登录界面（拒绝或取消时code为空），其他结果（分享）直接关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity shows nothing of its own and calls finish right after handing over the
        // intent.
        WXAPIFactory.createWXAPI(this, WechatShareManager.APP_ID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Any error code other than ERR_OK sends an empty code, so the receiver must treat an
            // empty weChatCode as refused or cancelled. setPackage keeps the broadcast inside this
            // app.
            String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "";
            sendBroadcast(new Intent("com.huihao.community.ACTION_WEIXIN_LOGIN").setPackage(getPackageName()).putExtra("weChatCode", code));
        }
    }
}
