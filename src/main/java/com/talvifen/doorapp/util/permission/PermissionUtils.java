/*
 * Runtime permission helper with a fluent builder. permission(...) expands group names and keeps
 * only permissions declared in the manifest, and request() splits them into granted and
 * still-needed lists. Below Android 6.0, or when nothing is needed, the callback runs at once.
 * Otherwise the builder is stored in sInstance and PermissionActivity starts; that activity either
 * hands over to the rationale listener or asks the system, and the result fills the denied lists
 * before the callback reports. A later request that starts the activity replaces sInstance.
 */
package com.talvifen.doorapp.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.talvifen.doorapp.application.EbeiApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 运行时权限申请。参数为权限或权限组名（如 android.permission-group.STORAGE），只申请清单中声明过的权限；
 * 申请在透明的 PermissionActivity 中进行。
 */
public final class PermissionUtils {

    /**
     * Set just before PermissionActivity starts and cleared after its result; the activity reaches
     * the builder only through this field.
     */
    private static PermissionUtils sInstance;

    private OnRationaleListener mOnRationaleListener;
    private FullCallback mFullCallback;
    /**
     * The LinkedHashSet drops duplicates from overlapping inputs, such as the STORAGE group plus
     * READ_EXTERNAL_STORAGE, and keeps their order.
     */
    private Set<String> mPermissions = new LinkedHashSet<>();
    private List<String> mPermissionsRequest = new ArrayList<>();
    private List<String> mPermissionsGranted = new ArrayList<>();
    private List<String> mPermissionsDenied = new ArrayList<>();
    private List<String> mPermissionsDeniedForever = new ArrayList<>();

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    private PermissionUtils(String... permissions) {
        // A permission missing from the manifest is left out without notice. Asking only for
        // undeclared ones gives an empty request list, so request() calls onGranted with an empty
        // list.
        List<String> declared = getDeclaredPermissions();
        for (String permission : permissions) {
            for (String p : getGroupPermissions(permission)) {
                if (declared.contains(p)) {
                    mPermissions.add(p);
                }
            }
        }
    }

    public PermissionUtils rationale(OnRationaleListener listener) {
        mOnRationaleListener = listener;
        return this;
    }

    public PermissionUtils callback(FullCallback callback) {
        mFullCallback = callback;
        return this;
    }

    public void request() {
        mPermissionsGranted.clear();
        mPermissionsRequest.clear();
        for (String permission : mPermissions) {
            if (isGranted(permission)) {
                mPermissionsGranted.add(permission);
            } else {
                mPermissionsRequest.add(permission);
            }
        }
        // Below Android 6.0 isGranted is always true, so the request list is already empty there
        // and the callback runs straight away.
        if (mPermissionsRequest.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestCallback();
        } else {
            startPermissionActivity();
        }
    }

    /**
     * 打开应用详情设置页
     */
    public static void launchAppDetailsSettings() {
        Context context = EbeiApplication.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's entry. NEW_TASK is needed because the start goes
        // through the application context, not an activity.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void startPermissionActivity() {
        sInstance = this;
        Context context = EbeiApplication.getContext();
        context.startActivity(new Intent(context, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Returns true when the rationale listener takes over. In that case onCreate sends no system
     * request, and the listener's answer either starts a fresh activity or reports the result.
     */
    private boolean rationale(final Activity activity) {
        boolean isRationale = false;
        if (mOnRationaleListener != null) {
            for (String permission : mPermissionsRequest) {
                // Only the first permission that needs an explanation triggers the listener, and
                // it is called once for the whole set.
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    // Statuses are gathered here so that again(false) can report the denied lists
                    // without any system request.
                    getPermissionsStatus(activity);
                    mOnRationaleListener.rationale(this, new OnRationaleListener.ShouldRequest() {
                        @Override
                        public void again(boolean again) {
                            activity.finish();
                            if (again) {
                                startPermissionActivity();
                            } else {
                                requestCallback();
                            }
                        }
                    });
                    isRationale = true;
                    break;
                }
            }
            // Cleared after first use, so when again(true) restarts the activity this method
            // returns false and the system request runs.
            mOnRationaleListener = null;
        }
        return isRationale;
    }

    private void getPermissionsStatus(Activity activity) {
        for (String permission : mPermissionsRequest) {
            // Each requested permission is sorted by its current state. A denied one with no
            // rationale flag, as after "don't ask again", also goes into the forever list.
            if (isGranted(permission)) {
                mPermissionsGranted.add(permission);
            } else {
                mPermissionsDenied.add(permission);
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    mPermissionsDeniedForever.add(permission);
                }
            }
        }
    }

    private void requestCallback() {
        if (mFullCallback != null) {
            // Reports granted when nothing was requested or every kept permission is now granted.
            // For example, 2 kept, 1 granted before and 1 granted in the dialog gives sizes 2 ==
            // 2.
            if (mPermissionsRequest.isEmpty() || mPermissions.size() == mPermissionsGranted.size()) {
                mFullCallback.onGranted(mPermissionsGranted);
            } else if (!mPermissionsDenied.isEmpty()) {
                mFullCallback.onDenied(mPermissionsDeniedForever, mPermissionsDenied);
            }
            // The callback is dropped after one report, so this builder reports at most once.
            mFullCallback = null;
        }
    }

    private void onRequestPermissionsResult(Activity activity) {
        getPermissionsStatus(activity);
        requestCallback();
    }

    private static boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(EbeiApplication.getContext(), permission);
    }

    private static List<String> getDeclaredPermissions() {
        Context context = EbeiApplication.getContext();
        try {
            String[] permissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions holds the manifest's uses-permission entries and is null when
            // there are none.
            return permissions == null ? Collections.<String>emptyList() : Arrays.asList(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * The known group names expand to a fixed list, and any other string is treated as a single
     * permission name.
     */
    private static List<String> getGroupPermissions(String permission) {
        switch (permission) {
            case "android.permission-group.STORAGE":
                return Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case "android.permission-group.PHONE":
                return Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
            case "android.permission-group.LOCATION":
                return Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            case "android.permission-group.CAMERA":
                return Collections.singletonList(Manifest.permission.CAMERA);
            default:
                return Collections.singletonList(permission);
        }
    }

    /**
     * 透明的申请界面
     */
    public static class PermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (sInstance == null) {
                finish();
                return;
            }
            if (sInstance.rationale(this)) {
                return;
            }
            if (!sInstance.mPermissionsRequest.isEmpty()) {
                // The system dialog's answer arrives in onRequestPermissionsResult below, which
                // does not check the request code.
                requestPermissions(sInstance.mPermissionsRequest.toArray(new String[0]), 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Statuses are collected with this activity's rationale flags before sInstance is
            // cleared and the screen closes.
            sInstance.onRequestPermissionsResult(this);
            sInstance = null;
            finish();
        }
    }

    public interface OnRationaleListener {

        /**
         * The transparent activity stays open until shouldRequest.again is called.
         */
        void rationale(PermissionUtils utils, ShouldRequest shouldRequest);

        interface ShouldRequest {
            void again(boolean again);
        }
    }

    public interface FullCallback {

        void onGranted(List<String> permissionsGranted);

        /**
         * Called only when at least one permission was denied. The forever list is always a subset
         * of the denied list.
         */
        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }
}
