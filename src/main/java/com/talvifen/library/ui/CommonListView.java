/*
 * Stacks CommonItemView rows vertically and sets each row's header, divider and footer parts so
 * that rows sharing a group id read as one block. Rows arrive either through setData, which
 * appends them as children, or through updateView, which re-reads the visible CommonItemView
 * children at construction and whenever this view's bounds change. Grouping only compares
 * neighbouring rows, with ids passed through StringUtil.getDefaultString first.
 */
package com.talvifen.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talvifen.library.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表样式
 */
public class CommonListView extends LinearLayout {

	/**
	 * When false, the first row's header is set with (false, true) and the last row's footer is
	 * switched off, so the list has no outer edges.
	 */
	private boolean isShowStartAndEndDivider = true;

	public CommonListView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	public CommonListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CommonListView(Context context) {
		super(context);
		 initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		// updateView returns without doing anything while there are no visible CommonItemView
		// children.
		updateView();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Rows are recomputed only when the bounds changed, not on every layout pass.
		if(changed){
			updateView();
		}
	}
	
	public void setData(List<CommonItemView> itemViews) {
		// Passes true so every given view is appended with addView, which throws if a view already
		// has a parent.
		initData(itemViews,true);
	}
	
	/**
	 * 子view gone的，则不会显示
	 */
	public void updateView(){
		List<CommonItemView> itemViews = new ArrayList<CommonItemView>();
		for(int i = 0; i < getChildCount(); i++){
			View view = getChildAt(i);
			// GONE and INVISIBLE children, and children of other types, are left out of the
			// grouping entirely.
			if(view.getVisibility() == View.VISIBLE && view instanceof CommonItemView){
				itemViews.add((CommonItemView) view);
			}
		}
		if(itemViews.size() > 0){
			initData(itemViews,false);
		}
	}
	
	private void initData(List<CommonItemView> itemViews,boolean isNeedAddView) {
		String lastGroupId = "";
		for (int i = 0; i < itemViews.size(); i++) {
			CommonItemView itemView = itemViews.get(i);
			String currentGroupId = StringUtil.getDefaultString(itemView
					.getGroupId());
			if (i == 0) {
				if (isShowStartAndEndDivider) {
					itemView.setIsHeaderViewVisible(true, true);
				} else {
					itemView.setIsHeaderViewVisible(false, true);
				}
			} else if (!lastGroupId.equals(currentGroupId)) {
				itemView.setIsHeaderViewVisible(true, false);
			} else {
				itemView.setIsHeaderViewVisible(false, true);
			}

			// A divider is shown only when the next row shares this row's group. For ids A, A, B,
			// row 0 gets a divider, row 1 does not and shows its footer, and row 2 is last and
			// shows its footer.
			boolean showDivider = (i + 1 < itemViews.size())
					&& currentGroupId.equals(StringUtil
							.getDefaultString(itemViews.get(i + 1)
									.getGroupId()));
			itemView.setIsDividerViewVisible(showDivider);

			if (!showDivider) {
				itemView.setIsFooterViewVisible(true, false);
				// For the last row this overrides the footer just switched on, when outer edges
				// are off.
				if (i == itemViews.size() - 1 && !isShowStartAndEndDivider) {
					itemView.setIsFooterViewVisible(false, false);
				}
			}
			
			if(isNeedAddView){
				addView(itemView);
			}

			lastGroupId = currentGroupId;
		}
	}

	public void setIsShowStartAndEndDivider(boolean isShowStartAndEndDivider) {

		// Only stored here; it affects the next setData or updateView pass, not rows already laid
		// out.
		this.isShowStartAndEndDivider = isShowStartAndEndDivider;
	}

}
