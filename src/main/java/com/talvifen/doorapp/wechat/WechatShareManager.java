/*
 * Wraps one WeChat SDK handle, which the first getInstance call creates and registers with APP_ID,
 * and uses it for login, payment, mini-program launch and sharing. Each action builds an SDK
 * request and passes it to sendReq; results return through the SDK's callback activity, not as
 * return values. For sharing, a ShareContent subclass's getShareWay code picks the message type in
 * shareByWebchat. Each subclass overrides only the getters its case reads.
 */
package com.talvifen.doorapp.wechat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * 微信登录、分享、支付和打开小程序
 */
public class WechatShareManager {

    /**
     * The app is registered with this id here, and the callback activity builds its own handle
     * with it, so both use the same value.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Edge length in pixels of the square share thumbnail.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Codes returned by ShareContent.getShareWay and switched on in shareByWebchat.
     */
    public static final int WECHAT_SHARE_WAY_TEXT = 1;
    public static final int WECHAT_SHARE_WAY_PICTURE = 2;
    public static final int WECHAT_SHARE_WAY_WEBPAGE = 3;
    public static final int WECHAT_SHARE_WAY_VIDEO = 4;

    /**
     * The single instance; it keeps the application context from the first getInstance call.
     */
    private static WechatShareManager mInstance;
    private Context mContext;
    private IWXAPI mWXApi;

    private WechatShareManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        mWXApi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
        mWXApi.registerApp(APP_ID);
    }

    /**
     * Synchronized so two threads cannot build two handles; after the first call, the context
     * argument is ignored.
     */
    public static synchronized WechatShareManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WechatShareManager(context);
        }
        return mInstance;
    }

    /**
     * 是否安装了微信
     */
    public static boolean isWeixinAvilible(Context context) {
        // Looks through every installed package for the WeChat package name. Returns false when
        // the list is null or nothing matches.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (PackageInfo info : packages) {
                if ("com.tencent.mm".equals(info.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 微信授权登录，结果由微信回调界面以广播 ACTION_WEIXIN_LOGIN 送回
     */
    public void doLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "ebei_wechat_login";
        mWXApi.sendReq(req);
    }

    /**
     * 微信支付，payData 为服务器下发的支付参数json
     */
    public void doPay(String payData) {
        // Missing keys become empty strings through optString. Invalid JSON is caught and printed,
        // and then no request is sent.
        try {
            JSONObject jsonObject = new JSONObject(payData);
            PayReq request = new PayReq();
            request.appId = jsonObject.optString("appid");
            request.partnerId = jsonObject.optString("partnerid");
            request.prepayId = jsonObject.optString("prepayid");
            request.nonceStr = jsonObject.optString("noncestr");
            request.timeStamp = jsonObject.optString("timestamp");
            request.packageValue = jsonObject.optString("package");
            request.sign = jsonObject.optString("sign");
            mWXApi.sendReq(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开小程序，url 为 "小程序原始id" 或 "小程序原始id/页面路径"
     */
    public void launchWechatMP(String url) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // Splits at the first slash: "abc/pages/index" gives userName "abc" and path
        // "pages/index". Without a slash, the whole string becomes userName and the path is empty.
        int index = url == null ? -1 : url.indexOf('/');
        req.userName = index < 0 ? url : url.substring(0, index);
        req.path = index < 0 ? "" : url.substring(index + 1);
        // Always opens the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        mWXApi.sendReq(req);
    }

    /**
     * 分享，shareType 0 会话，1 朋友圈
     */
    public void shareByWebchat(ShareContent shareContent, int shareType) {
        // Each case fills only the fields its content type carries; an unknown share way returns
        // without sending anything.
        WXMediaMessage msg = new WXMediaMessage();
        switch (shareContent.getShareWay()) {
            case WECHAT_SHARE_WAY_TEXT:
                WXTextObject textObject = new WXTextObject();
                textObject.text = shareContent.getContent();
                msg.mediaObject = textObject;
                msg.description = shareContent.getContent();
                break;
            case WECHAT_SHARE_WAY_PICTURE:
                // Only ShareContentPicture returns the picture code, so this cast matches content
                // built by getShareContentPicture.
                Bitmap bitmap = ((ShareContentPicture) shareContent).getBitmap();
                msg.mediaObject = new WXImageObject(bitmap);
                msg.title = shareContent.getTitle();
                msg.description = shareContent.getContent();
                msg.thumbData = bitmapToThumb(bitmap);
                break;
            case WECHAT_SHARE_WAY_WEBPAGE:
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareContent.getURL();
                msg.mediaObject = webpage;
                msg.title = shareContent.getTitle();
                msg.description = shareContent.getContent();
                // The thumbnail is decoded from the drawable resource id and shrunk by
                // bitmapToThumb; a resource that fails to decode gives a null thumbnail.
                msg.thumbData = bitmapToThumb(BitmapFactory.decodeResource(mContext.getResources(),
                        ((ShareContentWebpage) shareContent).getPictureResource()));
                break;
            case WECHAT_SHARE_WAY_VIDEO:
                WXVideoObject video = new WXVideoObject();
                video.videoUrl = shareContent.getURL();
                msg.mediaObject = video;
                msg.title = shareContent.getTitle();
                break;
            default:
                return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Any shareType other than 1 goes to a chat session.
        req.scene = shareType == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXApi.sendReq(req);
    }

    /**
     * Scales to a 150 by 150 square whatever the source's aspect ratio, then compresses it as JPEG
     * at quality 85. A null bitmap gives null.
     */
    private static byte[] bitmapToThumb(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, output);
        return output.toByteArray();
    }

    /**
     * These factories wrap their arguments in the matching ShareContent subclass for
     * shareByWebchat.
     */
    public ShareContent getShareContentText(String content) {
        return new ShareContentText(content);
    }

    public ShareContent getShareContentPicture(String title, String content, Bitmap bitmap) {
        return new ShareContentPicture(title, content, bitmap);
    }

    public ShareContent getShareContentWebpag(String title, String content, String url, int pictureResource) {
        return new ShareContentWebpage(title, content, url, pictureResource);
    }

    public ShareContent getShareContentVideo(String url) {
        return new ShareContentVideo(url);
    }

    /**
     * 分享内容
     */
    public abstract static class ShareContent {
        /**
         * Must return one of the WECHAT_SHARE_WAY codes; any other value makes shareByWebchat send
         * nothing.
         */
        protected abstract int getShareWay();

        /**
         * The default getters return null; subclasses override only what their share way uses.
         */
        protected String getContent() {
            return null;
        }

        protected String getTitle() {
            return null;
        }

        protected String getURL() {
            return null;
        }
    }

    /**
     * Text share: content serves as both the text object and the description.
     */
    public static class ShareContentText extends ShareContent {
        private String content;

        public ShareContentText(String content) {
            this.content = content;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_TEXT;
        }

        @Override
        protected String getContent() {
            return content;
        }
    }

    /**
     * Picture share: the bitmap is sent as the image and is also scaled into the thumbnail.
     */
    public static class ShareContentPicture extends ShareContent {
        private String title;
        private String content;
        private Bitmap bitmap;

        public ShareContentPicture(String title, String content, Bitmap bitmap) {
            this.title = title;
            this.content = content;
            this.bitmap = bitmap;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_PICTURE;
        }

        @Override
        protected String getContent() {
            return content;
        }

        @Override
        protected String getTitle() {
            return title;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * Webpage share: pictureResource is a drawable id that becomes the thumbnail.
     */
    public static class ShareContentWebpage extends ShareContent {
        private String title;
        private String content;
        private String url;
        private int pictureResource;

        public ShareContentWebpage(String title, String content, String url, int pictureResource) {
            this.title = title;
            this.content = content;
            this.url = url;
            this.pictureResource = pictureResource;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_WEBPAGE;
        }

        @Override
        protected String getContent() {
            return content;
        }

        @Override
        protected String getTitle() {
            return title;
        }

        @Override
        protected String getURL() {
            return url;
        }

        public int getPictureResource() {
            return pictureResource;
        }
    }

    /**
     * Video share: only the URL is set, so the title sent is null.
     */
    public static class ShareContentVideo extends ShareContent {
        private String url;

        public ShareContentVideo(String url) {
            this.url = url;
        }

        @Override
        protected int getShareWay() {
            return WECHAT_SHARE_WAY_VIDEO;
        }

        @Override
        protected String getURL() {
            return url;
        }
    }
}
