/*
 * Bridges calls from the app's Cordova web pages to native Android features: toasts,
 * navigation-bar control, camera and gallery picking, file upload, Base64 reading and preview,
 * WeChat sharing and payments, and opening other screens. execute runs no native work itself; it
 * wraps each call in a HandlerResult and posts it to a main-looper Handler, whose handleMessage
 * picks the action by name. Most actions end with one shared OK or ERROR result sent from
 * handleMessage, while asynchronous ones return early and answer later from their own callbacks.
 * The camera and gallery flow keeps its CallbackContext in a field so that onActivityResult can
 * answer the same call once the picker finishes.
 */
package com.talvifen.doorapp.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.HttpUtil;
import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.WebviewActivity;
import com.talvifen.doorapp.view.opendoor.LopeOpenDoorActivity;
import com.talvifen.doorapp.view.opendoor.VisitorTrafficActivity;
import com.talvifen.doorapp.view.setting.SettingActivity;
import com.talvifen.doorapp.wechat.WechatShareManager;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.ImageUtil;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EbeiPlugins extends CordovaPlugin{

	/**
	 * Request codes passed to cordova.startActivityForResult; onActivityResult uses them to tell
	 * the media screen's result apart from the system image chooser's.
	 */
	private static final int REQUEST_CODE_CAMERA = 274;
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 277;

	/**
	 * Reassigned on every execute call, and only when the host activity is a CordovaBaseActivity;
	 * otherwise it keeps its earlier value and may still be null.
	 */
	private CordovaBaseActivity activity;
	/**
	 * Set only by the takePhoto action, so onActivityResult and shareByWechat use the callback of
	 * the latest photo request, not the call currently being handled.
	 */
	private CallbackContext callbackContext;
	
	/**
	 * Bound to the main looper so that every action, including dialogs, toasts and activity
	 * starts, runs on the UI thread whatever thread execute was called on.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
    	
        @Override
        public void handleMessage(Message msg) {
        	HandlerResult handlerResult = (HandlerResult) msg.obj;
        	final String action = handlerResult.getAction();
        	final JSONArray data = handlerResult.getData();
			CallbackContext callbackContext = handlerResult.getCallbackContext();
			// Default answer for actions that report nothing; any action that does not return
			// early gets this OK, or the ERROR built in the catch block.
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			Log.i(String.format("handleMessage : action = %s, data = %s", action, data));
			try {
				if("showToast".equals(action)) {
					showToast(data.getString(0));
				} else if("setNavigationBarHidden".equals(action)) {
					setNavigationBarHidden(data.getBoolean(0));
				} else if("setNavigationRightButtons".equals(action)) {
					setNavigationRightButtons(data.getString(0));
				} else if("cleanNavigationRightButton".equals(action)) {
					cleanNavigationRightButton();
				} else if("setNavigationItemTitle".equals(action)) {
					setNavigationItemTitle(data.getString(0));
				} else if("setBackButtonHidden".equals(action)) {
					setBackButtonHidden(data.getBoolean(0));
				} else if("goBack".equals(action)) {
					cordova.getActivity().finish();
				} else if("settingView".equals(action)) {
					cordova.getActivity().startActivity(new Intent(activity, SettingActivity.class));
				} else if("getLocalUserInfo".equals(action)) {
					// Actions that return early send their own result, now or later, so the shared
					// sendPluginResult at the end must be skipped to avoid a second reply.
					getLocalUserInfo(callbackContext);
					return;
				} else if("takePhoto".equals(action)) {
					final Context	_context	= cordova.getContext();
					// Saved before the picker opens because the answer only arrives in
					// onActivityResult, which has no other way to reach this call's callback.
					EbeiPlugins.this.callbackContext = callbackContext;
					String option	= data.getString(0);
					JSONObject jsonObject = new JSONObject(option);
					boolean enabledCamera = jsonObject.optBoolean("enabledcamera");
					boolean enabledPhoto = jsonObject.optBoolean("enabledphoto");
					final int mediaType = jsonObject.optInt("mediatype");
					// The JSON option flags choose the flow: both true shows a chooser whose first
					// item opens the camera screen, and only one true goes straight to that
					// source. With both false nothing opens and no result is ever sent.
					if (enabledCamera && enabledPhoto) {
						String[] items = new String[] { "相机拍照", "从相册中选择" };
						new AlertDialog.Builder(_context)
								.setTitle(_context.getString(R.string.ebei_options_item, ""))
								.setItems(items,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (which == 0) {
													takePhoto(mediaType);
												} else {
													pickImage();
												}
											}
										})
								.setNegativeButton(
										R.string.ebei_cancel,
										null)
								.show();
					} else if (enabledCamera) {
						takePhoto(mediaType);
					} else if (enabledPhoto) {
						pickImage();
					}
					return;
				} else if("networkStatusFunc".equals(action)) {
					boolean isNetworkAvailable = CommonUtil.isNetworkAvailable(cordova.getContext());
					// Replaces the default empty OK so the page receives the network check as a
					// boolean.
					result = new PluginResult(PluginResult.Status.OK, isNetworkAvailable);					
				} else if("showTokenInvalidAlert".equals(action)) {
					showTokenInvalidAlert();
				} else if("showParamInvalidAlert".equals(action)) {
					showParamInvalidAlert(data.getString(0));
				} else if("payByApp".equals(action)) {
					payByApp(data.getString(0),data.getString(1),data.getString(2),callbackContext);
					return;
				} else if("weatherView".equals(action)) {
					weatherView(data.getString(0));
				} else if("getFileBase64".equals(action)) {
					getFileBase64(data.getString(0), callbackContext);
					return;
				} else if("previewFile".equals(action)) {
					previewFile(data.getString(0), callbackContext);
					return;
				}else if("openDoorView".equals(action)){
					openDoorView();
				}else if("visitorPassView".equals(action)){
					visitorPassView();
				}else if("setCurrentProject".equals(action)){
					setCurrentProject(data.getString(0));
				}else if("shareURLToWeixin".equals(action)){
					shareURLToWeixin(data.getString(0), data.getString(1), data.getString(2), data.getString(3), callbackContext);
				}else if("outUrlView".equals(action)){
					outUrlView(data.getString(0));
				}else if("shareByApp".equals(action)){
					shareByApp(data.getString(0), data.getString(1), data.getString(2),callbackContext);
				}else if("logout".equals(action)) {
					logout();
				}else if("launchWechatMP".equals(action)){
					launchWechatMP(data.getString(0));
				}else if ("openCordovaPage".equals(action)){
					openCordovaPage(data.getString(0));
				}else if("uploadLocalFile".equals(action)){
					String jsonStr = data.getString(0);
					uploadFileByLocal(callbackContext,jsonStr);
					return;
				}
			} catch (Exception e) {
				// Any exception, such as a missing array index from data.getString(0), becomes an
				// ERROR carrying the exception message.
				e.printStackTrace();
				String message = e.getMessage();
				result = new PluginResult(PluginResult.Status.ERROR, message);
			}
			callbackContext.sendPluginResult(result);
		}
    };

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		// The cast is guarded, so navigation and alert actions work only when the host is a
		// CordovaBaseActivity.
		if (cordova.getActivity() instanceof CordovaBaseActivity) {
			activity = (CordovaBaseActivity) cordova.getActivity();
		}
		// Every non-empty action is accepted and true is returned straight away, even for names
		// handleMessage does not know; those still get the default OK once the message is handled.
		if (!StringUtil.isStringNullOrEmpty(action)) {
			HandlerResult handlerResult = new HandlerResult();
			handlerResult.setAction(action);
			handlerResult.setData(data);
			handlerResult.setCallbackContext(callbackContext);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = handlerResult;
			mHandler.sendMessage(msg);
			return true;
		}
		// Only empty or null action names reach the base class.
		return super.execute(action, data, callbackContext);
	}

	/**
	 * Uploads a file from the app's file folder and answers with its web URL. The JSON needs
	 * fileId and filePath; the work runs on the RxJava io scheduler and the reply is sent on the
	 * main thread.
	 */
	private void uploadFileByLocal(final CallbackContext callbackContext,final String jsonStr)throws JSONException{
		final JSONObject jsonObject = new JSONObject(jsonStr);
		final String fileId = jsonObject.optString("fileId");
		final String  filePath = jsonObject.optString("filePath");
		Observable.create(new Observable.OnSubscribe<List<String>>(){
			@Override
			public void call(Subscriber<? super List<String>> subscriber) {
				List<String> list = new ArrayList<>();
				// The local path is the app file folder, a slash, and filePath with its first 11
				// characters removed; for example a filePath of 11 characters plus "a/b.jpg" maps
				// to appFile + "/a/b.jpg".
				String appFile = String.valueOf(PublicUtil.getAppFile(cordova.getContext()));
				String localFilePath = appFile + "/" + filePath.substring(11);
				// The URL lookup happens only if the resolved path stays inside the app folder and
				// the upload reports success; otherwise the empty list is emitted and onNext
				// answers ERROR.
				if(isInsideFolder(appFile, localFilePath) && HttpUtil.uploadFile(fileId,localFilePath,null)){
					List<String> fileIds = new ArrayList<>();
					fileIds.add(fileId);
					list = HttpUtil.getFileUrl(fileIds);
				}
				subscriber.onNext(list);
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<List<String>>(){

			private PluginResult pluginResult;

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onError(Throwable e) {
				// An error in the upload chain becomes a bare ERROR with no message.
				pluginResult = new PluginResult(PluginResult.Status.ERROR);
				callbackContext.sendPluginResult(pluginResult);
			}

			@Override
			public void onNext(List<String> strings) {
				// Only the first URL returned is used, paired with the caller's own fileId.
				if (strings != null && strings.size()>0){
					JSONObject obj = new JSONObject();
					try {
						obj.put("fileWebPath", strings.get(0));
						obj.put("fileId", fileId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pluginResult = new PluginResult(PluginResult.Status.OK, obj);
				}else{
					pluginResult = new PluginResult(PluginResult.Status.ERROR);
				}
				callbackContext.sendPluginResult(pluginResult);
			}

			@Override
			public void onCompleted() {

			}
		});
	}


	/**
	 * Canonical paths resolve "..", "." and symlinks before comparing, so for a base of /d/files
	 * the path /d/files/../x becomes /d/x and is refused. IO errors count as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			// Adding a trailing separator keeps a sibling such as /d/files2 from passing a plain
			// prefix test against /d/files.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void showToast(String text) {
		ViewUtil.toastMsg(
				cordova.getActivity(), 
				text);
	}
	
	private void setNavigationBarHidden(boolean hidden) {
		activity.setNavigationBarHidden(hidden);
	}
	
	private void setNavigationRightButtons(String buttons) {
		activity.setNavigationRightButtons(buttons);
	}
	
	private void cleanNavigationRightButton() {
		activity.cleanNavigationRightButton();
	}
	
	private void setNavigationItemTitle(String text) {
		activity.setNavigationItemTitle(text);
	}
	
	private void setBackButtonHidden(boolean hidden) {
		activity.setBackButtonHidden(hidden);
	}
	
	/**
	 * Reads the logged-in user into a JSON object; phoneNumber reuses the account value. Any
	 * exception, including a missing user, gives a bare ERROR.
	 */
	private void getLocalUserInfo(CallbackContext callbackContext) {
		PluginResult result;
		try {
			User user = EbeiApplication.getLoginUser();
			JSONObject obj = new JSONObject();
			obj.put("memberId", user.getUserId());
			obj.put("userAccount", user.getUserAccount());
			obj.put("access_token", user.getToken());
			obj.put("phoneNumber", user.getUserAccount());
			obj.put("nickname", user.getUserName());
			obj.put("fullName", user.getFullName());
			obj.put("adapterAccount", user.getAdapterAccount());
			Log.i("getLocalUserInfo : memberId = " + user.getUserId());
			result = new PluginResult(PluginResult.Status.OK, obj);			
		} catch (Exception e) {
			result = new PluginResult(PluginResult.Status.ERROR);
		}
		callbackContext.sendPluginResult(result);
	}

	private void showTokenInvalidAlert() {
		activity.showTokenInvalidAlert();
	}

	private void showParamInvalidAlert(String resultDesc) {
		activity.showParamInvalidAlert(resultDesc);
	}

	/**
	 * 支付
	 * @param payType 支付类型
	 * @param payResultString 支付参数
	 * @param payChannel 支付通道
	 * @param callbackContext
	 */
	private void payByApp(String payType, String payResultString,String payChannel, CallbackContext callbackContext) {
		// Stays null for the first payType when the channel is "mbupay" or is unknown, so no
		// result is sent from this method in those cases.
		PluginResult result = null;
		try {
			// payType "1" goes to app-SDK payments chosen by channel; payType "2" with the
			// "chinaums" or "mbupay" channel opens the payment string as a URI with ACTION_VIEW.
			if ("1".equals(payType)) {
				if ("chinaums".equals(payChannel)) {
					payUPPay(payResultString, "01");
					result = new PluginResult(PluginResult.Status.OK);
				} else if ("mbupay".equals(payChannel)) {
					WechatShareManager.getInstance(cordova.getContext())
							.doPay(payResultString);
				} else if("swiftpass".equals(payChannel)){
					payWechat(payResultString);
					result = new PluginResult(PluginResult.Status.OK);
				} else if("ebeipay".equals(payChannel)){
					payByBaseWechat(payResultString);
					result = new PluginResult(PluginResult.Status.OK);
				}
			} else if ("2".equals(payType)) {
				if ("chinaums".equals(payChannel)) {
					Uri alipayUri = Uri.parse(payResultString);
					Intent intent = new Intent(Intent.ACTION_VIEW, alipayUri);
					activity.startActivity(intent);
					result = new PluginResult(PluginResult.Status.OK);
				} else if ("mbupay".equals(payChannel)) {
					Uri alipayUri = Uri.parse(payResultString);
					Intent intent = new Intent(Intent.ACTION_VIEW, alipayUri);
					activity.startActivity(intent);
					result = new PluginResult(PluginResult.Status.OK);
				}else {
					ViewUtil.toastMsg(cordova.getContext(),"支付方式未对接");
					result = new PluginResult(PluginResult.Status.ERROR);
				}
			}else {
				// Any payType other than "1" or "2" shows a toast and answers ERROR.
				ViewUtil.toastMsg(cordova.getContext(),"支付方式未对接");
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		} catch (Exception e) {
			ViewUtil.toastMsg(cordova.getContext(),"支付出错");
			result = new PluginResult(
					PluginResult.Status.ERROR);
		}
		// Results for the SDK channels report only that the request was handed off, not whether
		// the user completed payment.
		if (callbackContext != null && result != null) {
			callbackContext.sendPluginResult(result);
		}

	}

	/**
	 * 银联支付
	 * @param payResultString
	 */
	private void payUPPay(String payResultString, String payChannel) {
		// The whole payment string is sent as payData whether or not it parses as JSON, and the
		// JSON exception is only logged.
		try {
			JSONObject jsonObject = new JSONObject(payResultString);
			String appPayRequest = jsonObject.optString("appPayRequest");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnifyPayRequest payRequest = new UnifyPayRequest();
		payRequest.payChannel = payChannel;
		payRequest.payData = payResultString;

		UnifyPayPlugin.getInstance(activity).sendPayRequest(payRequest);
	}

	/**
	 * 微信支付
	 * @param payJson
	 */
	private void payByBaseWechat(String payJson){
		// Each JSON field is copied into the WeChat PayReq under the SDK's own field names; if
		// payJson is not valid JSON nothing is sent, and the caller has already answered OK.
		IWXAPI api = WXAPIFactory.createWXAPI(this.cordova.getActivity(), WechatShareManager.APP_ID);
		PayReq request = null;
		try {
			JSONObject jsonObject = new JSONObject(payJson);
			request = new PayReq();
			request.appId = jsonObject.optString("appid");
			request.partnerId = jsonObject.optString("partnerid");
			request.prepayId = jsonObject.optString("prepayid");
			request.nonceStr = jsonObject.optString("noncestr");
			request.timeStamp = jsonObject.optString("timestamp");
			request.packageValue = jsonObject.optString("package");
			request.sign = jsonObject.optString("sign");
			request.extData = "app data";
			api.sendReq(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void payWechat(String payResultString){
		// tokenId stays empty if the string is not valid JSON, and the request is still sent to
		// PayPlugin with that empty token.
		String tokenId = "";
		JSONObject json = null;
		try {
			json = new JSONObject(payResultString);
			tokenId = json.optString("tokenId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(cordova.getContext(), R.string.get_prepayid_succ, Toast.LENGTH_LONG).show();
		RequestMsg msg = new RequestMsg();
		msg.setTokenId(tokenId);		
		msg.setTradeType(MainApplication.WX_APP_TYPE);
		msg.setAppId("YOUR_SWIFTPASS_WECHAT_APP_ID");
		PayPlugin.unifiedAppPay(activity, msg);

	}
	
	private void weatherView(String url) {
		Intent intent = new Intent(cordova.getContext(), CordovaBaseActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("titleName", "信息资讯");
		activity.startActivity(intent);
	}
	
	private void outUrlView(String url) {
		// URLs with this prefix open in WebviewActivity under a fixed title; all others open in a
		// new CordovaBaseActivity that takes its title from the page.
		if (url.startsWith("https://yaoyao.cebbank.com")) {
			Intent intent = new Intent(cordova.getContext(), WebviewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("titleName", "支付详情");
			activity.startActivity(intent);
		} else {
			Intent intent = new Intent(cordova.getContext(), CordovaBaseActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("isLoadTitle", true);
			activity.startActivity(intent);
		}
		
	}
	
	/**
	 * Builds WeChat share content by type from the JSON in arg, then shares it to shareTarget.
	 * Validation failures answer ERROR on this call's callback, yet the method still reaches
	 * shareByWechat with null content, which does nothing.
	 */
	private void shareByApp(String shareTarget, String type, String arg, CallbackContext callbackContext) {
		WechatShareManager shareManager  = WechatShareManager.getInstance(cordova.getContext());
		WechatShareManager.ShareContent shareContent = null;
		if ("text".equals(type)) {
			String text = StringUtil.getJsonString(arg, "text");
			if (StringUtil.isStringNullOrEmpty(text)) {
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, "分享内容不能为空"));
				}
			} else {
				// Size is whole kilobytes by integer division of the default-charset byte count,
				// so 10,239 bytes gives 9 and passes, while 10,240 bytes gives 10 and is refused.
				int size = text.getBytes().length / 1024;
				if (size < 10) {
					shareContent = shareManager.getShareContentText(text);
				} else {
					if (callbackContext != null) {
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.ERROR, "文字长度必须小于10K"));
					}
				}
			}
		} else if ("image".equals(type)) {
			String title = StringUtil.getJsonString(arg, "title");
			String description = StringUtil.getJsonString(arg, "description");
			String imageUrl = StringUtil.getJsonString(arg, "imageUrl");
			String imageData = StringUtil.getJsonString(arg, "imageData");
			if (StringUtil.isStringNullOrEmpty(imageUrl) && StringUtil.isStringNullOrEmpty(imageData)) {
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, "图片对象不能为空"));
				}
			} else {
				if (!StringUtil.isStringNullOrEmpty(imageData)) {
					// Inline imageData takes priority over imageUrl when both are present.
					Bitmap bitmap = BitmapFactory.decodeStream(FileUtil.convertStringToStream(imageData));
					shareContent = shareManager.getShareContentPicture(title, description, bitmap);
				} else if (!StringUtil.isStringNullOrEmpty(imageUrl)) {
					final Context context = cordova.getContext();
					String imgName = imageUrl;
					// Only the text after the last dot is used as the cache file name; with no
					// dot, or a dot at the end, the whole URL is kept as the name.
					int index = imgName.lastIndexOf(".");
					if (index > -1 && index < imgName.length() - 1) {
						imgName = imgName.substring(index + 1);
					}
					final String localFilePath = CommonUtil.getCacheFile(context) + File.separator + imgName;
					File file = new File(localFilePath);
					File parentDir = file.getParentFile();
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}
					final String _title = title;
					final String _description = description;
					// The download is asynchronous, so the method returns here and the share
					// happens in onSuccess; a failed download answers ERROR instead.
					HttpService.getInstance().downloadFile(context, new HttpListener<String>() {
						
						@Override
						public void onSuccess(String arg) {
							Bitmap bitmap = BitmapFactory.decodeFile(localFilePath);
							WechatShareManager.ShareContent _shareContent = shareManager.getShareContentPicture(_title, _description, bitmap);
							shareByWechat(_shareContent, shareTarget);
						}
						
						@Override
						public void onStart() {
							
						}
						
						@Override
						public void onError(EbeiErrorCode error) {
							if (callbackContext != null) {
								callbackContext.sendPluginResult(new PluginResult(
										PluginResult.Status.ERROR, "图片下载失败"));
							}
						}
					}, null, imageUrl, localFilePath);
					return;
				}
			}
		} else if ("webpage".equals(type)) {
			String webpageUrl = StringUtil.getJsonString(arg, "webpageUrl");
			String title = StringUtil.getJsonString(arg, "title");
			String description = StringUtil.getJsonString(arg, "description");
			if (StringUtil.isStringNullOrEmpty(webpageUrl)) {
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, "分享对象不能为空"));
				}
			} else {
				shareContent = shareManager.getShareContentWebpag(title, description, webpageUrl, R.mipmap.ebei_ic_launcher);
			}
		} else if ("music".equals(type)) {
			String musicUrl = StringUtil.getJsonString(arg, "musicUrl");
			if (StringUtil.isStringNullOrEmpty(musicUrl)) {
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, "分享对象不能为空"));
				}
			} else {
				shareContent = shareManager.getShareContentVideo(musicUrl);
			}
		} else if ("video".equals(type)) {
			String videoUrl = StringUtil.getJsonString(arg, "videoUrl");
			if (StringUtil.isStringNullOrEmpty(videoUrl)) {
				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, "分享对象不能为空"));
				}
			} else {
				shareContent = shareManager.getShareContentVideo(videoUrl);
			}
		}
		// Reached with null content whenever validation failed or the type is unknown;
		// shareByWechat then sends nothing.
		shareByWechat(shareContent, shareTarget);
	}
	
	/**
	 * Target "wechatsession" maps to scene 0 and "wechattimeline" to scene 1; other targets share
	 * nothing but still answer OK if content is non-null. The reply goes to the callbackContext
	 * field, not to the share call's own callback.
	 */
	private void shareByWechat(WechatShareManager.ShareContent shareContent, String shareTarget) {
		WechatShareManager shareManager  = WechatShareManager.getInstance(cordova.getContext());
		if (shareContent != null) {
			if ("wechatsession".equals(shareTarget)) {
				shareManager.shareByWebchat(shareContent, 0);
			} else if ("wechattimeline".equals(shareTarget)) {
				shareManager.shareByWebchat(shareContent, 1);
			}
			if (callbackContext != null) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			}
		}
	}
	
	private void launchWechatMP(String url) {
		WechatShareManager.getInstance(cordova.getContext()).launchWechatMP(url);
	}
	
	private void openDoorView() {
		Intent intent = new Intent(cordova.getContext(), LopeOpenDoorActivity.class);
		activity.startActivity(intent);
	}
	private void visitorPassView() {
		Intent intent = new Intent(cordova.getContext(), VisitorTrafficActivity.class);
		activity.startActivity(intent);
	}
		
	private void logout() {
		PublicUtil.doLogout(cordova.getContext());
	}
	
	/**
	 * The raw JSON string is stored under "project", and its projectId value is stored separately
	 * under "projectId".
	 */
	private void setCurrentProject(String projectId) {
		SPManager.getInstance(cordova.getContext()).put("project", projectId);
		String id = "";
		try {
			// If the string is not JSON, id stays empty and an empty projectId is still written,
			// replacing any earlier value.
			JSONObject jsonObject = new JSONObject(projectId);
			id = jsonObject.optString("projectId");
		} catch (Exception e) {
			
		}
		
		SPManager.getInstance(cordova.getContext()).put("projectId", id);
	}
	
	/**
	 * Type "0" shares the page to a chat and "1" to the timeline; any other type shares nothing
	 * but still answers OK.
	 */
	public void shareURLToWeixin(String type, String title, String description, String url, CallbackContext callbackContext) {
		try {
			WechatShareManager shareManager = WechatShareManager.getInstance(cordova.getContext());
			if ("0".equals(type)) {//会话
				shareManager.shareByWebchat(
						shareManager.getShareContentWebpag(title,
								description, url, R.mipmap.ebei_ic_launcher), 0);
			} else if ("1".equals(type)) {//朋友圈
				shareManager.shareByWebchat(
						shareManager.getShareContentWebpag(title,
								description, url, R.mipmap.ebei_ic_launcher), 1);
			}
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		} catch (Exception e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "分享异常"));
		}
	}

	/**
	 * Limits mediaType to the range 1 to 7 before passing it to the media screen, so 0 becomes 1
	 * and 9 becomes 7.
	 */
	private void takePhoto(int mediaType) {
		if (mediaType < 1) {
			mediaType = 1;
		} else if (mediaType > 7) {
			mediaType = 7;
		}
		Intent _intent = new Intent(activity, QPIMediaActivity.class);
		_intent.putExtra("mediaType", mediaType);
		cordova.startActivityForResult(this, _intent,
				REQUEST_CODE_CAMERA);
	}

	/**
	 * The chooser answers in onActivityResult with REQUEST_CODE_CHOOSE_PHOTO and a single content
	 * URI.
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		cordova.startActivityForResult(this, intent, REQUEST_CODE_CHOOSE_PHOTO);
	}

	/**
	 * Reads a file and answers with its Base64 text. A path containing the Cordova file prefix is
	 * mapped onto the app file folder, so prefix + "x.jpg" becomes appFile + "/x.jpg".
	 */
	private void getFileBase64(final String path, final CallbackContext callbackContext) {
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			private PluginResult pluginResult = null;
			@Override
			protected String doInBackground(String... params) {
				try {
					Context context = cordova.getContext();
					String realPath = path;
					if (realPath.contains(PublicUtil.getCordovaFilePrefix(context))) {
						realPath = realPath.substring(PublicUtil.getCordovaFilePrefix(context).length());
						if (!realPath.startsWith("/")) {
							realPath = "/" + realPath;
						}
						realPath = PublicUtil.getAppFile(context) + realPath ;
					}
					// Paths that end up outside the app file folder answer ERROR without being
					// read.
					if (!isInsideFolder(String.valueOf(PublicUtil.getAppFile(context)), realPath)) {
						pluginResult = new PluginResult(PluginResult.Status.ERROR);
						return null;
					}
					String base64 = FileUtil.encodeBase64File(realPath);
					pluginResult = new PluginResult(PluginResult.Status.OK,base64);
				}catch (Exception e){
					pluginResult = new PluginResult(PluginResult.Status.ERROR);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				// onPostExecute runs on the main thread after doInBackground has set pluginResult,
				// so the result is always set here.
				if (callbackContext != null) {
					callbackContext.sendPluginResult(pluginResult);
				}
			}

		};
		asyncTask.execute();
	}
	
	/**
	 * Resolves a path and asks the system to open it, showing a progress dialog meanwhile. Web
	 * URLs pass through unchanged; paths with the Cordova file prefix are mapped onto the app file
	 * folder; any other path is used as given.
	 */
	private void previewFile(final String path, final CallbackContext callbackContext) {
		final Context context = cordova.getContext();
		// No dialog is shown if the activity is finishing, and the same check guards the dismiss
		// later.
		final CommonAlertDialogFragment mProgressDialog =  !activity.isFinishing() ? ViewUtil.showProgressDialog(context, -1, R.string.ebei_loading) : null;
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			private String localPath;
			@Override
			protected String doInBackground(String... params) {
				localPath = path;
				// An empty path leaves localPath empty, which onPostExecute reports as
				// file-not-found.
				if (StringUtil.isStringNullOrEmpty(localPath)) {
					return null;
				}
				if (path.contains("http://") || path.contains("https://")) {
					localPath = path;
				} else if (path.contains(PublicUtil.getCordovaFilePrefix(context))) {
					localPath = path.substring(PublicUtil.getCordovaFilePrefix(context).length());
					if (!localPath.startsWith("/")) {
						localPath = "/" + localPath;
					}
					localPath = PublicUtil.getAppFile(context) + localPath ;
				}
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				if (!activity.isFinishing()) {
					ViewUtil.dismissDialog(mProgressDialog);
				}
				if (callbackContext != null) {
					// Web URLs skip the existence check; local paths must exist, or the page gets
					// the file-not-found toast and ERROR.
					if (StringUtil.isStringNullOrEmpty(localPath) || !(
							localPath.contains("http://") || 
							localPath.contains("https://") ||
							FileUtil.fileExist(localPath))) {
						ViewUtil.toastMsg(context, "文件不存在");
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.ERROR, "文件不存在"));
						return;
					}
					try {
						// openFile returning false and openFile throwing both give the same toast
						// and ERROR message.
						if (PublicUtil.openFile(context, localPath)) {
							callbackContext.sendPluginResult(new PluginResult(
									PluginResult.Status.OK));
						} else {
							ViewUtil.toastMsg(context, R.string.ebei_activity_cannot_start);
							callbackContext.sendPluginResult(new PluginResult(
									PluginResult.Status.ERROR, context.getString(R.string.ebei_activity_cannot_start)));
						}
						
					} catch (Exception e) {
						ViewUtil.toastMsg(context, R.string.ebei_activity_cannot_start);
						callbackContext.sendPluginResult(new PluginResult(
	        					PluginResult.Status.ERROR, context.getString(R.string.ebei_activity_cannot_start)));
					}
				}
			}

		};
		asyncTask.execute();
	}

	/**
	 * 打开指定应用对应的H5页面
	 * @param jsonStr {
	 *
	 *                appId h5应用的appId
	 *
	 *                "path": "/pages/index/index",
	 *                "query":{
	 *                  "att1":"1",
	 *                  "att2":"2",
	 *                  "att3":"3",
	 *                  "att4":"4"
	 *                }
	 *                "startupParams":{
	 *                  "att1":"1",
	 *                  "att2":"2",
	 *                  "att3":"3",
	 *                  "att4":"4"
	 *                }
	 *                "url":"http://localhost"
	 *
	 * }
	 */
	private void openCordovaPage(String jsonStr) {
		// Builds a page URL from url, path and query, collects startupParams into a Bundle, and
		// hands both with appId to H5Util. Any parse failure is only logged and no page opens.
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String path = StringUtil.getDefaultString(jsonObject.optString("path"));
			JSONObject queryObj = jsonObject.optJSONObject("query");
			String url = StringUtil.getDefaultString(jsonObject.optString("url"));
			final String appId = jsonObject.optString("appId");
			JSONObject startupParamsObj = jsonObject.optJSONObject("startupParams");
			if (queryObj == null) {
				queryObj = new JSONObject();
			}
			// indexPage=1 is always added, replacing any indexPage sent in query.
			queryObj.put("indexPage", "1");
			if (startupParamsObj == null) {
				startupParamsObj = new JSONObject();
			}
			String _url = url;
			if (_url.endsWith("/")) {
				_url = _url.substring(0, _url.length() - 1);
			}
			if (!StringUtil.isStringNullOrEmpty(path)) {
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				_url += path;
			}
			// Query values are read with getString, so numbers and booleans are turned into
			// strings before being added to the URL.
			Iterator it = queryObj.keys();
			Map<String, String> parmaMap = new HashMap<>();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = StringUtil.getDefaultString(queryObj.getString(key));
				parmaMap.put(key, value);
			}
			_url = HttpUtil.formatUrl(_url, parmaMap);
			// startupParams are not added to the URL; they travel separately as Bundle strings.
			it = startupParamsObj.keys();
			Bundle bundle = new Bundle();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = StringUtil.getDefaultString(startupParamsObj.getString(key));
				bundle.putString(key, value);
			}
			new H5Util(cordova.getContext()).skipToCordovaView(appId, _url, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the media list for the takePhoto action on a background thread and answers through
	 * the saved callbackContext field.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A null intent, as when the user cancels, sends no result at all, so the page's call
		// stays unanswered.
		if ((requestCode == REQUEST_CODE_CHOOSE_PHOTO || requestCode == REQUEST_CODE_CAMERA) && intent != null) {
			AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
				private PluginResult pluginResult = null;
				@Override
				protected String doInBackground(String... params) {
					Uri uri = intent.getData();
					try {
						JSONArray array = new JSONArray();
						// The gallery path gives exactly one entry: a compressed large copy and a
						// small thumbnail, both stored in the app file folder under a new UUID.
						if (requestCode == REQUEST_CODE_CHOOSE_PHOTO) {//单选
							final JSONObject json = new JSONObject();
							final String path = FileUtil.getPathByUrl(cordova.getContext(), uri);
							final String imageId = CommonUtil.getUUID();
							final String name = imageId + ".jpg";
							final String bigimagePath = PublicUtil.getAppFile(cordova.getContext()) + "/" + name;
							// The thumbnail is made from the 800 by 800 compressed copy, not from
							// the source, so the large file must be written first.
							ImageUtil.doCompress(path, bigimagePath, 800, 800);
							json.put("bigimageUrl", PublicUtil.getCordovaFilePrefix(cordova.getContext()) + name);
							final String smallName = imageId + "_small" + ".jpg";
							final String smallImagePath = PublicUtil.getAppFile(cordova.getContext()) + "/" + smallName;
							ImageUtil.doCompress(bigimagePath, smallImagePath, 100, 100);
							json.put("imageUrl", PublicUtil.getCordovaFilePrefix(cordova.getContext()) + smallName);
							json.put("imageId", imageId);
							String fileType = CommonUtil.parseTypeByPath(smallName);
							json.put("mediaType", fileType);
							array.put(json);
						} else {//多选
							// The media screen returns one or more paths; each entry points
							// bigimageUrl at the file's own name under the Cordova file prefix,
							// without copying it.
							List<String> paths = PublicUtil.getMediaPathsFromIntent(intent);
							for (String localPath : paths) {
								JSONObject json = new JSONObject();
								String imageId = CommonUtil.getUUID();
								String smallName = localPath.substring(localPath.lastIndexOf("/") + 1);
								String suffix = smallName.substring(smallName.lastIndexOf(".") + 1);
								json.put("bigimageUrl", PublicUtil.getCordovaFilePrefix(cordova.getContext()) + smallName);
								String fileType = CommonUtil.parseTypeByPath(smallName);
								json.put("mediaType", fileType);
								// Type "1" gets a compressed thumbnail, "2" and "3" get fixed icon
								// images, and any other type gets no imageUrl.
								if ("1".equals(fileType)) {
									smallName = imageId + "_small" + "." + suffix;
									final String smallImagePath = PublicUtil.getAppFile(cordova.getContext()) + "/" + smallName;
									ImageUtil.doCompress(localPath, smallImagePath, 100, 100);
									json.put("imageUrl", PublicUtil.getCordovaFilePrefix(cordova.getContext()) + smallName);
								} else if ("2".equals(fileType)) {
									json.put("imageUrl", PublicUtil.getCordovaPrefix(cordova.getContext()) + "icon_video.png");
								} else if ("3".equals(fileType)) {
									json.put("imageUrl", PublicUtil.getCordovaPrefix(cordova.getContext()) + "icon_audio.png");
								}
								json.put("imageId", imageId);
								array.put(json);
							}
						}
						// A failure on any one item turns the whole answer into a bare ERROR,
						// dropping items already built.
						pluginResult = new PluginResult(PluginResult.Status.OK, array);
					}catch (Exception e){
						pluginResult = new PluginResult(PluginResult.Status.ERROR);
					}
					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					if (callbackContext != null) {
						callbackContext.sendPluginResult(pluginResult);
					}
				}

			};
			asyncTask.execute();

		}
	}
	
	
	/**
	 * Carries one call's action name, arguments and callback from execute to the main-thread
	 * Handler in Message.obj.
	 */
	class HandlerResult {

		private String action;

		private JSONArray data;

		private CallbackContext callbackContext;

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public JSONArray getData() {
			return data;
		}

		public void setData(JSONArray data) {
			this.data = data;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

	}

}
