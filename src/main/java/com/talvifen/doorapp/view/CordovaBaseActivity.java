/*
 * Hosts a Cordova page inside an X5 web view, under a title bar the page can change through public
 * methods such as setNavigationRightButtons and setNavigationItemTitle. onCreate reads the intent
 * extras, binds the views and runs Cordova init, which calls makeWebView and createViews here. It
 * then sets up the web clients and loads the url. Custom scheme requests are answered from bundled
 * assets or app files, and file chooser requests from the page go through a camera/album dialog.
 * Pending upload callbacks are kept in fields until onActivityResult or a cancel resolves them.
 * Every resume runs a guarded permission request, which can lead to a version check.
 */
package com.talvifen.doorapp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.bean.VersionInfo;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.util.ActivityUtils;
import com.talvifen.doorapp.util.AndroidBug5497Workaround;
import com.talvifen.doorapp.util.MtaUtil;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.util.UMHBAnalyticsSDK;
import com.talvifen.doorapp.util.permission.DialogHelper;
import com.talvifen.doorapp.util.permission.PermissionUtils;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.TitleItem;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.DialogStyle;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.MathUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.view.StatusBarCompat;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.jeremyup.cordova.x5engine.X5WebChromeClient;
import org.jeremyup.cordova.x5engine.X5WebView;
import org.jeremyup.cordova.x5engine.X5WebViewClient;
import org.jeremyup.cordova.x5engine.X5WebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * cordova webview页面
 *
 */
public class CordovaBaseActivity extends CordovaActivity {

    /**
     * webview URL
     **/
    private String url;
    /**
     * Read from the "isNeedTitle" extra, default true; initView hides the title bar when this is
     * false.
     */
    private boolean isNeedTitle;
    /**
     * title名称
     **/
    private String titleName;
    private CommonAlertDialog mDialog;
    /**
     * Pending single-file callback from the openFileChooser overrides; each result or cancel path
     * calls it once and then sets it to null.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-file callback from onShowFileChooser, resolved and cleared the same way as
     * uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_ALBUM = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 3;
    private Context mContext;
    /**
     * Absolute path of the image file the camera was asked to write, kept so onActivityResult can
     * build the result URI.
     */
    private String mCurrentPhotoPath;
    private String mLastPhothPath;
    /**
     * When true, titles the page reports through onReceivedTitle replace the title bar text.
     */
    private boolean isLoadTitle;
    CommonTitleBar mTitleBar;

    /**
     * 状态栏是否防遮挡
     */
    private boolean isFitStatusBar = true;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    X5WebView webView;
    private CordovaWebView mCordovaWebView;

    public X5WebView getWebView() {
        return webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass is handed a bundle even on a first launch, so the flag below always has
        // somewhere to go.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        // 透明导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // 不使用自带的状态栏防遮挡配置
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        // The flag is written before this call so it is already in the bundle the superclass
        // receives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_cordova);
        // 状态栏是否防遮挡
        isFitStatusBar = StatusBarCompat.setStatusBar(this, null);
        if (isFitStatusBar) {
            StatusBarCompat.compat(this);
        }
        ButterKnife.bind(this);
        // Cordova init calls makeWebView and then createViews, and makeWebView reads webView, so
        // webView and mTitleBar must already be set when it runs.
        super.init();
        mContext = this;

        // 长按标题栏5秒且未移动时打开测试页面
        mTitleBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The latest touch point is stored in fields so the timer callback compares where
                // the finger is now with where it went down.
                x = (int) event.getX();
                y = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = x;
                        mDownY = y;
                        // After 5 seconds the test page opens only if the last recorded point is
                        // within 10 pixels of the down point on both axes. For example, down at
                        // (100,40) and last at (105,48) opens it, but (100,52) does not.
                        subscription = Observable.timer(5, TimeUnit.SECONDS).subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                float moveX = Math.abs(x - mDownX);
                                float moveY = Math.abs(y - mDownY);
                                if (moveX > 10 || moveY > 10) {
                                    return;
                                }
                                startActivity(new Intent(CordovaBaseActivity.this, H5TestActivity.class));
                            }
                        });
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger cancels the pending timer, so a press shorter than 5
                        // seconds never opens the test page.
                        if (subscription != null) {
                            subscription.unsubscribe();
                        }
                        break;
                }
                // Returning false lets the title bar's own views keep handling the touch.
                return false;
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            isNeedTitle = intent.getBooleanExtra("isNeedTitle", true);
            titleName = intent.getStringExtra("titleName");
            isLoadTitle = intent.getBooleanExtra("isLoadTitle", false);
        }

        initView();
        registerBroadCast();

        // No page loads when the "url" extra is missing or empty.
        if (!StringUtil.isStringNullOrEmpty(url)) {
            loadUrl(url);
        }
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isFitStatusBar) {
            StatusBarCompat.fitsSystemWindows(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadCast in onCreate, so the receiver is registered only while the
        // activity exists.
        unregisterReceiver(mBroadcastReceiver);
    }

    private void registerBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huihao.community.ACTION_EXIT_APP");
        filter.addAction("ACTION_MESSAGE_RECEIVE");
        PublicUtil.registerAppReceiver(this, mBroadcastReceiver, filter);
    }

    /**
     * Reads assets/www/js/<name>.js and runs its text in the page as a javascript: URL. A missing
     * or unreadable file is printed and ignored.
     */
    private void loadJS(String name) {
        try {
            byte[] result = FileUtil
                    .readInputStream(getResources().getAssets().open("www/js/" + name + ".js"));
            loadUrl("javascript:" + (new String(result)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The exit broadcast closes this page. A message broadcast runs the NewMessage script
            // and marks an unread message, which setNavigationRightButtons reads to pick the
            // unread icon.
            if ("com.huihao.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            } else if ("ACTION_MESSAGE_RECEIVE".equals(action)) {
                loadJS("NewMessage");
                SPManager.getInstance(mContext).put("newMessageCount", "1");
            }
        }
    };

    private int x;
    private int y;
    private int mDownX;
    private int mDownY;
    private Subscription subscription;

    /**
     * 检测支付宝是否安装
     *
     * @param context
     * @return
     */
    public static boolean isAliPayInstalled(Context context) {
        // True when any installed activity can handle a VIEW intent for this fixed URI; it does
        // not look up a package name.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * 检测微信是否安装
     *
     * @param context
     * @return
     */
    public static boolean isWeixinAvilible(Context context) {
        // Scans every installed package for one exact package name. A null list or no match gives
        // false.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startAlipayActivity(String url) {
        Intent intent;
        try {
            // URI_INTENT_SCHEME parses an intent: URI into a full Intent. Parse or start failures
            // are printed and ignored.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the component cleared, the system resolves the target from action, data and
            // category, not from a component named in the URI.
            intent.setComponent(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        setNavigationBarHidden(!isNeedTitle);
        // With no title extra the title stays empty, so onPageFinished can later fill it from the
        // page.
        if (!StringUtil.isStringNullOrEmpty(titleName)) {
            mTitleBar.setTitle(titleName);
        } else {
            mTitleBar.setTitleNull();
        }
        mTitleBar.onBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        WebSettings setting = webView.getSettings();
        // The engine cast needs makeWebView to have run, which Cordova init does earlier in
        // onCreate.
        X5WebViewEngine engine = (X5WebViewEngine) mCordovaWebView.getEngine();
        webView.setWebViewClient(new X5WebViewClient(engine) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that MtaUtil consumes stop here, and the rest fall through to the Cordova
                // client below.
                if (MtaUtil.handleWebViewUrl(view, url)) {
                    return true;
                }
                try {
                    Log.d("UMHybrid", "shouldOverrideUrlLoading url:" + url);
                    // The decoded URL goes to the analytics SDK only for the umanalytics scheme;
                    // loading still continues through super. Decode errors are printed and
                    // ignored.
                    String decode = URLDecoder.decode(url, "UTF-8");
                    if (url.startsWith("umanalytics")) {
                        UMHBAnalyticsSDK.getInstance(CordovaBaseActivity.this).execute(decode, view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    // Fixed script names are matched case-insensitively and served from bundled
                    // assets, so pages can reference Cordova files through the ebeiapp scheme.
                    if ("ebeiapp://cordova.js".equals(url.toLowerCase())) {
                        return new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open("www/cordova.js"));
                    } else if ("ebeiapp://cordova_plugins.js".equals(url.toLowerCase())) {
                        return new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open("www/cordova_plugins.js"));
                    } else if ("ebeiapp://sqliteplugin.js".equals(url.toLowerCase())) {
                        return new WebResourceResponse("text/javascript", "utf-8", mContext.getAssets().open("www/plugins/cordova-sqlite-storage/www/SQLitePlugin.js"));
                    }  else if ("ebeiapp://ebeiplugins.js".equals(url.toLowerCase())) {
                        return new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open("www/plugins/cordova-plugin-common/www/EbeiPlugins.js"));
                    } else if (url.toLowerCase().contains(PublicUtil.getCordovaFilePrefix(mContext))) {
                        // A URL equal to the prefix alone returns null, which leaves the request
                        // to the web view's normal loading.
                        if (url.length() == PublicUtil.getCordovaFilePrefix(mContext).length()) {
                            return null;
                        }
                        // For a URL that begins with the prefix, prefix + "img/a.png" gives
                        // "/img/a.png", then appFile + "/img/a.png". Paths that resolve outside
                        // the app file directory throw FileNotFoundException, which the catch
                        // below turns into an empty response without logging.
                        String filePath = url.substring(PublicUtil.getCordovaFilePrefix(mContext).length());
                        if (!filePath.startsWith("/")) {
                            filePath = "/" + filePath;
                        }
                        String basePath = String.valueOf(PublicUtil.getAppFile(mContext));
                        filePath = basePath + filePath;
                        if (!isInsideDirectory(new File(basePath), new File(filePath))) {
                            throw new FileNotFoundException(filePath);
                        }
                        return new WebResourceResponse("text/plain", "UTF-8", new FileInputStream(filePath));
                    } else if (url.toLowerCase().contains("ebeiapp://")) {
                        String filePath = "www/" + url.substring(url.lastIndexOf(":") + 3);
                        return new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(filePath));
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                } catch (IOException e) {
                    // Missing files are expected and stay quiet; other I/O errors are logged. Both
                    // return a response with no data instead of failing the request.
                    if (!(e instanceof FileNotFoundException)) {
                        LOG.e(CordovaActivity.TAG, "Error occurred while loading a file (returning a 404).", e);
                    }
                    return new WebResourceResponse("text/plain", "UTF-8", null);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(CordovaActivity.TAG, "onPageStarted:url = "+url);
                // hasShownProgress is never reset, so the progress dialog appears only for the
                // first page this activity loads.
                if (!hasShownProgress) {
                    mDialog = ViewUtil.getCommonAlertDialog(mContext, "", "", null, null, "", "");
                    mDialog.setStyle(DialogStyle.PROGRESS);
                    mDialog.setCancelButtonVisible(false);
                    ViewUtil.showAlertDialog(mDialog);
                    hasShownProgress = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(CordovaActivity.TAG, "onPageFinished:url = "+url);
                ViewUtil.dismissDialog(mDialog);
                // Network images are blocked in the settings below until a page finishes, so text
                // renders before images download.
                setting.setBlockNetworkImage(false);

                // The page's own title is used only when nothing has set the title bar yet.
                if (StringUtil.isStringNullOrEmpty(mTitleBar.getTitle())) {
                    mTitleBar.setTitle(view.getTitle());
                }
            }
        });
        webView.setWebChromeClient(new X5WebChromeClient((X5WebViewEngine) webView.getCordovaWebView().getEngine()) {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                if (isLoadTitle && !StringUtil.isStringNullOrEmpty(title)) {
                    mTitleBar.setTitle(title);
                }
            }

            @Override
            public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Both openFileChooser forms store the single-file callback and show the same
                // camera/album dialog.
                super.openFileChooser(uploadMsg, acceptType);
                uploadMessage = uploadMsg;
                showDialog();
            }

            @Override
            public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> uploadMsg, String acceptType) {
                super.openFileChooser(uploadMsg, acceptType);
                uploadMessage = uploadMsg;
                showDialog();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                showDialog();
                // Returning true tells the web view that filePathCallback will be called later,
                // from the dialog's cancel or from onActivityResult.
                return true;
            }


        });

        setting.setJavaScriptEnabled(true);  //设置js可用
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setUseWideViewPort(false);
        setting.setLoadWithOverviewMode(false);
        setting.setDisplayZoomControls(false);
        setting.setSupportZoom(false);
        setting.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content is never allowed, so an https page cannot load http resources.
            setting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        setting.setAllowUniversalAccessFromFileURLs(false);
        setting.setAllowFileAccessFromFileURLs(false);
        // Reset to false in onPageFinished.
        setting.setBlockNetworkImage(true);
        setting.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        // LOAD_NO_CACHE makes every load go to the network.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置 缓存模式
        // A fixed 100% text zoom keeps page text from following the system font size.
        setting.setTextZoom(100);
        // Replaces the whole user agent string with a fixed value, which servers can check.
        setting.setUserAgent("YunjiaofeiClient");

        MtaUtil.initWebSettings(setting);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator keeps
     * a sibling from matching: with base "/a/files", "/a/files/x" passes but "/a/files2/x" and
     * "/a/files/../x" fail.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    @Override
    protected CordovaWebView makeWebView() {
        // The engine wraps the X5 view, and the wrapper is kept for initView to read the engine
        // again.
        mCordovaWebView = new CordovaWebViewImpl(new X5WebViewEngine(webView));
        return mCordovaWebView;
    }


    private void showDialog() {
        // The dialog is not cancelable, so the user must pick an option or press cancel. That way
        // a pending upload callback is not dropped by dismissing the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.options))
                .setItems(new String[]{"相机拍照", "从相册中选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhoto();
                        } else {
                            chooseAlbumPic();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // Cancel resolves whichever callback is pending with null so the page's
                        // file input can be used again.
                        if (uploadMessage != null) {
                            uploadMessage.onReceiveValue(null);
                            uploadMessage = null;
                        }

                        if (uploadMessageAboveL != null) {
                            uploadMessageAboveL.onReceiveValue(null);
                            uploadMessageAboveL = null;
                        }
                    }
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    protected void createViews() {
        // The layout already holds the web view, so this only applies the optional BackgroundColor
        // preference and gives the view focus.
        if (preferences.contains("BackgroundColor")) {
            int bgColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            // Background of activity:
            appView.getView().setBackgroundColor(bgColor);
        }

        appView.getView().requestFocusFromTouch();
    }

    private boolean hasShownProgress = false;

    // 打开相机
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A random UUID name means each capture writes a new file in the app's external pictures
        // directory.
        String fileName = String.valueOf(UUID.randomUUID());
        File imageFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName + "_upload.png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(mContext, "com.huihao.community.fileprovider", imageFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        }

        // Recorded before the camera starts, since the camera result intent does not carry the
        // file path.
        mCurrentPhotoPath = imageFile.getAbsolutePath();
        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
    }

    /**
     * 打开相册选择
     */
    private void chooseAlbumPic() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        //创建一个选择器
        Intent creatIntent = Intent.createChooser(intent, "Image Chooser");
        startActivityForResult(creatIntent, REQUEST_CODE_ALBUM);
    }

    @Override
    public void onBackPressed() {
        // Back first moves through the web view's history and leaves the activity only when there
        // is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * token校验失败弹框
     */
    public void showTokenInvalidAlert() {
        HttpService.getInstance().showTokenInvalidAlert();
    }

    /**
     * 参数校验失败弹框
     *
     * @param code
     */
    public void showParamInvalidAlert(String code) {
        // A stored "paramValidDialog" flag of true suppresses the dialog.
        boolean isShow = SPManager.getInstance(EbeiApplication.getContext()).get("paramValidDialog", false);
        if (isShow) {
            return;
        }

        String msg = "";
        // Code "-2" and code "-3" each have their own message, and every other code gets the
        // general one.
        if ("-2".equals(code)) {
            msg = "参数校验失败，请确认请求来源";
        } else if ("-3".equals(code)) {
            msg = "参数校验失败，服务器异常";
        } else {
            msg = "参数校验失败";
        }

        // The dialog is built on the current top activity, not on this one.
        Context topContext = EbeiApplication.getTopActivity();
        CommonAlertDialog dialog = ViewUtil.getCommonAlertDialog(topContext, topContext.getString(R.string.ebei_tips), msg, new CommonAlertDialog.OnBtnClickListener() {
            @Override
            public void onClick(View view, CommonAlertDialog dialog) {
                ViewUtil.dismissDialog(dialog);

                Activity activity = EbeiApplication.getTopActivity();
                // The dialog is registered under the same key on show and removed before logout.
                EbeiApplication.removeDialog("paramValidDialog");
                PublicUtil.doLogout(activity);
            }
        }, null, "", "");
        // With the cancel button hidden, the only way out is the button that logs out.
        dialog.setCancelButtonVisible(false);

        EbeiApplication.setDialog("paramValidDialog", dialog);
        ViewUtil.showAlertDialog(dialog);
    }

    public void setNavigationBarHidden(boolean isHidden) {
        if (isHidden) {
            mTitleBar.setVisibility(View.GONE);
        } else {
            mTitleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects a JSON array of objects with "name" and "script". For example,
     * [{"name":"message","script":"openMsg()"}] gives one image button, which shows the unread
     * icon when newMessageCount parses above 0. Clicking it runs openMsg() and resets the count to
     * "0". A parse error is printed and leaves the current buttons.
     */
    public void setNavigationRightButtons(String json) {
        try {
            if (!StringUtil.isStringNullOrEmpty(json)) {
                List<TitleItem> titleItems = new ArrayList<>();
                JSONArray rightButtons = new JSONArray(json);

                int length = rightButtons.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = rightButtons.optJSONObject(i);
                    TitleItem titleItem = new TitleItem();
                    // Items default to text and become images only for the "message" name.
                    titleItem.setTitleType(TitleItem.TitleType.TEXT);
                    final String name = obj.optString("name");
                    titleItem.setName(name);
                    if ("message".equals(name)) {
                        titleItem.setTitleType(TitleItem.TitleType.IMAGE);
                        String messageCount = SPManager.getInstance(mContext).get("newMessageCount", "0");
                        if (MathUtil.parseInt(messageCount) > 0) {
                            titleItem.setResId(R.drawable.ebei_btn_title_message_unread);
                        } else {
                            titleItem.setResId(R.drawable.ebei_btn_title_message);
                        }
                    }

                    final String javascript = obj.optString("script");
                    // Items without a script get no click listener.
                    if (!StringUtil.isStringNullOrEmpty(javascript)) {
                        titleItem.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webView.loadUrl("javascript:" + javascript);

                                if ("message".equals(name)) {
                                    SPManager.getInstance(mContext).put("newMessageCount", "0");
                                }
                            }
                        });
                    }
                    titleItems.add(titleItem);
                }
                mTitleBar.initRightView(titleItems);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cleanNavigationRightButton() {
        mTitleBar.cleanNavigationRightButton();
    }

    public void setNavigationItemTitle(String name) {
        // getDefaultString is applied before the comparisons, so the contains call below works on
        // a string value.
        name = StringUtil.getDefaultString(name);

        Drawable drawable = null;
        // A few fixed names map to title images. The last one uses contains, so any name holding
        // that text matches. Any other name is shown as plain text.
        if ("\u4e2d\u56fd\u5e9c".equals(name)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zhongguofu);
        } else if ("\u7d2b\u90e1\u5e9c".equals(name)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zijunfu);
        } else if ("\u7d2b\u90e1\u516c\u9986".equals(name)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zijungongguan);
        } else if ("\u7d2b\u90e1\u6dfb\u56ed".equals(name)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zijuntianyuan);
        } else if (name.contains("\u5fae\u5ba2\u516c\u9986")) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_weikegongguan);
        }

        if (drawable != null) {
            mTitleBar.setTitleImg(drawable);
        } else {
            mTitleBar.setTitle(name);
        }
    }

    public void setBackButtonHidden(boolean isHidden) {
        if (isHidden) {
            mTitleBar.setBtnBackVisible(false);
        } else {
            mTitleBar.setBtnBackVisible(true);
        }
    }


    /**
     * 是否正在申请权限
     */
    private boolean isRequestPermission;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the isRequestPermission guard keeps requests from overlapping
        // while one is open.
        doPermission();
    }

    /**
     * 权限申请
     */
    private void doPermission() {
        if (isRequestPermission) {
            return;
        }

        isRequestPermission = true;
        PermissionUtils.permission("android.permission-group.STORAGE", "android.permission-group.PHONE", "android.permission-group.LOCATION", "android.permission-group.CAMERA")
                .rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(PermissionUtils utils, PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                        // Choosing the negative action in the rationale dialog closes every
                        // activity.
                        DialogHelper.showRationaleDialog(utils, shouldRequest, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityUtils.finishAllActivities();
                            }
                        });
                    }
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        Log.d("onGranted:" + permissionsGranted.toString());
                        onPermissionResult(true);
                        // Each finishing path clears the guard so the next resume can ask again.
                        isRequestPermission = false;
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        Log.d("onDenied:" +
                                "permissionsDeniedForever = " + permissionsDeniedForever.toString() +
                                ", permissionsDenied = " + permissionsDenied);
                        // Some permissions were denied permanently, so all denied permissions are
                        // listed in a dialog that points to app settings. The guard is cleared and
                        // failure reported only when that dialog is dismissed.
                        if (!permissionsDeniedForever.isEmpty()) {
                            List<String> allPermissions = new ArrayList<>();
                            allPermissions.addAll(permissionsDeniedForever);
                            allPermissions.addAll(permissionsDenied);

                            DialogHelper.showOpenAppSettingDialog(allPermissions, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    isRequestPermission = false;
                                    onPermissionResult(false);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityUtils.finishAllActivities();
                                }
                            });
                            return;
                        }
                        // Denied, but not permanently: report failure at once.
                        isRequestPermission = false;
                        onPermissionResult(false);
                    }
                }).request();
    }

    /**
     * 权限申请结果返回
     *
     * @param isSuccess
     */
    public void onPermissionResult(boolean isSuccess) {
        // The version check runs only after a grant, and only when the launching intent asked for
        // it.
        if (isSuccess && getIntent().getBooleanExtra("isHomeShowVersionDialog", false)) {
            // The time is captured before the request and stored on success even when no version
            // info comes back.
            final String currentTime = TimeUtil.getCurrentTime();
            PublicUtil.checkVersion(mContext, new OnLoadFinishListener() {
                @Override
                public void onSuccess(final VersionInfo helper) {
                    SPManager.getInstance(mContext).put("checkUpdateTime", currentTime);
                    if (helper == null) {
                        return;
                    }

                    if (helper.isHasNewVersion()) {
                        try {
                            // The update dialog appears only when a newer version is reported.
                            // Exceptions while building it are ignored, and so are failures of the
                            // check itself.
                            CommonAlertDialog dialog = PublicUtil.showCheckVersionDialog(mContext, helper.getUrl(), helper.getVersionName(), helper.getVersionDesc());
                            ViewUtil.showAlertDialog(dialog);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(EbeiErrorCode errorCode) {

                }
            });
        }
    }

    /**
     * 调用系统相机摄像或相册返回
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_ALBUM || requestCode == REQUEST_CODE_CAMERA) {
            // When no upload callback is pending, results for these codes are ignored, including
            // late results after cancel.
            if (uploadMessage == null && uploadMessageAboveL == null) {
                return;
            }

            // A cancelled or failed pick resolves both callbacks with null.
            if (resultCode != RESULT_OK) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
            }

            if (resultCode == RESULT_OK) {
                Uri result = null;
                if (requestCode == REQUEST_CODE_ALBUM) {
                    if (intent != null) {
                        // The album picker returns its content URI as the result data; a null
                        // intent leaves result null.
                        result = intent.getData();
                    }
                } else if (requestCode == REQUEST_CODE_CAMERA) {
                    if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
                        File imageFile = new File(mCurrentPhotoPath);
                        Uri data = Uri.fromFile(imageFile);
                        // The media scanner is told about the new photo so it shows in galleries.
                        // The page gets a file URI for the same path, and mLastPhothPath keeps
                        // that path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));

                        result = Uri.fromFile(imageFile);
                        mLastPhothPath = mCurrentPhotoPath;
                    }
                }

                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }

                if (uploadMessageAboveL != null) {
                    // The multi-file callback receives a one-element array wrapping the same
                    // result.
                    uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                    uploadMessageAboveL = null;
                }
            }
        }
    }
}
