/*
 * Static helpers for Android UI work: short toasts, dialog fragments shown through a
 * FragmentActivity's support FragmentManager, plain CommonAlertDialog instances, dp/px conversion,
 * text measuring and font shrinking, popups and screen metrics. The fragment show* methods look up
 * the FragmentManager before doing anything else and return null when the Context is not a
 * FragmentActivity, so callers must check the result. The get* builders configure a dialog without
 * showing it, and the show* overloads pass their arguments down to them. The Paint-based fitting
 * loops lower the text size by one unit per pass and leave the given Paint at the size they
 * return.
 */
package com.talvifen.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment.OnBtnClickListener;
import com.talvifen.library.ui.dialog.DialogStyle;

import java.util.Timer;
import java.util.TimerTask;

public class ViewUtil {

	/**
	 * Show Toast
	 * 
	 * @param text
	 */
	public static void toastMsg(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show Toast
	 * 
	 * @param resId
	 */
	public static void toastMsg(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show ToastMsg for duration
	 * 
	 * @param ctx
	 * @param resId
	 * @param duration
	 */
	public static void toastMsg(Context ctx, int resId, long duration) {
		// The first timer calls show() at once and then every 2000 ms, so the short toast keeps
		// reappearing; for a duration of 5000 it shows at 0, 2000 and 4000 ms and is cancelled at
		// 5000.
		final Toast toast = Toast.makeText(ctx, resId, Toast.LENGTH_SHORT);
		final Timer repeatTimer = new Timer();
		repeatTimer.schedule(new TimerTask() {
			public void run() {
				toast.show();
			}
		}, 0, 2000);
		// This one-shot timer ends the loop; without cancelling repeatTimer, show() would go on
		// firing every 2 s.
		new Timer().schedule(new TimerTask() {
			public void run() {
				toast.cancel();
				repeatTimer.cancel();
			}
		}, duration);
	}

	/**
	 * Show ProgressDialog
	 * 
	 * @param context
	 * @return
	 */
	public static CommonAlertDialogFragment showProgressDialog(Context context) {
		// Both strings are empty, so the four-argument version never calls setMessage.
		return showProgressDialog(context, "", "");
	}

	public static CommonAlertDialogFragment showProgressDialog(Context context, int titleId, int msgResId) {
		String title = "", msg = "";
		// Ids of 0 or below count as "none" and leave the string empty instead of calling
		// getString.
		if (titleId > 0) {
			title = context.getString(titleId);
		}
		if (msgResId > 0) {
			msg = context.getString(msgResId);
		}
		return showProgressDialog(context, title, msg);
	}

	public static CommonAlertDialogFragment showProgressDialog(Context context, String title, String msg) {
		return showProgressDialog(context, title, msg, false);
	}

	/**
	 * Show ProgressDialog
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param canBack
	 * @return
	 */
	public static CommonAlertDialogFragment showProgressDialog(Context context, String title, String msg,
			boolean canBack) {
		// A null or non-FragmentActivity context fails instanceof without throwing, so fm stays
		// null and null is returned.
		FragmentManager fm = null;
		if (context instanceof FragmentActivity) {
			fm = ((FragmentActivity) context).getSupportFragmentManager();
		}
		if (fm == null) {
			return null;
		}
		CommonAlertDialogFragment progressDialog = new CommonAlertDialogFragment();
		// This progress dialog is cancelable, unlike the builders below, which set cancelable to
		// false.
		progressDialog.setCancelable(true);
		progressDialog.setStyle(DialogStyle.PROGRESS);
		progressDialog.setTitle(title);
		if (!StringUtil.isStringNullOrEmpty(msg)) {
			progressDialog.setMessage(msg);
		}
		progressDialog.setCancelButtonVisible(false);
		// Keep the returned instance; dismissDialog needs it to close this dialog.
		progressDialog.show(fm, "ProgressDialogFragment");
		return progressDialog;
	}

	public static CommonAlertDialogFragment showCommonDialog(Context context, CommonAlertDialogFragment dialogFragment) {
		return showCommonDialog(context, dialogFragment, "CommonDialogFragment");
	}

	public static CommonAlertDialogFragment showCommonDialog(Context context, CommonAlertDialogFragment dialogFragment,
			String tag) {

		// A null context returns null here, but dialogFragment itself must be non-null.
		if (context == null) {
			return null;
		}
		FragmentManager fm = null;
		if (context instanceof FragmentActivity) {
			fm = ((FragmentActivity) context).getSupportFragmentManager();
		}
		if (fm == null) {
			return null;
		}

		dialogFragment.setActivityContext(context);
		dialogFragment.show(fm, tag);
		return dialogFragment;
	}

	public static void dismissDialog(CommonAlertDialogFragment dialogFragment) {
		if (dialogFragment != null) {
			// dismissAllowingStateLoss still dismisses after the activity has saved its state,
			// where a plain dismiss would throw.
			dialogFragment.dismissAllowingStateLoss();
		}
	}

	public static CommonAlertDialogFragment showAlertDialog(Context context, String title, String msg,
			String okMsg, OnBtnClickListener okListener) {
		FragmentManager fm = null;
		if (context instanceof FragmentActivity) {
			fm = ((FragmentActivity) context).getSupportFragmentManager();
		}
		if (fm == null) {
			return null;
		}

		// This passes no cancel listener and empty cancel text, then hides the cancel button, so
		// only OK remains.
		CommonAlertDialogFragment alertDialog = getAlertDialog(context, title, msg, okListener, null, okMsg, "");
		alertDialog.setCancelButtonVisible(false);
		alertDialog.show(fm, "CommonAlertDialogFragment");
		return alertDialog;
	}

	public static CommonAlertDialogFragment showAlertDialog(Context context, String title, String msg,
			OnBtnClickListener okListener, OnBtnClickListener cancelListener, String okMsg, String cancelMsg) {

		FragmentManager fm = null;
		if (context instanceof FragmentActivity) {
			fm = ((FragmentActivity) context).getSupportFragmentManager();
		}
		if (fm == null) {
			return null;
		}

		CommonAlertDialogFragment alertDialog = getAlertDialog(context, title, msg, okListener, cancelListener,
				okMsg, cancelMsg);
		alertDialog.show(fm, "CommonAlertDialogFragment");
		return alertDialog;
	}

	/**
	 * Builds without showing and makes the dialog non-cancelable, so only its buttons close it.
	 * Listeners are set even when null.
	 */
	public static CommonAlertDialogFragment getAlertDialog(Context context, String title, String msg,
			OnBtnClickListener okListener, OnBtnClickListener cancelListener, String okMsg, String cancelMsg) {

		CommonAlertDialogFragment alertDialog = new CommonAlertDialogFragment();
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		if (!StringUtil.isStringNullOrEmpty(msg)) {
			alertDialog.setMessage(msg);
		}
		// setButtonText runs if either text is non-empty. For example, "OK" with "" passes the
		// empty cancel text through as it is; two empty or null texts skip the call.
		if (!StringUtil.isStringNullOrEmpty(okMsg) || !StringUtil.isStringNullOrEmpty(cancelMsg)) {
			alertDialog.setButtonText(okMsg, cancelMsg);
		}
		alertDialog.setOkClickListener(okListener);
		alertDialog.setCancelClickListener(cancelListener);

		return alertDialog;
	}

	public static CommonAlertDialogFragment showAlertDialog(Context context, String title, String msg,
			OnBtnClickListener okListener, OnBtnClickListener cancelListener) {
		// Null button texts mean setButtonText is never called.
		return showAlertDialog(context, title, msg, okListener, cancelListener, null, null);
	}

	public static CommonAlertDialogFragment showAlertDialog(Context ctx, int titleId, int msgResId,
			OnBtnClickListener okListener, OnBtnClickListener cancelListener) {
		// getString throws Resources.NotFoundException for an unknown id, unlike the progress
		// overload, which skips ids of 0 or below.
		return showAlertDialog(ctx, ctx.getString(titleId), ctx.getString(msgResId), okListener, cancelListener);
	}

	public static CommonAlertDialogFragment getSelectDialog(Context ctx, String title,
			final OnBtnClickListener selectlistener, OnBtnClickListener okListener, OnBtnClickListener cancalListener) {

		// Reuses the alert builder with an empty message, so setMessage is skipped, then switches
		// the style to SELECT.
		CommonAlertDialogFragment selectDialog = getAlertDialog(ctx, title, "", okListener, cancalListener, null, null);
		selectDialog.setStyle(DialogStyle.SELECT);
		selectDialog.setSelectClickListener(selectlistener);
		return selectDialog;
	}

	/**
	 * Show SelectDialog
	 * 
	 * @param context
	 * @param title
	 * @param selectlistener
	 * @param okListener
	 * @param cancalListener
	 */
	public static CommonAlertDialogFragment showSelectDialog(Context context, String title,
			final OnBtnClickListener selectlistener, OnBtnClickListener okListener, OnBtnClickListener cancalListener) {

		FragmentManager fm = null;
		if (context instanceof FragmentActivity) {
			fm = ((FragmentActivity) context).getSupportFragmentManager();
		}
		if (fm == null) {
			return null;
		}

		CommonAlertDialogFragment selectDialog = getSelectDialog(context, title, selectlistener, okListener,
				cancalListener);
		selectDialog.show(fm, "CommonSelectDialogFragment");
		return selectDialog;
	}

	/**
	 * Get CommonAlertDialog
	 * 
	 * @param ctx
	 * @param title
	 * @param msg
	 * @param okListener
	 * @param cancalListener
	 * @return
	 */
	public static CommonAlertDialog getCommonAlertDialog(Context ctx, String title, String msg,
			CommonAlertDialog.OnBtnClickListener okListener, CommonAlertDialog.OnBtnClickListener cancalListener,
			String okMsg, String cancelMsg) {

		// Same rules as getAlertDialog, but for the plain dialog class and its own listener type.
		CommonAlertDialog alertDialog = new CommonAlertDialog(ctx);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		if (!StringUtil.isStringNullOrEmpty(msg)) {
			alertDialog.setMessage(msg);
		}
		if (!StringUtil.isStringNullOrEmpty(okMsg) || !StringUtil.isStringNullOrEmpty(cancelMsg)) {
			alertDialog.setButtonText(okMsg, cancelMsg);
		}
		alertDialog.setOkClickListener(okListener);
		alertDialog.setCancelClickListener(cancalListener);

		return alertDialog;
	}

	public static void showAlertDialog(CommonAlertDialog alertDialog) {
		alertDialog.initData();
		alertDialog.show();
	}

	public static void dismissDialog(CommonAlertDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * px = (dp * scale + 0.5f)
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
		// density 1.5 is 15.5, then 15; 3 dp gives 4.5 + 0.5 = 5. For negative input the cast
		// truncates toward zero instead.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * dp = (px / scale + 0.5f)
	 */
	public static int px2dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// For example, 45 px at density 3 is 15.0 + 0.5, which truncates to 15.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据Activity取得屏幕长度和宽度
	 */
	public static DisplayMetrics getScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * 获得在包围盒内部居中绘制文本的开始位置(这里是基于x,y坐标)
	 * 
	 * @param boundsRect
	 *            包围盒
	 * @param paint
	 *            画笔
	 * @param text
	 *            要绘制的文本
	 * @return
	 */
	public static Point getCenterTextPonit(RectF boundsRect, Paint paint, String text) {
		Point startPoint = new Point();
		// The cast binds before >>, so each term is truncated and then halved: left 10, width 100
		// and text width 40 give 10 + 50 − 20 = 40.
		startPoint.x = ((int) boundsRect.left) + ((int) boundsRect.width() >> 1) - ((int) paint.measureText(text) >> 1);

		// ascent is negative, so this gives bottom − descent. With bottom 100, height 40, ascent
		// −12 and descent 4 (text height 16), it is 96; subtracting 20 − 8 gives 84, and +1 gives
		// a baseline of 85.
		startPoint.y = (int) boundsRect.bottom + (int) (-paint.ascent()) - (int) getTextHeight(paint);
		startPoint.y -= ((int) boundsRect.height() >> 1) - ((int) getTextHeight(paint) >> 1);
		startPoint.y += 1;

		return startPoint;
	}

	/**
	 * Measure the size of text
	 * 
	 * @param fontSize
	 * @param text
	 * @return
	 */
	public static DisplayMetrics getTextSize(int fontSize, String text) {
		DisplayMetrics dm = new DisplayMetrics();
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		// DisplayMetrics only carries a width and height here. fontSize is in pixels, as
		// Paint.setTextSize expects, and both results are truncated.
		dm.widthPixels = (int) paint.measureText(text);
		Paint.FontMetrics fm = paint.getFontMetrics();
		dm.heightPixels = (int) (fm.descent - fm.ascent);
		return dm;
	}

	/**
	 * Show PopupWindow
	 * 
	 * @param popupView 弹出时的内容
	 * @param parentView 在parent中显示
	 * @param width
	 * @param height
	 * @param gravity  内容的位置
	 * @param x
	 * @param y
	 * @return
	 */
	public static PopupWindow showPopupWindow(View popupView, View parentView, int width, int height, int gravity,
			int x, int y) {
		// width and height go straight to PopupWindow, so layout constants such as WRAP_CONTENT
		// are accepted.
		PopupWindow popupWindow = new PopupWindow(popupView, width, height);

		// 设置PopupWindow外部区域是否可触摸
		popupWindow.setOutsideTouchable(true);

		// 设置允许在外点击消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());//背景图片  
		// 使其聚集
		popupWindow.setFocusable(true);

		popupWindow.showAtLocation(parentView, gravity, x, y);// 设置layout在PopupWindow中显示的位置

		return popupWindow;
	}

	public static float getTextWidth(Paint paint, String str) {
		return paint.measureText(str);
	}

	public static float getTextHeight(Paint paint) {
		// ascent is negative, so this sums both magnitudes. It depends on the Paint's current
		// size, which is why the fitting loops measure again after each setTextSize.
		return -paint.ascent() + paint.descent();
	}

	/**
	 * 估算显示指定文本宽度时画笔的最佳字体大小
	 * 
	 * @param paint
	 *            画笔
	 * @param clipWidth
	 *            指定字符串显示的最大宽度
	 * @param text
	 *            指定的字符串
	 * @return 画笔的字体大小
	 */
	public static float getTextSizeWithWidth(Paint paint, int clipWidth, String text) {
		// Empty text measures 0 and leaves the size unchanged. Text that still overflows is shrunk
		// until it fits or reaches 0, and the Paint stays at that size.
		float paintSize = paint.getTextSize();// 获得当前画笔的字体大小
		boolean flag;// 判断textSize是否是合适大小
		// This mutates the passed paint, shrinking it 1 unit per pass until the text fits; the
		// loop stops at size zero.
		do {
			// 如果当前的字体的宽超出指定的clipWidth,那么减少字体
			flag = getTextWidth(paint, text) > clipWidth;
			if (flag) {
				// The clamp turns a fractional size such as 0.5 into 0, not −0.5; the paintSize >
				// 0 test then ends the loop.
				paintSize = Math.max(paintSize - 1f, 0f);// 字体减少1
				paint.setTextSize(paintSize);// 重新设置字体大小
			}
		} while (flag && paintSize > 0);
		return paintSize;
	}

	/**
	 * 估算显示指定文本高度时画笔的最佳字体大小
	 * 
	 * @param paint
	 *            画笔
	 * @param clipHeight
	 *            指定字符串显示的最大高度
	 * @return 画笔的字体大小
	 */
	public static float getTextSizeWithHeight(Paint paint, int clipHeight) {
		// A clipHeight below the text height at every positive size drives the result down to 0.
		float paintSize = paint.getTextSize();// 获得当前画笔的字体大小
		boolean flag;// 判断textSize是否是合适大小
		do {
			// Height is ascent plus descent; the loop stops at size zero.
			flag = getTextHeight(paint) > clipHeight;
			if (flag) {
				paintSize = Math.max(paintSize - 1f, 0f);// 字体减少1
				paint.setTextSize(paintSize);
			}
		} while (flag && paintSize > 0);
		return paintSize;
	}

	/**
	 * 设置TextView中的字体大小,使之适应TextView包围盒的大小
	 * 
	 * @param tv
	 *            要设置的TextView
	 * @param clipWidth
	 *            TextView的宽度(已确定)
	 * @param clipHeight
	 *            TextView的高度(已确定)
	 */
	public static void setTextFitView(TextView tv, int clipWidth, int clipHeight) {
		// 以指定的clipWidth和clipHeight来设置临时的TextView
		TextView textView = new TextView(tv.getContext());
		// Only the text and the fixed width are copied to the scratch view, so it is measured with
		// its own default typeface and padding.
		textView.setText(tv.getText().toString());
		textView.setWidth(clipWidth);
		// getTextSize returns pixels, matching COMPLEX_UNIT_PX below, so no unit conversion takes
		// place.
		float paintSize = tv.getTextSize();// 获得TextView的字体大小
		boolean flag;
		do {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paintSize);
			// 必须在使用getHeight()之前使用measure()
			textView.measure(0, 0);
			flag = textView.getMeasuredHeight() > clipHeight;// 计算TextView高度
			if (flag) {
				paintSize = Math.max(paintSize - 1f, 0f);
			}
		} while (flag && paintSize > 0);
		// Only the real view gets the result, in pixels; the scratch view is dropped.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, paintSize);
	}

	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		// An unknown name makes getIdentifier return 0, and getDimensionPixelSize then throws
		// Resources.NotFoundException.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}

}
