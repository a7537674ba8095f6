/*
 * Static helpers for an Android app: building paths under the app's files and cache directories,
 * checking network, Wi-Fi and Bluetooth state, playing a vibration, notification sound or media
 * file, hiding the keyboard, and classifying file paths by suffix. Only constants are held as
 * fields, so calls share no state. The path helpers build on each other: the fileName overloads
 * append to a base directory and create it with mkdirs. The type parsers chain the same way, with
 * parseTypeByPath calling parseTypeStrByPath, which falls back on parseFileTypeByPath. unlockFile
 * checks a key header and trailer in a file and copies out the bytes between them.
 */
package com.talvifen.library.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class CommonUtil {
	public static final String EBEI_TECH = "talvifen";
	/**
	 * Built once when the class loads, from the external storage root plus a tempfile folder; the
	 * folder itself is not created here.
	 */
	public static final String FILE_DIR = Environment.getExternalStorageDirectory().getPath() + "/tempfile";
	private static final String FILE_LOG = "Log";

	public static final String LOCK_ = "lock_";
	public static final String UNLOCK_ = "unlock_";
	/**
	 * All three path-type parsers lowercase the path and remove this suffix before they look at
	 * the extension, so "clip.mp4_lock" is classified like "clip.mp4".
	 */
	public static final String _LOCK = "_lock";
	public static final String _UNLOCK = "_unlock";

	/**
	 * 获取内存缓存目录 (data/"application package"/files path)
	 * 
	 * @param context
	 * @return
	 */
	public static String getFile(Context context) {
		return context.getFilesDir().getPath();
	}

	/**
	 * 获取内存缓存目录path(/data/data/yourapp/cache)
	 * 
	 * @param context
	 * @return
	 */
	public static String getCacheFile(Context context) {
		return context.getCacheDir().getPath();
	}

	/**
	 * 获取内存缓存目录path(data/"application package"/cache path + fileName)
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String getCacheFile(Context context, String fileName) {
		// The name is treated as a directory: it is created with mkdirs if absent, and the path is
		// returned whether or not that succeeds.
		String dir = getCacheFile(context) + File.separator + fileName;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取外部缓存目录path(/Android/data/yourapp/cache)
	 * 
	 * @param context
	 * @return
	 */
	public static String getExternalCacheFile(Context context) {
		String ext = Environment.getExternalStorageState();
		// When external storage is not mounted, an empty string is returned instead of a
		// directory.
		if (!Environment.MEDIA_MOUNTED.equals(ext)) {
			return "";
		}
		return context.getExternalCacheDir().getPath();
	}

	/**
	 * 获取外部缓存目录path(/Android/data/yourapp/cache path + fileName)
	 * 
	 * @param context
	 * @return
	 */
	public static String getExternalCacheFile(Context context, String fileName) {
		String dir = getExternalCacheFile(context) + File.separator + fileName;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	/**
	 * 获取文件（FILES）路径
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String getFile(Context context, String fileName) {
		String path = getFile(context) + File.separator + fileName;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * 获取H5文件（FILES）路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppLoadFile(Context context) {
		String fileName = "H5App";
		return getFile(context, fileName);
	}

	/**
	 * 获取H5文件（FILES）路径
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String getAppLoadFile(Context context, String fileName) {
		// Nested under H5App, so getAppLoadFile(ctx, "a") creates and returns files/H5App/a.
		return getFile(context, "H5App" + File.separator + fileName);
	}

	/**
	 * 获取Log（FILES）路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getLogFile(Context context) {
		// Unlike getFile(context, name), this only builds the path and does not create the Log
		// directory.
		return getFile(context) + File.separator + FILE_LOG;
	}

	/**
	 * 判断网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connMgr.getActiveNetworkInfo();
		String content = "是否联网！！！！\n ";
		// The active network only adds a description to the logged text; it does not decide the
		// result.
		if (null != info) {
			boolean isAvailable = info.isAvailable();
			if (isAvailable) {
				int type = info.getType();
				if (ConnectivityManager.TYPE_WIFI == type) {
					content += "当前网络是WIFI\n ";
				} else if (ConnectivityManager.TYPE_MOBILE == type) {
					content += "当前网络是3G\n ";
				} else {
					content += "其它方式\n ";
				}
			} else {
				content += "当前无网络\n ";
			}
		}
		if (connMgr != null) {
			NetworkInfo[] infoList = connMgr.getAllNetworkInfo();
			if (infoList != null) {
				// Returns true at the first NetworkInfo of any type that reports connected, after
				// logging the collected text; with none connected the result is false.
				for (NetworkInfo i : infoList) {
					boolean isconnected = i.isConnected();
					content += isconnected + " i.isconnected\n ";
					if (isconnected) {
						Log.i(content);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 判断WIFI是否连接
	 */
	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo[] infoList = connMgr.getAllNetworkInfo();
			if (infoList != null) {
				for (NetworkInfo i : infoList) {
					// Only a Wi-Fi entry that is actually connected counts; Wi-Fi that is switched
					// on but not connected gives false.
					if (i.getType() == ConnectivityManager.TYPE_WIFI && i.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取手机WiFi Mac地址
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				// Null is returned when either the Wi-Fi service or its connection info is
				// unavailable.
				return info.getMacAddress();
			}
		}
		return null;
	}

	/**
	 * 判断蓝牙是否有效
	 */
	public static boolean isBluetoothAvailable(Context context) {
		context.getApplicationContext();
		try {
			// True only when a default adapter exists and is switched on; a device without
			// Bluetooth, or any exception, gives false.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取手机品牌、系统版本号及网络类型
	 * 
	 * @return 手机品牌、系统版本号及网络类型
	 */
	public static String getPhoneBrand(Context context) {
		// Yields text such as BRAND_DEVICE,androidVersion=RELEASE,net=WIFI, with WAN whenever no
		// connected Wi-Fi is found.
		return Build.BRAND + "_" + Build.DEVICE + ",androidVersion=" + Build.VERSION.RELEASE + ",net="
				+ (isWiFiConnected(context) ? "WIFI" : "WAN");
	}

	/**
	 * 震动
	 * 
	 * @param context
	 */
	public static void playVibrator(Context context) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The first value is the delay before starting, then vibrate and pause times alternate in
		// milliseconds; -1 plays the pattern once without repeating.
		vib.vibrate(new long[] { 800, 40, 400, 30 }, -1);
	}

	/**
	 * 推送Notification
	 * 
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void playNotification(Context context) {
		// The branch depends on the app's target SDK, not the device's version. Above 22 the
		// default notification sound is played directly; otherwise an empty notification carrying
		// the default sound is posted.
		int sdkVersion = context.getApplicationInfo().targetSdkVersion;
		if (sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				MediaPlayer mp = new MediaPlayer();
				mp.setDataSource(context, notification);
				mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mp.setLooping(false);// 不循环播放
				// prepare() runs synchronously, so start() only follows once the sound is loaded;
				// a failure anywhere is printed and no sound plays.
				mp.prepare();
				mp.start();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player is released only when playback finishes.
						mp.release();
					}
				});

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Notification n = new Notification();
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			n.defaults |= Notification.DEFAULT_SOUND;
			// Posting with id 0 each time replaces any earlier notification from this method
			// rather than stacking them.
			mNM.notify(0, n);
		}
	}

	/**
	 * 得到UUID
	 * 
	 * @return
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 文件是否存在
	 * 
	 * @param path
	 * @param fileName
	 * @return
	 */
	public static boolean fileIsExists(String path, String fileName) {
		try {
			// A null fileName makes the File constructor throw, which is caught and reported as
			// false.
			File f = new File(path, fileName);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Expects the source laid out as key bytes, payload, then the key bytes again, and writes only
	 * the payload to target. The key length is counted in default-charset bytes. Returns false if
	 * the source is missing, either key copy differs, or an I/O error occurs. The target is
	 * opened, and so created or emptied, before any check.
	 */
	public static boolean unlockFile(String source, String target, String key) {
		File sf = new File(source);
		File tf = new File(target);
		if (!sf.exists()) {
			return false;
		}
		int keyLen = key.getBytes().length;
		byte[] data = new byte[keyLen];
		FileOutputStream fos;
		RandomAccessFile raf;
		try {
			fos = new FileOutputStream(tf);
			raf = new RandomAccessFile(sf, "r");
			// A source shorter than the key fails here, because fewer bytes are read than the key
			// length.
			if (raf.read(data) != keyLen) {
				fos.close();
				raf.close();
				return false;
			}

			if (!key.equals(new String(data))) {
				fos.close();
				raf.close();
				return false;
			}

			// Reads the trailing key copy from the last keyLen bytes of the source.
			raf.seek(sf.length() - keyLen);
			raf.read(data);
			if (!key.equals(new String(data))) {
				fos.close();
				raf.close();
				return false;
			}

			long read = 0;
			byte[] buff = new byte[1024];
			raf.seek(keyLen);
			long sfLen = sf.length();
			// The payload ends keyLen bytes before the end. Example: a 2-byte key and a 10-byte
			// source give a 6-byte payload. The first read from offset 2 returns 8 bytes, 0 + 8
			// exceeds 6, so only 6 bytes are written and the loop stops before the trailing key.
			while ((read = raf.read(buff)) > 0) {
				// Bytes already written are measured by the target's length on disk rather than by
				// a counter.
				long tfLen = tf.length();

				if (tfLen + read <= sfLen - keyLen * 2) {
					fos.write(buff, 0, (int) read);
				} else {
					read = sfLen - keyLen * 2 - tfLen;
					if (read > 0) {
						fos.write(buff, 0, (int) read);
					}
					break;
				}
			}
			fos.close();
			raf.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 判断字符串是否为空或者长度为0
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isStringNullOrEmpty(String str) {
		// Whitespace-only strings count as empty because the value is trimmed before testing.
		return (null == str || "".equals(str.trim()) || TextUtils.isEmpty(str.trim()));
	}

	/**
	 * 得到文件的后缀
	 * 
	 * @param path
	 * @return
	 */
	public static String parseTypeByPath(String path) {
		String srcPath = path;
		// The original path is kept for parseTypeStrByPath, which does its own lowercasing and
		// lock-suffix removal.
		path = path.toLowerCase().replace(CommonUtil._LOCK, "");
		String strType = "";
		if (path.contains(".") && !path.endsWith(".")) {
			int idx = path.lastIndexOf(".");
			strType = path.substring(idx + 1);
		}

		String typeStr = parseTypeStrByPath(srcPath);
		if (!StringUtil.isStringNullOrEmpty(typeStr)) {
			// Category codes survive only for amr audio, mp4 video and jpg or jpeg images; other
			// matched media types fall back to the extension. Example: "a.png" gets category 1,
			// fails the jpg test and becomes "png", while "b.JPG_lock" keeps "1" and "c.apk" keeps
			// "0".
			if (("3".equals(typeStr) && !path.endsWith("amr")) || ("2".equals(typeStr) && !path.endsWith("mp4"))
					|| ("1".equals(typeStr) && !path.endsWith("jpeg") && !path.endsWith("jpg"))) {
				typeStr = strType;
			}
			strType = typeStr;
		} else {
			// When StringUtil reports the category as empty, the extension found above is dropped
			// as well.
			strType = "";
		}

		return strType;
	}

	/**
	 * 通过path得到类型字符串
	 * 
	 * @param path
	 *            文件的路径
	 * @return 文件的类型
	 */
	public static String parseTypeStrByPath(String path) {
		String srcPath = path;
		path = path.toLowerCase();
		String strType = "";
		path = path.replace(CommonUtil._LOCK, "");
		String extension = "";
		if (path.contains(".") && !path.endsWith(".")) {
			int idx = path.lastIndexOf(".");
			extension = path.substring(idx + 1);
		}

		// 0：代表安装文件
		// 1：代表图片文件
		// 2：代表视频文件
		// 3：代表语音文件
		// 4：代表数据更新文件
		// 已知MimeType的其他文件是其扩展名，未知的为空
		if (path.endsWith("mp3") || path.endsWith("amr") || path.endsWith("wav") || path.endsWith("wma")) {
			strType = "3";
		} else if (path.endsWith("mp4") || path.endsWith("3gp") || path.endsWith("3gpp") || path.endsWith("wmv") || path.endsWith("mov")
				|| path.endsWith("avi") || path.endsWith("mpeg")) {
			strType = "2";
		} else if (path.endsWith("jpeg") || path.endsWith("jpg") || path.endsWith("bmp") || path.endsWith("png") || path.endsWith("gif")) {
			strType = "1";
		} else if (path.endsWith("apk")) {
			strType = "0";
		} else if (path.endsWith("db")) {
			strType = "4";
		} else if (!"*/*".equals(CommonUtil.parseFileTypeByPath(srcPath))) {
			strType = extension;
		}
		return strType;
	}

	/**
	 * 获取文件的MineType
	 * 
	 * @param parameter
	 * @return
	 */
	public static String parseFileTypeByPath(String parameter) {
		String mineType = "*/*";
		parameter = parameter.toLowerCase();
		parameter = parameter.replace(CommonUtil._LOCK, "");

		// Suffixes are compared after lowercasing and lock-suffix removal, so "REPORT.PDF_lock"
		// maps to application/pdf. "docx" and "xlsx" do not end in "doc" or "xls", so the shorter
		// checks cannot catch them first.
		if (parameter.endsWith("apk")) {
			mineType = "application/vnd.android.package-archive";
		} else if (parameter.endsWith("txt")) {
			mineType = "text/plain";
		} else if (parameter.endsWith("doc")) {
			mineType = "application/msword";
		} else if (parameter.endsWith("docx")) {
			mineType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (parameter.endsWith("pdf")) {
			mineType = "application/pdf";
		} else if (parameter.endsWith("xls")) {
			mineType = "application/vnd.ms-excel";
		} else if (parameter.endsWith("xlsx")) {
			mineType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (parameter.endsWith("pps") || parameter.endsWith("ppt")) {
			mineType = "application/vnd.ms-powerpoint";
		} else if (parameter.endsWith("pptx")) {
			mineType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (parameter.endsWith("wps")) {
			mineType = "application/vnd.ms-works";
		}
		// 其他情况，包括未知的类型，使用"*/*"
		return mineType;
	}

	public static void playMediaFile(String path, Context context) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// Errors from setting the source or preparing are only printed; start() is still
			// reached afterwards.
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// The player is stopped and released only when playback completes.
				mp.stop();
				mp.release();
			}
		});
	}

	/**
	 * 关闭键盘
	 * 
	 * @param context
	 * @param activity
	 */
	public static void closeKeyBoard(Context context, Activity activity) {
		InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing is hidden when the activity has no focused view, since the window token comes
		// from that view.
		if (activity.getCurrentFocus() != null) {
			inputMgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
