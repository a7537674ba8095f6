/*
 * A configurable dialog that inflates one shared layout and shows a single variant at a time:
 * plain message, progress, select row, custom view, string list or horizontal progress bar.
 * Setters only store values in fields, and initData later copies them into the views, hiding every
 * section the chosen DialogStyle does not use, so setter changes appear only after initData runs.
 * The dialog sits at the bottom-left of the window at full display width. Each button click goes
 * to its OnBtnClickListener or, if none is set, dismisses the dialog. getClone and
 * initFromDialogFragment build a fresh instance carrying over the stored settings.
 */
package com.talvifen.library.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义公共对话框
 *
 */
public class CommonAlertDialog extends Dialog {
    /**
     * Used for inflation, screen metrics and resources in initView, initData and ListAdapter;
     * setActivityContext can replace it after construction, which affects only later calls.
     */
    private Context mContext;
    private String title;
    private String message;
    /**
     * -1 means keep the layout's own gravity; initData applies any value above -1, which covers
     * every Gravity constant including NO_GRAVITY (0).
     */
    private int messageGravity = -1;
    private String selectValue;
    /**
     * Applied last in initData, so it overrides each style's own button-row visibility; the
     * PROGRESS style sets it to false and nothing resets it except setButtonVisible.
     */
    private boolean isButtonVisible = true;
    private boolean isCancelButtonVisible = true;
    private String btnOkText;
    private String btnCancelText;
    private String midText;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private OnBtnClickListener mOkClickListener;
    private OnBtnClickListener mCancelClickListener;
    private OnBtnClickListener mMidClickListener;
    private OnBtnClickListener mSelectClickListener;
    /**
     * The dialog's own copy of the list items; setList refills it rather than keeping the caller's
     * list.
     */
    private List<String> mList = new ArrayList<String>();
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Added into mCustomView only when initData runs with the CUSTOM style.
     */
    private View customItemView;

    private DialogStyle mDialogStyle = DialogStyle.ALERT;// 显示样式
    private ListMode mListMode = ListMode.NORMAL;// 列表模式

    TextView mTitleText;
    TextView mMessageText;
    TextView mProgressMessageText;
    TextView mProgressText;
    Button mOkView;
    Button mCancelView;
    Button mMidView;
    View mViewProgress;
    View mViewParent;
    TextView mSelectValue;
    ListView mListView;
    View mViewSelect;
    View mViewButton;
    LinearLayout mCustomView;
    View mProgressBarView;
    View mProgressBar;
    View mProgressBarParent;

    private View mRootView;
    /**
     * Full pixel width the horizontal progress bar may reach at 100 percent; computed once in
     * initView.
     */
    private int mTotalWidth;
    private ListAdapter mAdapter;
    /**
     * Selection state for SINGLE list mode, keyed by item text rather than position.
     */
    private Map<String, Boolean> mSelectMap = new HashMap<String, Boolean>();

    /**
     * initView casts the context to Activity, so both constructors need an Activity context or the
     * cast throws ClassCastException.
     */
    public CommonAlertDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    public CommonAlertDialog(Context context) {
        super(context, R.style.EbeiCustomDimFullDialog);
        initView(context);
    }

    /**
     * A set listener replaces the default dismiss entirely, so the listener must call
     * dialog.dismiss() itself if the dialog should close; the three handlers below follow the same
     * rule.
     */
    void onOkClick(View view) {
        if (mOkClickListener != null) {
            mOkClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    void onCancelClick(View view) {
        if (mCancelClickListener != null) {
            mCancelClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    void onMidClick(View view) {
        if (mMidClickListener != null) {
            mMidClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    void onSelectClick(View view) {
        if (mSelectClickListener != null) {
            mSelectClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String okText, String cancelText) {
        btnOkText = okText;
        btnCancelText = cancelText;
    }

    public void setButtonMidText(String midText) {
        this.midText = midText;
    }

    public void setMessageGravity(int gravity) {
        messageGravity = gravity;
    }

    public void setSelectValue(String value) {
        selectValue = value;
    }

    /**
     * Unlike setSelectValue, this also writes the shown text at once, so it can be used while the
     * dialog is visible.
     */
    public void updateSelectValue(String value) {
        setSelectValue(value);
        if (mSelectValue != null) {
            mSelectValue.setText(StringUtil.getDefaultString(value));
        }
    }

    /**
     * Writes the view directly and takes effect without initData, because initView has already
     * looked up mProgressText.
     */
    public void setProgressText(String value) {
        mProgressText.setText(value);
    }

    /**
     * The percent is clamped to 0..100 and turned into a pixel width of the bar view; its layout
     * params are cast to LinearLayout.LayoutParams, so the bar's parent must be a LinearLayout.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        // Multiplying before dividing keeps integer precision: with mTotalWidth 800 and progress
        // 37, 800 * 37 = 29600, / 100 = 296 px; an input of 150 is clamped to 100 and gives the
        // full 800.
        int w = mTotalWidth * progress / 100;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mProgressBar.getLayoutParams();
        lp.width = w;
        mProgressBar.setLayoutParams(lp);
    }

    public void setCustomView(View v) {
        customItemView = v;
    }

    /**
     * Clears first, so passing null or an empty list leaves the dialog with no items;
     * ArrayList.addAll copies the element references, so later changes to the caller's list do not
     * show up here.
     */
    public void setList(List<String> mList) {
        this.mList.clear();
        if (mList != null && mList.size() > 0) {
            this.mList.addAll(mList);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setListMode(ListMode lm) {
        mListMode = lm;
    }

    public void setCancelButtonVisible(boolean visible) {
        isCancelButtonVisible = visible;
    }

    public void setButtonVisible(boolean visible) {
        isButtonVisible = visible;
    }

    public void setOkClickListener(OnBtnClickListener listener) {
        mOkClickListener = listener;
    }

    public void setCancelClickListener(OnBtnClickListener listener) {
        mCancelClickListener = listener;
    }

    public void setMidClickListener(OnBtnClickListener listener) {
        mMidClickListener = listener;
    }

    public void setSelectClickListener(OnBtnClickListener listener) {
        mSelectClickListener = listener;
    }

    public void setDismissClickListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public DialogInterface.OnDismissListener getDismissClickListener() {
        return mOnDismissListener;
    }

    public void setStyle(DialogStyle style) {
        mDialogStyle = style;
    }

    /**
     * Inflates the layout, looks up every view once, wires the three buttons and the select row to
     * the click handlers, and sets the content view; calling it again replaces all view references
     * with a new inflation.
     */
    public void initView(Context context) {
        mContext = context;
        View v = LayoutInflater.from(context).inflate(R.layout.ebei_view_message_dialog, null);
        mTitleText = (TextView) v.findViewById(R.id.tv_title);
        mMessageText = (TextView) v.findViewById(R.id.tv_message);
        mOkView = (Button) v.findViewById(R.id.btn_ok);
        mOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick(v);
            }
        });
        mCancelView = (Button) v.findViewById(R.id.btn_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(v);
            }
        });
        mMidView = (Button) v.findViewById(R.id.btn_mid);
        mMidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMidClick(v);
            }
        });
        mProgressMessageText = (TextView) v.findViewById(R.id.tv_message2);
        mViewButton = v.findViewById(R.id.view_button);
        mViewProgress = v.findViewById(R.id.view_progress);
        mViewParent = v.findViewById(R.id.view_parent);
        mViewSelect = v.findViewById(R.id.view_select);
        mViewSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectClick(v);
            }
        });
        mSelectValue = (TextView) v.findViewById(R.id.tv_select_value);
        mListView = (ListView) v.findViewById(R.id.view_list);
        mProgressBarView = v.findViewById(R.id.view_progress2);
        mProgressText = (TextView) v.findViewById(R.id.tv_progress);
        mProgressBar = v.findViewById(R.id.iv_progress);
        mProgressBarParent = v.findViewById(R.id.view_progressbar);

        mCustomView = (LinearLayout) v.findViewById(R.id.view_custom);
        // Vertical padding is one sixth of the screen height at top and bottom, for example 1920
        // px tall gives 320 px each.
        int viewPadding = ViewUtil.getScreenSize((Activity) mContext).heightPixels / 6;
        int viewMargin = ViewUtil.dp2px(mContext, 20);
        v.setPadding(viewMargin, viewPadding, viewMargin, viewPadding);
        // Bar width is screen width minus the side margins and two 35 dp insets; for example with
        // width 1080, 20 dp = 60 px and 35 dp = 105 px, 1080 - 120 - 210 = 750 px.
        mTotalWidth = ViewUtil.getScreenSize((Activity) mContext).widthPixels - viewMargin * 2 - ViewUtil.dp2px(context, 35) * 2;
        setContentView(v);

        mRootView = v;
    }

    /**
     * Must be called after the setters to push their values into the views; each call resets list
     * selection and rebuilds the list adapter when the style is LIST.
     */
    public void initData() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Window width uses mContext's display metrics rather than the dialog's own context.
        window.setGravity(Gravity.BOTTOM|Gravity.LEFT);// 显示在屏幕下方
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels; // 宽度
        window.setAttributes(lp);

        if (StringUtil.isStringNullOrEmpty(title)) {
            mTitleText.setVisibility(View.GONE);
        } else {
            mTitleText.setText(title);
            mTitleText.setVisibility(View.VISIBLE);
        }
        mMessageText.setText(message);
        mMessageText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Message text is set in every style but stays visible only in the default ALERT branch.
        if (messageGravity > -1) {
            mMessageText.setGravity(messageGravity);
        }
        if (!StringUtil.isStringNullOrEmpty(btnOkText)) {
            mOkView.setText(btnOkText);
        }
        if (!StringUtil.isStringNullOrEmpty(btnCancelText)) {
            mCancelView.setText(btnCancelText);
        }

        if (StringUtil.isStringNullOrEmpty(midText)) {
            mMidView.setVisibility(View.GONE);
        } else {
            mMidView.setText(midText);
            mMidView.setVisibility(View.VISIBLE);
        }

        // 是否显示取消按钮
        if (isCancelButtonVisible) {
            mCancelView.setVisibility(View.VISIBLE);
            // The OK button's background drawable depends on whether the cancel button is shown
            // next to it.
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_right_selector);
        } else {
            mCancelView.setVisibility(View.GONE);
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_left_and_right_selector);
        }

        if (mDialogStyle == DialogStyle.PROGRESS) { // 进度条弹窗
            if (StringUtil.isStringNullOrEmpty(message)) {
                mProgressMessageText.setVisibility(View.GONE);
            } else {
                mProgressMessageText.setText(message);
                mProgressMessageText.setVisibility(View.VISIBLE);
            }
            mMessageText.setVisibility(View.GONE);
            // Changing the field, not only the view, means the final isButtonVisible check below
            // also hides the buttons, and the value stays false on later initData calls.
            isButtonVisible = false;
            mViewButton.setVisibility(View.GONE);
            mViewProgress.setVisibility(View.VISIBLE);
            mViewSelect.setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            // Shrinks the content container to wrap its content; this layout change is not undone
            // when another style is set later.
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mViewParent.getLayoutParams();
            lp2.width = lp2.WRAP_CONTENT;
            mViewParent.setLayoutParams(lp2);
        } else if (mDialogStyle == DialogStyle.SELECT) { // 选择弹窗
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.VISIBLE);
            mProgressBarView.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            if (!StringUtil.isStringNullOrEmpty(selectValue)) {
                mSelectValue.setText(selectValue);
            }
        } else if (mDialogStyle == DialogStyle.CUSTOM) { // 自定义弹窗
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.GONE);
            mCustomView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            // With no custom view set, the container keeps whatever children it already has.
            if (customItemView != null) {
                mCustomView.removeAllViews();
                mCustomView.addView(customItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (mDialogStyle == DialogStyle.LIST) { // 列表弹窗
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // Selection is rebuilt from selectValue on each initData, so taps made in an earlier
            // showing are lost.
            mSelectMap.clear();
            if (!StringUtil.isStringNullOrEmpty(selectValue)) {
                mSelectMap.put(selectValue, true);
            }
            mAdapter = new ListAdapter();
            mListView.setAdapter(mAdapter);
        } else if (mDialogStyle == DialogStyle.PROGRESS_BAR) { // 进度条弹窗
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.GONE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);
            if (!StringUtil.isStringNullOrEmpty(message)) {
                mProgressText.setText(message);
            }
        } else {
            mMessageText.setVisibility(View.VISIBLE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
        }

        // Runs after the style branches and overrides the button-row visibility each of them set.
        if (isButtonVisible) {
            mViewButton.setVisibility(View.VISIBLE);
        } else {
            mViewButton.setVisibility(View.GONE);
        }

        // 进度样式：可取消，并去掉外边距
        if (mDialogStyle == DialogStyle.PROGRESS) {
            // These changes stay on the dialog instance; initData with another style does not
            // restore padding or non-cancelable behaviour.
            setCancelable(true);
            mRootView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Shows mList as text rows; SINGLE mode adds a check mark driven by mSelectMap, and OPTION
     * mode shows blue, centered text with extra vertical padding.
     */
    class ListAdapter extends BaseAdapter {
        private int optionMargin = ViewUtil.dp2px(mContext, 5);

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every per-row property (text, check image, click
            // listener) is set again below for the new position.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_text_with_check, null);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
            ImageView iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            String name = getItem(position);
            nameView.setText(name);

            if (mListMode == ListMode.SINGLE) {
                iv_image.setVisibility(View.VISIBLE);
                // The null check avoids unboxing a missing map entry; only entries stored as true
                // show the check mark.
                boolean checked = mSelectMap.get(name) != null && mSelectMap.get(name) ? true : false;
                if (checked) {
                    iv_image.setImageResource(R.drawable.ebei_btn_list_selected);
                } else {
                    iv_image.setImageResource(R.color.ebei_transparent);
                }
            } else {
                iv_image.setVisibility(View.GONE);
            }

            if (mListMode == ListMode.OPTION) {
                nameView.setTextColor(mContext.getResources().getColor(R.color.ebei_blue));
                nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                nameView.setPadding(nameView.getPaddingLeft(), optionMargin, nameView.getPaddingRight(), optionMargin);
            }

            // Position is stored in the tag and read back in the click handler to find the tapped
            // item.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListMode == ListMode.SINGLE) {
                        // Clearing before putting keeps at most one key selected, but matching is
                        // by text: with items A, B, A, tapping the third row marks both A rows.
                        mSelectMap.clear();
                        int pos = Integer.valueOf(v.getTag().toString());
                        mSelectMap.put(getItem(pos), true);
                        notifyDataSetChanged();
                    }
                    if (onItemClickListener != null) {
                        // The dialog's item listener receives the ListView, the row, the row
                        // position and 0 as the id.
                        onItemClickListener.onItemClick(mListView, v, position, 0);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * The dialog is passed back so the callback can dismiss or update it.
     */
    public interface OnBtnClickListener {
        void onClick(View v, CommonAlertDialog dialog);
    }

    /**
     * Only replaces the stored context; views already inflated in initView keep the context they
     * were built with.
     */
    public void setActivityContext(Context mContext) {
        this.mContext = mContext;
    }

    public Context getActivityContext() {
        return mContext;
    }

    /**
     * NORMAL shows plain rows, SINGLE shows a check mark on the selected row, OPTION shows styled
     * rows without check marks.
     */
    public enum ListMode {
        NORMAL, SINGLE, OPTION
    }

    /**
     * Builds a new dialog on the given context and copies the stored settings and listeners; the
     * custom View object itself is shared, not copied.
     */
    public CommonAlertDialog getClone(Context context) {
        CommonAlertDialog newDialog = new CommonAlertDialog(context);
        newDialog.setTitle(title);
        newDialog.setMessage(message);
        newDialog.setStyle(mDialogStyle);
        newDialog.setMessageGravity(messageGravity);
        newDialog.setSelectValue(selectValue);
        newDialog.setButtonMidText(midText);
        newDialog.setButtonText(btnOkText, btnCancelText);
        newDialog.setCancelButtonVisible(isCancelButtonVisible);
        newDialog.setCustomView(customItemView);
        newDialog.setListMode(mListMode);
        // setList copies the items, so the clone and this dialog keep separate lists.
        newDialog.setList(mList);
        newDialog.setOkClickListener(mOkClickListener);
        newDialog.setCancelClickListener(mCancelClickListener);
        newDialog.setMidClickListener(mMidClickListener);
        newDialog.setSelectClickListener(mSelectClickListener);
        newDialog.setOnItemClickListener(onItemClickListener);
        return newDialog;
    }

    /**
     * Uses none of this dialog's state; it builds a new dialog from the fragment's getters.
     */
    public CommonAlertDialog initFromDialogFragment(final CommonAlertDialogFragment fragment) {
        CommonAlertDialog newDialog = new CommonAlertDialog(fragment.getContext());
        newDialog.setTitle(fragment.getTitle());
        newDialog.setMessage(fragment.getMessage());
        newDialog.setStyle(fragment.getDialogStyle());
        newDialog.setMessageGravity(fragment.getMessageGravity());
        newDialog.setSelectValue(fragment.getSelectValue());
        newDialog.setButtonMidText(fragment.getMidText());
        newDialog.setButtonText(fragment.getBtnOkText(), fragment.getBtnCancelText());
        newDialog.setCancelButtonVisible(fragment.getIsCancelButtonVisible());
        // Each wrapper passes the fragment instead of the new dialog to the fragment's listener;
        // because all four listeners are set here, these buttons never fall back to the default
        // dismiss.
        newDialog.setOkClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v, CommonAlertDialog dialog) {
                fragment.getOkClickListener().onClick(v, fragment);
            }
        });
        newDialog.setCancelClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v, CommonAlertDialog dialog) {
                fragment.getCancelClickListener().onClick(v, fragment);
            }
        });
        newDialog.setMidClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v, CommonAlertDialog dialog) {
                fragment.getMidClickListener().onClick(v, fragment);
            }
        });
        newDialog.setSelectClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View v, CommonAlertDialog dialog) {
                fragment.getSelectClickListener().onClick(v, fragment);
            }
        });
        return newDialog;
    }

}
