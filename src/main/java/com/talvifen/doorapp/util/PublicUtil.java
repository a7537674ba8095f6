/*
 * Static helpers for the app's screens and services: a logout sequence, app version checks that
 * can end in an upgrade dialog, opening files and photos, QR code bitmaps with an optional centred
 * logo, notifications with per-id channels, status-bar setup, saving bitmaps and dp/px/sp
 * conversion. Version checks flow from checkVersionOnce or the manual checkVersion into
 * checkVersion(context, listener), which fetches in an AsyncTask and reports on the main thread; a
 * found update goes through showCheckVersionDialog and then VersionUpdateDialog. State shared
 * between calls lives in SPManager under "checkUpdateTime", "isLoginOffline" and "appId", and in
 * view tags for shouldCommit.
 */
package com.talvifen.doorapp.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.MimeTypeMap;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.bean.VersionInfo;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.HttpUtil;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.mqtt.MQTTHelper;
import com.talvifen.doorapp.push.xiaomi.PushUtils;
import com.talvifen.doorapp.view.OnLoadFinishListener;
import com.talvifen.doorapp.view.PreviewPictureActivity;
import com.talvifen.doorapp.view.VersionUpdateDialog;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.VersionUtil;
import com.talvifen.library.util.ViewUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds no fields; every method is static, and anything kept between calls is stored in SPManager
 * or in a View's tag.
 */
public class PublicUtil {

    /**
     * Logs the user out in two stages: the blocking work runs on an RxJava io thread, and the
     * navigation back to the login screen runs on the main thread. If the background stage throws,
     * the exception reaches the empty onError and no navigation takes place.
     */
    public static void doLogout(final Context context) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Marks the current account as logged out in the local user store before the MQTT
                // connection and push state are touched.
                UserDao.getInstance().setUserLogout(EbeiApplication.getUserAccount());
                MQTTHelper.stopWork(context);//下线mqtt
                PushUtils.sendMyStateUrl(context, SPConstants.LOGOUT_STATE);
                // Stores the "isLoginOffline" flag so that later code reading SPManager can tell
                // that the last session ended by logging out.
                SPManager.getInstance(context).put("isLoginOffline", true);
                // Only onNext is emitted and onCompleted is never called, so the subscriber's
                // navigation code runs exactly once for each logout.
                subscriber.onNext(true);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        MtaUtil.doLogout(context);
                        EbeiApplication.exit();
                        Intent intent = new Intent(context, LoginActivity.class);
                        // The login screen is started through the application context rather than
                        // an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that;
                        // without it, startActivity throws.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("isLogout", true);
                        EbeiApplication.getContext().startActivity(intent);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * 版本升级弹窗
     *
     * @param context
     * @param downLoadUrl 升级URL
     * @param versionName 版本名字
     * @param description 版本描述
     * @return
     */
    public static CommonAlertDialog showCheckVersionDialog(final Context context, final String downLoadUrl, String versionName, String description) {
        // Picks the dialog texts from the description. With an empty description the title is the
        // generic tips string and the body names the new version. Otherwise the version goes into
        // the title and the description becomes the body.
        String title;//标题
        String message;//信息
        if (StringUtil.isStringNullOrEmpty(description)) {
            title = context.getString(R.string.ebei_tips);
            message = context.getString(R.string.ebei_new_version_x, versionName);
        } else {
            title = context.getString(R.string.ebei_new_version_x, versionName);
            message = description;
        }
        // Returns the dialog without showing it; callers pass it to ViewUtil.showAlertDialog. The
        // confirm button dismisses it and opens VersionUpdateDialog with the download URL, and the
        // second button only dismisses it.
        return ViewUtil.getCommonAlertDialog(context, title, message, new CommonAlertDialog.OnBtnClickListener() {
            @Override
            public void onClick(View view, CommonAlertDialog dialog) {
                ViewUtil.dismissDialog(dialog);
                VersionUpdateDialog versionUpdateDialog = new VersionUpdateDialog(context, downLoadUrl);
                versionUpdateDialog.show();
            }
        }, new CommonAlertDialog.OnBtnClickListener() {
            @Override
            public void onClick(View view, CommonAlertDialog dialog) {
                ViewUtil.dismissDialog(dialog);
            }
        }, context.getString(R.string.ebei_download_right_now), context.getString(R.string.ebei_download_later));
    }

    /**
     * 检查版本更新并记录本次检查时间
     *
     * @param context
     */
    public static void checkVersionOnce(final Context context) {
        // Has no once-a-day gate: it always queries. It records "checkUpdateTime" on every
        // successful response, even when there is no update. On failure nothing is stored, so the
        // two-argument checkVersionOnce will still run later that day.
        checkVersion(context, new OnLoadFinishListener() {

            @Override
            public void onSuccess(VersionInfo data) {
                SPManager.getInstance(context).put("checkUpdateTime", TimeUtil.getCurrentTime());
                if (data == null) {
                    return;
                }
                if (data.isHasNewVersion()) {
                    // Any exception while building or showing the dialog is swallowed, so the
                    // check simply ends with no dialog.
                    try {
                        CommonAlertDialog dialog = showCheckVersionDialog(context, data.getUrl(),
                                data.getVersionName() + "", data.getVersionDesc());
                        ViewUtil.showAlertDialog(dialog);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(EbeiErrorCode ebeiErrorCode) {

            }
        });
    }

    /**
     * 每天检查一次版本更新
     *
     * @param context
     * @param finishlistener 成功回调，可自行处理回调后的结果
     */
    public static void checkVersionOnce(final Context context, OnLoadFinishListener finishlistener) {
        // Decides whether today's check has already been done. It compares the first ten
        // characters of the stored and current time strings as text. An empty stored value forces
        // a check. Equal prefixes mean a check was already done today, so it returns. A non-empty
        // stored value shorter than ten characters leaves update false, and the check is skipped.
        String lastDateStr = SPManager.getInstance(context).get("checkUpdateTime", "");
        String currentTime = TimeUtil.getCurrentTime();
        boolean update = false;
        if (!StringUtil.isStringNullOrEmpty(lastDateStr)) {
            if (lastDateStr.length() > 9) {
                String nowTimeStr = currentTime.substring(0, 10);
                lastDateStr = lastDateStr.substring(0, 10);
                // compareTo is greater than zero only when the current prefix sorts after the
                // stored one. If the stored prefix sorts later, for example after the device clock
                // was moved back, no check runs.
                if (nowTimeStr.compareTo(lastDateStr) > 0) {
                    update = true;
                }
            }
        } else {
            update = true;
        }
        if (!update) {
            return;
        }
        // Captures the time at which the check started, so the value written to "checkUpdateTime"
        // does not depend on how long the request takes.
        final String finalCurrentTime = currentTime;
        // When the caller supplies a listener it fully replaces the default one. This method then
        // never writes "checkUpdateTime", so a caller's listener must store it or the daily gate
        // will let every call through.
        checkVersion(context, finishlistener == null ? new OnLoadFinishListener() {

            @Override
            public void onSuccess(VersionInfo data) {
                SPManager.getInstance(context).put("checkUpdateTime", finalCurrentTime);
                if (data == null) {
                    return;
                }
                if (data.isHasNewVersion()) {
                    try {
                        CommonAlertDialog dialog = showCheckVersionDialog(context, data.getUrl(),
                                data.getVersionName() + "", data.getVersionDesc());
                        ViewUtil.showAlertDialog(dialog);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(EbeiErrorCode ebeiErrorCode) {

            }
        } : finishlistener);
    }

    /**
     * 手动检查一次版本更新
     *
     * @param context
     */
    public static void checkVersion(final Context context) {
        // User-triggered check with no time gate and no timestamp write. It shows a toast when the
        // app is up to date or when the request fails, and shows the upgrade dialog when a newer
        // version exists.
        checkVersion(context, new OnLoadFinishListener() {

            @Override
            public void onSuccess(VersionInfo data) {
                if (data == null) {
                    return;
                }
                if (!data.isHasNewVersion()) {
                    ViewUtil.toastMsg(context, R.string.ebei_current_version_is_latest);
                } else {
                    try {
                        CommonAlertDialog dialog = showCheckVersionDialog(context, data.getUrl(),
                                data.getVersionName() + "", data.getVersionDesc());
                        ViewUtil.showAlertDialog(dialog);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(EbeiErrorCode ebeiErrorCode) {
                ViewUtil.toastMsg(context, R.string.ebei_network_load_failure);
            }
        });
    }

    /**
     * Core version request. The task sends platform "1", the local version name and a fixed app
     * name as a JSON string in a GET request. The HTTP callbacks store their result in the task's
     * versionInfo and errorCode fields, and onPostExecute hands that result to the listener on the
     * main thread.
     */
    public static void checkVersion(final Context context, OnLoadFinishListener finishlistener) {
        final OnLoadFinishListener finishListener = finishlistener;
        final String versionName = VersionUtil.getVersionName(context);
        new AsyncTask<Void, Void, Void>() {

            // Filled in by the HTTP success callback, or by the fallback after the request; it is
            // never null by the time onPostExecute reads it.
            private VersionInfo versionInfo;
            // Set only by the HTTP error callback; when it is non-null, the outcome is reported as
            // a failure.
            private EbeiErrorCode errorCode;

            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("platform", "1");
                paramsMap.put("version", versionName);
                paramsMap.put("appName", "\u9752\u7279\u5bb6");
                HttpUtil.executeHttp("https://cms.vendor.example/appmanage/appman/check", null, "GET", StringUtil.convertMapToJson(paramsMap),
                        null, null, new HttpListener<JSONObject>() {

                            @Override
                            public void onError(EbeiErrorCode ebeiErrorCode) {
                                errorCode = ebeiErrorCode;
                            }

                            @Override
                            public void onSuccess(JSONObject t) {
                                try {
                                    // The response's "data" field is itself a JSON string. It
                                    // contains another "data" object holding "hasNewVersion" and a
                                    // "1" object with "version", "url" and "updateDesc".
                                    JSONObject dataObject = new JSONObject(t.optString("data"));
                                    JSONObject data = dataObject.getJSONObject("data");
                                    if (data != null) {
                                        versionInfo = new VersionInfo();
                                        versionInfo.setHasNewVersion(data.getBoolean("hasNewVersion"));
                                        JSONObject version1Object = data.getJSONObject("1");
                                        if (version1Object != null) {
                                            versionInfo.setVersionName(version1Object.getString("version"));
                                            versionInfo.setUrl(version1Object.getString("url"));
                                            versionInfo.setVersionDesc(version1Object.getString("updateDesc"));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    versionInfo = new VersionInfo();
                                }
                            }
                        });
                // Guarantees onSuccess never receives null when neither HTTP callback produced a
                // VersionInfo.
                if (versionInfo == null) {
                    versionInfo = new VersionInfo();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // An error takes precedence: if errorCode was set, onFailure runs even if
                // versionInfo also exists. With a null listener the result is discarded.
                if (finishListener != null && errorCode != null) {
                    finishListener.onFailure(errorCode);
                } else if (finishListener != null) {
                    finishListener.onSuccess(versionInfo);
                }
            }

        }.execute();
    }

    /**
     * Alternative check through the Retrofit service. It compares the server's numeric
     * "appVersion" with the local versionCode rather than comparing version names. For example,
     * appVersion "12" against versionCode 11 sets hasNewVersion, while 11 or lower leaves it
     * false. The same empty map is used to build both the parameters and the headers.
     */
    public static void checkVersionFTP(final Context context, final OnLoadFinishListener finishListener) {
        final int curVersion = VersionUtil.getVersionCode(context);
        Map<String, String> paramsMap = new HashMap<String, String>();
        HttpService.getInstance().executeHttp(context, HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class).checkVersion(HttpService.generateParams(paramsMap), HttpService.generateHeaders(paramsMap)), new HttpListener<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
                if (finishListener != null) {
                    finishListener.onFailure(ebeiErrorCode);
                }
            }

            @Override
            public void onSuccess(String t) {
                // A VersionInfo is always passed to onSuccess, even for a blank body or a parse
                // error. In those cases it holds only the fields that were set before the failure,
                // and hasNewVersion stays false.
                VersionInfo version = new VersionInfo();
                if (!StringUtil.isStringNullOrEmpty(t)) {
                    try {
                        JSONObject versionObject = new JSONObject(t);
                        int googleVersion = StringUtil.parseInt(versionObject.optString("appVersion"));
                        version.setUrl(versionObject.optString("appUrl"));
                        version.setVersionName(versionObject.optString("appVersionName"));
                        if (googleVersion > curVersion) {
                            version.setHasNewVersion(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (finishListener != null) {
                    finishListener.onSuccess(version);
                }
            }
        }, String.class, false);
    }

    /**
     * H5离线文件路径
     *
     * @param context
     * @return
     */
    /**
     * Registers a receiver for the app's own broadcasts, not exported to other apps where the
     * platform allows it (API 33+).
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The RECEIVER_NOT_EXPORTED constant is only defined from API 33, so older releases
            // register through the two-argument overload, which has no export flag.
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Builds a path relative to CommonUtil.getFile. It is "Doc" when no "appId" is stored and
     * "Doc/<appId>" otherwise, so a stored id "abc" gives "Doc" + File.separator + "abc".
     */
    public static String getAppFile(Context context) {
        String appId = SPManager.getInstance(context).get("appId", "");
        String prePath = "Doc";
        if (!StringUtil.isStringNullOrEmpty(appId)) {
            prePath = prePath + File.separator + appId;
        }
        return CommonUtil.getFile(context, prePath);
    }

    public static void setRotation(View v, float rotation) {
        // View.setRotation only exists from Honeycomb. Below that, a 100 ms rotation around the
        // view's centre, with fillAfter, holds the final angle. That animation always starts at 0,
        // so angles do not build up across calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, rotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(100);
            rotateAnimation.setFillAfter(true);
            v.startAnimation(rotateAnimation);
        } else {
            v.setRotation(rotation);
        }
    }

    /**
     * Debounces repeated actions on a view by storing the time of the last call as a String in the
     * view's tag. The tag must be null or a String holding a number, otherwise the cast or
     * parseLong throws.
     */
    public static boolean shouldCommit(View v) {
        String timeStr = (String) v.getTag();
        if (StringUtil.isStringNullOrEmpty(timeStr)) {
            // A view with no tag yet counts as time 0, so its first call is always far enough from
            // "then" and returns true.
            timeStr = "0";
        }
        long tagTime = Long.parseLong(timeStr);
        long currentTime = System.currentTimeMillis();
        // The tag is refreshed even when this call is rejected, so taps kept closer than three
        // seconds apart keep being refused. For example, tag 1000 and now 2500 gives a difference
        // of 1500, which is below 3000, so it returns false and stores about 2500.
        v.setTag(String.valueOf(System.currentTimeMillis()));
        // Math.abs also rejects a tag time slightly in the future, such as one written just before
        // the system clock was moved back.
        return Math.abs(currentTime - tagTime) >= 3000;
    }

    /**
     * Collects media paths from a picker result Intent according to its "fileType" extra. Types
     * 275 and 276 read one path from "mediapath", 278 reads the list "mediapaths" and 274 reads
     * the list "PHOTOS_KEY". Any other value, including a missing extra (0), returns an empty
     * list.
     */
    public static ArrayList<String> getMediaPathsFromIntent(Intent data) {
        ArrayList<String> datas = new ArrayList<>();
        int fileType = data.getIntExtra("fileType", 0);
        switch (fileType) {
            case 275:
                String mediaPath = data.getExtras()
                        .getString("mediapath");
                datas.add(mediaPath);
                break;
            case 276:
                String video = data.getExtras().getString(
                        "mediapath");
                datas.add(video);
                break;
            case 278:
                ArrayList<String> moviesArray = data.getStringArrayListExtra(
                        "mediapaths");
                if (moviesArray != null && moviesArray.size() > 0) {
                    for (String moviePath : moviesArray) {
                        datas.add(moviePath);
                    }
                }
                break;
            case 274:
                ArrayList<String> photoArray = data
                        .getStringArrayListExtra("PHOTOS_KEY");
                if (photoArray != null && photoArray.size() > 0) {
                    for (String photoPath : photoArray) {
                        datas.add(photoPath);
                    }
                }
                break;
        }
        return datas;
    }

    /**
     * Encodes url as a width×height QR bitmap, optionally overlays a logo, writes the result as a
     * JPEG at quality 100 to filePath and returns it. It returns null for an empty url or when
     * encoding or writing throws WriterException or IOException.
     */
    public static Bitmap createQRImage(String url, final int width, final int height,
            Bitmap logo, String filePath) {
        try {
            // 判断URL合法性
            if (url == null || "".equals(url)) {
                return null;
            }
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H lets the code recover roughly 30% damaged codewords. The centred logo covers
            // a box of 20% of the width by 20% of the height, which is about 4% of the area.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are stored row by row at index y*width + x. With width 200, module (3, 2)
            // lands at index 403, black if set and white otherwise.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                // A percent of -1 is outside 0..1, so addLogo falls back to its 0.2 default.
                bitmap = addLogo(bitmap, logo, -1);
            }
            if (bitmap != null) {
                FileOutputStream outputStream = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        outputStream);
                outputStream.close();
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws src onto a new bitmap of the same size and places the logo in the middle, sized to
     * percent of the source's width and height. A null src gives null and a null logo returns src
     * unchanged.
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo, float percent) {
        if (src == null) {
            return null;
        }
        if (logo == null) {
            return src;
        }
        if (percent < 0 || percent > 1) {
            percent = 0.2f;
        }
        // 获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // 创建一个新的和SRC长度宽度一样的位图
        Bitmap newb = Bitmap.createBitmap(srcWidth, srcHeight,
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newb);
        // 在 0，0坐标开始画入src
        cv.drawBitmap(src, 0, 0, null);
        // 在src的中间添加logo
        int centerX = srcWidth / 2;
        int centerY = srcHeight / 2;
        // The canvas is scaled about the centre, and the logo is then drawn centred at its own
        // size, so after scaling it covers percent of each dimension. With src 400 px wide, logo
        // 100 px and percent 0.2, the scale is 0.8. The logo's unscaled span of 150..250 maps to
        // 160..240, which is 80 px or 20%. The logo's aspect ratio is kept only if it matches the
        // source's.
        cv.scale(srcWidth * percent / logoWidth, srcHeight * percent
                / logoHeight, centerX, centerY);
        cv.drawBitmap(logo, centerX - logoWidth / 2, centerY - logoHeight / 2,
                null);
        return newb;
    }

    /**
     * Opens path with the best handler for its MIME type and returns whether an activity was
     * started. Images go to the in-app preview. Anything else goes to an ACTION_VIEW intent. A
     * null path, or one without "/", returns false with no message.
     */
    public static boolean openFile(Context context, String path) {
        boolean open = false;
        int index;
        String extension;
        String filename;
        Intent intent = null;
        if (path != null && path.contains("/")) {
            filename = path.substring(path.lastIndexOf("/") + 1);
            index = filename.lastIndexOf(".");
            if (index > -1) {
                extension = filename.subSequence(index + 1, filename.length())
                        .toString().toLowerCase();
            } else {
                extension = filename;
            }
            String type = null;
            if (MimeTypeMap.getSingleton().hasExtension(extension)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                type = "*/*";
            }
            Log.i("wisely extendsion:" + extension);
            Log.i("wisely type:" + type);
            if (!StringUtil.isStringNullOrEmpty(type)) {
                if (type.startsWith("image/")) {
                    PublicUtil.openPhoto(context, path);
                    open = true;
                } else {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri;
                    if (path.contains("http://") || path.contains("https://")) {
                        uri = Uri.parse(path);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // getUriForFile throws unless the authority is registered for a
                            // FileProvider and the file sits under one of its configured paths.
                            uri = FileProvider.getUriForFile(context, PublicUtil.getFileProviderAuthority(), new File(path));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(new File(path));
                        }
                    }
                    try {
                        if (type != null) {
                            intent.setDataAndType(uri, type);
                        }
                        context.startActivity(intent);
                        open = true;
                    } catch (ActivityNotFoundException e) {
                        ViewUtil.toastMsg(context, R.string.ebei_activity_cannot_start);
                    }
                }
            } else {
                ViewUtil.toastMsg(context, R.string.ebei_activity_cannot_start);
            }
        }
        return open;
    }

    /**
     * 打开照片
     *
     * @param context
     * @param urlPath
     */
    public static void openPhoto(Context context, String urlPath) {
        // Wraps the single URL in an ArrayList, which satisfies the cast done in the list
        // overload.
        List<String> photoUrlList = new ArrayList<>();
        photoUrlList.add(urlPath);
        PublicUtil.openPhoto(context, photoUrlList);
    }

    public static void openPhoto(Context context, List<String> photoUrlList) {
        Intent i = new Intent(context, PreviewPictureActivity.class);
        // The list is cast to ArrayList for the Intent extra, so callers must pass an ArrayList or
        // the cast throws ClassCastException. No NEW_TASK flag is added, so the context is
        // expected to be an Activity.
        i.putExtra("photos", (ArrayList) photoUrlList);
        context.startActivity(i);
    }

    public static Notification.Builder getNotification(String title, String message, PendingIntent pendingIntent, int id) {
        // Uses canClean = true, so the notification is not marked ongoing.
        return getNotification(title, message, true, pendingIntent, id);
    }

    /**
     * Returns a configured builder; the caller still has to build it and post it with its own id.
     * On API 26 and later each id gets its own channel, named after the app, with low importance
     * and with vibration and lights enabled.
     */
    public static Notification.Builder getNotification(String title, String message, boolean canClean, PendingIntent pendingIntent, int id) {
        Context context = EbeiApplication.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        Notification.Builder nb = new Notification.Builder(context);
        nb.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.ebei_ic_launcher)
                .setTicker(title)
                .setWhen(when)
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is a fixed prefix followed by id, so ids 1 and 2 use two different
            // channels.
            String channel_id = "com.huihao.community" + id;
            String channel_name = context.getString(R.string.app_name);
            nb.setChannelId(channel_id);
            // The ongoing flag and alert-once are set only inside the API 26 branch, so builders
            // on older releases keep their defaults for both.
            nb.setOngoing(!canClean);
            nb.setOnlyAlertOnce(true);

            /**创建通知渠道 **/
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channel_id, channel_name, importance);
            channel.enableVibration(true);
            channel.enableLights(true);
            /** 注册通知渠道 **/
            notificationManager.createNotificationChannel(channel);
        }
        return nb;
    }

    /**
     * 根据文件名称获取文件MIME类型
     *
     * @param fileName 文件名称
     * @return MIME类型，无扩展名时返回原文件名称
     */
    public static String getMimeType(String fileName) {
        // MimeTypeMap returns null for an extension it does not know. For example, "Report.PDF"
        // looks up "pdf", while "notes.xyz1" usually gives null.
        int dotIndex = fileName.lastIndexOf('.');
        String mime = fileName;
        if (dotIndex != -1) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dotIndex + 1).toLowerCase());
        }
        return mime;
    }

    public static String getAppId() {
        // Creates a new H5Util on the application context for every call and returns its app id.
        H5Util h5Util = new H5Util(EbeiApplication.getContext());
        return h5Util.getH5AppId();
    }

    /**
     * 根据UI版本样式适配状态栏，以内容布局第二层的第一个View作为顶部View
     *
     * @param activity
     */
    public static void initStatusBar(Activity activity, int transparent) {
        // If the content root is not a ViewGroup, the root itself becomes topView. If the content
        // frame has no children, null is passed on to ImmersionBar.
        View contentView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View topView = contentView;
        if (contentView != null && contentView instanceof ViewGroup) {
            topView = ((ViewGroup) contentView).getChildAt(0);
        }
        initStatusBar(activity, topView, transparent);
    }

    /**
     * 根据UI版本样式适配状态栏
     *
     * @param activity
     * @param topView  最顶层View
     */
    public static void initStatusBar(Activity activity, View topView, int transparent) {
        // Dark status-bar icons with the given int as the bar colour. titleBar(topView) makes
        // ImmersionBar offset topView so that it sits below the status bar.
        ImmersionBar.with(activity)
                .statusBarDarkFont(true)
                .statusBarColor(transparent)
                .titleBar(topView)
                .fitsSystemWindows(true)
                .init();
    }

    /**
     * 根据UI版本样式适配状态栏
     *
     * @param fragment
     * @param topView  最顶层View
     */
    public static void initStatusBar(Fragment fragment, View topView, int transparent) {
        // Uses the fragment's host activity, so the fragment must be attached; otherwise
        // getActivity() returns null.
        ImmersionBar.with(fragment.getActivity())
                .statusBarDarkFont(true)
                .statusBarColor(transparent)
                .titleBar(topView)
                .fitsSystemWindows(true)
                .init();
    }

    /**
     * 判断字符串是否为null或者空白字符串
     *
     * @param str 需要判断的字符串
     * @return 返回true为null或者空白字符串，否则为正常字符串
     */
    public static boolean isStringNullOrEmpty(String str) {
        // Trims before testing, so a string made only of spaces counts as empty. Both checks after
        // the null test agree on the same trimmed value.
        return str == null || "".equals(str.trim()) || TextUtils.isEmpty(str.trim());
    }

    /**
     * Writes bitmap to filePath in the given format and returns compress's result. The parent
     * directories are created first. Quality is clamped to 0..100, so 150 becomes 100 and -5
     * becomes 0.
     */
    public static boolean saveFileToSdcard(Bitmap bitmap, String filePath,
                                           Bitmap.CompressFormat compressFormat, int quality) {
        if (isStringNullOrEmpty(filePath)) {
            return false;
        } else {
            boolean result = false;
            if (filePath != null) {
                File file = new File(filePath);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                try {
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    if (quality > 100) {
                        quality = 100;
                    } else if (quality < 0) {
                        quality = 0;
                    }
                    // A null or recycled bitmap still leaves an empty file behind, and the method
                    // returns false.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        result = bitmap.compress(compressFormat, quality, fileOutputStream);
                    }
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * 根据手机的分辨率将dp的单位转成为px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, density 2.75 turns 10 dp into 27.5 + 0.5, which is 28 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率将px(像素)的单位转成为dp
     */
    public static int px2dp(Context context, float pxValue) {
        // Inverse of dp2px with the same rounding. For example, 100 px at density 2.75 is 36.36 +
        // 0.5, which truncates to 36 dp.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率将px(像素)的单位转成为sp
     */
    public static int px2sp(Context context, float pxValue) {
        // scaledDensity includes the user's font-size setting, so the result changes with that
        // setting and not only with screen density.
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * 根据手机的分辨率将sp的单位转成为px(像素)
     */
    public static int sp2px(Context context, float spValue) {
        // For example, scaledDensity 3.3 turns 14 sp into 46.2 + 0.5, which truncates to 46 px.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    //获取 文件使用前缀Ebeifile
    public static String getCordovaFilePrefix(Context context) {
        //文件使用前缀Ebeifile
        return "ebeifile://";
    }

    //获取 文件使用前缀Ebeiapp
    public static String getCordovaPrefix(Context context) {
        // Constant scheme prefix; the context argument is not used.
        return "ebeiapp://";
    }

    public static String getFileProviderAuthority() {
        // Must match the authority declared for the FileProvider in the manifest, because openFile
        // passes it to getUriForFile.
        return "com.huihao.community.fileprovider";
    }
}
