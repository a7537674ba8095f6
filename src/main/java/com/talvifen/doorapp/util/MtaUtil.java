/*
 * Connects the app to Tencent MTA statistics. init registers activity lifecycle tracking, the
 * hybrid handler and crash reporting for an Application. startMTA starts the stat service, and
 * doLogin/doLogout attach or remove a phone-number account. System WebViews are handed to
 * StatHybridHandler. For the X5 WebView the same steps are done here: a " TencentMTA/1" user-agent
 * marker is added, and tencentMtaHyb: URLs are decoded and dispatched by reflection to
 * StatHybridBridge.
 */
package com.talvifen.doorapp.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talvifen.library.util.Log;
import com.tencent.mid.util.Util;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatMultiAccount;
import com.tencent.stat.StatService;
import com.tencent.stat.common.StatCommonHelper;
import com.tencent.stat.common.StatLogger;
import com.tencent.stat.hybrid.StatHybridBridge;
import com.tencent.stat.hybrid.StatHybridHandler;

import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * @desc MTA相关util
 */
public class MtaUtil {
    
    public static void init(
            Application application) {
        StatService.registerActivityLifecycleCallbacks(application);
        // 初始化H5管理器
        StatHybridHandler.init(application);
        // 初始化crash上报
        initCrash(application);
    }

    /**
     * Turns on instant reporting together with both Java and native crash capture.
     */
    private static void initCrash(Application application) {
        StatCrashReporter crashReporter = StatCrashReporter.getStatCrashReporter(application);
        // 是否实时上报崩溃
        crashReporter.setEnableInstantReporting(true);
        // 是否捕获Dalvik虚拟机异常
        crashReporter.setJavaCrashHandlerStatus(true);
        // 是否捕获JNI异常
        crashReporter.setJniNativeCrashStatus(true);
    }
    
    public static void startMTA(
            Context context) {
        // Failures are caught and logged, so a start-up problem does not propagate to the caller.
        try {
            StatService.startStatService(context, "YOUR_MTA_APP_KEY", "3.4.7");
            Log.d("MTA", "MTA初始化成功");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MTA", "MTA初始化失败");
        }
    }
    
    /**
     * 登录时上报手机号账号
     */
    public static void doLogin(Context context, String userName) {
        StatMultiAccount mtaMultiAccount = new StatMultiAccount(StatMultiAccount.AccountType.PHONE_NO, userName);
        // The last login time is given in seconds, hence the division by 1000.
        mtaMultiAccount.setLastTimeSec(System.currentTimeMillis() / 1000);
        StatService.reportMultiAccount(context, mtaMultiAccount);
    }
    
    /**
     * 登出时移除手机号账号
     */
    public static void doLogout(Context context) {
        // Removes only the PHONE_NO account type that doLogin reports.
        StatService.removeMultiAccount(context, StatMultiAccount.AccountType.PHONE_NO);
    }
    
    public static void initWebSettings(WebSettings settings) {
        StatHybridHandler.initWebSettings(settings);
    }
    
    public static void initWebSettings(com.tencent.smtt.sdk.WebSettings settings) {
        if (settings != null) {
            StatLogger logger = StatCommonHelper.getLogger();
            String origUA = settings.getUserAgentString();
            logger.d("org ua:" + origUA);
            // The marker is appended once only: an empty user agent, or one already carrying the
            // marker, is left alone, so repeated calls don't stack the suffix.
            if (!(TextUtils.isEmpty(origUA) || origUA.contains(" TencentMTA/1"))) {
                String newUA = origUA + " TencentMTA/1";
                settings.setUserAgentString(newUA);
                logger.d("new ua:" + settings.getUserAgentString());
            }
        }
    }
    
    public static boolean handleWebViewUrl(WebView webView, String url) {
        return StatHybridHandler.handleWebViewUrl(webView, url);
    }
    
    /**
     * 腾讯的x5加载web
     */
    public static boolean handleWebViewUrl(com.tencent.smtt.sdk.WebView webView, String url) {
        StatLogger logger = StatCommonHelper.getLogger();
        
        try {
            String decodedURL = URLDecoder.decode(url, "UTF-8");
            
            // The scheme is matched case-insensitively on the raw url, while the payload is taken
            // from the decoded text.
            if ((webView != null) && (!Util.isEmpty(decodedURL))
                    && (url.toLowerCase().startsWith("tencentMtaHyb:".toLowerCase()))) {
                // 解析参数
                webView.getContext().getApplicationContext();
                logger.d("decodedURL:" + decodedURL);
                // 14 is the length of "tencentMtaHyb:", so what remains is the JSON payload.
                invokeHybridMethod(webView, decodedURL.substring(14));
                // Returning true tells the caller the URL was consumed and should not be loaded.
                return true;
            }
        } catch (Throwable throwable) {
            // Any decode, JSON or reflection error is logged and false is returned, leaving the
            // URL to normal handling.
            logger.e(throwable);
        }
        return false;
    }
    
    private static void invokeHybridMethod(com.tencent.smtt.sdk.WebView webView, String args) throws Exception {
        StatLogger logger = StatCommonHelper.getLogger();
        // 反射调用封装好的方法
        StatHybridBridge bridge = new StatHybridBridge();
        // The payload must be an object with a "methodName" string and an "args" object; if either
        // is missing, getString or getJSONObject throws.
        JSONObject payload = new JSONObject(args);
        String methodName = payload.getString("methodName");
        JSONObject methodArgs = payload.getJSONObject("args");
        logger.d("invoke method:" + methodName + ",args:" + methodArgs);
        // Only a public StatHybridBridge method taking a single JSONObject can be called;
        // otherwise getMethod throws NoSuchMethodException, which reaches the caller's catch.
        Method method = bridge.getClass().getMethod(methodName, JSONObject.class);
        method.invoke(bridge, methodArgs);
    }
    
}
