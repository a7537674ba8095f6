/*
 * Gives each subclass a shared status-bar setup, a paused flag and a runtime permission request
 * that runs one at a time. The status-bar flag is read from the bundle given to onCreate, then
 * replaced by the result of StatusBarCompat.setStatusBar, and the onPostCreate and onStart steps
 * run only while it is still true. doPermission asks for four permission groups through
 * PermissionUtils, shows rationale and app-settings dialogs through DialogHelper, and reports the
 * outcome through onPermissionResult, which subclasses override.
 */
package com.talvifen.doorapp.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talvifen.doorapp.util.ActivityUtils;
import com.talvifen.doorapp.util.permission.DialogHelper;
import com.talvifen.doorapp.util.permission.PermissionUtils;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.view.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面基类：状态栏防遮挡（Bundle 中 IS_FIT_STATUS_BAR，默认 true）、权限申请、暂停状态
 */
public class BaseActivity extends FragmentActivity {

    /**
     * 状态栏是否防遮挡
     */
    private boolean isFitStatusBar = true;
    /**
     * Cleared in onResume and set in onPause, so it is true while the screen is paused and false
     * while it is resumed; before the first onResume it holds its default of false.
     */
    private boolean isOnPause;
    /**
     * 是否正在申请权限
     */
    private boolean isRequestPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no bundle the default of true is kept; a bundle without the key also yields true.
        if (savedInstanceState != null) {
            isFitStatusBar = savedInstanceState.getBoolean(SPConstants.IS_FIT_STATUS_BAR, true);
        }
        // The flag is read before super.onCreate runs, so the status bar is set up with the value
        // in force from the start.
        super.onCreate(savedInstanceState);
        if (isFitStatusBar) {
            // The flag is replaced by the call's return value, so a false result turns off the
            // later compat steps in onPostCreate and onStart.
            isFitStatusBar = StatusBarCompat.setStatusBar(this, null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the content view exists, which onCreate in subclasses sets up after calling
        // super.
        if (isFitStatusBar) {
            StatusBarCompat.compat(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so it is applied again when the screen comes back from the
        // background.
        if (isFitStatusBar) {
            StatusBarCompat.fitsSystemWindows(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
    }

    public boolean isOnPause() {
        return isOnPause;
    }

    /**
     * 权限申请，结果由 onPermissionResult 返回
     */
    public void doPermission() {
        // Guards against a second request while one is still pending; such a call returns without
        // any result callback.
        if (isRequestPermission) {
            return;
        }

        // Set before the request starts and cleared only on the paths that also call
        // onPermissionResult.
        isRequestPermission = true;
        PermissionUtils.permission("android.permission-group.STORAGE", "android.permission-group.PHONE", "android.permission-group.LOCATION", "android.permission-group.CAMERA")
                .rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(PermissionUtils utils, PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                        DialogHelper.showRationaleDialog(utils, shouldRequest, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing this button in the rationale dialog closes every
                                // activity rather than reporting a result.
                                ActivityUtils.finishAllActivities();
                            }
                        });
                    }
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        Log.d("onGranted:" + permissionsGranted.toString());
                        // Cleared before the hook runs, so onPermissionResult may start a new
                        // request at once.
                        isRequestPermission = false;
                        onPermissionResult(true);
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        Log.d("onDenied:" +
                                "permissionsDeniedForever = " + permissionsDeniedForever.toString() +
                                ", permissionsDenied = " + permissionsDenied);
                        // If any permission is denied for good, the settings dialog lists both the
                        // permanently denied and the merely denied groups together.
                        if (!permissionsDeniedForever.isEmpty()) {
                            List<String> allPermissions = new ArrayList<>();
                            allPermissions.addAll(permissionsDeniedForever);
                            allPermissions.addAll(permissionsDenied);

                            DialogHelper.showOpenAppSettingDialog(allPermissions, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // In this branch the result comes only when the settings
                                    // dialog is dismissed, not when onDenied returns.
                                    isRequestPermission = false;
                                    onPermissionResult(false);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityUtils.finishAllActivities();
                                }
                            });
                            // Returns so that the failure is not reported twice: once here and
                            // once on dismissal.
                            return;
                        }
                        // Reached when every denial can still be asked again; the failure is
                        // reported at once, with no dialog.
                        isRequestPermission = false;
                        onPermissionResult(false);
                    }
                }).request();
    }

    /**
     * 权限申请结果返回
     */
    public void onPermissionResult(boolean isSuccess) {
    }
}
