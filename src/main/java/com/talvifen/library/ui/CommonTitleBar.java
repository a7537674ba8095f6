/*
 * Builds a title bar by inflating a layout with a back button, a left image, a title and a right
 * container, then adding it as a single child at a fixed height. XML attributes are read into
 * fields before initView, which uses them to decide what the left side shows and to seed
 * rightItems. rightItems is the model for the right container: initRightView rebuilds the child
 * views from it in reverse, so child k belongs to item size-1-k, a mapping setBtnRightImage and
 * setBtnRightText depend on to find an existing view. The white theme is applied at the end of
 * every construction.
 */
package com.talvifen.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 顶栏控件
 *
 */
public class CommonTitleBar extends LinearLayout {

	/**
	 * The inflated layout; the theme's background color is set on it rather than on this view.
	 */
	View rootView;

	Button btnBack;
	ImageView btnLeft;
	LinearLayout mRightView;
	TextView tvTitle;
	/**
	 * With the one-argument constructor no attributes are read, so showLeft stays false and the
	 * back button starts invisible.
	 */
	private boolean showLeft,showRight,showLeftTextOnly,showLeftImgOnly, isWhiteTheme;
	private Drawable imgLeft,imgRight;
	private Context mContext;
	private String titleText,leftText,rightText;
	/**
	 * Must stay in step with mRightView's children, in reverse order, or the index lookups in the
	 * right-button setters return the wrong view.
	 */
	private List<TitleItem> rightItems = new ArrayList<TitleItem>();
	public CommonTitleBar(Context context) {
		super(context);
		mContext = context;
		initView(context);
	}

	public CommonTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setCustomAttributes(attrs);
		initView(context);
	}

	public CommonTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setCustomAttributes(attrs);
		initView(context);
	}

	/**
	 * Default action of the back button; it casts the context to Activity and finishes it.
	 */
	public void onBackClick(View view) {
		((Activity) mContext).finish();
	}

	public void setBtnBackVisible(boolean isVisible) {
		btnBack.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	public void onBackClickListener(View.OnClickListener clickListener) {
		// Replaces the default listener that finishes the Activity.
		btnBack.setOnClickListener(clickListener);
	}

	public void setTitle(String title) {
		// A null or empty title keeps the current text, but any title image is still removed.
		if (!StringUtil.isStringNullOrEmpty(title)) {
			tvTitle.setText(title);
		}
		tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
	}
	
	public String getTitle(){
		// Returns the shown text trimmed, so surrounding spaces are dropped.
		return tvTitle.getText().toString().trim();
	}

	public void setTitleNull() {
		tvTitle.setText("");
		tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
	}

	public void setTitleImg(Drawable drawable) {
		// The text is cleared so only the drawable shows, placed at the start of the title.
		tvTitle.setText("");
		tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
	}

	public void setBtnLeftImage(int id) {
		btnBack.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(id),null, null, null);
	}

	/**
	 * 设置右边按钮图片
	 *
	 * @param id
	 * @param onClickListener
	 */
	public void setBtnRightImage(int id, View.OnClickListener onClickListener) {
		ImageView imgRightView =null;
		if(rightItems.size() >0){
			// Walks rightItems from the end to find the most recently added IMAGE item. For items
			// [TEXT, IMAGE], the loop hits i = 1 and reads child 2 - 1 - 1 = 0, which is that
			// image's view because the container was filled in reverse.
			for (int i = rightItems.size() - 1 ; i > -1; i--) {
				TitleItem item = rightItems.get(i);
				TitleItem.TitleType titleType = item.getTitleType();
				if(titleType == TitleItem.TitleType.IMAGE){
					imgRightView = (ImageView)mRightView.getChildAt(rightItems.size() - 1 - i);
					break;
				}
			}
		}
		if(imgRightView != null){
			// Only the view is changed; the TitleItem keeps its earlier resource and listener, and
			// a later rebuild from rightItems shows those.
			imgRightView.setImageResource(id);
			imgRightView.setOnClickListener(onClickListener);
		}else{
			TitleItem item =new TitleItem();
			item.setTitleType(TitleItem.TitleType.IMAGE);
			item.setResId(id);
			item.setClickListener(onClickListener);
			rightItems.add(item);
			// Rebuilds the whole container, so every right view is created afresh from rightItems.
			initRightView(rightItems);
		}
	}

	/**
	 * 设置右边按钮文字
	 * 
	 * @param text
	 * @param onClickListener
	 */
	public void setBtnRightText(String text,View.OnClickListener onClickListener) {
		TextView textView =null;
		if(rightItems.size() >0){
			for (int i = rightItems.size() - 1 ; i > -1; i--) {
				TitleItem item = rightItems.get(i);
				TitleItem.TitleType titleType = item.getTitleType();
				if(titleType == TitleItem.TitleType.TEXT){
					// Same reverse-index mapping as in setBtnRightImage, here for the last TEXT
					// item.
					textView = (TextView)mRightView.getChildAt(rightItems.size() - 1 - i);
					break;
				}
			}
		}
		if(textView != null){
			textView.setText(text);
			textView.setOnClickListener(onClickListener);
		}else{
			TitleItem item =new TitleItem();
			item.setTitleType(TitleItem.TitleType.TEXT);
			item.setName(text);
			item.setClickListener(onClickListener);
			rightItems.add(item);
			initRightView(rightItems);
		}
	}

	/**
	 * 清除 TitleBar 右边按钮
	 */
	public void cleanNavigationRightButton() {
		// Clearing both the model and the views keeps the index mapping between them valid.
		rightItems.clear();
		mRightView.removeAllViews();
	}

	/**
	 * 白色主题色设置
	 * 
	 * @param backgroundColor
	 */
	public void setWhiteTheme(int backgroundColor) {
		// Setting the flag affects only right text views built later; ones already in the
		// container keep their color.
		isWhiteTheme = true;
		btnBack.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.ebei_btn_back_white),null, null, null);
		btnBack.setTextColor(getResources().getColor(R.color.ebei_white));
		tvTitle.setTextColor(getResources().getColor(R.color.ebei_white));
		rootView.setBackgroundColor(backgroundColor);
	}

	/**
	 * 设置View初始化属性
	 * 
	 * @param attrs
	 */
	private void setCustomAttributes(AttributeSet attrs) {
		TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.EbeiTopbar);
		titleText = ta.getString(R.styleable.EbeiTopbar_titleText);
		String leftStr = ta.getString(R.styleable.EbeiTopbar_leftText);
		// leftText is set only when the attribute is non-empty, so it otherwise stays null and the
		// left side falls back to imgLeft or to the bare back button.
		if (!StringUtil.isStringNullOrEmpty(leftStr)) {
			leftText = leftStr;
		}
		rightText = ta.getString(R.styleable.EbeiTopbar_rightText);
		imgLeft = ta.getDrawable(R.styleable.EbeiTopbar_leftImg);
		imgRight = ta.getDrawable(R.styleable.EbeiTopbar_rightImg);
		showLeft = ta.getBoolean(R.styleable.EbeiTopbar_leftVisible, true);
		// Defaults: left side visible, right side hidden, and both only-flags off.
		showRight = ta.getBoolean(R.styleable.EbeiTopbar_rightVisible, false);
		showLeftTextOnly = ta.getBoolean(R.styleable.EbeiTopbar_leftTextOnly, false);
		showLeftImgOnly = ta.getBoolean(R.styleable.EbeiTopbar_leftImgOnly, false);
	}

	/**
	 * 初始化View
	 *
	 * @param context
	 */
	private void initView(Context context) {
		// Inflated without a parent; its size comes from the explicit layout params given to
		// addView below.
		rootView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_common_title_bar, null);
		btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick(v);
			}
		});
		btnLeft = (ImageView) rootView.findViewById(R.id.btnLeft);
		tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
		mRightView = (LinearLayout) rootView.findViewById(R.id.right_layout);
		setLongClickable(true);
		// The bar's height comes from a dimension resource, not from the inflated layout.
		int height = (int) getResources().getDimension(R.dimen.ebei_title_bar_image_size);
		addView(rootView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height));
		if (!StringUtil.isStringNullOrEmpty(titleText)) {
			tvTitle.setText(titleText);
		}

		// Left side precedence: leftText, then imgLeft, then the back button alone. The only-flags
		// then override visibility, and leftImgOnly wins over leftTextOnly when both are set.
		if (showLeft) {
			if (!StringUtil.isStringNullOrEmpty(leftText)) {
				btnBack.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.ebei_btn_back),null, null, null);
				btnBack.setText(leftText);
				btnBack.setVisibility(View.VISIBLE);
				btnLeft.setVisibility(View.GONE);
			}else if(imgLeft!=null){
				btnLeft.setImageDrawable(imgLeft);
				btnLeft.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.VISIBLE);
			}else{
				btnLeft.setVisibility(View.GONE);
				btnBack.setVisibility(View.VISIBLE);
			}
			if (showLeftImgOnly) {
				btnBack.setVisibility(View.GONE);
				btnLeft.setVisibility(View.VISIBLE);
			}else if (showLeftTextOnly) {
				btnBack.setVisibility(View.VISIBLE);
				btnLeft.setVisibility(View.GONE);
			}
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			btnBack.setVisibility(View.INVISIBLE);
			btnLeft.setVisibility(View.GONE);
		}
		
		if(showRight){
			// Only one right item is seeded from XML, with rightText taking precedence over
			// imgRight, and it has no click listener.
			if (!StringUtil.isStringNullOrEmpty(rightText)) {
				TitleItem item =new TitleItem();
				item.setTitleType(TitleItem.TitleType.TEXT);
				item.setName(rightText);
				rightItems.add(item);
			} else if(imgRight != null){
				TitleItem item =new TitleItem();
				item.setTitleType(TitleItem.TitleType.IMAGE);
				item.setDrawable(imgRight);
				rightItems.add(item);
			}
			// Runs before setWhiteTheme below, so a right text from XML is built while
			// isWhiteTheme is still false.
			initRightView(rightItems);
		}
		setWhiteTheme(getResources().getColor(R.color.ebei_common_mainui));
	}
	
	public void initRightView(List<TitleItem> items){
		initRightView(items,true);
	}
	
	public void  initRightView(List<TitleItem> items,boolean isNeedCleanView){
		if(isNeedCleanView){
			// The one-argument overload always clears, so views are not duplicated when rebuilding
			// from the full list.
			mRightView.removeAllViews();
		}
		int dp10 = ViewUtil.dp2px(mContext, 10);
		// Iterates from the last item down, so the newest item becomes the first child. Child k
		// therefore holds item size-1-k.
		for (int i = items.size() - 1; i > -1; i--) {
			TitleItem item = items.get(i);
			TitleItem.TitleType titleType = item.getTitleType();
			switch (titleType){
				case TEXT:
					TextView textView = new TextView(mContext);
					textView.setGravity(Gravity.CENTER);
					if (!StringUtil.isStringNullOrEmpty(item.getName())) {
						textView.setText(item.getName());
					} else if(item.getResId()>0){
						textView.setText(item.getResId());
					}
					textView.setTextColor(getResources().getColor(R.color.ebei_text_common_dark));
					if(isWhiteTheme){
						textView.setTextColor(getResources().getColor(R.color.ebei_white));
					}
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ebei_common_text_size));
					if (item.getClickListener()!=null) {
						textView.setOnClickListener(item.getClickListener());
					}
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					// Every view except the first child gets a 10dp left margin, spacing the items
					// apart.
					if (i < items.size() - 1) {
						params.leftMargin = ViewUtil.dp2px(mContext, 10);
					}
					textView.setLayoutParams(params);
					mRightView.addView(textView);
					break;
				case IMAGE:
					ImageView mRightImg = new ImageView(mContext);
					if(item.getDrawable() != null){
						mRightImg.setImageDrawable(item.getDrawable());
					}else if(item.getResId()>0){
						mRightImg.setImageResource(item.getResId());
					}
					if (item.getClickListener()!=null) {
						mRightImg.setOnClickListener(item.getClickListener());
					}
					LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					if (i < items.size() - 1) {
						rightParams.leftMargin = dp10;
					}
					// The 10dp top and bottom padding shrinks the image inside the full-height
					// slot.
					mRightImg.setPadding(0, dp10, 0, dp10);
					mRightImg.setLayoutParams(rightParams);
					mRightView.addView(mRightImg);
					break;
				default:
					break;
			}
		}

	}
}
