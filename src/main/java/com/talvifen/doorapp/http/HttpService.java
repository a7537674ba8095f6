/*
 * Builds the app's HTTP clients and runs requests against the community server. A lazily created
 * singleton hands out Retrofit instances. All but the JSON one share one OkHttpClient, whose
 * interceptor adds the stored token to every request; the JSON one has its own client with JSON
 * headers. executeHttp runs a Retrofit Call on an io thread and checks the token with
 * checkTokenIsValid. It then parses the body with Gson, or passes it on as a String, and delivers
 * the result to a BaseSubscriber on the main thread, which forwards to the HttpListener. An
 * invalid token opens a single logout dialog on the main thread. downloadFile streams a GET to a
 * file with progress callbacks, and static helpers build default params, a signature header and
 * multipart bodies.
 */
package com.talvifen.doorapp.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.BaseSubscriber;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HttpService {

    /**
     * The single instance, created on the first getInstance call and reused afterwards.
     */
    private static HttpService mHttpService = null;
    /**
     * Base URL of the three cached Retrofit instances; Retrofit requires a base URL ending in '/',
     * which this one does.
     */
    public static final String SERVER_ADDRESS = "https://server.example/community/";

    public static final String RESULT_CODE_SUCCESS = "200";
    /**
     * Each of the three Retrofit fields is built on first use by its getter and then reused.
     */
    private Retrofit rxRetrofit;
    private Retrofit rxGsonRetrofit;
    private Retrofit rxGsonJsonRetrofit;

    /**
     * Shared by every Retrofit built through getHttpClient; resetHttp sets it to null so the next
     * getHttpClient call builds a fresh one.
     */
    private OkHttpClient client;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HttpService getInstance() {
        if (mHttpService == null) {
            mHttpService = new HttpService();
        }
        return mHttpService;
    }

    /**
     * Has no converter or call adapter, so service interfaces built from it must declare
     * Call<ResponseBody>-style results, which is the form executeHttp takes.
     */
    public Retrofit getRxRetrofit() {
        if (rxRetrofit == null) {
            rxRetrofit = new Retrofit.Builder()
                    .baseUrl(SERVER_ADDRESS)
                    .client(getHttpClient())
                    .build();
        }
        return rxRetrofit;
    }

    /**
     * The Gson converter and RxJava adapter let its service methods return Observables of model
     * types directly.
     */
    public Retrofit getRxGsonRetrofit() {
        if (rxGsonRetrofit == null) {
            rxGsonRetrofit = new Retrofit.Builder()
                    .baseUrl(SERVER_ADDRESS)
                    .client(getHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return rxGsonRetrofit;
    }
    /**
     * Not cached: each call builds a new Retrofit for the update host, reusing the shared client
     * and its token header.
     */
    public Retrofit getRxUpdateGsonRetrofit() {
        return new Retrofit.Builder()
                .baseUrl("https://update.example/")
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Same setup as getRxGsonRetrofit but for a caller-supplied base URL, which must end with '/';
     * a new instance is built on every call.
     */
    public Retrofit buildGsonRetrofit(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(getHttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Cached like the others, but built on getHttpJsonClient, so requests through it carry JSON
     * Content-Type and Accept headers instead of the form Content-Type.
     */
    public Retrofit getJsonRxGsonRetrofit() {
        if (rxGsonJsonRetrofit == null) {
            rxGsonJsonRetrofit = new Retrofit.Builder()
                    .baseUrl(SERVER_ADDRESS)
                    .client(getHttpJsonClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return rxGsonJsonRetrofit;
    }

    /**
     * Sets 60-second connect, read and write timeouts and adds an interceptor to every request
     * sent through this client.
     */
    private OkHttpClient getHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // The token is read from SPManager at request time, not when the
                            // client is built, so a newly saved token applies without rebuilding;
                            // with none stored, the header is sent with an empty value.
                            String token = SPManager.getInstance(EbeiApplication.getContext()).get("token", "");
                            Request newRequest = chain.request().newBuilder()
                                    .addHeader("token", token)
                                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                                    .build();
                            return chain.proceed(newRequest);
                        }
                    })
                    .build();
        }
        return client;
    }

    /**
     * Builds a new client on each call; getJsonRxGsonRetrofit calls it only once because it caches
     * its Retrofit.
     */
    private OkHttpClient getHttpJsonClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        String token = SPManager.getInstance(EbeiApplication.getContext()).get("token", "");
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("token", token)
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Accept", "application/json")
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();
    }

    /**
     * Only the client field is cleared; Retrofit instances built before this keep the client they
     * were given, and only ones built afterwards get the new one.
     */
    public void resetHttp() {
        client = null;
    }


    /**
     * Convenience overload: an empty header map and a visible progress dialog.
     */
    public <T> void executeHttp(Context context, Call<ResponseBody> call, HttpListener<T> listener, Class<T> classT) {
        executeHttp(context, call, new HashMap<String, String>(), listener, classT, true);
    }

    public <T> void executeHttp(Context context, Call<ResponseBody> call, HttpListener<T> listener, Class<T> classT, boolean isProgressDialogVisible) {
        executeHttp(context, call, new HashMap<String, String>(), listener, classT, isProgressDialogVisible);
    }

    /**
     * Delegates to the overload that takes isProgressDialogVisible, with the dialog shown.
     */
    public <T> void executeHttp(Context context, Call<ResponseBody> call, Map<String, String> headers, HttpListener<T> listener, Class<T> classT) {
        executeHttp(context, call, listener, classT, true);
    }

    /**
     * Wraps the listener in a BaseSubscriber, runs the call synchronously on an io thread, and
     * sends the parsed result or an error to the main thread.
     */
    public <T> void executeHttp(Context context, final Call<ResponseBody> call, Map<String, String> headers, final HttpListener<T> listener, final Class<T> classT, boolean isProgressDialogVisible) {
        BaseSubscriber<T> subscriber = new BaseSubscriber<T>(context) {

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            // The listener receives the EbeiErrorCode that BaseSubscriber passes here, after the
            // base class has handled it.
            @Override
            public void onError(EbeiErrorCode errorCode) {
                super.onError(errorCode);
                if (listener != null) {
                    listener.onError(errorCode);
                }
            }

            // onNext calls only the base class; the listener's onSuccess is reached through
            // onLoadData, not from here.
            @Override
            public void onNext(T t) {
                super.onNext(t);
            }

            @Override
            public void onStart() {
                super.onStart();
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onLoadData(T data) {
                super.onLoadData(data);
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }
        };
        // Set before the subscribe call at the end of this method, so the flag is already in place
        // when the subscription starts.
        subscriber.setIsProgressDialogVisible(isProgressDialogVisible);
        // A Retrofit Call can be executed only once, so the same call object cannot be passed to
        // executeHttp twice.
        Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    retrofit2.Response<ResponseBody> response = call.execute();
                    Log.d("json url = " + call.request().url());
                    String result = "";
                    T t = null;
                    // Retrofit leaves body() null for non-2xx responses, so result stays "" on
                    // those and the error text is read from errorBody below.
                    if (response.body() != null) {
                        // string() consumes the whole body, so the text is kept in result and
                        // reused for both the token check and parsing.
                        result = response.body().string();
                    }
                    // The token check runs first, so a 200 response whose body carries a non-empty
                    // token_code is still treated as a failure.
                    boolean isTokenValid = checkTokenIsValid(response, result);
                    if (isTokenValid && response.isSuccessful()) {
                        Log.d("json result = " + result);
                        // A String target skips Gson and passes the raw response text through; any
                        // other class is parsed with Gson.
                        if (String.class.getName().equals(classT.getName())) {
                            t = (T) result;
                            subscriber.onNext(t);
                        } else {
                            Gson gson = new Gson();
                            // Gson returns null for an empty body, so onNext can receive null
                            // here.
                            t = gson.fromJson(result, classT);
                            subscriber.onNext(t);
                        }
                        if (listener != null) {
                            // Called on the io thread, before onCompleted, so listener code here
                            // must not touch views.
                            listener.onDoInBackground(t);
                        }
                        subscriber.onCompleted();
                    } else {
                        JSONObject errorObject;
                        // The error message comes only from the error body, not from the regular body
                        String errorResult = "";
                        if (response.errorBody() != null) {
                            errorResult = response.errorBody().string();
                        }
                        // The JSON error text is built unless the error body is empty and the
                        // token is valid; in that case the exception message is "". Example: a 500
                        // with an empty error body gives "", and an invalid token gives
                        // {"ErrorCode":"-100"}.
                        if (!(StringUtil.isStringNullOrEmpty(errorResult) && isTokenValid)) {
                            try {
                                errorObject = new JSONObject();
                                if (!isTokenValid) {
                                    // The invalid-token code is stored as the string "-100", while
                                    // HTTP codes below are stored as numbers.
                                    errorObject.put("ErrorCode", String.valueOf(-100));
                                } else {
                                    // ErrorMsg starts as the HTTP reason phrase and is replaced
                                    // only by a non-empty error_description.
                                    errorObject.put("ErrorCode", response.code());
                                    errorObject.put("ErrorMsg", response.message());
                                    if (!StringUtil.isStringNullOrEmpty(errorResult)) {
                                        // The error body is parsed only if its text contains
                                        // "error"; parse failures are ignored, leaving the reason
                                        // phrase. Example: a 404 with
                                        // {"error":"x","error_description":"bad"} gives
                                        // {"ErrorCode":404,"ErrorMsg":"bad"}.
                                        if (errorResult.contains("error")) {
                                            try {
                                                Gson gson = new Gson();
                                                BaseModel baseModel = gson.fromJson(errorResult, BaseModel.class);
                                                if (baseModel != null) {
                                                    if (!StringUtil.isStringNullOrEmpty(baseModel.getError_description())) {
                                                        errorObject.put("ErrorMsg", baseModel.getError_description());
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                                errorResult = errorObject.toString();
                            } catch (Exception e) {
                            }
                        }
                        Log.d("json result = " + errorResult);
                        // The error reaches the subscriber as the message of a RuntimeException,
                        // which holds the JSON text built above or the raw error body.
                        subscriber.onError(new RuntimeException(errorResult));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io()) // 在子线程
                .observeOn(AndroidSchedulers.mainThread()) // 在主线程
                .subscribe(subscriber);
    }

    /**
     * Returns false with no alert for a null response. A 401, or a non-empty token_code in the
     * text, returns false and posts the alert. Empty text, other text and unparsable JSON all
     * return true. Because executeHttp passes only the success body, a token_code in an error body
     * is not seen here.
     */
    public boolean checkTokenIsValid(retrofit2.Response<ResponseBody> response, String result) {
        if (response == null) {
            return false;
        }
        if (response.code() == 401) {
            postTokenInvalidAlert();
            return false;
        }
        try {
            if (StringUtil.isStringNullOrEmpty(result)) {
                return true;
            }
            if (result.contains("token_code")) {
                JSONObject jsonObject = new JSONObject(result);
                // optString returns "" when the key is missing, so a body that merely mentions
                // "token_code" without that key is accepted.
                String errorCode = jsonObject.optString("token_code");
                if (!StringUtil.isStringNullOrEmpty(errorCode)) {
                    postTokenInvalidAlert();
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The check runs on the io thread; the dialog is built on the main thread.
     */
    private void postTokenInvalidAlert() {
        // Posting to the main looper lets this run from the io thread, where the check is made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showTokenInvalidAlert();
            }
        });
    }

    /**
     * Returns true when it shows a dialog, and false when one is already flagged as showing.
     */
    public boolean showTokenInvalidAlert() {
        boolean showTokenInvalidAlert = false;
        // The "tokenValidDialog" flag is set by EbeiApplication.setDialog below and cleared by
        // removeDialog, so repeated 401s show one dialog.
        if (!SPManager.getInstance(EbeiApplication.getContext()).get("tokenValidDialog", false)) {
            // getTopActivity must be non-null here, because its getString calls would throw.
            Activity topActivity = EbeiApplication.getTopActivity();
            CommonAlertDialog dialog = ViewUtil.getCommonAlertDialog(
                    topActivity,
                    topActivity.getString(R.string.ebei_tips),
                    topActivity.getString(R.string.login_token_invalid_remind),
                    new CommonAlertDialog.OnBtnClickListener() {

                        @Override
                        public void onClick(View btn, CommonAlertDialog alertDialog) {
                            ViewUtil.dismissDialog(alertDialog);
                            // The top activity is looked up again at click time, since it may have
                            // changed after the dialog was shown.
                            Activity topActivity = EbeiApplication.getTopActivity();
                            // The flag is cleared before logging out, so a later invalid token can
                            // show the dialog again.
                            EbeiApplication.removeDialog("tokenValidDialog");
                            PublicUtil.doLogout(topActivity);
                        }
                    }, null, "", "");
            // With the cancel button hidden, the confirm button, which leads to logout, is the one
            // button left.
            dialog.setCancelButtonVisible(false);
            EbeiApplication.setDialog("tokenValidDialog", dialog);
            ViewUtil.showAlertDialog(dialog);
            showTokenInvalidAlert = true;
        }
        return showTokenInvalidAlert;
    }

    /**
     * Downloads url to filePath with the Apache client. A 200 response with a valid token delivers
     * "200" through onNext; a non-200 response or an invalid token delivers null, not an error.
     * Only exceptions reach onError.
     */
    public void downloadFile(Context context, final HttpListener<String> listener, final HttpLoadListener loadListener, final String url, final String filePath) {
        BaseSubscriber<String> subscriber = new BaseSubscriber<String>(context) {

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                super.onError(errorCode);
                if (listener != null) {
                    listener.onError(errorCode);
                }
            }

            @Override
            public void onNext(String t) {
                super.onNext(t);
            }

            @Override
            public void onStart() {
                super.onStart();
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onLoadData(String data) {
                super.onLoadData(data);
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }
        };
        // No progress dialog is shown for downloads; progress goes through loadListener.
        subscriber.setIsProgressDialogVisible(false);
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Marker value passed to onNext when the file is written completely.
                String result = "200";
                boolean responseSuccess = false;
                DefaultHttpClient httpClient = null;
                HttpEntity entity = null;
                InputStream is = null;
                RandomAccessFile file = null;
                try {
                    BasicHttpParams optionsParams = new BasicHttpParams();
                    // Connection and socket timeouts of 120000 ms, that is 120 seconds each.
                    HttpConnectionParams.setConnectionTimeout(optionsParams, 120000);
                    HttpConnectionParams.setSoTimeout(optionsParams, 120000);
                    httpClient = new DefaultHttpClient(optionsParams);
                    HttpGet httpGet = new HttpGet(new URI(url));
                    ClientTokenUtil.AddTokenToHeader(httpGet);
                    HttpResponse response = httpClient.execute(httpGet);
                    boolean isTokenValid = ClientTokenUtil.checkTokenIsValid(response);
                    if (isTokenValid && response.getStatusLine().getStatusCode() == 200) {
                        // RandomAccessFile opened with "rw" does not truncate, so the old file is
                        // deleted first to keep leftover bytes from a longer earlier file out of
                        // the result.
                        FileUtil.deleteFile(filePath);
                        file = new RandomAccessFile(filePath, "rw");
                        byte[] data = new byte[1024 * 4];
                        int bytesRead = 0;
                        long totalBytesRead = 0;

                        entity = response.getEntity();
                        is = entity.getContent();
                        // Total size from the response entity, used as the denominator for
                        // progress.
                        long contentLen = entity.getContentLength();
                        while ((bytesRead = is.read(data)) > 0) {
                            file.write(data, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            if (loadListener != null) {
                                // Progress is a percentage with two decimals, reported on the io
                                // thread. Example: 2048 of 8192 bytes gives 2048*10000/8192 =
                                // 2500, then 2500/100.0 = 25.0.
                                loadListener.onLoad(((int) (totalBytesRead * 10000 / contentLen)) / 100.0F);
                            }
                        }
                        is.close();
                        file.close();
                        responseSuccess = true;
                    } else {
                        result = null;
                    }
                    if (responseSuccess) {
                        subscriber.onNext(result);
                    } else {
                        subscriber.onNext(null);
                    }
                    if (listener != null) {
                        // Called on the io thread whether or not the download succeeded, before
                        // onCompleted.
                        listener.onDoInBackground("");
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io()) // 在子线程
                .observeOn(AndroidSchedulers.mainThread()) // 在主线程
                .subscribe(subscriber);
    }

    /**
     * Receives download progress as a percentage from 0 to 100 with two decimals, called from the
     * thread doing the copy.
     */
    public interface HttpLoadListener {
        public abstract void onLoad(float percentage);
    }

    /**
     * Copies body to filePath in 4 KB chunks, reporting progress as downloadFile does. It returns
     * true only when end of stream is reached, and false if copying fails or if closing a stream
     * throws, because the outer catch handles errors raised in finally.
     */
    private boolean writeResponseBodyToDisk(Context context, ResponseBody body, String filePath, HttpLoadListener listener) {
        try {
            File futureFile = new File(filePath);
            InputStream inputStream = null;
            OutputStream outputStream = null;

            boolean success = false;
            try {
                // Any existing file is deleted before a FileOutputStream is opened on the same
                // path.
                if (futureFile.exists()) {
                    futureFile.delete();
                    futureFile = new File(filePath);
                }
                byte[] fileReader = new byte[1024 * 4];
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(futureFile);

                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        outputStream.flush();
                        success = true;
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                    if (listener != null) {
                        // Same two-decimal percentage formula as downloadFile, using the length
                        // the body reports.
                        listener.onLoad(((int) (fileSizeDownloaded * 10000 / fileSize)) / 100.0F);
                    }

                    Log.d("file download: " + fileSizeDownloaded + " of " + fileSize);
                }
                return success;
            } catch (IOException e) {
                return success;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null map is replaced with a new one; otherwise the caller's map itself is modified and
     * returned. companyIds is added only when absent, so a value the caller already set is kept.
     */
    public static Map<String, String> generateParams(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (!params.containsKey("companyIds")) {
            params.put("companyIds", "354");
        }
        return params;
    }

    /**
     * The returned map holds only the sign header, computed from params by
     * EncryptUtils.encodeMD5Sign at call time; for companyIds to be signed, generateParams must
     * run first.
     */
    public static Map<String, String> generateHeaders(Map<String, String> params) {
        Map<String, String> headers = new HashMap<>();
        headers.put("sign", EncryptUtils.encodeMD5Sign("utf-8", params));
        return headers;
    }

    /**
     * Turns each entry into a multipart/form-data part, sending null values as empty strings;
     * params must not be null because keySet is called on it.
     */
    public static Map<String, RequestBody> generateRequestBody(Map<String, String> params) {
        Map<String, RequestBody> map = new HashMap<>();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            map.put(key, RequestBody.create(MediaType.parse("multipart/form-data"), params.get(key) == null ? "" : params.get(key)));
        }
        return map;
    }

}
