/*
 * Wraps the app's HTTP traffic: building and parsing query strings, sending a local file to a file
 * servlet in resumable chunks, looking up web paths for stored file ids, streaming a download to
 * disk with progress callbacks, and running a generic GET or POST whose outcome goes to a
 * listener. The chunked upload keeps its byte offset in SPManager under a key built from the file
 * id and stored user id, so a later call resumes where an earlier one stopped. Upload, path lookup
 * and the generic request share the static timeout, and the upload shares the retry limit.
 */
package com.talvifen.doorapp.http;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.constants.FileConstants;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.XmlToJson;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

	/**
	 * Connect and read timeout for uploadFile and getFileUrl; executeHttp uses it for connect and
	 * applies it as read timeout only on GET. downloadFile uses its own 120 s values.
	 */
	private static int TIME_OUT_MILLIS = 60000;
	/**
	 * Failure checks test retry > MAX_RETRY_TIMES before incrementing, so with 2 the counter goes
	 * 0→1→2→3 and the fourth failure gives up. In uploadFile the counter is never reset between
	 * chunks, so failures across a whole upload add up.
	 */
	private static int MAX_RETRY_TIMES = 2;

	/**
	 * Appends an already built query string unencoded, choosing '?' or '&' by whether the host has
	 * a '?': "h?x=1" + "y=2" gives "h?x=1&y=2". Null or empty params returns host unchanged.
	 */
	public static String formatUrl(String host, String params) {
		String url = host;
		if (!StringUtil.isStringNullOrEmpty(params)) {
			if (!url.contains("?")) {
				url += "?";
			} else {
				url += "&";
			}
			url += params;
		}
		return url;
	}

	/**
	 * After the first entry the url contains '?', so later entries get '&'. Keys and values are
	 * not URL-encoded, and entry order follows the map's iteration order.
	 */
	public static String formatUrl(String host, Map<String, String> params) {
		String url = host;
		if (params != null && !params.isEmpty()) {
			for (String key : params.keySet()) {
				if (!url.contains("?")) {
					url += "?";
				} else {
					url += "&";
				}
				url += key + "=" + StringUtil.getDefaultString(params.get(key));
			}
		}
		return url;
	}

	// 裁剪url网页地址只剩后面参数
	private static String TruncateUrlPage(String url) {
		String strAllParam = null;
		String strUrl = url.trim();
		String urlSpit = "[?]";
		// The pattern is a character class, so it splits on a literal '?'. Trailing empty pieces
		// are dropped, so "a?" yields one piece and the method returns null.
		String[] arrSplit = strUrl.split(urlSpit);
		int urlLen = strUrl.length();
		if (urlLen > 1) {
			if (arrSplit.length > 1) {
				// Each pass overwrites, so only the last piece survives: "a?b?c" returns "c".
				for (int i = 1; i < arrSplit.length; i++) {
					strAllParam = arrSplit[i];
				}
			}
		}
		return strAllParam;
	}

	// 分割url参数为键值对
	public static Map<String, String> urlSplit(String strUrl) {
		// With no query part, an empty map is returned rather than null.
		String strAllParam = TruncateUrlPage(strUrl);
		Map<String, String> mapRequest = new HashMap<String, String>();
		if (strAllParam == null) {
			return mapRequest;
		}
		String[] arrSplit = null;
		arrSplit = strAllParam.split("[&]");
		for (String strSplit : arrSplit) {
			String[] arrSplitEqual = null;
			// Only the first two pieces are used: "a=b=c" maps a to "b", "flag" maps to "", "=v"
			// maps the empty key to "v", and an empty segment from "&&" is skipped. Later
			// duplicates overwrite earlier ones, and nothing is URL-decoded.
			arrSplitEqual = strSplit.split("[=]");
			if (arrSplitEqual.length > 1) {
				mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);

			} else {
				if (!"".equals(arrSplitEqual[0])) {
					mapRequest.put(arrSplitEqual[0], "");

				}
			}
		}
		Log.i("mapRequest == ", mapRequest.toString());
		return mapRequest;
	}

	public static boolean uploadFile(String fileId, String filePath, Bundle bundle) {
		// Uses the fixed file servlet address.
		return uploadFile(fileId, filePath, bundle, "https://files.example/filemanager/FileUploadAndDownloadServlet");
	}

	public static boolean uploadFile(String fileId, String filePath, Bundle bundle, String server) {
		// Returns true once the servlet has every byte, false on any give-up path. The bundle is
		// written only when the file is missing.
		if (StringUtil.isStringNullOrEmpty(fileId)) {
			com.talvifen.library.util.Log.e("Robin Log:file id is missing\n");
			return false;
		}
		if (!new File(filePath).exists()) {
			Log.e("UploadFileByUUID", "附件文件丢失：fileId=" + fileId);
			bundle.putString(FileConstants.UNLOCK_RESULT, FileConstants.FILE_NOT_FOUND);
			return false;
		}
		File file = new File(filePath);
		URL uploadFileUrl = null;
		String createTime = TimeUtil.getCurrentTime();
		int index = filePath.lastIndexOf("/");
		String fileName = filePath;
		// Keeps the text after the last '/': "/sdcard/a/img.jpg" gives "img.jpg". A path ending in
		// '/' keeps the whole path.
		if (index > -1 && index < filePath.length() - 1) {
			fileName = filePath.substring(index + 1);
		}
		Context context = EbeiApplication.getContext();
		// Offset key per file id and user id; its value is the absolute byte count the server has
		// confirmed. Nothing in this method clears it.
		String offsetName = "fileId:" + fileId + "/userId" + SPManager.getInstance(context).get("userId",
				"");
		if (!file.exists()) {
			return false;
		}
		long totalSize = file.length();

		boolean RUN = true;
		int retry = 0;
		/**
		 * 循环上传未完成的
		 */
		while (RUN) {
			long range = 0;
			try {
				// Re-read every pass, so each request starts at the last confirmed offset. An
				// empty file with no saved offset gives 0 == 0 and returns true without any
				// request; an already finished file does the same.
				range = SPManager.getInstance(context).get(offsetName, 0L);
			} catch (Exception e1) {
				e1.printStackTrace();
				break; // 获取range失败。跳出循环
			}
			if (range == totalSize) {
				return true;
			}
			try {
				uploadFileUrl = new URL(server);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return false; // 解析服务器地址失败，上传失败，直接跳出循环，返回
			}
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) uploadFileUrl.openConnection();
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "text/html");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Cache-Control", "no-cache");
				con.setRequestProperty("Charset", "UTF-8");
				// The headers describe where this chunk sits in the file; the body carries only
				// the raw bytes from that offset.
				con.addRequestProperty("range", String.valueOf(range));
				con.addRequestProperty("totalsize", String.valueOf(totalSize));
				con.addRequestProperty("fileid", fileId);
				con.addRequestProperty("filecreatetime", createTime);
				con.addRequestProperty("filename", fileName);
				con.addRequestProperty("source", "s2");
				con.addRequestProperty("type", "1");
			} catch (IOException e1) {
				e1.printStackTrace();
				// Failure to set up the connection spends one retry and restarts the loop from the
				// saved offset.
				if (retry > MAX_RETRY_TIMES) {
					RUN = false; // 建立连接失败，jump out circle
					break;
				} else {
					retry++;
					e1.printStackTrace();
				}
				continue;
			}
			try {
				con.connect();
			} catch (IOException e1) {
				con.disconnect();
				e1.printStackTrace();
				if (retry > MAX_RETRY_TIMES) {
					RUN = false; // 建立连接失败，jump out circle
					break;
				} else {
					retry++;
					e1.printStackTrace();
				}
				continue;
			}
			con.setConnectTimeout(TIME_OUT_MILLIS);
			con.setReadTimeout(TIME_OUT_MILLIS);
			OutputStream ds = null;
			try {
				ds = con.getOutputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
				if (retry > MAX_RETRY_TIMES) {
					RUN = false;
					break; // 建立连接失败，jump out circle
				} else {
					retry++;
					e1.printStackTrace();
				}
				continue;
			}
			try {
				RandomAccessFile raf = null;
				double dataStart = range;
				double dataWritten = 0;
				raf = new RandomAccessFile(file, "rw");
				// Resumes reading at the confirmed offset, so bytes already accepted are not sent
				// again.
				if (range > 0)
					raf.seek(range);
				// One request carries at most one buffer, and a single read may return fewer
				// bytes. With chunk size C the offsets run 0, C, 2C… until they reach totalSize.
				byte[] bytes = new byte[FileConstants.BREAKPOINT_FILESIZE];
				int len = -1;
				{
					dataStart = range;
					len = raf.read(bytes);
					// dataWritten starts at the offset, so after the write it is the new absolute
					// position: offset 200 plus 50 bytes read gives 250.
					dataWritten = dataStart;
					// 开始上传
					if (len > 0) {
						if (totalSize == 0) {
							// 空文件
						}
						ds.write(bytes, 0, len);
						dataWritten += len;
					}

					// 关闭
					raf.close();
					ds.flush();
					ds.close();
					// 获取返回结果
					if (totalSize == 0) {
						// 空文件
					}
					InputStream is = con.getInputStream();
					XmlToJson xj = new XmlToJson.Builder(is, null).build();
					JSONObject jo = xj.toJson();
					if (jo != null) {
						// The converted XML has one root element; its object is unwrapped so
						// resultCode is read from inside it. If the root value is not an object,
						// the error is logged and the wrapper is kept.
						Iterator<String> i = jo.keys();
						if (i.hasNext()) {
							String s = i.next();
							try {
								jo = jo.getJSONObject(s);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					Log.i("uploadFile", "uploadFile result = " + jo);
					// 本次分块是否被服务器接受
					boolean chunkAccepted = false;
					if (jo != null) {
						String resultCode = jo.optString("resultCode");
						Log.i("robin log", "result code" + resultCode);
						if (FileConstants.UPLOAD_SUCCESS.equals(resultCode)) {
							// Saving the new offset is what moves the next pass forward; without
							// it the same chunk would be resent.
							SPManager.getInstance(context).put(offsetName, (long) dataWritten);
							chunkAccepted = true;
						} else if (FileConstants.UPLOAD_PARAMETER_ERROR.equals(resultCode)) {
							// 参数错误，上传失败
							Log.e("upload result code", "UPLOAD_PARAMETER_ERROR");
							return false;
						} else if (FileConstants.UPLOAD_FILEID_ERROR.equals(resultCode)) {
							// 文件ID错误，若服务器已存在该文件则返回成功
							RUN = false;
							Log.e("upload result code", "UPLOAD_FILEID_ERROR");
							String message = jo.optString("message");
							if ("文件已存在".equals(message)) {
								return true;
							}
							chunkAccepted = true;
						} else if (FileConstants.UPLOAD_FILEID_UNEXIST.equals(resultCode)) {
							// The remaining codes leave chunkAccepted false, so they fall to the
							// retry count and the same offset is resent.
							Log.e("upload result code", "UPLOAD_FILEID_UNEXIST");
						} else if (FileConstants.UPLOAD_FILE_UN.equals(resultCode)) {
							Log.e("upload result code", "UPLOAD_FILE_UN");
						} else if (FileConstants.UPLOAD_OTHER_ERROR.equals(resultCode)) {
							// 其他错误
							Log.e("upload result code", "UPLOAD_OTHER_ERROR");
						}
					}
					if (chunkAccepted) {
						// 判断是否已经上传完毕
						if ((long) dataWritten >= totalSize) {
							// 上传完毕，返回
							return true;
						}
						if (!RUN) {
							return false;
						}
						// If nothing was read, the offset did not move, so it counts as a retry
						// rather than looping forever.
						if (dataStart != dataWritten) {
							continue;
						}
					}
					if (retry > MAX_RETRY_TIMES) {
						return false;
					}
					retry++;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false; // 文件读写错误，上传失败
			} catch (IOException e) {
				e.printStackTrace();
				if (retry > MAX_RETRY_TIMES) {
					break;
				}
				retry++;
			}
		}

		return false;
	}

	/**
	 * Sends one GET per id and collects fileWebPath from each reply's FileWebPathResult. It stops
	 * at the first empty id or connection/read failure and returns what it has. Non-200 or
	 * malformed replies are skipped, so the result can be shorter than the input and positions
	 * need not line up.
	 */
	public static List<String> getFileUrl(List<String> fileIds) {
		List<String> urlList = new ArrayList<String>();
		for (String fileId : fileIds) {
			if (StringUtil.isStringNullOrEmpty(fileId)) {
				com.talvifen.library.util.Log.e("getFileUrl : fileId is null");
				break;
			}
			URL downloadFileUrl = null;
			HttpURLConnection con = null;
			try {
				downloadFileUrl = new URL("https://files.example/filemanager/FileUploadAndDownloadServlet");
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				break; // 解析服务器地址失败，下载失败，直接跳出循环
			}
			try {
				con = (HttpURLConnection) downloadFileUrl.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("Content-Type", "text/html");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Cache-Control", "no-cache");
				con.setRequestProperty("Charset", "UTF-8");
				con.addRequestProperty("fileid", fileId);
				con.addRequestProperty("type", "2");
				con.connect();

			} catch (Exception e1) {
				e1.printStackTrace();
				break; // 建立连接失败，直接跳出循环
			}
			con.setConnectTimeout(TIME_OUT_MILLIS);
			con.setReadTimeout(TIME_OUT_MILLIS);
			try {

				InputStream is = null;
				// Non-200 responses add nothing and move to the next id.
				if (con.getResponseCode() == 200) {
					is = con.getInputStream();
					XmlToJson xj = new XmlToJson.Builder(is, null).build();
					JSONObject jo = xj.toJson();
					JSONObject joResult = null;
					if (jo != null) {
						joResult = jo.optJSONObject("FileWebPathResult");
					}
					if (joResult != null) {
						String url = joResult.optString("fileWebPath");
						urlList.add(url);
					}
				}

			} catch (IOException e1) {
				e1.printStackTrace();
				break; // 读取结果失败，直接跳出循环
			}
		}

		return urlList;
	}

	/**
	 * Fetches url with Apache HttpClient (120 s connect and socket timeouts), passing the request
	 * through ClientTokenUtil.AddTokenToHeader first. It returns true only after a 200 body is
	 * fully written. Non-200 returns false without touching the file or the listener.
	 */
	public static boolean downloadFile(String url, String filePath, HttpService.HttpLoadListener listener) {
		if (StringUtil.isStringNullOrEmpty(url)) {
			return false;
		}
		File downloadFile = new File(filePath);
		RandomAccessFile fos;
		try {
			BasicHttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 1000 * 120;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 1000 * 120;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(new URI(url));
			ClientTokenUtil.AddTokenToHeader(get);
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				// RandomAccessFile in "rw" mode does not truncate, so without deleting first, a
				// shorter download would leave old trailing bytes.
				FileUtil.deleteFile(filePath);
				fos = new RandomAccessFile(downloadFile, "rw");

				byte[] bytes = new byte[1024 * 4];
				int len = 0;
				InputStream is = response.getEntity().getContent();
				if (listener != null) {
					listener.onLoad(0);
				}
				long totalSize = response.getEntity().getContentLength();// 获取数据总大小
				long writedSize = 0;// 已接收到的数据大小
				while ((len = is.read(bytes)) > 0) {
					fos.write(bytes, 0, len);
					writedSize += len;
					// Progress is a percentage rounded through formatPoint2: 1024 of 4096 bytes
					// gives 100*1024/4096f = 25.0. Only a zero length is excluded here.
					if (listener != null && totalSize != 0) {
						try {
							float process = StringUtil.parseFloat(StringUtil
									.formatPoint2(100 * writedSize / (float) totalSize + ""));
							listener.onLoad(process);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (listener != null) {
					listener.onLoad(100);
				}
				is.close();
				fos.close();
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				// The listener also gets 100 on failure, so callers must use the return value, not
				// progress, to tell success.
				listener.onLoad(100);
			}
			return false;
		}
	}

	/**
	 * Validates url and method (case-insensitive, GET or POST only), builds and sends the request,
	 * and reports through the listener. onSuccess fires for every HTTP status with resultCode "1"
	 * and the status; onError fires only for validation failures and exceptions.
	 */
	public static void executeHttp(String url, JSONObject headers, String method, JSONObject params,
			String requestType, String responseType, HttpListener<JSONObject> listener) {
		try {
			if (StringUtil.isStringNullOrEmpty(url)) {
				if (listener != null) {
					listener.onError(new EbeiErrorCode(-1, "url不能为空"));
				}
				return;
			}
			if (StringUtil.isStringNullOrEmpty(method)) {
				if (listener != null) {
					listener.onError(new EbeiErrorCode(-1, "method不能为空"));
				}
				return;
			}
			method = method.toUpperCase();
			if (!"GET".equals(method) && !"POST".equals(method)) {
				if (listener != null) {
					listener.onError(new EbeiErrorCode(-1, String
							.format("不支持的method格式%s", method)));
				}
				return;
			}
			if ("GET".equals(method) && params != null) {
				// Adds a separator only when one is needed: "h?a=1" plus {b:"x y"} gives
				// "h?a=1&b=x+y". A non-null but empty params still turns "h" into "h?".
				if (!url.contains("?")) {
					url += "?";
				} else if (!url.endsWith("?") && !url.endsWith("&")) {
					url += "&";
				}
				boolean isFirst = true;
				Iterator<String> it = params.keys();
				while (it.hasNext()) {
					String key = it.next();
					if (isFirst) {
						isFirst = false;
					} else {
						url += "&";
					}
					url += key + "="
							+ URLEncoder.encode(StringUtil.getDefaultString(params.getString(key)), "UTF-8");
				}
			}
			URL httpUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setConnectTimeout(TIME_OUT_MILLIS);
			if (headers != null) {
				Iterator<String> headerit = headers.keys();
				while (headerit.hasNext()) {
					String key = headerit.next();
					conn.setRequestProperty(key, headers.getString(key));
				}
			}
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				// Empty requestType means form encoding. Only exact "JSON" (case-sensitive, unlike
				// responseType) selects JSON. Any other value reports an error before anything is
				// sent.
				if (StringUtil.isStringNullOrEmpty(requestType)) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				} else if ("JSON".equals(requestType)) {
					conn.setRequestProperty("Content-Type", "application/json");
				} else {
					if (listener != null) {
						listener.onError(new EbeiErrorCode(-1, String
								.format("不支持的requestType格式%s", requestType)));
					}
					return;
				}
				String postParams = "";
				if (params != null) {
					if (StringUtil.isStringNullOrEmpty(requestType) || !"JSON".equals(requestType)) {
						boolean isFirst = true;
						Iterator<String> it = params.keys();
						while (it.hasNext()) {
							String key = it.next();
							if (isFirst) {
								isFirst = false;
							} else {
								postParams += "&";
							}
							postParams += key
									+ "="
									+ URLEncoder.encode(StringUtil.getDefaultString(params.getString(key)),
											"UTF-8");
						}
					} else {
						postParams = params.toString();
					}
				}
				conn.setRequestProperty("Connection", "keep-alive");
				// Length is taken from the same default-charset bytes written below, so header and
				// body agree; no params sends an empty body with length 0.
				conn.setRequestProperty("Content-Length", String.valueOf(postParams.getBytes().length));
				conn.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
				ds.write(postParams.getBytes());
				ds.flush();
				ds.close();
			} else {
				conn.setReadTimeout(TIME_OUT_MILLIS);
			}
			// Reading header fields makes the connection carry out the request, so for GET this is
			// where it is sent. The status line is reported under a null key, hence
			// getDefaultString on keys.
			Map<String, List<String>> resultHeaders = conn.getHeaderFields();
			JSONObject resultHeaderJson = new JSONObject();
			if (resultHeaders != null && !resultHeaders.isEmpty()) {
				for (String key : resultHeaders.keySet()) {
					resultHeaderJson.put(StringUtil.getDefaultString(key), resultHeaders.get(key));
				}
			}
			String result = "";
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				if (is != null) {
					String resultString = new String(FileUtil.readInputStream(is));
					if (!StringUtil.isStringNullOrEmpty(resultString)) {
						result = resultString;
					}
					is.close();
				}
				JSONObject resultJson = new JSONObject();
				resultJson.put("resultCode", "1");
				resultJson.put("status", conn.getResponseCode());
				resultJson.put("headers", resultHeaderJson);
				// A JSON responseType parses the body as an object. An empty or non-object body
				// throws, which goes to onError instead of onSuccess.
				if (!StringUtil.isStringNullOrEmpty(responseType) && "JSON".equals(responseType.toUpperCase())) {
					resultJson.put("data", new JSONObject(result));
				} else {
					resultJson.put("data", result);
				}
				if (listener != null) {
					listener.onSuccess(resultJson);
				}
			} else {
				// 请求未成功，读取错误信息
				InputStream is = conn.getErrorStream();
				if (is != null) {
					String resultString = new String(FileUtil.readInputStream(is));
					if (!StringUtil.isStringNullOrEmpty(resultString)) {
						result = resultString;
					}
					is.close();
				}
				JSONObject resultJson = new JSONObject();
				resultJson.put("resultCode", "1");
				resultJson.put("status", conn.getResponseCode());
				resultJson.put("headers", resultHeaderJson);
				resultJson.put("error", result);
				if (listener != null) {
					listener.onSuccess(resultJson);
				}
			}
		} catch (Exception e) {
			// Any IO, URL or JSON exception becomes code -1 with the exception's message.
			if (listener != null) {
				listener.onError(new EbeiErrorCode(-1, e.getMessage()));
			}
		}
	}

}
