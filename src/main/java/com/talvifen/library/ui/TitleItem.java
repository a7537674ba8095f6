/*
 * Holds the settings of one title bar button: a type that picks text or image, a label, a resource
 * id, an optional drawable and a click listener. The fields are plain getters and setters with no
 * checks.
 */
package com.talvifen.library.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * CommonTitleBar 右侧按钮
 */
public class TitleItem {

    public enum TitleType {
        TEXT, IMAGE
    }

    /**
     * Defaults to TEXT when setTitleType is never called.
     */
    private TitleType titleType = TitleType.TEXT;
    private String name;
    /** TEXT 为字符串 id，IMAGE 为图片 id，大于 0 有效 */
    private int resId;
    /**
     * Kept next to resId; nothing here decides which of the two is used.
     */
    private Drawable drawable;
    private View.OnClickListener clickListener;

    public TitleType getTitleType() {
        return titleType;
    }

    public void setTitleType(TitleType titleType) {
        this.titleType = titleType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
