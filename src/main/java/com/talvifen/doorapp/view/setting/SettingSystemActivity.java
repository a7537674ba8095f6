/*
 * Builds the system-settings screen: onCreate inflates the layout, binds views and calls initView,
 * which turns a list of CommonItem entries into CommonItemView rows inside viewContent. initView
 * also starts a background task that measures the internal and external cache locations; the cache
 * row gets its size label and clean button only when that task finishes. The clean button deletes
 * both locations on a worker thread and resets the label. Other rows route clicks through
 * mClickListener by comparing each row's tag with known strings, the logout button asks for
 * confirmation before calling PublicUtil.doLogout, and a backup path zips the current account's
 * database with AES-256 into the directory from CommonUtil.getFile.
 */
package com.talvifen.doorapp.view.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.domain.CommonItem;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.VersionUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * <p>
 * 设置-系统设置界面
 * </p>
 */
public class SettingSystemActivity extends BaseActivity {

    @BindView(R.id.view_title)
    CommonTitleBar mTitleBarView;

    @BindView(R.id.view_content)
    LinearLayout viewContent;

    /**
     * Row for clearing the cache, set in initView before the size task starts, so both tasks'
     * onPostExecute callbacks can update its right-side label and button.
     */
    CommonItemView clearCacheView;
    private Context mContext;
    /**
     * Descriptions of the rows to build; cleared at the start of initView so the list holds only
     * the entries added in that pass.
     */
    private List<CommonItem> mModules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ebei_activity_setting);
        // Kept so the anonymous listeners and AsyncTasks below can use the activity as their
        // Context.
        mContext = this;
        // Binding must come after setContentView because the views are looked up in the inflated
        // layout; initView depends on mTitleBarView and viewContent being set.
        ButterKnife.bind(this);

        initView();
    }

    private void initView() {
        mTitleBarView.setTitle(getString(R.string.ebei_setting_system));
        // The shared layout is reused: its top section is hidden and its logout section shown for
        // this screen.
        findViewById(R.id.view_top).setVisibility(View.GONE);
        findViewById(R.id.view_logout).setVisibility(View.VISIBLE);

        mModules.clear();
        CommonItem item = new CommonItem();
        item.setTitle(getString(R.string.ebei_clear_cache));
        // BUTTON style rows get no row listener; this row's action comes from the right-side
        // button installed once the cache size is known.
        item.setItemStyle(CommonItemView.ItemStyle.BUTTON);
        mModules.add(item);
        CommonItem changePwdItem = new CommonItem();
        changePwdItem.setTitle(getString(R.string.ebei_change_password));
        changePwdItem.setItemStyle(CommonItemView.ItemStyle.SELECT);
        mModules.add(changePwdItem);

        /*动态添加设置项*/
        for (int i = 0; i < mModules.size(); i++) {
            CommonItem module = mModules.get(i);
            String name = module.getTitle();

            CommonItemView cItemLayout = new CommonItemView(mContext);
            cItemLayout.setTitle(name);
            cItemLayout.setTitleColor(getResources().getColor(R.color.ebei_black));
            cItemLayout.setItemStyle(module.getItemStyle());
            cItemLayout.setHint("");
            cItemLayout.setIsDividerViewVisible(false);
            viewContent.addView(cItemLayout);

            // The title doubles as the tag that mClickListener compares against, so changing a
            // string resource changes which branch a click takes.
            cItemLayout.setTag(name);
            // Only the clear-cache row is remembered instead of getting the row listener; every
            // other row dispatches through mClickListener.
            if (getString(R.string.ebei_clear_cache).equals(name)) {
                clearCacheView = cItemLayout;
            } else {
                cItemLayout.setOnClickListener(mClickListener);
            }
        }

        //获取缓存大小
        new AsyncTask<Void, Void, Void>() {

            // Byte total written in doInBackground and read in onPostExecute; AsyncTask runs the
            // callback after the background step, so the read sees the finished sum.
            private long cache;

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread so the file-size queries of both cache locations do not
                // block the UI.
                cache = FileUtil.getFileSize(CommonUtil.getCacheFile(mContext));

                String externalCacheFile = CommonUtil.getExternalCacheFile(mContext);
                cache = cache + FileUtil.getFileSize(externalCacheFile);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
                // Converts bytes to megabytes with two decimals, for example 3145728 / 1048576 =
                // 3.00, shown as "3.00MB".
                String fileSize = df.format((double) cache / 1048576) + "MB";

                clearCacheView.setRightButtonTextView(fileSize, null);
                // The clean button is attached only here, so clearing cannot start before the size
                // has been measured.
                clearCacheView.setRightButtonView("清理", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClearCache();
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared listener for every row except clear cache; it dispatches on the row's tag, sending
     * the export tag to onBackupClicked and the change-password title to ChangePasswordActivity.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String flag = v.getTag().toString();
            if ("数据导出".equals(flag)) {
                onBackupClicked(v);
            } else if (getString(R.string.ebei_change_password).equals(flag)) {
                startActivity(new Intent(mContext, ChangePasswordActivity.class));
            }

        }
    };

    @OnClick({R.id.btn_logout})
    void onClick(View v) {
        if (v.getId() == R.id.btn_logout) {
            //退出当前登录
            onLogoutClick();
        }
    }

    private void onLogoutClick() {
        // Logout happens only from the dialog's confirm callback, which dismisses the dialog first
        // and then calls PublicUtil.doLogout.
        ViewUtil.showAlertDialog(this,
                R.string.ebei_logout,
                R.string.ebei_logout_remind, new CommonAlertDialogFragment.OnBtnClickListener() {
                    @Override
                    public void onClick(View view, CommonAlertDialogFragment fragment) {
                        ViewUtil.dismissDialog(fragment);
                        PublicUtil.doLogout(mContext);
                    }
                }, null);
    }

    /**
     * 清除缓存
     */
    private void onClearCache() {

        // Deletes both cache locations on a worker thread; doInBackground returns null and
        // onPostExecute ignores the result, so the toast and the "0MB" label appear whatever
        // deleteFile did.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {

                FileUtil.deleteFile(CommonUtil.getCacheFile(mContext));

                String shopCacheDir = CommonUtil.getExternalCacheFile(mContext);
                FileUtil.deleteFile(shopCacheDir);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Toast.makeText(mContext, R.string.ebei_operate_success, Toast.LENGTH_SHORT).show();

                clearCacheView.setRightButtonTextView("0MB", null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onBackupClicked(View view) {
        // Runs backupDatabase off the main thread and shows a toast chosen by its boolean result.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return backupDatabase();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Toast.makeText(mContext, "导出成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "导出失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 将当前用户的数据库加密压缩导出
     *
     * @return 导出是否成功
     */
    private boolean backupDatabase() {
        String path = CommonUtil.getFile(mContext);
        File file = new File(path);
        // Creates the export directory when it is missing; the result of mkdirs is not checked.
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm", Locale.CHINA);
        String versionName = VersionUtil.getVersionName(mContext).replace(".", "_");
        // MMddHHmm gives eight digits for month, day, hour and minute, and dots in the version
        // become underscores, so version 2.1.0 yields a name shaped like data_MMddHHmm_2_1_0.zip;
        // two exports in the same minute share one name.
        String fileName = "data_" + sdf.format(new Date()) + "_" + versionName + ".zip";
        String filePath = path + "/" + fileName;

        String packageName = null;
        try {
            try {
                // The package name only gates the export: if it cannot be read or is empty, the
                // method returns false without touching any file.
                PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                packageName = packInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (StringUtil.isStringNullOrEmpty(packageName)) {
                return false;
            }
            String userAccount = SPManager.getInstance(this).get("userAccount", "");
            // The database file is per account: the value stored under "userAccount" followed by
            // "_ebei.db", resolved through getDatabasePath.
            String dbName = userAccount + "_" + "ebei.db";
            File zipFile = new File(filePath);
            File fileDb = new File(getDatabasePath(dbName).getPath());
            // An archive with the same name is removed first so createZipFile works on a fresh
            // file.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            // A missing database returns false without creating an archive.
            if (fileDb.exists()) {
                ZipFile zFile = new ZipFile(zipFile);
                zFile.setFileNameCharset("UTF-8");
                ZipParameters zipParam = new ZipParameters();
                zipParam.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                zipParam.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // The entry is encrypted with AES at 256-bit strength using the fixed password set
                // below; opening the archive requires that same password.
                zipParam.setEncryptFiles(true);
                zipParam.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zipParam.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zipParam.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                zFile.createZipFile(fileDb, zipParam);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
