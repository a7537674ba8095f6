/*
 * Reports window resolution from the default display and a view's natural size through a lazily
 * created shared instance. All calls read one static Context: getInstance keeps the context from
 * its first call and ignores later ones, while calling the public constructor directly replaces it
 * for every user.
 */
package com.talvifen.library.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * 获取屏幕分辨率、view高、宽 等工具类
 */

public class WindowsUtil {

    private static Context context;
    public static WindowsUtil windowsUtil;

    public WindowsUtil(Context context) {
        WindowsUtil.context = context;
    }

    public static WindowsUtil getInstance(Context context) {
        if (windowsUtil == null) {
            windowsUtil = new WindowsUtil(context);
        }
        return windowsUtil;
    }

    // 获取窗获得X轴分辨率
    public int getWindowX() {
        return getWindowDisplay().widthPixels;
    }

    // 获取窗获得Y轴分辨率
    public int getWindowY() {
        return getWindowDisplay().heightPixels;
    }

    // 获取窗获得信息
    public DisplayMetrics getWindowDisplay() {
        // Fresh metrics are read on each call, so later calls pick up changes such as rotation.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm;
    }

    // 获取view控件宽度
    public int getViewWidth(View view) {
        // UNSPECIFIED lets the view report its own desired size regardless of any parent. Reading
        // both width and height measures the view twice.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredWidth();
    }

    // 获取view控件高度
    public int getViewHeight(View view) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    // view控件获取焦点
    public void setScrollTop(View view) {
        // Focusable in touch mode is set as well, since otherwise requestFocus fails while the
        // device is in touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

}
