/*
 * Shows a clear icon at the end of an EditText only while it holds text, and empties the field
 * when a touch ends on that icon. The icon is the right compound drawable from XML, or a library
 * default, and a text watcher re-applies the drawables after every change.
 */
package com.talvifen.library.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.talvifen.library.R;
import com.talvifen.library.util.ViewUtil;

/**
 * 带清除型EditText
 *
 */
public class EditTextWithClear extends EditText {

    /**
     * icLogo is the left drawable; setLeftLogo only stores it, and it appears on the next setImage
     * call, which follows a text change.
     */
    private Drawable icClear,icLogo;
    private Context mContext;

    public EditTextWithClear(Context context) {
        this(context, null);
    }

    public EditTextWithClear(Context context, AttributeSet attrs) {
        // Passes the platform editTextStyle so normal EditText styling still applies.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditTextWithClear(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public void setLeftLogo(Drawable logo) {
        icLogo = logo;
    }

    private void init() {
        Drawable[] drawables = getCompoundDrawables();
        // Index 2 of getCompoundDrawables is the right drawable.
        icClear = drawables[2];
        if (icClear == null) {
            icClear = ContextCompat.getDrawable(mContext, R.drawable.ebei_btn_delete_right);
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setImage();
            }
        });
        // Called once here so a field that starts empty has no clear icon.
        setImage();
    }

    private void setImage() {
        if (length() > 0) {
            setCompoundDrawablesWithIntrinsicBounds(icLogo, null, icClear, null);
            setCompoundDrawablePadding(ViewUtil.dp2px(mContext,10));
        } else {
            setCompoundDrawablesWithIntrinsicBounds(icLogo, null, null, null);
            setCompoundDrawablePadding(0);
        }
    }

    /**
     * 处理点击事件,横坐标满足getWidth() - getTotalPaddingRight() < x < getWidth() - getPaddingRight()，
     * 纵坐标落在删除图标的上下范围之内，就认为点击的是删除图标，就清除数据
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // setImage removes the icon when the field is empty, so this check also skips empty
        // fields.
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // 获取删除图标的高度
                int iconHeight = getCompoundDrawables()[2].getBounds().height();
                // 删除图标在垂直方向居中时的上边界
                int iconTop = (getHeight() - iconHeight) / 2;
                // Hit test example: width 300, total right padding 60 and plain right padding 10
                // give x in (240, 290); height 100 and icon height 40 give iconTop 30 and y in
                // (30, 70).
                boolean isInnerH = x > (getWidth() - getTotalPaddingRight()) && x < (getWidth() - getPaddingRight());
                boolean isInnerV = y > iconTop && y < (iconTop + iconHeight);
                if (isInnerH && isInnerV) {
                    // 清空EditText的内容
                    setText("");
                }

            }
        }
        // Always passes the event on, so focus and cursor handling still happen after a clear.
        return super.onTouchEvent(event);
    }
}
