/*
 * Shows the settings screen: a header with the logged-in user's name, avatar and project name, and
 * a list of rows. Every row is tagged with its title, and one shared listener dispatches clicks by
 * comparing that tag with known titles. The class also holds backup and import routines that run
 * on AsyncTask's thread pool and report through a toast. Backup packs the account's database into
 * an AES-256 encrypted zip in the app file directory. Import copies a same-named file from the
 * external cache directory over the database.
 */
package com.talvifen.doorapp.view.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.customviews.CircleImageView;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class SettingActivity extends BaseActivity {

    CommonTitleBar mTitleBarView;
    CircleImageView viewPortraits;
    TextView tvName;
    TextView tvRange;
    LinearLayout viewContent;

    private Context mContext;
    private List<CommonItemView> mModules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent data = getIntent();
        // A fresh bundle is created when there is no saved state, so the extra always has a bundle
        // to go into.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        if (data != null) {
            // The intent flag, defaulting to true, is copied into the bundle before it is passed
            // to super.onCreate.
            savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", data.getBooleanExtra("IS_FIT_STATUS_BAR", true));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_setting);
        mContext = this;
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        mTitleBarView.setBtnBackVisible(true);
        View statusView = findViewById(R.id.view_top);
        // Hides the view_top view on this screen.
        statusView.setVisibility(View.GONE);

        // Empties the list before rebuilding; this does not remove rows already added to
        // viewContent.
        mModules.clear();
        CommonItemView moduleSystem = new CommonItemView(mContext);
        moduleSystem.setTitle(getString(R.string.ebei_setting_system));
        moduleSystem.setItemStyle(CommonItemView.ItemStyle.SELECT);
        mModules.add(moduleSystem);
        CommonItemView moduleVersion = new CommonItemView(mContext);
        moduleVersion.setTitle(getString(R.string.ebei_check_version));
        moduleVersion.setItemStyle(CommonItemView.ItemStyle.SELECT);
        mModules.add(moduleVersion);
        CommonItemView moduleAbout = new CommonItemView(mContext);
        moduleAbout.setTitle(getString(R.string.ebei_about));
        moduleAbout.setItemStyle(CommonItemView.ItemStyle.SELECT);
        // Only the about row gets group id "2"; the other rows keep CommonItemView's default.
        moduleAbout.setGroupId("2");
        mModules.add(moduleAbout);
        for (CommonItemView module : mModules) {
            module.setHint("");
            viewContent.addView(module);
            // Routing depends on this tag, so a row's title text must equal one of the strings
            // checked in mClickListener, or its click does nothing.
            module.setTag(module.getTitle());
            module.setOnClickListener(mClickListener);
        }

        // Needs a logged-in user, because the result is used without a null check.
        User userInfo = EbeiApplication.getLoginUser();
        String userName = StringUtil.getDefaultString(userInfo.getUserName());
        tvName.setText(userName);

        String portraits = userInfo.getUserAvatar();
        // Glide loads the avatar value into the circular view asynchronously.
        Glide.with(this).load(portraits).into(viewPortraits);
        String portraitRange = StringUtil.getDefaultString(userInfo.getProjectName());
        tvRange.setText(portraitRange);
    }


    private void onCheckVersionClick(View view) {
        PublicUtil.checkVersion(mContext);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every row gets a tag in initView, so getTag is non-null for views using this
            // listener.
            String tag = v.getTag().toString();
            // The first matching branch wins; a tag that matches none of the strings is ignored.
            if ("数据导出".equals(tag)) {
                onBackupClicked(v);
            } else if ("数据导入".equals(tag)) {
                onImportClicked(v);
            } else if (getString(R.string.ebei_check_version).equals(tag)) {
                onCheckVersionClick(v);
            } else if (getString(R.string.ebei_about).equals(tag)) {
                startActivity(new Intent(mContext, AboutActivity.class));
            } else if (getString(R.string.ebei_setting_system).equals(tag)) {
                startActivity(new Intent(mContext, SettingSystemActivity.class));
            } else if (getString(R.string.ebei_app_manage).equals(tag)) {
                startActivity(new Intent(mContext, AppManageActivity.class));
            }
        }
    };


    private void onBackupClicked(View v) {
        // Disk work runs on the pool thread, and onPostExecute shows the result toast on the main
        // thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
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

    // Packs the user's database into an AES-encrypted zip in the app's file directory.
    private boolean backupDatabase() {
        // The target directory from CommonUtil.getFile is created, including parents, if it is not
        // yet a directory.
        String dirPath = CommonUtil.getFile(mContext);
        File forder = new File(dirPath);
        if (!forder.isDirectory()) {
            forder.mkdirs();
        }
        // The name joins an eight-digit month-day-hour-minute stamp with the version, dots
        // replaced by underscores; a version name such as 1.2 becomes 1_2.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm", Locale.CHINA);
        String versionName = VersionUtil.getVersionName(mContext);
        versionName = versionName.replace(".", "_");
        String fileName = "data_" + sdf.format(new Date()) + "_" + versionName + ".zip";
        String filePath = dirPath + "/" + fileName;
        try {
            SPManager spManager = SPManager.getInstance(SettingActivity.this);
            String account = spManager.get("userAccount", "");
            // The database name comes from the "userAccount" preference; an account "abc" gives
            // "abc_ebei.db".
            String dataName = account + "_ebei.db";
            File file = new File(filePath);
            File dbData = new File(getDatabasePath(dataName).getPath());
            if (file.exists()) {
                // A zip left from an earlier export in the same minute has the same name, so it is
                // deleted to start a new archive.
                file.delete();
            }
            // With no database file, the method falls through and returns false without creating a
            // zip.
            if (dbData.exists()) {
                ZipFile zipFile = new ZipFile(file);
                zipFile.setFileNameCharset("UTF-8");
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // The entry is deflated at normal level and encrypted with 256-bit AES under the
                // fixed password set below.
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                zipFile.createZipFile(dbData, parameters);
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onImportClicked(View v) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SPManager spManager = SPManager.getInstance(SettingActivity.this);
                String account = spManager.get("userAccount", "");
                // Import reads from the external cache directory, not from the directory that
                // backup writes to.
                String myExternalCacheDir = CommonUtil.getExternalCacheFile(SettingActivity.this);
                File f = new File(myExternalCacheDir);
                if (!f.exists()) {
                    // mkdir creates only the last directory level.
                    f.mkdir();
                }
                boolean result = false;
                String dataName = account + "_ebei.db";
                File file = new File(f.getPath() + "/" + dataName);
                // If there is no source file named after the account, the task reports failure
                // without touching the database.
                if (!file.exists()) {
                    return result;
                }
                try {
                    String path = getDatabasePath(dataName).getPath();
                    File fileNew = new File(path);
                    try {
                        if (fileNew.exists()) {
                            // The existing database file is deleted and recreated empty before the
                            // bytes are copied in.
                            fileNew.delete();
                        }
                        fileNew.createNewFile();
                        InputStream in = new FileInputStream(file);
                        // The whole source is read into one buffer whose size is taken from
                        // available(), then written out in a single call.
                        int size = in.available();
                        byte[] buffer = new byte[size];
                        in.read(buffer);
                        in.close();
                        FileOutputStream fos = new FileOutputStream(fileNew);
                        fos.write(buffer);
                        fos.close();
                        // Set only after both streams close without throwing; any exception leaves
                        // it false.
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Toast.makeText(mContext, "导入成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "导入失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
