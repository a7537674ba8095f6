/*
 * Shows a photo loaded from a file path, lets the user draw freehand strokes (red by default) over
 * it, and writes the result back as a JPEG. setBitmapPath decodes the file off the main thread and
 * sizes the view to fit the screen. Touch events record the finger position and invalidate, and
 * onDraw calls HandWriting to paint the segment since the last point into the mutable working
 * bitmap before drawing that bitmap into the view. saveBitmap and getCurrentBitmap scale the
 * working bitmap back to the original picture size.
 */
package com.talvifen.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;

public class HandWrite extends View {

	Paint paint = null;
	private Bitmap originalBitmap = null;
	/**
	 * Working copy that strokes are drawn into; after the first draw it is rebuilt at the view's
	 * size, so touch coordinates map onto its pixels one to one.
	 */
	private Bitmap newBitmap = null;
	private float clickX = 0f;
	private float clickY = 0f;
	/**
	 * -1 marks that no stroke is in progress; HandWriting draws nothing while either start
	 * coordinate holds it.
	 */
	private float startX = -1f;
	private float startY = -1f;
	private boolean isMove = false;
	private int color = Color.RED;
	private float strokeWidth = 4f;
	private String picPath = null;
	private Rect viewRect = null;
	private Rect imageRect = null;
	Paint photoPaint = null;
	/**
	 * Set by the first drawn segment and reset by clear; saveBitmap uses it to decide whether to
	 * write to a new file.
	 */
	private boolean doModified = false;
	private int screenWidth, screenHeight;
	private CommonAlertDialogFragment progressDialog = null;
	private boolean isClear = false;
	private OnModifyListener mModifyListener;

	public HandWrite(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewRect = new Rect();
		photoPaint = new Paint();
		photoPaint.setDither(true);
		photoPaint.setFilterBitmap(true);
		// The context is cast to Activity, so this view must be inflated by an activity; the
		// screen size bounds the fitted view size.
		screenWidth = ViewUtil.getScreenSize((Activity) context).widthPixels;
		screenHeight = ViewUtil.getScreenSize((Activity) context).heightPixels;
	}

	/**
	 * Listener notified when the picture is edited or cleared.
	 */
	public interface OnModifyListener {
		/**
		 * When picture is edit,this method will be invoked.
		 */
		public void onModify();

		/**
		 * When picture has cleared,this method will be invoked.
		 */
		public void onClear();
	}

	/**
	 * Set modify listener.
	 * 
	 * @param l
	 *            A modify listener.
	 */
	public void setOnModifyListener(OnModifyListener l) {
		mModifyListener = l;
	}

	/**
	 * Gets the picture original width.
	 * 
	 * @return the picture original width.
	 */
	public int getPictureWidth() {
		return originalBitmap.getWidth();
	}

	/**
	 * Gets the picture original height.
	 * 
	 * @return the picture original height.
	 */
	public int getPictureHeight() {
		return originalBitmap.getHeight();
	}

	public void setBitmapPath(String path) {
		picPath = path;
		new LoadBitmapTask().execute();
	}

	private class LoadBitmapTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ViewUtil.showProgressDialog(getContext(), -1,
					R.string.ebei_please_wait_for_a_sec);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!StringUtil.isStringNullOrEmpty(picPath)) {
				originalBitmap = BitmapFactory.decodeFile(picPath);
				if (originalBitmap != null) {
					newBitmap = Bitmap.createBitmap(originalBitmap).copy(
							Config.ARGB_8888, true);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ViewUtil.dismissDialog(progressDialog);
			// A null working bitmap means the file was missing or could not be decoded; the
			// hosting activity is closed instead of showing an empty view.
			if (newBitmap != null) {
				int imageWidth = newBitmap.getWidth();
				int imageHeight = newBitmap.getHeight();
				imageRect = new Rect(0, 0, imageWidth, imageHeight);
			} else {
				Log.i("tiger log", "" + picPath);
				Activity context = ((Activity) getContext());
				Toast.makeText(getContext(), R.string.ebei_camera_error_happen,
						Toast.LENGTH_LONG).show();
				context.finish();
				return;
			}
			int imageWidth = originalBitmap.getWidth();
			int imageHeight = originalBitmap.getHeight();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			// Cross-multiplying compares aspect ratios without division: when the screen is
			// relatively wider than the image, height is fitted. For a 1080x1920 screen and a
			// 4000x3000 image, 3,240,000 is not greater than 7,680,000, so width is 1080 and
			// height is 3000*1080/4000 = 810.
			if (screenWidth * imageHeight > screenHeight * imageWidth) {
				params.width = (imageWidth * screenHeight) / imageHeight;
				params.height = screenHeight;
			} else {
				params.width = screenWidth;
				params.height = (imageHeight * screenWidth) / imageWidth;
			}
			// viewRect gets the fitted size now, before the layout pass caused by setLayoutParams
			// sets it again in onLayout.
			viewRect.left = 0;
			viewRect.top = 0;
			viewRect.right = params.width;
			viewRect.bottom = params.height;
			setLayoutParams(params);
			invalidate();
		}

	}

	public void clear() {
		// isClear is set even when nothing was drawn, so the next onDraw still reports onClear.
		isClear = true;
		if (doModified) {
			// Resetting to a full-size copy makes its size differ from the view, so the next
			// onDraw rebuilds it from the original at view size, dropping all strokes.
			newBitmap = Bitmap.createBitmap(originalBitmap).copy(
					Config.ARGB_8888, true);
			int imageWidth = newBitmap.getWidth();
			int imageHeight = newBitmap.getHeight();
			imageRect = new Rect(0, 0, imageWidth, imageHeight);
			invalidate();
			doModified = false;
		}
	}

	public void setstyle(float witdh) {
		strokeWidth = witdh;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// imageRect stays null until loading finishes, so nothing is drawn before then.
		if (imageRect == null) {
			return;
		}
		// The pending segment is painted into the working bitmap first, so it appears in this same
		// frame.
		HandWriting();
		if (originalBitmap == null) {
			return;
		}
		int endWidth = viewRect.width();
		int endHeight = viewRect.height();
		// For performance, do not draw the bitmap when viewtree is not changed.
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		// A size mismatch happens on the first draw after loading and after clear; the rebuilt
		// bitmap is the original scaled to the view, which keeps later strokes in view
		// coordinates.
		if (newBitmap == null || viewRect.height() != imageRect.height()
				|| viewRect.width() != imageRect.width()) {
			newBitmap = Bitmap.createBitmap(endWidth, endHeight,
					Config.ARGB_8888).copy(Config.ARGB_8888, true);
			Canvas bitmapCanvas = new Canvas(newBitmap);
			Rect startRect = new Rect(0, 0, width, height);
			Rect endRect = new Rect(0, 0, endWidth, endHeight);
			bitmapCanvas.drawBitmap(originalBitmap, startRect, endRect, photoPaint);

			imageRect.top = 0;
			imageRect.bottom = imageRect.top + newBitmap.getHeight();
			imageRect.left = 0;
			imageRect.right = imageRect.left + newBitmap.getWidth();
		}
		// paint the picture
		canvas.drawBitmap(newBitmap, imageRect, viewRect, null);

		// onClear fires only after the cleared picture has been drawn.
		if (isClear && mModifyListener != null) {
			mModifyListener.onClear();
			isClear = false;
		}
	}

	public void HandWriting() {

		if (newBitmap == null) {
			return;
		}
		Canvas canvas = new Canvas(newBitmap);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);

		// A line is drawn only during a move and once a start point exists; the end point then
		// becomes the next start, so successive moves join into one stroke.
		if (isMove && -1f != startX && -1f != startY) {
			canvas.drawLine(startX, startY, clickX, clickY, paint);
			if (!doModified) {
				doModified = true;
			}
			// onModify is called for every segment drawn, not only the first.
			if (doModified && mModifyListener != null) {
				mModifyListener.onModify();
			}
		}
		startX = clickX;
		startY = clickY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		clickX = event.getX();
		clickY = event.getY();
		int action = event.getAction();
		switch (action) {
		// Down only records the start point; the invalidate draws nothing because isMove is false.
		case MotionEvent.ACTION_DOWN:
			startX = clickX;
			startY = clickY;
			isMove = false;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// Resetting to -1 keeps the next stroke from being joined to this one.
			isMove = false;
			startX = -1f;
			startY = -1f;
			clickX = -1f;
			clickY = -1f;
			break;
		case MotionEvent.ACTION_MOVE:
			isMove = true;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	public String saveBitmap() {
		if (StringUtil.isStringNullOrEmpty(picPath)) {
			Toast.makeText(getContext(), R.string.ebei_camera_error_happen,
					Toast.LENGTH_LONG).show();
			return null;
		}
		String oldPath = null;
		if (newBitmap == null) {
			newBitmap = Bitmap.createBitmap(originalBitmap).copy(
					Config.ARGB_8888, true);
		}
		// The working bitmap is in view coordinates, so it is scaled back to the original
		// picture's size before saving.
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Rect imageRect = new Rect(0, 0, width, height);
		canvas.drawBitmap(newBitmap, null, imageRect, photoPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		// Here the working bitmap is released, and the original is recycled further below, so
		// setBitmapPath has to run again before the view can show or save a picture.
		if (newBitmap != bmp && !newBitmap.isRecycled()) {
			newBitmap.recycle();
			newBitmap = null;
		}
		// Only an edited picture gets a new timestamped file in the app directory; an unedited one
		// is re-encoded over its own path.
		if (doModified) {
			oldPath = picPath;
			picPath = PublicUtil.getAppFile(getContext()) + "/"
					+ TimeUtil.getCurrentTime("yyyyMMdd_HHmmss")
					+ ".jpg";
		}
		File photo = new File(picPath);
		try {
			if (!photo.exists()) {
				photo.createNewFile();
			}
			FileOutputStream fops = new FileOutputStream(photo);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fops);
			fops.flush();
			fops.close();
			// The old file is deleted only after the new one has been written and closed.
			if (!StringUtil.isStringNullOrEmpty(oldPath)) {
				File oldFile = new File(oldPath);
				if (oldFile.exists()) {
					oldFile.delete();
				}
			}
		} catch (Exception e) {
			// Any failure while creating or writing the file makes the method return null.
			e.printStackTrace();
			return null;
		}
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		if (originalBitmap != null && !originalBitmap.isRecycled()) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
		return picPath;
	}

	/**
	 * Gets current available picture bitmap.
	 * 
	 * @return The available picture bitmap.
	 */
	public Bitmap getCurrentBitmap() {
		if (StringUtil.isStringNullOrEmpty(picPath)) {
			Toast.makeText(getContext(), R.string.ebei_camera_error_happen,
					Toast.LENGTH_LONG).show();
			return null;
		}

		if (newBitmap == null) {
			newBitmap = Bitmap.createBitmap(originalBitmap).copy(
					Config.ARGB_8888, true);
		}
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		// Same scaling as saveBitmap, but both source bitmaps stay alive and the caller owns the
		// returned copy.
		Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Rect imageRect = new Rect(0, 0, width, height);
		canvas.drawBitmap(newBitmap, null, imageRect, photoPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmp;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			viewRect.left = 0;
			viewRect.top = 0;
			// Right and bottom are parent coordinates, so the view size is taken from the differences.
			viewRect.right = right - left;
			viewRect.bottom = bottom - top;
			invalidate();
		}
	}

}
