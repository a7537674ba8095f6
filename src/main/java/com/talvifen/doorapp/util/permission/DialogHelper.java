/*
 * Shows two permission dialogs on the activity returned by EbeiApplication.getTopActivity(). The
 * first asks whether to request again after a refusal, and the second sends the user to this app's
 * settings page. Neither can be closed by back or an outside touch, so the user must press a
 * button.
 */
package com.talvifen.doorapp.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;

import java.util.List;

/**
 * 权限申请相关的提示框
 */
public class DialogHelper {

    /**
     * 拒绝过的权限再次申请前的说明：确定再次申请，取消则不再申请并执行 onCancel
     */
    public static void showRationaleDialog(PermissionUtils utils, final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest,
                                           final DialogInterface.OnClickListener onCancel) {
        Activity topActivity = EbeiApplication.getTopActivity();
        // With no top activity, the method returns without showing anything or calling
        // shouldRequest.
        if (topActivity == null) return;
        new AlertDialog.Builder(topActivity)
                .setTitle(R.string.ebei_tips)
                .setMessage(R.string.ebei_permission_rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In PermissionUtils, again(true) finishes the request screen and starts a
                        // new one.
                        shouldRequest.again(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is given before onCancel runs, so PermissionUtils has already
                        // closed its screen and sent its callback when onCancel is called.
                        shouldRequest.again(false);
                        if (onCancel != null) {
                            onCancel.onClick(dialog, which);
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 权限被永久拒绝时引导去设置页打开
     */
    public static void showOpenAppSettingDialog(List<String> permissions, DialogInterface.OnDismissListener onDismiss,
                                                final DialogInterface.OnClickListener onCancel) {
        Activity topActivity = EbeiApplication.getTopActivity();
        if (topActivity == null) return;
        AlertDialog dialog = new AlertDialog.Builder(topActivity)
                .setTitle(R.string.ebei_tips)
                .setMessage(topActivity.getString(R.string.ebei_permission_setting, permissions.toString()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system app details screen in a new task; the dialog then
                        // closes on its own.
                        PermissionUtils.launchAppDetailsSettings();
                    }
                })
                .setNegativeButton(android.R.string.cancel, onCancel)
                .setCancelable(false)
                .create();
        // The dismiss listener runs after either button, because both close the dialog.
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
