/*
 * Describes a sliding tab indicator: an implementation reports its width and height relative to a
 * tab item, its placement through Gravity, its padding and the view to draw, and follows the
 * pager's scroll progress through onPageScrolled.
 */
package com.talvifen.doorapp.view.viewpager;

import android.view.View;

/**
 * tab滑块抽象接口
 */

public interface ScrollBar {
    /**
     * 滑块宽度
     */
    int getWidth(int itemWidth);
    /**
     * 滑块高度
     */
    int getHeight(int itemHeight);
    /**
     * 获取滑块的位置样式
     */
    ScrollBar.Gravity getGravity();
    /**
     * 单个item里面的距离
     */
    int getPadding();
    /**
     * 填充的view
     */
    View getSlideView();


    enum Gravity {
        TOP,
        TOP_FLOAT,
        BOTTOM,
        BOTTOM_FLOAT,
        CENTENT,
        CENTENT_BACKGROUND
    }

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
