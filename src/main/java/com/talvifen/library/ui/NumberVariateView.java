/*
 * Provides a quantity stepper: minus and plus buttons around an EditText holding a decimal number.
 * Typed text is kept to at most two decimals and no leading zero before a digit, and after each
 * edit the parsed value, rounded to two places, goes to onVariate, except right after setNumber,
 * which raises isDataSeting to skip one report. The buttons step by one, with minus refusing to go
 * below border, and report through onMinus or onAdd.
 */
package com.talvifen.library.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvifen.library.R;
import com.talvifen.library.util.StringUtil;

import java.math.BigDecimal;

/**
 *
 * 数量加减
 */
public class NumberVariateView extends LinearLayout {
    ImageView btnMinus, btnAdd;
    EditText mNumberEdit;
    /**
     * Lowest value the minus button will set; the default is 1.
     */
    private int border = 1;
    private OnNumberVariateListener mNumberVariateListener;
    /**
     * Consumed and reset by the next afterTextChanged, which then skips the listener.
     */
    private boolean isDataSeting = false;

    private Context mContext;

    public NumberVariateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        ininView();
    }

    public void setOnNumberVariateListener(OnNumberVariateListener numberVariateListener) {
        mNumberVariateListener = numberVariateListener;
    }

    public void setBorder(int border) {
        this.border = border;
    }

    public void setMaxLength(int length) {
        // Replaces all input filters on the field with this single length limit.
        mNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * Returns 0 for empty or unparsable text.
     */
    public float getNumber() {
        String str = mNumberEdit.getText().toString().trim();
        if (StringUtil.isStringNullOrEmpty(str)) {
            return 0.0f;
        }
        float value = 0;
        try {
            value = Float.parseFloat(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void setNumber(float value) {
        isDataSeting = true;
        // Text goes through StringUtil.formatWithDecimal with 2 places before display.
        mNumberEdit.setText(StringUtil.formatWithDecimal(value + "", 2) + "");
    }

    private void ininView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_number_variate, null);
        btnMinus = (ImageView) view.findViewById(R.id.btn_minus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMinusClick(v);
            }
        });
        mNumberEdit = (EditText) view.findViewById(R.id.et_number);
        btnAdd = (ImageView) view.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick(v);
            }
        });

        addView(view);

        mNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Digits past the second decimal are cut, not rounded: "1.2345" becomes
                    // "1.23". The setText call runs this watcher again with the shortened text.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        mNumberEdit.setText(s);
                        mNumberEdit.setSelection(s.length());
                    }
                }
                // substring(0) is the whole trimmed text, so only a lone "." matches; it becomes
                // "0." with the cursor after it.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    mNumberEdit.setText(s);
                    mNumberEdit.setSelection(2);
                }

                // A leading zero followed by anything but "." is reduced to "0": "05" becomes "0",
                // while "0.5" is kept.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        mNumberEdit.setText(s.subSequence(0, 1));
                        mNumberEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips one listener call after setNumber, so programmatic values are not reported
                // as user edits.
                if (isDataSeting) {
                    isDataSeting = false;
                    return;
                }
                String str = mNumberEdit.getText().toString();
                float value = 0f;
                if (!StringUtil.isStringNullOrEmpty(str.trim())) {
                    try {
                        value = Float.parseFloat(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mNumberVariateListener != null) {
                    // The listener receives the value rounded to two decimals via get2Decimal.
                    mNumberVariateListener.onVariate(get2Decimal(value));
                }
            }
        });
    }

    void onMinusClick(View v) {
        String str = mNumberEdit.getText().toString();
        float value = 0;
        try {
            // Empty or unparsable text counts as 0, so the step gives -1.
            value = Float.parseFloat(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        value = value - 1;
        // Example with border 1: "3" becomes "2"; "1" gives 0, the text stays "1", and
        // onMinus(true) is reported. "2.5" becomes "1.5", while whole results are shown without
        // decimals.
        if (value >= border) {
            int intValue = (int) value;
            if (value == intValue) {
                mNumberEdit.setText(intValue + "");
            } else {
                mNumberEdit.setText(get2Decimal(value) + "");
            }
        }
        if (mNumberVariateListener != null) {
            // Reports whether the step was blocked by border.
            mNumberVariateListener.onMinus(value < border);
        }
    }

    void onAddClick(View v) {
        String str = mNumberEdit.getText().toString();
        float value = 0;
        try {
            value = Float.parseFloat(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        value = value + 1;
        // Text is only replaced when the result is positive.
        if (value > 0) {
            int intValue = (int) value;
            if (value == intValue) {
                mNumberEdit.setText(intValue + "");
            } else {
                mNumberEdit.setText(get2Decimal(value) + "");
            }
        }
        if (mNumberVariateListener != null) {
            // onAdd is reported even when the text was left unchanged.
            mNumberVariateListener.onAdd();
        }
    }

    private float get2Decimal(float originF) {
        // BigDecimal takes the float's exact binary value, so a number stored just below a halfway
        // point rounds down.
        BigDecimal bd = new BigDecimal(originF);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Callbacks from the buttons (onMinus, onAdd) and from user edits (onVariate).
     */
    public interface OnNumberVariateListener {
        void onMinus(boolean isMinCurrent);

        void onAdd();

        void onVariate(float value);
    }
}
