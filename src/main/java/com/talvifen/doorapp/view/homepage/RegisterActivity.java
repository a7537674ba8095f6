/*
 * Lets a user register with a phone number and an SMS code. When the screen is started with the
 * ACTION_WX_BIND action, it instead binds a phone number to the WeChat user passed as the "user"
 * extra. onCreate fixes the mode in isBindWeiXin and mWxUser, and initView, doSubmit and
 * submitSuccess all branch on it. The code button runs a 60-second countdown held in timer and
 * requests a code. Submit checks the fields, then posts a register or bind request; a response
 * with a token is saved as the logged-in user and the screen closes with RESULT_OK, while any
 * other outcome shows a toast.
 */
package com.talvifen.doorapp.view.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.model.LoginModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 功能描述：     手机号注册；微信登录未绑定时（ACTION_WX_BIND）绑定手机号
 */
public class RegisterActivity extends BaseActivity {
    EditText etUserName;
    EditText etSecurityCode;
    EditText etInviteCode;
    CheckBox ckProtocol;
    TextView btnGetSecurityCode;
    TextView btnSubmit;
    LinearLayout llInviteCode;

    private Context mContext;
    /**
     * Non-null only while a countdown runs; onClick uses it to block a second code request, and
     * resetTimer clears it.
     */
    private CountDownTimer timer;
    private CommonAlertDialogFragment mProgressDialog;
    private HttpCommonServiceRx commonServiceRx;
    /**
     * True only when the launching intent's action is ACTION_WX_BIND. It picks the bind request,
     * hides the invite code and decides which screen submitSuccess opens.
     */
    private boolean isBindWeiXin;
    /**
     * Set from the "user" extra in bind mode; if it is missing, wechatId is sent as an empty
     * string.
     */
    private User mWxUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_register);
        ButterKnife.bind(this);
        mContext = this;
        Intent intent = getIntent();
        if (intent != null && "ACTION_WX_BIND".equals(intent.getAction())) {
            isBindWeiXin = true;
            mWxUser = (User) intent.getSerializableExtra("user");
        }
        // Runs after the mode is known, because it sets visibility and button text from
        // isBindWeiXin and creates the service both requests use.
        initView();
    }

    private void initView() {
        commonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        llInviteCode.setVisibility(isBindWeiXin ? View.GONE : View.VISIBLE);
        btnSubmit.setText(isBindWeiXin ? R.string.ebei_bind_phone : R.string.ebei_register);
    }

    void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetSecurityCode:
                // A running countdown means a code was just requested, so taps are ignored until
                // resetTimer nulls the timer.
                if (null != timer) {
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, etUserName.getHint().toString());
                    return;
                }
                btnGetSecurityCode.setText("60(s)");
                btnGetSecurityCode.setTextColor(Color.parseColor("#7E7E7E"));
                // The countdown starts before the request is sent; if the request fails, onError
                // calls resetTimer so the user can ask again at once.
                timer = new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division of the remaining milliseconds: 59500 ms shows "59(s)".
                        // After 60 s, onFinish restores the idle label.
                        btnGetSecurityCode.setText((millisUntilFinished / 1000) + "(s)");
                    }

                    @Override
                    public void onFinish() {
                        resetTimer();
                    }
                }.start();
                getSecurityCode();
                break;
            case R.id.btnSubmit:
                // Checks run in this order: phone, code, protocol box. The first failure shows a
                // toast and stops, so doSubmit only sees non-empty fields and an accepted
                // protocol.
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, etUserName.getHint().toString());
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etSecurityCode.getText().toString())) {
                    ViewUtil.toastMsg(this, etSecurityCode.getHint().toString());
                    return;
                }
                if (!ckProtocol.isChecked()) {
                    ViewUtil.toastMsg(this, R.string.ebei_protocol_not_agreed);
                    return;
                }
                doSubmit();
                break;
            case R.id.tvProtocol:
                ckProtocol.setChecked(!ckProtocol.isChecked());
                break;
        }
    }

    /**
     * Cancels and nulls the timer if there is one, then restores the idle label and color. It is
     * called when the countdown finishes and when a code request fails.
     */
    private void resetTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        btnGetSecurityCode.setText("获取验证码");
        btnGetSecurityCode.setTextColor(Color.parseColor("#E3B12A"));
    }

    /**
     * 得到验证码
     */
    private void getSecurityCode() {
        // Sends the phone number as "mobiles" with a fixed projectType. Only a "200" status shows
        // the success toast; other statuses show nothing.
        Map<String, String> params = new HashMap<>();
        params.put("mobiles", etUserName.getText().toString());
        params.put("projectType", "146");
        Call<ResponseBody> call = commonServiceRx.getSecurityCode(params);
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

            @Override
            public void onError(EbeiErrorCode errorObj) {
                String msg = errorObj.getErrorMsg();
                // An empty error message falls back to a generic "send failed" text.
                ViewUtil.toastMsg(mContext, StringUtil.isStringNullOrEmpty(msg) ? "发送失败" : msg);
                resetTimer();
            }

            @Override
            public void onSuccess(BaseModel obj) {
                if ("200".equals(obj.getStatus())) {
                    ViewUtil.toastMsg(mContext, "发送成功");
                }
            }
        }, BaseModel.class, false);
    }

    /**
     * 注册，或将微信绑定到该手机号
     */
    private void doSubmit() {
        if (!isFinishing()) {
            mProgressDialog = ViewUtil.showProgressDialog(this);
        }
        // Both modes send mobile and code. Bind mode adds a fixed appletId and the WeChat user id;
        // registration adds the invite code, which may be empty.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", etUserName.getText().toString());
        params.put("code", etSecurityCode.getText().toString());
        Call<ResponseBody> call;
        if (isBindWeiXin) {
            params.put("appletId", "146");
            params.put("wechatId", mWxUser == null ? "" : StringUtil.getDefaultString(mWxUser.getUserId()));
            // One map feeds both the request parameters and the headers through HttpService.
            call = commonServiceRx.doBindWechat(HttpService.generateParams(params), HttpService.generateHeaders(params));
        } else {
            params.put("inviteCode", etInviteCode.getText().toString());
            call = commonServiceRx.doRegister(HttpService.generateParams(params), HttpService.generateHeaders(params));
        }
        HttpService.getInstance().executeHttp(this, call, new HttpListener<LoginModel>() {

            @Override
            public void onError(EbeiErrorCode errorObj) {
                String msg = errorObj.getErrorMsg();
                submitFail(StringUtil.isStringNullOrEmpty(msg) ? getString(R.string.ebei_operate_failure) : msg);
            }

            @Override
            public void onSuccess(LoginModel data) {
                // Success needs a data object whose converted User has a non-empty token; Gson
                // turns data back into JSON so User.initWithJson can read it. A null data or a
                // missing token falls through to submitFail, which shows the server message or the
                // generic failure text.
                if (data != null && data.getData() != null) {
                    User user = new User();
                    user.initWithJson(new Gson().toJson(data.getData()));
                    if (!StringUtil.isStringNullOrEmpty(user.getToken())) {
                        if (!isFinishing()) {
                            ViewUtil.dismissDialog(mProgressDialog);
                        }
                        submitSuccess(user);
                        return;
                    }
                }
                submitFail(data != null && !StringUtil.isStringNullOrEmpty(data.getMessage())
                        ? data.getMessage() : getString(R.string.ebei_operate_failure));
            }
        }, LoginModel.class, false);
    }

    private void submitFail(String msg) {
        if (!isFinishing()) {
            ViewUtil.dismissDialog(mProgressDialog);
        }
        ViewUtil.toastMsg(mContext, msg);
    }

    /**
     * Saves the token and sets isLoginOffline to false in SPManager, sets login status "1", and
     * stores the user in the application and through UserDao. Bind mode then opens the Cordova H5
     * view; registration opens UserInfoCompleteActivity with the user.
     */
    private void submitSuccess(User user) {
        SPManager.getInstance(mContext).put("token", user.getToken());
        SPManager.getInstance(mContext).put("isLoginOffline", false);
        user.setLoginStatus("1");
        EbeiApplication.setUser(user);
        UserDao.getInstance().insertOrUpdate(user);
        if (isBindWeiXin) {
            new H5Util(mContext).skipToCordovaView(null);
        } else {
            Intent intent = new Intent(mContext, UserInfoCompleteActivity.class);
            intent.putExtra("user", user);
            startActivity(intent);
        }
        // RESULT_OK is set only on this path; failures keep the screen open.
        setResult(Activity.RESULT_OK);
        finish();
    }

}
