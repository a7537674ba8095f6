/*
 * Builds a bottom sheet dialog with tappable text rows above a cancel row. builder() must run
 * first: it inflates the layout, creates the Dialog pinned to the bottom at full screen width, and
 * fills the fields that the other methods use. addSheetItem only records items. show() turns them
 * into 45 dp rows, picks each row's rounded background from its position, then shows the dialog.
 * Tapping a row calls its listener with its 1-based position and dismisses the dialog.
 */
package com.talvifen.library.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 仿 iOS 底部选项弹窗：new ActionSheetDialog(ctx).builder().addSheetItem(...).show()
 */
public class ActionSheetDialog {

    public enum SheetItemColor {
        Blue("#037BFF"), Red("#FD4A2E");

        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }

    public interface OnSheetItemClickListener {
        /** which 从 1 开始 */
        void onClick(int which);
    }

    /**
     * With this many items or more, the scroll area is capped at half the screen height.
     */
    private static final int MAX_VISIBLE_ITEMS = 7;

    private final Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_cancel;
    private LinearLayout lLayout_content;
    private ScrollView sLayout_content;
    private boolean showTitle = false;
    private final List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.ebei_toast_view_actionsheet, null);
        // A minimum width equal to the screen width makes the sheet span the screen.
        view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
        sLayout_content = (ScrollView) view.findViewById(R.id.sLayout_content);
        lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context, R.style.EbeiActionSheetDialogStyle);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        // Bottom-left gravity with x and y set to 0 puts the sheet flush against the lower edge.
        dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        // showTitle changes the row backgrounds chosen in show(), so the title must be set before
        // show().
        showTitle = true;
        txt_title.setVisibility(View.VISIBLE);
        txt_title.setText(title);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * @param color null 时为蓝色
     */
    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
        // Items are kept in call order, and that order gives the numbers passed to the listeners.
        sheetItemList.add(new SheetItem(strItem, color, listener));
        return this;
    }

    private void setSheetItems() {
        int size = sheetItemList.size();
        if (size == 0) {
            return;
        }
        // 选项太多时限制高度，可以滚动
        if (size >= MAX_VISIBLE_ITEMS) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sLayout_content.getLayoutParams();
            params.height = context.getResources().getDisplayMetrics().heightPixels / 2;
            sLayout_content.setLayoutParams(params);
        }
        // Clearing first means a second show() rebuilds the rows instead of adding duplicates.
        lLayout_content.removeAllViews();
        int height = ViewUtil.dp2px(context, 45);
        // i runs from 1 so listeners get 1-based positions, and item i sits at list index i - 1.
        for (int i = 1; i <= size; i++) {
            final int index = i;
            SheetItem sheetItem = sheetItemList.get(i - 1);
            final OnSheetItemClickListener listener = sheetItem.itemClickListener;

            TextView textView = new TextView(context);
            textView.setText(StringUtil.getDefaultString(sheetItem.name));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(getItemBackground(i, size));
            SheetItemColor color = sheetItem.color == null ? SheetItemColor.Blue : sheetItem.color;
            textView.setTextColor(Color.parseColor(color.getColor()));
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(index);
                    }
                    // Dismisses after the listener runs, whether or not a listener was given.
                    dialog.dismiss();
                }
            });
            lLayout_content.addView(textView);
        }
    }

    /** 按位置选圆角：单个、顶部、中间、底部（有标题时标题占了顶部） */
    private int getItemBackground(int i, int size) {
        // With 3 items and no title the rows get top, middle and bottom. With a title they get
        // middle, middle and bottom, since the title takes the top corners. A lone item is
        // bottom-shaped under a title and fully rounded without one.
        if (size == 1) {
            return showTitle ? R.drawable.ebei_actionsheet_bottom_selector : R.drawable.ebei_actionsheet_single_selector;
        }
        if (i == size) {
            return R.drawable.ebei_actionsheet_bottom_selector;
        }
        if (i == 1 && !showTitle) {
            return R.drawable.ebei_actionsheet_top_selector;
        }
        return R.drawable.ebei_actionsheet_middle_selector;
    }

    public void show() {
        setSheetItems();
        // Rows are built here rather than in addSheetItem, so every item added before this call
        // appears.
        dialog.show();
    }

    private static class SheetItem {
        final String name;
        final OnSheetItemClickListener itemClickListener;
        final SheetItemColor color;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
            this.name = name;
            this.color = color;
            this.itemClickListener = itemClickListener;
        }
    }
}
