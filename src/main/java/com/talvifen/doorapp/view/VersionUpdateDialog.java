/*
 * A dialog that cannot be cancelled and, once created, downloads an installer package into the
 * cache directory while showing progress. It then hands the file to the system installer. onCreate
 * starts the download; the HTTP listener dismisses the dialog on either outcome, shows a toast on
 * error, and calls install on success.
 */
package com.talvifen.doorapp.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;

/**
 * 版本升级：下载安装包并显示进度，完成后打开安装界面
 */
public class VersionUpdateDialog extends Dialog {

    private Context mContext;
    /**
     * Set once in the constructor and passed to HttpService as the source address.
     */
    private String mDownLoadUrl;
    private NumberProgressBar mProgressBar;

    public VersionUpdateDialog(Context context, String downLoadUrl) {
        super(context);
        mContext = context;
        mDownLoadUrl = downLoadUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_dialog_version_update);
        // Keeps the back button from closing the dialog while the download is running.
        setCancelable(false);
        mProgressBar = (NumberProgressBar) findViewById(R.id.pbProgress);
        download();
    }

    private void download() {
        // The cache path is fixed, so each update writes over the same update.apk.
        final String apkFile = CommonUtil.getCacheFile(mContext) + File.separator + "update.apk";
        HttpService.getInstance().downloadFile(mContext, new HttpListener<String>() {
            @Override
            public void onError(EbeiErrorCode errorCode) {
                dismiss();
                ViewUtil.toastMsg(mContext, R.string.ebei_network_load_failure);
            }

            @Override
            public void onSuccess(String filePath) {
                dismiss();
                // Installs from the local path chosen above; the filePath passed to the callback
                // is not used.
                install(new File(apkFile));
            }
        }, new HttpService.HttpLoadListener() {
            @Override
            public void onLoad(final float percentage) {
                // Progress is posted to the bar's own thread; the float is cut to an int, so 42.7
                // shows as 42.
                mProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress((int) percentage);
                    }
                });
            }
        }, mDownLoadUrl, apkFile);
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because mContext may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, PublicUtil.getFileProviderAuthority(), apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
