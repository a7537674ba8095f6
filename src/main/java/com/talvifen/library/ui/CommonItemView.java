/*
 * A configurable form row: a LinearLayout that inflates one row layout and, by an ItemStyle,
 * switches which value widget shows: text, edit box, switch image, right button or number stepper.
 * Construction reads optional XML attributes into fields, then initView finds the child views and
 * applies the style and the header, footer and divider visibility. setDetailItem binds a
 * CommonItem by resetting the row and then setting title, style, value, image button, click
 * listener, arrow and hint, and in EDIT style typing flows back into that item. getValue, setValue
 * and setHint route by the current style, so the style must be set first.
 */
package com.talvifen.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.domain.CommonItem;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CommonItemView extends LinearLayout {

    private OnItemSelectListener mOnItemSelectListener;
    /**
     * Told of switch taps in BOOL style; while it is null, tapping the switch changes neither the
     * image nor the tag.
     */
    private OnSelectListener mOnSelectListener;
    /**
     * The single outer watcher that the internal edit-box watcher forwards to; it is read at each
     * callback, so it can be swapped at any time.
     */
    private TextWatcher mTextWatcher;

    // Title View
    TextView mTitleText;
    // Media Layout
    LinearLayout mMediaLinearLayout;
    /**
     * setItemStyle hides this scroll container in every branch.
     */
    HorizontalScrollView mMediaParentView;
    // Number Variate View
    NumberVariateView mNumberView;
    // Value View
    TextView mValueText;// Text Style
    /**
     * Visible only in EDIT style, which is also the only style in which getValue and setValue use
     * it.
     */
    EditText mValueEdit;// Edit Style
    // Button View
    ImageView mArrowView;
    /**
     * Shared by two roles: the BOOL switch, whose open or closed state lives in its tag, and the
     * plain image button set by setButtonView.
     */
    ImageView mImageView;
    TextView mBtnRight;
    TextView mBtnTextRight;
    LinearLayout viewRight;
    // The content of Item will show the value of item
    ViewGroup mContentView;
    // Other View - Header/Footer/Divider(Line)
    View mHeaderView;
    View mFooterView;
    View mDividerView;
    // Root View
    private View mRootView;
    // Inflater
    private LayoutInflater mInflater;
    // Parent Initialize Fields
    private Context mContext;
    // Title
    private String mTitle = "";
    // Item Style
    private ItemStyle mStyle = ItemStyle.DEFAULT;
    /**
     * 20dp converted to pixels in initView; used as the header top margin and the footer bottom
     * margin.
     */
    private int mItemMargin;
    // Is Divider View Visible
    private boolean isDividerVisible = true;
    // Is Header/Footer View Visible
    private boolean isHearderVisible = false;
    /**
     * Without attributes these stay false, but setCustomAttributes defaults header and footer to
     * true when the XML leaves them out.
     */
    private boolean isFooterVisible = false;
    private boolean mIsDeadlineCanSelect = true;
    /**
     * Keeps setItemStyle from stacking another forwarding watcher each time the edit box is shown
     * again.
     */
    private boolean isEditWatcherAdded = false;
    // The Style Of Item View
    public enum ItemStyle {
        /**
         * XML attributes can select only SELECT, EDIT, SELECT_SINGLE and NUMBER; BOOL, BUTTON and
         * ITEMS_GRID have to be set from code or a CommonItem.
         */
        DEFAULT,
        BOOL,
        BUTTON, SELECT, EDIT, SELECT_SINGLE, NUMBER, ITEMS_GRID
    }

    /**
     * A tag set and read by callers; the view itself never reads it.
     */
    private String groupId;
    // Item Content
    private CommonItem mDetailItem;

    /**
     * Code-only construction skips attributes, so the title is empty, the style is DEFAULT and
     * header and footer stay hidden.
     */
    public CommonItemView(Context context) {
        super(context);

        mContext = context;
        initView(context);
    }

    /**
     * mContext is assigned first because setCustomAttributes and initView both read it, and
     * attributes are read before initView because it applies the title, style and visibility flags
     * they set.
     */
    public CommonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // Get Custom Attributes
        setCustomAttributes(attrs);

        initView(context);
    }

    public CommonItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        // Get Custom Attributes
        setCustomAttributes(attrs);

        initView(context);
    }

    public interface OnItemSelectListener {
        void onItemSelect(final String str);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    /**
     * Receives true when the BOOL switch turns open and false when it turns closed.
     */
    public interface OnSelectListener {
        void onSelect(boolean select);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    /**
     * item must not be null. It is stored before the reset so that the edit watcher writes typed
     * text into this item and not the previous one.
     */
    public void setDetailItem(CommonItem item) {
        mDetailItem = item;

        // Clears title, text value and row click listener and returns to DEFAULT, so nothing from
        // an earlier bind carries over.
        initItemView();
        ItemStyle style = item.getItemStyle();

        setTitle(item.getTitle());
        // A null style keeps the DEFAULT set by the reset.
        if (item.getItemStyle() != null) {
            setItemStyle(item.getItemStyle());
        }
        // Example: a SELECT item with an empty value skips the write, so the text view stays blank
        // from the reset and its options hint shows.
        if(style == ItemStyle.EDIT || !StringUtil.isStringNullOrEmpty(item.getValue())){
            // Only EDIT writes into the edit box, even an empty value, so a reused row drops the
            // previous item's text; every other style, including null, writes into the text view.
            if (style == ItemStyle.EDIT) {
                setEditValue(item.getValue());
            } else {
                setTextValue(item.getValue());
            }
        }

        // A drawable id of -1 skips the image button; otherwise setButtonView shows it only when
        // the item's click listener is non-null.
        if (item.getDrawableId() != -1) {
            setButtonView(item.getDrawableId(), item.getImageClickListener());
        }
        setViewClickListener(item.getViewClickListener());

        // This only turns the arrow on; setItemStyle has already turned it off for every style but
        // SELECT.
        if(item.isArrowViewVisible()){
            setIsArrowViewVisible(true);
        }
        // An empty hint keeps the hint the style set, such as the options hint in SELECT; a given
        // hint goes to the widget the current style uses.
        if(!StringUtil.isStringNullOrEmpty(item.getHint())){
            setHint(item.getHint());
        }
    }

    /**
     * Resets to a blank DEFAULT row; the edit box text is left as it is and is only rewritten by
     * setEditValue.
     */
    public void initItemView(){
        setTitleAndValue("", "");
        setViewClickListener(null);
        setItemStyle(ItemStyle.DEFAULT);
    }

    /**
     * Every branch sets the visibility of each value widget, the arrow and the content height, so
     * a new style fully replaces the old layout. SELECT, EDIT, BOOL and NUMBER use the fixed
     * common item height; the others wrap content.
     */
    public void setItemStyle(ItemStyle style) {
        // Item Style
        mStyle = style;

        // Refresh the item style
        final LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) mContentView
                .getLayoutParams();
        // Multi-line text lets a long chosen value wrap, and the options hint shows while the
        // value is empty.
        if (mStyle == ItemStyle.SELECT) {
            setIsArrowViewVisible(true);
            // TextView
            mValueText.setVisibility(View.VISIBLE);
            mValueText.setSingleLine(false);
            mValueText.setHint(R.string.ebei_options);
            // EditText
            mValueEdit.setVisibility(View.GONE);
            // ImageView
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);

            mBtnRight.setVisibility(GONE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            mNumberView.setVisibility(GONE);
            // Height
            contentLayoutParams.height = mContext.getResources()
                    .getDimensionPixelOffset(R.dimen.ebei_item_common_height);
        } else if (mStyle == ItemStyle.EDIT) {
            setIsArrowViewVisible(false);
            // TextView
            mValueText.setVisibility(View.GONE);
            // EditText
            mValueEdit.setVisibility(View.VISIBLE);
            // ImageView
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);

            mBtnRight.setVisibility(GONE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            mNumberView.setVisibility(GONE);
            // Height
            contentLayoutParams.height = mContext.getResources()
                    .getDimensionPixelOffset(R.dimen.ebei_item_common_height);
            // EditText - Default Background Transparent
            mValueEdit.setBackgroundResource(R.color.ebei_transparent);
            // Re-enables the edit box and drops any click listener, so it again takes focus and
            // typing after a caller disabled it or made it clickable.
            mValueEdit.setClickable(true);
            mValueEdit.setEnabled(true);
            mValueEdit.setFocusable(true);
            mValueEdit.setFocusableInTouchMode(true);
            mValueEdit.setOnClickListener(null);
        } else if (mStyle == ItemStyle.BOOL) {
            setIsArrowViewVisible(false);
            // TextView
            mValueText.setVisibility(View.GONE);
            // EditText
            mValueEdit.setVisibility(View.GONE);
            // ImageView
            mImageView.setVisibility(View.VISIBLE);
            mBtnRight.setVisibility(GONE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            mNumberView.setVisibility(GONE);
            // Height
            contentLayoutParams.height = mContext.getResources()
                    .getDimensionPixelOffset(R.dimen.ebei_item_common_height);
            // ImageView - Default closed
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the current drawable id. A missing tag parses as 0, which does
                    // not match the closed id, so the tap is handled as from open and closes the
                    // switch.
                    int resId = view.getTag() != null ? StringUtil.parseInt(view.getTag()
                            .toString()) : 0;
                    if (resId == R.drawable.ebei_switch_close) {
                        // The image and tag are flipped before the callback, so the listener sees
                        // the switch already in its new state.
                        if (mOnSelectListener != null) {
                            mImageView
                                    .setImageResource(R.drawable.ebei_switch_open);
                            mImageView
                                    .setTag(R.drawable.ebei_switch_open);
                            mOnSelectListener.onSelect(true);
                        }
                    } else {
                        if (mOnSelectListener != null) {
                            mImageView
                                    .setImageResource(R.drawable.ebei_switch_close);
                            mImageView
                                    .setTag(R.drawable.ebei_switch_close);
                            mOnSelectListener.onSelect(false);
                        }
                    }
                }
            });
            // Each time BOOL is applied the switch restarts closed, even if it was open before.
            mImageView
                    .setImageResource(R.drawable.ebei_switch_close);
            mImageView
                    .setTag(R.drawable.ebei_switch_close);
        } else if (mStyle == ItemStyle.BUTTON) {
            setIsArrowViewVisible(false);
            // TextView
            mValueText.setVisibility(View.GONE);
            // EditText
            mValueEdit.setVisibility(View.GONE);
            // ImageView
            mImageView.setVisibility(View.GONE);
            // The right button is made visible whether or not setRightButtonView has given it text
            // or a listener.
            mBtnRight.setVisibility(View.VISIBLE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            mNumberView.setVisibility(GONE);
            // Height
            contentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        } else if (mStyle == ItemStyle.SELECT_SINGLE) {
            setIsArrowViewVisible(false);
            // TextView
            mValueText.setVisibility(View.GONE);
            // EditText
            mValueEdit.setVisibility(View.GONE);
            // ImageView
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);

            mBtnRight.setVisibility(GONE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            mNumberView.setVisibility(GONE);
            // Height
            contentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        } else if (mStyle == ItemStyle.NUMBER) { // Number Variate View
            setIsArrowViewVisible(false);
            // TextView
            mValueText.setVisibility(View.GONE);
            // EditText
            mValueEdit.setVisibility(View.GONE);
            // ImageView
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);

            mBtnRight.setVisibility(GONE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            // Numbers are read and written through setNumber and getNumber on the stepper;
            // getValue here returns the hidden text view's text.
            mNumberView.setVisibility(View.VISIBLE);
            // Height
            contentLayoutParams.height = mContext.getResources()
                    .getDimensionPixelOffset(R.dimen.ebei_item_common_height);
        } else if (mStyle == ItemStyle.ITEMS_GRID) {
            setIsArrowViewVisible(false);
            // TextView
            mValueText.setVisibility(View.GONE);
            // EditText
            mValueEdit.setVisibility(View.GONE);
            // ImageView
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);

            mBtnRight.setVisibility(GONE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            mNumberView.setVisibility(GONE);
            // Height
            contentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        } else { // ItemStyle.DEFAULT
            // No hint is set here, so a hint left by an earlier SELECT stays on the text view.
            setIsArrowViewVisible(false);
            // TextView
            mValueText.setVisibility(View.VISIBLE);
            mValueText.setSingleLine(false);
            // EditText
            mValueEdit.setVisibility(View.GONE);
            // ImageView
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);

            mBtnRight.setVisibility(GONE);
            mBtnTextRight.setVisibility(GONE);

            mMediaParentView.setVisibility(GONE);
            mNumberView.setVisibility(GONE);
            // Height
            contentLayoutParams.height = LayoutParams.WRAP_CONTENT;
        }
        // Reassigning the params makes the changed height take effect on the next layout pass.
        mContentView.setLayoutParams(contentLayoutParams);

        // The forwarding watcher is added once, the first time the edit box is shown.
        if (mValueEdit.getVisibility() == VISIBLE && !isEditWatcherAdded) {
            isEditWatcherAdded = true;
            // Added to the edit box only once, so callers replace mTextWatcher and do not add
            // listeners themselves.
            mValueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (mTextWatcher != null) {
                        mTextWatcher.onTextChanged(s, start, before, count);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    if (mTextWatcher != null) {
                        mTextWatcher.beforeTextChanged(s, start, count, after);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The bound item is updated before the outer watcher runs, so that watcher
                    // already sees the new value. setEditValue in setDetailItem also fires this,
                    // writing the displayed value back into the item.
                    if(mDetailItem != null){
                        mDetailItem.setValue(s.toString());
                    }
                    if (mTextWatcher != null) {
                        mTextWatcher.afterTextChanged(s);
                    }
                }
            });
        }
    }

    /**
     * Passes false, so a visible header gets the normal item margin on top.
     */
    public void setIsHeaderViewVisible(boolean isShow) {
        setIsHeaderViewVisible(isShow, false);
    }

    /**
     * The first header of a group gets no top margin; every other one gets mItemMargin to space
     * groups apart. The margin is set even when hiding, so it is already in place when the header
     * is shown later.
     */
    public void setIsHeaderViewVisible(boolean isShow, boolean isGroupTop) {
        mHeaderView.setVisibility(isShow ? View.VISIBLE : View.GONE);

        // Set group header top margin when show
        int top = isGroupTop ? 0 : mItemMargin;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView
                .getLayoutParams();
        params.setMargins(0, top, 0, 0);
        mHeaderView.setLayoutParams(params);
    }

    public void setIsFooterViewVisible(boolean isShow) {
        setIsFooterViewVisible(isShow, false);
    }

    /**
     * Only the last footer of a group gets mItemMargin as its bottom margin; the others get none.
     */
    public void setIsFooterViewVisible(boolean isShow, boolean isGroupBottom) {
        mFooterView.setVisibility(isShow ? View.VISIBLE : View.GONE);

        // Set group footer bottom margin when visible
        int bottom = isGroupBottom ? mItemMargin : 0;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFooterView
                .getLayoutParams();
        params.setMargins(0, 0, 0, bottom);
        mFooterView.setLayoutParams(params);

        // Footer and divider exclude each other. The call passes false, so setIsDividerViewVisible
        // does not call back here and the pair cannot recurse.
        if (isShow) {
            // Hide Divider when footer show
            setIsDividerViewVisible(false);
        }
    }

    public void setIsDividerViewVisible(boolean isShow) {
        mDividerView.setVisibility(isShow ? View.VISIBLE : View.GONE);

        // The same rule as for the footer: passing false stops setIsFooterViewVisible from calling
        // back here.
        if (isShow) {
            // Hide Footer when divide show
            setIsFooterViewVisible(false);
        }
    }

    public void setTitle(final String title) {
        mTitleText.setText(title);
    }

    public void setTitle(int resId) {
        mTitleText.setText(resId);
    }

    public String getTitle() {
        return mTitleText.getText().toString();
    }

    public void setTitleColor(int resColor) {
        mTitleText.setTextColor(resColor);
    }

    public void setTitleMinWidth(int width){
        mTitleText.setMinWidth(width);
    }

    /**
     * Private; setValue(int) picks this or setEditValue by the current style.
     */
    private void setTextValue(int reId) { // setValue
        mValueText.setText(reId);
    }

    private void setTextValue(final String value) { // setValue
        mValueText.setText(StringUtil
                .getDefaultString(value));
    }

    public void setTextColor(int color) {
        mValueText.setTextColor(color);
    }

    private String getTextValue() { // getValue
        return mValueText.getText().toString();
    }

    private void setEditValue(int resId) { // setValue
        mValueEdit.setText(resId);
    }

    private void setEditValue(final String value) { // setValue
        mValueEdit.setText(StringUtil
                .getDefaultString(value));
    }

    public void setEditBackgroundResource(int resId) {
        mValueEdit.setBackgroundResource(resId);
    }

    private String getEditValue() { // getValue
        return mValueEdit.getText().toString();
    }

    public void setEditColor(int color) {
        mValueEdit.setTextColor(color);
    }

    public void setTextSingleLine(boolean isSingle) {
        mValueText.setSingleLine(isSingle);
    }

    /**
     * Always writes the text view, even in EDIT style, so it never changes the edit box.
     */
    public void setTitleAndValue(final String title, final String value) {
        setTitle(title);
        setTextValue(value);
    }

    /**
     * 只允许输入数字的输入框
     */
    public void setEditForNumber() {
        mValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * 只允许输入数字（小数）的输入框
     */
    public void setEditForNumberDecimal() {
        mValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setEditForTelephoneType() {
        mValueEdit.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * Masks the shown characters through a transformation method; the input type is left as it is.
     */
    public void setEditForPasswordType() {
        mValueEdit.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
    }

    /**
     * setInputType replaces the whole input type, as do the number and phone setters above; flags
     * from an earlier call are not kept.
     */
    public void setEditInput(int inputType) {
        mValueEdit.setInputType(inputType);
    }

    /**
     * Despite the name, only one watcher is kept: a later call replaces it and null stops
     * forwarding. Nothing is forwarded until setItemStyle has shown the edit box once.
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        mTextWatcher = textWatcher;
    }

    /**
     * Settings made directly on the returned box, such as disabling it, are undone the next time
     * setItemStyle applies EDIT.
     */
    public EditText getValueEditText() {
        return mValueEdit;
    }

    /**
     * Call after setItemStyle: with EDIT set first the value lands in the edit box, but set first
     * and then switched to EDIT it stays in the text view, which EDIT hides.
     */
    public void setValue(String editValue) {
        if (mStyle == ItemStyle.EDIT) {
            setEditValue(editValue);
        } else {
            setTextValue(editValue);
        }
    }

    public void setValue(int resId) {
        if (mStyle == ItemStyle.EDIT) {
            setEditValue(resId);
        } else {
            setTextValue(resId);
        }
    }

    /**
     * In every style but EDIT this returns the text view's text, even when that view is hidden, as
     * in BOOL or NUMBER.
     */
    public String getValue() {
        if (mStyle == ItemStyle.EDIT) {
            return getEditValue();
        } else {
            return getTextValue();
        }
    }

    public void setHint(String hint) {
        if (mStyle == ItemStyle.EDIT) {
            mValueEdit.setHint(StringUtil.getDefaultString(hint));
        } else {
            mValueText.setHint(StringUtil.getDefaultString(hint));
        }
    }

    public void setHint(int resId) {
        if (mStyle == ItemStyle.EDIT) {
            mValueEdit.setHint(resId);
        } else {
            mValueText.setHint(resId);
        }
    }

    /**
     * The listener goes on this outer layout, so a tap on the row reaches it unless a child view
     * handles the tap.
     */
    public void setViewClickListener(OnClickListener listener) {
        // Whole View(Root View)
        setOnClickListener(listener);
    }

    public void setIsArrowViewVisible(boolean visible) {
        if (visible) {
            mArrowView.setVisibility(View.VISIBLE);
        } else {
            mArrowView.setVisibility(View.GONE);
        }
    }

    public void setViewBackgroundResource(int resId) {
        mContentView.setBackgroundResource(resId);
    }

    public void setOnNumberVariateListener(NumberVariateView.OnNumberVariateListener listener) {
        mNumberView.setOnNumberVariateListener(listener);
    }

    public void setBorder(int border) {
        mNumberView.setBorder(border);
    }

    public void setNumber(float init) {
        mNumberView.setNumber(init);
    }

    public float getNumber() {
        return mNumberView.getNumber();
    }

    /**
     * A null listener hides the image and keeps the old drawable. In BOOL style this replaces the
     * switch's toggle listener, since both share mImageView.
     */
    public void setButtonView(int resId, OnClickListener listener) {
        mImageView.setOnClickListener(listener);
        if (listener == null) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setImageResource(resId);
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setRightButtonView(String btnName, OnClickListener listener) {
        mBtnRight.setOnClickListener(listener);
        if (listener == null) {
            mBtnRight.setVisibility(GONE);
        } else {
            mBtnRight.setText(btnName);
            mBtnRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike setRightButtonView, visibility follows the name, not the listener: an empty name
     * hides the button even when a listener is given.
     */
    public void setRightButtonTextView(String name,
                                       OnClickListener listener) {
        mBtnTextRight.setOnClickListener(listener);
        if (StringUtil.isEmpty(name)) {
            mBtnTextRight.setVisibility(GONE);
        } else {
            mBtnTextRight.setText(name);
            mBtnTextRight.setVisibility(View.VISIBLE);
        }
    }

    public void setIsDeadlineCanSelect(boolean isDeadlineCanSelect) {
        this.mIsDeadlineCanSelect = isDeadlineCanSelect;
    }

    /**
     * Returns the index of the first checked button; with none checked or an empty list it returns
     * 0, the same as when the first is checked.
     */
    public int getSelectSingleSelectPosition() {
        for (int i = 0; i < mSelectSingleItemViews.size(); i++) {
            RadioButton btn = mSelectSingleItemViews.get(i);
            if (btn.isChecked()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Callers fill this list through the returned reference; this view never adds to it.
     */
    private List<RadioButton> mSelectSingleItemViews = new ArrayList<RadioButton>();
    public List<RadioButton> getSelectSingleItemViews() {
        return mSelectSingleItemViews;
    }

    /**
     * A missing or unmatched style string leaves mStyle at DEFAULT, and divider, header and footer
     * default to true when their attribute is absent.
     */
    private void setCustomAttributes(AttributeSet attrs) {
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                R.styleable.EbeiCommonItemView);
        mTitle = a
                .getString(R.styleable.EbeiCommonItemView_item_title);
        String style = a.getString(
                R.styleable.EbeiCommonItemView_item_style);
        // The XML value must equal the text of these string resources exactly; any other text
        // falls through to DEFAULT.
        if (mContext.getString(R.string.ebei_common_item_style_select)
                .equals(style)) {
            mStyle = ItemStyle.SELECT;
        } else if (mContext
                .getString(R.string.ebei_common_item_style_edit)
                .equals(style)) {
            mStyle = ItemStyle.EDIT;
        } else if (mContext
                .getString(
                        R.string.ebei_common_item_style_select_single)
                .equals(style)) {
            mStyle = ItemStyle.SELECT_SINGLE;
        } else if (mContext
                .getString(R.string.ebei_common_item_style_number)
                .equals(style)) {
            mStyle = ItemStyle.NUMBER;
        }
        isDividerVisible = a.getBoolean(
                R.styleable.EbeiCommonItemView_item_dividerVisible, true);
        isHearderVisible = a.getBoolean(
                R.styleable.EbeiCommonItemView_item_headerVisible, true);
        isFooterVisible = a.getBoolean(
                R.styleable.EbeiCommonItemView_item_footerVisible, true);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * setItemStyle and the visibility setters run last because they use the child views found
     * above.
     */
    private void initView(Context context) {
        mItemMargin = ViewUtil.dp2px(mContext, 20);

        mInflater = LayoutInflater.from(mContext);
        // Inflated without a parent, so the root's own layout attributes from the XML are dropped
        // and addView gives it default layout params.
        mRootView = mInflater.inflate(R.layout.ebei_view_common_item, null);

        mHeaderView = mRootView.findViewById(R.id.view_header);
        mFooterView = mRootView.findViewById(R.id.view_footer);

        mTitleText = (TextView) mRootView.findViewById(R.id.tv_title);
        mValueText = (TextView) mRootView.findViewById(R.id.tv_value);
        mValueEdit = (EditText) mRootView.findViewById(R.id.et_value);

        mMediaLinearLayout = (LinearLayout) mRootView
                .findViewById(R.id.attachment_layout);
        mMediaParentView = (HorizontalScrollView) mRootView
                .findViewById(R.id.HorizontalScrollView);
        mNumberView = (NumberVariateView) mRootView
                .findViewById(R.id.view_number);

        mArrowView = (ImageView) mRootView.findViewById(R.id.iv_arrow);
        mImageView = (ImageView) mRootView.findViewById(R.id.iv_image);
        mBtnRight = (TextView) mRootView.findViewById(R.id.btn_right);
        mBtnTextRight = (TextView) mRootView.findViewById(R.id.tv_button_text);
        viewRight = (LinearLayout) mRootView.findViewById(R.id.view_right);
        mContentView = (ViewGroup) mRootView.findViewById(R.id.view_content);
        mDividerView = mRootView.findViewById(R.id.view_divider);

        addView(mRootView);

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // The title width is fixed to a quarter of the screen width, for example 270 px on a 1080
        // px wide display, with integer division rounding down.
        int minWidth = metrics.widthPixels * 1 / 4;

        mTitleText.setMinWidth(minWidth);
        mTitleText.setMaxWidth(minWidth);
        mTitleText.setText(mTitle);

        // mStyle here is the style from XML, or DEFAULT when there was none.
        setItemStyle(mStyle);

        // Divider Line
        if (!isDividerVisible) {
            // This only hides; when the divider should show, its visibility from the layout is
            // kept.
            setIsDividerViewVisible(false);
        }
        // Header & Footer Line
        setIsHeaderViewVisible(isHearderVisible, true);
        setIsFooterViewVisible(isFooterVisible, false);
    }
}
