/*
 * Resizes the activity's content view to fit the visible window area when a soft keyboard appears
 * or hides. assistActivity attaches a global-layout listener to the content view. On each layout
 * pass, the listener compares the visible display frame with the root view's height. It resets the
 * content height only when that difference changes from the last value it applied.
 */
package com.talvifen.doorapp.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

public class AndroidBug5497Workaround {

    private View rootView;
    /**
     * Difference applied at the last resize. It starts at 0, so a pass where nothing is covered
     * leaves the layout untouched.
     */
    private int mLastHeightDifferece;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        rootView = activity.findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkHeightDifference();
            }
        });
    }

    private void checkHeightDifference() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int usableHeight = rootView.getRootView().getHeight();
        int heightDifferece = usableHeight - (r.bottom - r.top);
        // Covering more than a third of the root height counts as keyboard shown. For example,
        // with root 1920 and visible 1000, the difference is 920 > 640, so the height becomes 1920
        // + status bar - 920.
        if (heightDifferece > (usableHeight / 3) && heightDifferece != mLastHeightDifferece) {
            //键盘弹出
            rootView.getLayoutParams().height = usableHeight + getStateBarHeight() - heightDifferece;
            //再次构建新布局
            rootView.requestLayout();
            mLastHeightDifferece = heightDifferece;
        }else if (heightDifferece != mLastHeightDifferece){
                //键盘收起
                rootView.getLayoutParams().height = usableHeight;
                //再次构建新布局
                rootView.requestLayout();
                mLastHeightDifferece = heightDifferece;
        }
    }


    private int getStateBarHeight() {
        try {
            // Reads the platform's internal status_bar_height resource id by reflection and
            // resolves it to pixels. Any exception yields 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            return rootView.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
