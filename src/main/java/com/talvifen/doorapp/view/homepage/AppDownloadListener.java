/*
 * Handles a finished app package download started from AppListActivity. In the background step it
 * extracts the cached zip into the app-load folder and saves the AppInfo through AppInfoDao. On
 * success it hands the app to the activity's openUrl. On either outcome it dismisses the
 * activity's shared mProgressDialog, which was shown before the download began.
 */
package com.talvifen.doorapp.view.homepage;

import com.talvifen.doorapp.domain.AppInfo;
import com.talvifen.doorapp.domain.dao.AppInfoDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.ZipUtil;

import java.io.File;

class AppDownloadListener extends HttpListener<String> {

    final AppListActivity activity;
    final AppInfo appInfo;

    AppDownloadListener(AppListActivity activity, AppInfo appInfo) {
        this.activity = activity;
        this.appInfo = appInfo;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDoInBackground(String filePath) {
        super.onDoInBackground(filePath);
        // The downloaded path argument is not used; the zip path is rebuilt the same way
        // AppListActivity builds the download target, so the two must stay in step.
        String appZipPath = CommonUtil.getCacheFile(activity.mContext) + File.separator + appInfo.getAppId() + ".zip";

        String appLoadPath = CommonUtil.getAppLoadFile(activity.mContext);

        try {
            ZipUtil.unzip(appZipPath, appLoadPath, false);
        } catch (Exception e) {
            // Rethrowing unchecked means insertOrUpdate below is skipped when extraction fails.
            throw new RuntimeException(e);
        }
        AppInfoDao.getInstance().insertOrUpdate(appInfo);
    }

    @Override
    public void onError(EbeiErrorCode ebeiErrorCode) {
        if (!activity.isFinishing()) {
            ViewUtil.dismissDialog(activity.mProgressDialog);
        }
    }

    @Override
    public void onSuccess(String path) {
        if (!activity.isFinishing()) {
            ViewUtil.dismissDialog(activity.mProgressDialog);
        }

        // openUrl runs even when the activity is finishing; only the dismissal above is guarded.
        activity.openUrl(appInfo);
    }
}
