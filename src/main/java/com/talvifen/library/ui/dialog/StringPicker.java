/*
 * Adds no behaviour to NumberPicker; it only provides the two standard constructors, so it can be
 * made in code or from layout XML.
 */
package com.talvifen.library.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * 字符串选择器：用 setDisplayedValues 给出一组字符串，选中一个（DialogFragmentCallback.onStringSet 回传所选字符串）
 */
public class StringPicker extends NumberPicker {

    public StringPicker(Context context) {
        super(context);
    }

    public StringPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
