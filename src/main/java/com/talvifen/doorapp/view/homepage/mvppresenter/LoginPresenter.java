/*
 * Drives login for a LoginContract.View. autoLogin waits 500 ms on a Handler, then either shows
 * the login form when no account is stored or loads that account's User from the local database on
 * a background task. doLogin clears the stored token and posts the username and hashed password. A
 * response carrying a token saves it and runs loginSuccess, and every other outcome goes through
 * loginFail. loginSuccess marks the user logged in, stores it in the application and the database,
 * and starts getDoorDeviceInfo, which caches the door device list in preferences.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.LoginModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class LoginPresenter implements LoginContract.Presenter{
    private LoginContract.View mView;

    public LoginPresenter(LoginContract.View mView){
        this.mView = mView;
    }

    @Override
    public void autoLogin(Context context){
        // The context travels to the handler in msg.obj, and nothing happens until 500 ms later.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = context;
        mHandler.sendMessageDelayed(msg, 500);
    }
    /**
     * Acts only on what == 0; other messages are ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                Context context = (Context)msg.obj;
                // Reads the account from the application context's preferences, not from the
                // context passed in.
                String userAccount = SPManager.getInstance(EbeiApplication.getContext()).get("userAccount", "");
                if(StringUtil.isStringNullOrEmpty(userAccount)){
                    mView.showLoginFrame();
                }else{
                    // Shows the saved account with an empty second value before the database
                    // lookup has finished.
                    mView.showUserAccount(userAccount , "");
                    doAutoLogin(context, userAccount);
                }
            }
        }
    };

    public void doAutoLogin(Context context, String userAccount) {
        new AsyncTask<String, Void, Void>() {
            private User user;

            @Override
            protected Void doInBackground(String... account) {
                String userAccount = account[0];
                // Runs off the main thread; changeDBHelper is called with the account before
                // UserDao reads the user for that account.
                CommonDBHelper.changeDBHelper(userAccount);
                user = UserDao.getInstance().getUserByAccount(userAccount);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A missing user, or one with an empty account, falls back to the login form, and
                // this path makes no network call.
                if (user == null || StringUtil.isStringNullOrEmpty(user.getUserAccount())) {
                    mView.showLoginFrame();
                } else {
                    EbeiApplication.setUser(user);
                    // Clears the offline flag and asks the view to show the version-update dialog
                    // before reporting success.
                    SPManager.getInstance(context).put("isLoginOffline",false);
                    mView.setIsHomeShowVersionUpdateDialog(true);
                    mView.loginSuccess();
                }
            }

        }.execute(userAccount);
    }

    @Override
    public void doLogin(final String username, String password) {
        final Context context = EbeiApplication.getContext();
        // The token is blanked before the request, so a failed login leaves no earlier token
        // stored.
        SPManager.getInstance(context).put("token", "");
        HttpCommonServiceRx httpService = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", new MD5().getMD5ofStr(password));
        Call<ResponseBody> call = httpService.doLogin(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(context, call, new HttpListener<LoginModel>() {

            @Override
            public void onStart() {
                mView.showProgress(context.getString(R.string.ebei_login_doing));
            }

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
                String msg = ebeiErrorCode.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(msg)) {
                    msg = context.getString(R.string.ebei_login_failure);
                }
                loginFail(msg);
            }

            @Override
            public void onSuccess(LoginModel data) {
                String msg = context.getString(R.string.ebei_login_failure);
                if (data != null) {
                    Object obj = data.getData();
                    if (obj != null) {
                        User user = new User();
                        // The response data is turned back into JSON with Gson so
                        // User.initWithJson can parse it.
                        user.initWithJson(new Gson().toJson(obj));
                        // Only a non-empty token counts as success; data without a token falls
                        // through to the failure path.
                        if (!StringUtil.isStringNullOrEmpty(user.getToken())) {
                            SPManager.getInstance(context).put("token", user.getToken());
                            SPManager.getInstance(context).put("isLoginOffline",false);
                            loginSuccess(user);
                            // The login form is restored and progress dismissed after
                            // loginSuccess; the return skips loginFail.
                            mView.showLoginFrame();
                            mView.dismissProgress();
                            return;
                        }
                    }
                }
                // The server's message replaces the default text when present. If data is null or
                // its message empty, the default login-failure string stays.
                if(data != null && !StringUtil.isStringNullOrEmpty(data.getMessage())){
                    msg = data.getMessage();
                }
                loginFail(msg);
            }
        }, LoginModel.class, false);
    }

    /**
     * Shared failure path that shows the message, restores the login form and hides progress.
     */
    private void loginFail(String msg){
        mView.showLoginResult(msg);
        mView.showLoginFrame();
        mView.dismissProgress();
    }

    @Override
    public void loginSuccess(User user) {
        // Status "1" is set before the user is saved, so the stored record carries it.
        user.setLoginStatus("1");
        EbeiApplication.setUser(user);
        UserDao.getInstance().insertOrUpdate(user);
        // The device request is started without waiting, so mView.loginSuccess runs before the
        // device list is cached.
        getDoorDeviceInfo();
        mView.loginSuccess();
    }
    public void getDoorDeviceInfo() {
        Context context = EbeiApplication.getContext();
        HttpOperateServiceRx httpService =
                HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Map<String, String> params = new HashMap<>();
        // memberId comes from the stored userId, or an empty string if none is stored.
        params.put("memberId", SPManager.getInstance(context).get("userId",""));

        Call<ResponseBody> call = httpService.getPassDetail(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(context, call, new HttpListener<String>() {
            private String msg;

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onDoInBackground(String json) {
                // The raw JSON is handled here because onSuccess is left empty.
                super.onDoInBackground(json);
                if (!StringUtil.isStringNullOrEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String status = jsonObject.optString("status");
                        if ("200".equals(status)) {
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            JSONArray array = jsonData == null ? null : jsonData.optJSONArray("devices");
                            // Stored doorDevicesInfo is replaced only by a non-empty devices
                            // array; a missing or empty array keeps the old value.
                            if (array != null && array.length() > 0) {
                                SPManager.getInstance(context).put("doorDevicesInfo", array.toString());
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON is only printed, and preferences stay unchanged.
                        e.printStackTrace();
                    }
                }
            }

            // Failures of the device request are ignored without any message.
            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
            }
        }, String.class, false);
    }

}
