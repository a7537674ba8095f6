package com.talvifen.doorapp.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.bean.VersionInfo;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ZipUtil;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * @description 加载H5工具类
 */
public class H5Util {

    private String h5IP = "";

    /**
     * Used for storage paths, preferences and starting the activity; when it is not an Activity,
     * callers must pass isNewTask to skipToCordovaView.
     */
    private Context mContext;

    public H5Util(Context context) {
        mContext = context;
    }

    /**
     * 设置H5App版本
     * @param versionName 版本号
     */
    public void setH5Version(String versionName) {
        SPManager.getInstance(mContext).put("h5Version_" + getH5AppId(), versionName);
    }

    /**
     * 获取H5App版本
     * @return
     */
    public String getH5Version() {
        return SPManager.getInstance(mContext).get("h5Version_" + getH5AppId(), "");
    }

    public void initH5Url() {
        String appId = getH5AppId();
        // The app is only rebuilt when index.html is missing, so an existing unpacked folder is
        // reused untouched; the check assumes the archive unpacks into an appId subfolder of the
        // base directory.
        if (!FileUtil.fileExist(CommonUtil.getFile(mContext, appId) + "/" + appId + "/index.html")) {
            // zip包不存在就从assets里复制
            String zipPath = CommonUtil.getFile(mContext, appId) + File.separator + appId + ".zip";
            // The zip is copied from assets "www/<appId>.zip" only when no zip is present yet, so
            // a zip already in storage is unpacked instead of the asset one.
            if (!FileUtil.fileExist(zipPath)) {
                String assetPath = "www/" + appId + ".zip";
                FileUtil.saveAssetFile(mContext, assetPath, zipPath);
            }
            try {
                File parentFile = new File(zipPath).getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                String folderTarget = CommonUtil.getFile(mContext, appId);
                File destDir = new File(CommonUtil.getFile(mContext, appId) + File.separator + appId);
                // Removing the old folder before unzipping keeps leftover files from an older or
                // partly unpacked app out of the new one.
                FileUtil.deleteFile(destDir);
                ZipUtil.unzip(zipPath, folderTarget, false);
            } catch (Exception e) {
                // Failures are only printed; index.html stays missing, so the next call tries the
                // whole copy and unpack again.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取H5版本信息，其中包含版本号
     * @param h5AppId
     * @return
     */
    public VersionInfo getH5Info(String h5AppId) {
        // On any failure (missing asset, bad JSON, unknown id) the returned object just has no
        // version set; it is never null.
        VersionInfo versionInfo = new VersionInfo();
        try {
            Context context = EbeiApplication.getContext();
            getH5AppId();
            InputStream inputStream = context.getAssets().open("h5_json.json");
            String jsonTxt = new String(FileUtil.readInputStream(inputStream));
            if (!StringUtil.isStringNullOrEmpty(jsonTxt)) {
                // Expected shape is {"data":{"<appId>":{"version":"..."}}}; a missing level yields
                // null from optJSONObject and leaves the version unset.
                JSONObject json = new JSONObject(jsonTxt);
                JSONObject response = json.optJSONObject("data");
                JSONObject data = response == null ? null : response.optJSONObject(h5AppId);
                if (data != null) {
                    versionInfo.setVersionName(data.optString("version"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionInfo;
    }

    /**
     * 删除H5包文件
     */
    public void deleteH5File() {
        // Deletes both the zip and the unpacked folder.
        deleteH5File(true);
    }

    /**
     * 删除H5包文件
     */
    public void deleteH5File(boolean isDeleteZip) {
        // The zip is removed on every call; the flag only decides whether the unpacked folder is
        // removed as well.
        File zipFile = new File(CommonUtil.getFile(mContext, getH5AppId()) + File.separator + getH5AppId() + ".zip");
        FileUtil.deleteFile(zipFile);
        if (isDeleteZip) {
            File unzipFile = new File(CommonUtil.getFile(mContext, getH5AppId()) + "/" + getH5AppId());
            FileUtil.deleteFile(unzipFile);
        }
    }

    /**
     * 更新本地H5包文件，两种情况：1本地未记录版本；2本地版本比assets中的低
     */
    public void updateLocalH5App() {
        String nowVersion = getH5Version();
        VersionInfo info = getH5Info(getH5AppId());
        // With no stored version (first run or cleared preferences), the local files are always
        // wiped so they are rebuilt from assets, and the asset version is recorded.
        if (StringUtil.isStringNullOrEmpty(nowVersion)) {
            deleteH5File();
            if (info != null) {
                setH5Version(info.getVersionName());
            }
        } else {
            // Example: stored "1.0.2" and assets list "1.0.3"; if compareVersion reports the
            // stored version as lower, the files are removed and "1.0.3" is stored, so the next
            // initH5Url unpacks the asset zip.
            if (info != null && StringUtil.compareVersion(nowVersion, info.getVersionName()) < 0) {
                deleteH5File();
                setH5Version(info.getVersionName());
            }
        }
    }

    public String getH5Url(String h5Path) {
        return getH5Url(null, h5Path);
    }

    public String getH5Url(String h5AppId, String h5Path) {
        if (StringUtil.isStringNullOrEmpty(h5AppId)) {
            h5AppId = getH5AppId();
        }
        String path = StringUtil.getDefaultString(h5Path);
        // Leading slashes are stripped, so "//home/list" becomes "home/list".
        if (path.startsWith("/")) {
            path = path.replaceFirst("/+", "");
        }
        // Remote and android_asset URLs are returned as given.
        if (path.startsWith("http://") || path.startsWith("https://")
                || path.startsWith("file:///android_asset/")) {
        } else {
            String url = "file://" + CommonUtil.getFile(mContext, h5AppId) + "/" + h5AppId + "/index.html";
            if (!StringUtil.isStringNullOrEmpty(path)) {
                url += ("#/" + path);
            }
            path = url;
        }
        return path;
    }

    /**
     * 跳入H5页面
     * @param path
     */
    public void skipToCordovaView(String path) {
        skipToCordovaView(path, null);
    }

    /**
     * 跳入H5页面
     * @param path
     * @param extras
     */
    public void skipToCordovaView(String path, Bundle extras) {
        skipToCordovaView(path, extras, false);
    }

    /**
     * 跳入H5页面
     * @param path
     * @param extras
     * @param isNewTask
     */
    public void skipToCordovaView(String path, Bundle extras, boolean isNewTask) {
        skipToCordovaView(null, path, extras, isNewTask);
    }

    /**
     * 跳入H5页面
     * @param h5AppId
     * @param path
     * @param extras
     */
    public void skipToCordovaView(String h5AppId, String path, Bundle extras) {
        skipToCordovaView(h5AppId, path, extras, false);
    }

    /**
     * 跳入H5页面
     * @param h5AppId
     * @param path
     * @param extras
     * @param isNewTask
     */
    public void skipToCordovaView(String h5AppId, String path, Bundle extras, boolean isNewTask) {
        // Only paths not starting with "http" are resolved, so remote URLs go to the activity
        // unchanged.
        if (!StringUtil.getDefaultString(path).startsWith("http")) {
            path = getH5Url(h5AppId, path);
        }
        Intent intent = new Intent(mContext, CordovaBaseActivity.class);
        // Android requires this flag to start an activity from a non-Activity context.
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("url", path);
        // Extras are added after "url", so a "url" key in them replaces the resolved path.
        if (extras != null && !extras.isEmpty()) {
            intent.putExtras(extras);
        }
        mContext.startActivity(intent);
    }

    /**
     * 获取H5应用ID
     * @return
     */
    public String getH5AppId() {
        return "huihaoowner";
    }

}
