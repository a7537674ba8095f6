/*
 * A DialogFragment that fills one inflated layout in one of several modes chosen by DialogStyle: a
 * plain alert message, a progress view, a tappable select row, a caller-supplied custom view, or a
 * list of strings. Callers set text, listeners, style and list data through setters before
 * showing. onCreate reads the style to pick the window theme, and onCreateView reads the fields
 * once to fill views and switch sections on or off. Button taps call the matching
 * OnBtnClickListener, or dismiss when none is set. onStart sets the window width, and onDestroy
 * forwards to the dismiss listener.
 */
package com.talvifen.library.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

public class CommonAlertDialogFragment extends DialogFragment {

    /**
     * Must be set before onCreate to affect the theme and before onCreateView to affect the
     * layout, since each reads it only once.
     */
    private DialogStyle mDialogStyle = DialogStyle.ALERT;
    private String title;
    private String message;
    private String btnOkText;
    private String btnCancelText;
    private String midText;
    /**
     * Used for screen size, dp conversion and row inflation; onCreateView falls back to
     * getActivity() when it is null. onCreateView and onStart cast it to Activity, so any value
     * passed in must be an Activity.
     */
    private Context mContext;
    private OnBtnClickListener mOkClickListener;
    private OnBtnClickListener mCancelClickListener;
    private OnBtnClickListener mMidClickListener;
    private OnBtnClickListener mSelectClickListener;
    private AdapterView.OnItemClickListener onItemClickListener;

    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * -1 means keep the layout's gravity, because onCreateView applies only values above -1.
     */
    private int messageGravity = -1;
    private String selectValue;
    private View customItemView;
    private BaseAdapter mAdapter;

    /**
     * View references stay null until onCreateView runs, which is why updateSelectValue checks
     * mSelectValue before writing.
     */
    TextView mTitleText;
    TextView mMessageText;
    Button mOkView;
    Button mCancelView;
    Button mMidView;
    View mViewButton;
    TextView mProgressMessageText;
    View mViewParent;
    View mViewProgress;
    View mViewSelect;
    TextView mSelectValue;
    ListView mListView;
    LinearLayout mCustomView;

    /**
     * In PROGRESS style onCreateView sets isButtonVisible to false, and getClone copies that
     * changed value.
     */
    private boolean isButtonVisible = true, isCancelButtonVisible = true;

    private ListMode mListMode = ListMode.NORMAL;
    private List<String> mList = new ArrayList<String>();
    /**
     * Keyed by item text, not position, so equal strings in mList share one checked state; in
     * SINGLE mode a tap leaves exactly one entry.
     */
    private Map<String, Boolean> mSelectMap = new HashMap<String, Boolean>();

    /**
     * NORMAL shows plain rows; SINGLE adds a check icon and keeps one selection; OPTION shows
     * centered, colored rows with extra vertical padding.
     */
    public enum ListMode {
        NORMAL, SINGLE, OPTION
    }

    public interface OnBtnClickListener {
        void onClick(View view, CommonAlertDialogFragment dialogFragment);
    }

    /**
     * The fallback dismiss runs only when no listener is set, so a listener that wants the dialog
     * closed must call dismiss on the fragment it receives; the next three handlers follow the
     * same rule.
     */
    void onOkClick(View view) {
        if (mOkClickListener != null) {
            mOkClickListener.onClick(view, this);
        } else {
            this.dismiss();
        }
    }

    void onCancelClick(View view) {
        if (mCancelClickListener != null) {
            mCancelClickListener.onClick(view, this);
        } else {
            this.dismiss();
        }
    }

    void onMidClick(View view) {
        if (mMidClickListener != null) {
            mMidClickListener.onClick(view, this);
        } else {
            this.dismiss();
        }
    }

    void onSelectClick(View view) {
        if (mSelectClickListener != null) {
            mSelectClickListener.onClick(view, this);
        } else {
            this.dismiss();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setButtonText(String btnOkText, String btnCancelText) {
        this.btnOkText = btnOkText;
        this.btnCancelText = btnCancelText;
    }

    public String getBtnOkText() {
        return btnOkText;
    }

    public String getBtnCancelText() {
        return btnCancelText;
    }

    public void setButtonMidText(String text) {
        this.midText = text;
    }

    public String getMidText() {
        return midText;
    }

    /**
     * eg. Gravity.Center_Horizontal or Gravity.Center_Vertical
     *
     * @param messageGravity
     */
    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
    }

    public int getMessageGravity() {
        return messageGravity;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public String getSelectValue() {
        return selectValue;
    }

    /**
     * update value when dialog show
     *
     * @param selectValue
     */
    public void updateSelectValue(String selectValue) {
        // Stores the value for the next onCreateView and, if the views already exist, shows it at
        // once; in LIST style it does not change which row is checked.
        this.setSelectValue(selectValue);
        if (mSelectValue != null) {
            mSelectValue.setText(StringUtil.getDefaultString(selectValue));
        }
    }

    /**
     * set Custom View for CUSTOM Mode
     *
     * @param view
     */
    public void setCustomView(View view) {
        // Used only in CUSTOM style; the same View instance is added to the container, and
        // getClone hands that same instance to the clone.
        this.customItemView = view;
    }

    public void setList(List<String> list) {
        // Copies the elements into the fragment's own list, so later changes to the caller's list
        // are not seen; null or empty input leaves the list empty.
        this.mList.clear();
        if (list != null && list.size() > 0) {
            this.mList.addAll(list);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setListMode(ListMode mode) {
        this.mListMode = mode;
    }

    public void setCancelButtonVisible(boolean isVisible) {
        this.isCancelButtonVisible = isVisible;
    }

    public boolean getIsCancelButtonVisible() {
        return isCancelButtonVisible;
    }

    public void setButtonVisible(boolean isVisible) {
        this.isButtonVisible = isVisible;
    }

    public void setOkClickListener(OnBtnClickListener listener) {
        this.mOkClickListener = listener;
    }

    public OnBtnClickListener getOkClickListener() {
        return mOkClickListener;
    }

    public void setCancelClickListener(OnBtnClickListener listener) {
        this.mCancelClickListener = listener;
    }

    public OnBtnClickListener getCancelClickListener() {
        return mCancelClickListener;
    }

    public void setMidClickListener(OnBtnClickListener listener) {
        this.mMidClickListener = listener;
    }

    public OnBtnClickListener getMidClickListener() {
        return mMidClickListener;
    }

    public void setSelectClickListener(OnBtnClickListener listener) {
        this.mSelectClickListener = listener;
    }

    public OnBtnClickListener getSelectClickListener() {
        return mSelectClickListener;
    }

    public void setDismissClickListener(DialogInterface.OnDismissListener listener) {
        this.mOnDismissListener = listener;
    }

    public DialogInterface.OnDismissListener getDismissClickListener() {
        return mOnDismissListener;
    }

    public void setStyle(DialogStyle style) {
        this.mDialogStyle = style;
    }

    public DialogStyle getDialogStyle() {
        return this.mDialogStyle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContext == null) {
            mContext = getActivity();
        }

        View view = inflater.inflate(R.layout.ebei_view_message_dialog, null);
        mTitleText = (TextView) view.findViewById(R.id.tv_title);
        mMessageText = (TextView) view.findViewById(R.id.tv_message);
        mOkView = (Button) view.findViewById(R.id.btn_ok);
        mOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick(v);
            }
        });
        mCancelView = (Button) view.findViewById(R.id.btn_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(v);
            }
        });
        mMidView = (Button) view.findViewById(R.id.btn_mid);
        mMidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMidClick(v);
            }
        });
        mProgressMessageText = (TextView) view.findViewById(R.id.tv_message2);
        mViewButton = view.findViewById(R.id.view_button);
        mViewProgress = view.findViewById(R.id.view_progress);
        mViewParent = view.findViewById(R.id.view_parent);
        mViewSelect = view.findViewById(R.id.view_select);
        mViewSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSelectClick(v);
            }
        });
        mSelectValue = (TextView) view.findViewById(R.id.tv_select_value);
        mListView = (ListView) view.findViewById(R.id.view_list);
        mCustomView = (LinearLayout) view.findViewById(R.id.view_custom);

        // Top and bottom padding of one sixth of the screen height; for example, a 1920-pixel-tall
        // screen gives 320 px on each side. The PROGRESS branch below resets it to zero.
        int margin = ViewUtil.getScreenSize((Activity) mContext).heightPixels / 6;
        view.setPadding(0, margin, 0, margin);

        if (StringUtil.isStringNullOrEmpty(title)) {
            mTitleText.setVisibility(View.GONE);
        } else {
            mTitleText.setText(title);
            mTitleText.setVisibility(View.VISIBLE);
        }

        mMessageText.setText(message);
        mMessageText.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (messageGravity > -1) {
            mMessageText.setGravity(messageGravity);
        }

        // Null or empty text keeps the label from the layout; the cancel button follows the same
        // rule.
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

        // The OK button's background drawable is switched depending on whether the cancel button
        // sits beside it.
        if (isCancelButtonVisible) {
            mCancelView.setVisibility(View.VISIBLE);
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_right_selector);
        } else {
            mCancelView.setVisibility(View.GONE);
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_left_and_right_selector);
        }

        // PROGRESS shows the message in the second text view, hides every other section and the
        // button row, and shrinks the parent to wrap its content.
        if (mDialogStyle == DialogStyle.PROGRESS) {
            if (StringUtil.isStringNullOrEmpty(message)) {
                mProgressMessageText.setVisibility(View.GONE);
            } else {
                mProgressMessageText.setText(message);
                mProgressMessageText.setVisibility(View.VISIBLE);
            }
            mMessageText.setVisibility(View.GONE);
            // Overwriting the field makes the later isButtonVisible check hide the buttons, so
            // setButtonVisible(true) has no effect in this style.
            isButtonVisible = false;
            mViewButton.setVisibility(View.GONE);
            mViewProgress.setVisibility(View.VISIBLE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);

            // The cast requires mViewParent to have LinearLayout layout params.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mViewParent.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            mViewParent.setLayoutParams(layoutParams);
        } else if (mDialogStyle == DialogStyle.SELECT) {
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);

            // An empty selectValue leaves the layout's text in the select row.
            if (!StringUtil.isStringNullOrEmpty(selectValue)) {
                mSelectValue.setText(selectValue);
            }
        } else if (mDialogStyle == DialogStyle.CUSTOM) {
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);

            if (customItemView != null) {
                // Clears any children the container already has before adding the caller's view at
                // full width.
                mCustomView.removeAllViews();
                mCustomView.addView(customItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (mDialogStyle == DialogStyle.LIST) {
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // Seeds the selection from selectValue so the matching row shows checked; a value not
            // in the list checks nothing.
            mSelectMap.clear();
            if (!StringUtil.isStringNullOrEmpty(selectValue)) {
                mSelectMap.put(selectValue, true);
            }
            mAdapter = new ListAdapter();
            mListView.setAdapter(mAdapter);
        } else {
            mMessageText.setVisibility(View.VISIBLE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
        }

        // Runs after the style branches, so setButtonVisible(false) can still hide a button row
        // that a branch just showed.
        if (isButtonVisible) {
            mViewButton.setVisibility(View.VISIBLE);
        } else {
            mViewButton.setVisibility(View.GONE);
        }

        // The padding is cleared so the progress view is not inset by the one-sixth margin applied
        // earlier.
        if (mDialogStyle == DialogStyle.PROGRESS) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setCancelable(true);
            }

            view.setPadding(0, 0, 0, 0);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Non-progress dialogs get the screen width minus ViewUtil.dp2px(mContext, 40); if that
        // returns 120 on a 1080-px-wide screen, the window is 960 px wide. Progress dialogs keep
        // the wrap-content width set in onCreateView.
        if (mDialogStyle != DialogStyle.PROGRESS) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewUtil.getScreenSize((Activity) mContext).widthPixels - ViewUtil.dp2px(mContext, 40.0F);
            window.setAttributes(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is DialogFragment's setStyle(int, int), not the DialogStyle setter. The dimmed
        // theme is the default, and PROGRESS replaces it; it must run here, before the dialog is
        // built.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.EbeiCustomDimDialog);

        if (mDialogStyle == DialogStyle.PROGRESS) {
            this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.EbeiCustomDialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passes null in place of a DialogInterface, and fires when the fragment is destroyed, not
        // when the Dialog itself dismisses.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        // 6.0或以上
        super.onAttach(context);
        // The SDK checks split the work between the two onAttach overloads, so only one of them
        // calls onCurrentAttach on a given version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onCurrentAttach(context);
        }
    }

    /**
     * Empty hook for subclasses, called from whichever onAttach overload matches the running SDK.
     */
    protected void onCurrentAttach(Context context) {
    }

    @Override
    public void onAttach(Activity activity) {
        // 6.0以下
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onCurrentAttach(activity);
        }
    }

    /**
     * super is not called, so this method adds nothing to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do nothing.
    }

    /**
     * True only while a Dialog exists and reports itself showing.
     */
    public boolean isShowing() {
        if (getDialog() != null && getDialog().isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Skips dismissal when no dialog is showing.
        if (isShowing()) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Routes through the transaction overload, so both show paths commit with state loss
        // allowed.
        show(manager.beginTransaction(), tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Returns the commit id, or -1 if adding or committing throws; the exception is dropped.
        try {
            transaction.add(this, tag);
            int id = transaction.commitAllowingStateLoss();
            transaction.show(this);
            return id;
        } catch (Exception e) {
        }

        return -1;
    }

    public void setActivityContext(Context context) {
        this.mContext = context;
    }

    public Context getActivityContext() {
        return this.mContext;
    }

    /**
     * Adapter over mList for LIST style; each row reads mListMode and mSelectMap from the fragment
     * when it is bound.
     */
    class ListAdapter extends BaseAdapter {

        /**
         * Computed when the adapter is built, so mContext must already be set.
         */
        private int optionMargin = ViewUtil.dp2px(mContext, 5.0F);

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_text_with_check, null);
            }
            TextView nameText = (TextView) convertView.findViewById(R.id.tv_name);
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.iv_image);

            String name = getItem(position);
            nameText.setText(name);
            if (mListMode == ListMode.SINGLE) {
                iconImage.setVisibility(View.VISIBLE);
                // A missing key counts as unselected, which avoids unboxing a null Boolean.
                boolean isSelected = mSelectMap.get(name) != null && mSelectMap.get(name);
                if (isSelected) {
                    iconImage.setImageResource(R.drawable.ebei_btn_list_selected);
                } else {
                    // A transparent image keeps the icon visible and taking space, so the text
                    // stays in place whether or not a row is selected.
                    iconImage.setImageResource(R.color.ebei_transparent);
                }
            } else {
                iconImage.setVisibility(View.GONE);
            }
            if (mListMode == ListMode.OPTION) {
                nameText.setTextColor(getResources().getColor(R.color.ebei_blue));
                nameText.setGravity(Gravity.CENTER_HORIZONTAL);
                nameText.setPadding(nameText.getPaddingLeft(), optionMargin, nameText.getPaddingRight(), optionMargin);
            }

            // The tag holds the bound position, and the click handler reads it back; for example,
            // tag 2 selects mList.get(2).
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListMode == ListMode.SINGLE) {
                        mSelectMap.clear();

                        // Clears the map, stores the tapped item as selected, then redraws so only
                        // that row shows the check.
                        int index = Integer.valueOf(v.getTag().toString());
                        mSelectMap.put(getItem(index), true);
                        notifyDataSetChanged();
                    }

                    if (onItemClickListener != null) {
                        // Passes the list view and the position, with id 0 rather than getItemId.
                        onItemClickListener.onItemClick(mListView, v, position, 0);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Copies settings and button and item listeners into a new fragment. The dismiss listener and
     * mContext are not copied, so call setDismissClickListener and setActivityContext on the clone
     * if it needs them.
     */
    public CommonAlertDialogFragment getClone() {
        CommonAlertDialogFragment clone = new CommonAlertDialogFragment();
        clone.setTitle(this.title);
        clone.setMessage(this.message);
        clone.setStyle(this.mDialogStyle);
        clone.setMessageGravity(this.messageGravity);
        clone.setSelectValue(this.selectValue);
        clone.setButtonMidText(this.midText);
        clone.setButtonText(this.btnOkText, this.btnCancelText);
        clone.setCancelButtonVisible(this.isCancelButtonVisible);
        clone.setButtonVisible(this.isButtonVisible);
        clone.setCustomView(this.customItemView);
        clone.setListMode(this.mListMode);
        // setList copies elements, so the clone's list is independent of this one.
        clone.setList(this.mList);
        clone.setOkClickListener(this.mOkClickListener);
        clone.setCancelClickListener(this.mCancelClickListener);
        clone.setMidClickListener(this.mMidClickListener);
        clone.setSelectClickListener(this.mSelectClickListener);
        clone.setOnItemClickListener(this.onItemClickListener);
        clone.setCancelable(this.isCancelable());

        return clone;
    }
}
