package com.talvifen.library.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for converting between bitmaps, drawables, byte arrays and streams, and for scaling and
 * recompressing images as JPEG.
 */
public class ImageUtil {

	/** 最合适宽度 800 */
	public static final int IMAGE_WIDTH_MAX = 800;
	/** 最合适长度 800 */
	public static final int IMAGE_HEIGHT_MAX = 800;

	/**
	 * byte[] 转BitMap
	 * 
	 * @param byteBM
	 *            图片byte数组
	 * @return Bitmap
	 */
	public static Bitmap convertBytesToBimap(byte[] byteBM) {
		Bitmap bm = null;
		// An empty array gives null; decoding may also give null for bytes that are not an image.
		if (byteBM.length != 0) {
			bm = BitmapFactory.decodeByteArray(byteBM, 0, byteBM.length);
		}
		return bm;
	}

	/**
	 * bitmap 转 Drawable
	 * 
	 * @param context
	 * @param bitmap
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Drawable convertBitmapToDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Drawable 转 InputStrem
	 * 
	 * @param drawable
	 * @return
	 */
	public static InputStream convertDrawableToInputStream(Drawable drawable) {
		Bitmap bm = convertDrawableToBitmap(drawable);
		return convertBitmapToInputStream(bm);
	}

	/**
	 * drawable 转 bitmap
	 * 
	 * @param drawable
	 * @return
	 */
	public static Bitmap convertDrawableToBitmap(Drawable drawable) {
		// Only works for BitmapDrawable; any other Drawable type throws ClassCastException.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/**
	 * bitmap 转 InputStrem
	 * 
	 * @param bitmap
	 * @return
	 */
	public static InputStream convertBitmapToInputStream(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Always re-encodes as JPEG at quality 100, so alpha is not kept.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * 计算bitmap样本大小
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 目标尺寸的宽和高
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;

		// 如果两个期望尺寸都不大于 0 则不计算压缩比
		if (reqWidth <= 0 && reqHeight <= 0) {
			return 1;
		}

		if (reqWidth <= 0) {
			inSampleSize = (int) Math.ceil((float) height / reqHeight);
		} else {
			if (reqHeight <= 0) {
				inSampleSize = (int) Math.ceil((float) width / reqWidth);
			} else {
				// With both limits set, the larger truncated ratio wins: 3000x2000 against 800x800
				// gives ratios 3 and 2, so the sample size is 3.
				if (width > reqWidth || height > reqHeight) {
					int heightRatio = height / reqHeight;
					int widthRatio = width / reqWidth;
					if (widthRatio > 1 || heightRatio > 1) {
						if (widthRatio > heightRatio) {
							inSampleSize = (int) (Math.ceil(widthRatio));
						} else {
							inSampleSize = (int) (Math.ceil(heightRatio));
						}
					}
				}
			}
		}
		return inSampleSize;
	}

	/**
	 * 计算缩放比率
	 * 
	 * @param bitmap
	 * @param w
	 * @param h
	 * @return
	 */
	public static float calculateScaleSize(Bitmap bitmap, float w, float h) {
		// 目标尺寸的宽和高
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		// 如果任意一个期望尺寸为 0 则不计算压缩比
		if (w <= 0 || h <= 0 || width <= 0 || height <= 0) {
			return 1;
		}
		float sWid = w / width;
		float sHeight = h / height;
		// Returns the smaller factor so the whole bitmap fits in w by h: 1000x500 into 400x400
		// gives 0.4.
		return sWid > sHeight ? sHeight : sWid;
	}

	public static void releaseBitmap(Bitmap bitmap) {
		if (null != bitmap) {
			bitmap.recycle();
		}
		// Requests a collection after recycling; the bitmap must not be used after this call.
		System.gc();
	}

	/**
	 * 压缩图片
	 * 
	 * @param srcPath
	 * @param destpath
	 * @param MAX_WIDTH
	 * @param MAX_HEIGHT
	 */
	public static void doCompress(String srcPath, String destpath, int MAX_WIDTH, int MAX_HEIGHT) {
		try {
			// 读取图片
			Bitmap tmp = BitmapFactory.decodeFile(srcPath);
			int oWidth = tmp.getWidth();
			int oHeight = tmp.getHeight();
			// The scale comes from the longer side, so an 1600x1200 source with 800 limits scales by
			// 0.5; a limit of 0 or less gives way to the other side's limit.
			float scale = MAX_HEIGHT <= 0 || (MAX_WIDTH > 0 && oWidth > oHeight) ? (MAX_WIDTH / (float) oWidth) : (MAX_HEIGHT / (float) oHeight);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap scaled = Bitmap.createBitmap(tmp, 0, 0, oWidth, oHeight, matrix, false);
			File file = new File(destpath);
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (scaled.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
				}
			} finally {
				out.close();
			}
			if (!tmp.isRecycled()) {
				tmp.recycle();
			}
			if (!scaled.isRecycled()) {
				scaled.recycle();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 压缩图片
	 * 
	 * @param srcPath
	 * @param destpath
	 * @param quality
	 *            [0,100]越高质量越好
	 */
	public static void doCompress(String srcPath, String destpath, int quality) {
		// Passing 0 for both limits applies the 1000-pixel shorter-side rule of the five-argument
		// version.
		doCompress(srcPath, destpath, 0, 0, quality);
	}

	/**
	 * 压缩图片，宽高都不大于0时按短边不超过1000缩放
	 * 
	 * @param inPath
	 * @param outPath
	 * @param maxWidth
	 * @param maxHeight
	 * @param quality
	 */
	public static void doCompress(String inPath, String outPath, int maxWidth, int maxHeight, int quality) {
		try {
			// 读取图片
			Bitmap tmp = BitmapFactory.decodeFile(inPath);
			int oWidth = tmp.getWidth();
			int oHeight = tmp.getHeight();
			if (maxWidth <= 0 && maxHeight <= 0) {
				final int MAX_SIZE = 1000;
				int minSize = Math.min(oWidth, oHeight);
				// Keeps the aspect ratio with the shorter side at 1000: 4000x3000 becomes
				// 1333x1000; images already within that keep their size.
				if (MAX_SIZE < minSize) {
					maxWidth = MAX_SIZE * oWidth / minSize;
					maxHeight = MAX_SIZE * oHeight / minSize;
				} else {
					maxWidth = oWidth;
					maxHeight = oHeight;
				}
			}
			// When only one limit is set, the scale comes from that limit, whichever side is longer.
			float scale = maxHeight <= 0 || (maxWidth > 0 && oWidth > oHeight) ? (maxWidth / (float) oWidth) : (maxHeight / (float) oHeight);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap scaled = Bitmap.createBitmap(tmp, 0, 0, oWidth, oHeight, matrix, false);
			File file = new File(outPath);
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
					out.flush();
				}
			} finally {
				out.close();
			}
			if (!tmp.isRecycled()) {
				tmp.recycle();
			}
			if (!scaled.isRecycled()) {
				scaled.recycle();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static Bitmap loadBitmap(Activity activity, String path) {
		return loadBitmap(activity, path, true);
	}

	/**
	 * The crop flag and the computed screen and size values do not affect the result; the decoded
	 * bitmap is returned at full size.
	 */
	public static Bitmap loadBitmap(Activity activity, String path, boolean crop) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (null == bitmap) {
			return null;
		}
		DisplayMetrics displayMetrics = ViewUtil.getScreenSize(activity);
		int screenWidth = displayMetrics.widthPixels;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int minSize = Math.min(width, height);
		return bitmap;
	}

}
