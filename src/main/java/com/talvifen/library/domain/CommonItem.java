/*
 * Holds the values one CommonItemView row is drawn from: title, value and hint text, a style, an
 * optional right-side image with its own click listener, a listener for the whole row, and an
 * arrow flag. There are only getters and setters, so unset fields stay null or false and
 * drawableId stays -1.
 */
package com.talvifen.library.domain;

import android.view.View;

import com.talvifen.library.ui.CommonItemView;

/**
 * CommonItemView 的数据
 */
public class CommonItem {

    private String title;
    private String value;
    private String hint;
    private CommonItemView.ItemStyle itemStyle;
    /** 右侧图片，-1 表示没有 */
    private int drawableId = -1;
    /**
     * Separate listeners let a tap on the image do something different from a tap on the row.
     */
    private View.OnClickListener imageClickListener;
    private View.OnClickListener viewClickListener;
    /**
     * Starts as false, the default for a boolean field, until setArrowViewVisible is called.
     */
    private boolean arrowViewVisible;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public CommonItemView.ItemStyle getItemStyle() {
        return itemStyle;
    }

    public void setItemStyle(CommonItemView.ItemStyle itemStyle) {
        this.itemStyle = itemStyle;
    }

    public int getDrawableId() {
        return drawableId;
    }

    /**
     * Passing -1 clears the image again.
     */
    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public View.OnClickListener getImageClickListener() {
        return imageClickListener;
    }

    public void setImageClickListener(View.OnClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public View.OnClickListener getViewClickListener() {
        return viewClickListener;
    }

    public void setViewClickListener(View.OnClickListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }

    public boolean isArrowViewVisible() {
        return arrowViewVisible;
    }

    public void setArrowViewVisible(boolean arrowViewVisible) {
        this.arrowViewVisible = arrowViewVisible;
    }
}
