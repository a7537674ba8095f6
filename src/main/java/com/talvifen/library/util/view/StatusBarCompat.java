/*
 * Makes the status bar transparent with content drawn under it; setStatusBar's result tells the
 * caller whether to follow with compat, which paints a view over the bar area, and
 * fitsSystemWindows, which pads content down by the bar height.
 */
package com.talvifen.library.util.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.talvifen.library.R;
import com.talvifen.library.constant.SPConstants;

/**
 * 沉浸式状态栏：状态栏透明，内容顶部留出状态栏高度并填充主题色
 */
public class StatusBarCompat {

    private static final String STATUS_BAR_VIEW_TAG = "StatusBarCompat.statusBar";

    /**
     * 设置状态栏为透明
     *
     * @param config 可带 SPConstants.IS_LIGHT_STATUS_BAR（浅色状态栏、深色字，默认 false）和
     *               SPConstants.IS_FIT_STATUS_BAR（是否需要防遮挡，默认 true），null 时全用默认
     * @return 内容是否需要防遮挡（之后调用 compat 和 fitsSystemWindows）
     */
    public static boolean setStatusBar(Activity activity, Bundle config) {
        boolean isLight = config != null && config.getBoolean(SPConstants.IS_LIGHT_STATUS_BAR, false);
        boolean isFit = config == null || config.getBoolean(SPConstants.IS_FIT_STATUS_BAR, true);
        // Before KitKat nothing is changed, and false tells the caller to skip the padding and the
        // color view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only applies with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // FLAG_TRANSLUCENT_STATUS cleared.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // LAYOUT_FULLSCREEN extends the layout under the status bar, which is why content
            // later needs top padding.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // Dark status-bar icons exist only from API 23, so on 21 and 22 a light config is
            // ignored.
            if (isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // KitKat has no setStatusBarColor, so the bar is made translucent instead.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return isFit;
    }

    /** 在状态栏位置放一块主题色（ebei_common_mainui） */
    public static void compat(Activity activity) {
        compat(activity, activity.getResources().getColor(R.color.ebei_common_mainui));
    }

    public static void compat(Activity activity, int statusColor) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View statusBarView = decor.findViewWithTag(STATUS_BAR_VIEW_TAG);
        // The tagged view is found again on later calls, so repeated compat calls only recolor it
        // instead of stacking views.
        if (statusBarView == null) {
            statusBarView = new View(activity);
            statusBarView.setTag(STATUS_BAR_VIEW_TAG);
            decor.addView(statusBarView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity)));
        }
        statusBarView.setBackgroundColor(statusColor);
    }

    /** 内容根布局留出状态栏高度（不依赖窗口的insets） */
    public static void fitsSystemWindows(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View root = content == null ? null : content.getChildAt(0);
        if (root != null) {
            // Replaces the root's top padding with the bar height and keeps the other three sides;
            // with no content child nothing changes.
            root.setPadding(root.getPaddingLeft(), getStatusBarHeight(activity), root.getPaddingRight(), root.getPaddingBottom());
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the framework dimension is not found, the identifier is 0 and the height is 0.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
