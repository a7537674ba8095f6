package com.talvifen.doorapp.view.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 功能描述：     忘记密码，通过验证码重设密码
 */
public class ForgetPassordActivity extends BaseActivity {
    EditText etUserName;
    EditText etSecurityCode;
    EditText etPassword;
    EditText etPasswordAgain;
    TextView btnGetSecurityCode;
    TextView btnSubmit;

    private Context mContext;
    private CountDownTimer timer;
    private CommonAlertDialogFragment mProgressDialog;
    private HttpCommonServiceRx commonServiceRx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_forget_password);
        ButterKnife.bind(this);
        mContext = this;
        initView();
        registerBroadCast();
    }

    void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetSecurityCode:
                if (null != timer) {
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, etUserName.getHint().toString());
                    return;
                }
                btnGetSecurityCode.setText("60(s)");
                btnGetSecurityCode.setTextColor(Color.parseColor("#7E7E7E"));
                timer = new CountDownTimer(60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        btnGetSecurityCode.setText((millisUntilFinished / 1000) + "(s)");
                    }

                    @Override
                    public void onFinish() {
                        btnGetSecurityCode.setText("获取验证码");
                        btnGetSecurityCode.setTextColor(Color.parseColor("#E3B12A"));
                        timer = null;
                    }
                }.start();

                getSecurityCode();
                break;
            case R.id.btnSubmit:
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, etUserName.getHint().toString());
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etSecurityCode.getText().toString())) {
                    ViewUtil.toastMsg(this, etSecurityCode.getHint().toString());
                    return;
                }
                String pwd = etPassword.getText().toString();
                if (StringUtil.isStringNullOrEmpty(pwd)) {
                    ViewUtil.toastMsg(this, etPassword.getHint().toString());
                    return;
                }
                if (pwd.length() < 6 || StringUtil.isNumberStr(pwd)) {
                    ViewUtil.toastMsg(this, getString(R.string.ebei_password_not_valid));
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, etPasswordAgain.getHint().toString());
                    return;
                }
                if (!etPassword.getText().toString().equals(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_password_inconsitent);
                    return;
                }
                changePasswordByCode();
                break;
        }
    }

    private void initView() {
        commonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
    }

    /**
     * 得到验证码
     */
    private void getSecurityCode() {
        if (!isFinishing()) {
            mProgressDialog = ViewUtil.showProgressDialog(ForgetPassordActivity.this);
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobiles", etUserName.getText().toString());
        params.put("projectType", "146");
        Call<ResponseBody> call = commonServiceRx.getSecurityCode(params);
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onError(EbeiErrorCode errorObj) {
                String msg = errorObj.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(msg)) {
                    msg = "发送失败";
                }
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                ViewUtil.toastMsg(mContext, msg);
                //出现异常，timer停止
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    btnGetSecurityCode.setText("获取验证码");
                    btnGetSecurityCode.setTextColor(Color.parseColor("#E3B12A"));
                }
            }

            @Override
            public void onSuccess(BaseModel obj) {
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                String status = obj.getStatus();
                if ("200".equals(status)) {
                    ViewUtil.toastMsg(mContext, "发送成功");
                }
            }
        }, BaseModel.class,false);
    }

    private void changePasswordByCode() {
        if (!isFinishing()) {
            mProgressDialog = ViewUtil.showProgressDialog(ForgetPassordActivity.this);
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobile", etUserName.getText().toString());
        params.put("newPassword", new MD5().getMD5ofStr(etPassword.getText().toString()));
        params.put("code", etSecurityCode.getText().toString());
        Call<ResponseBody> call = commonServiceRx.changePasswordByCode(
                HttpService.generateParams(params)
                , HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode errorObj) {
                String msg = errorObj.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(msg)) {
                    msg = getString(R.string.ebei_modify_password_failure);
                }
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                ViewUtil.toastMsg(mContext, msg);
            }

            @Override
            public void onSuccess(BaseModel obj) {
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                String status = obj.getStatus();
                if ("200".equals(status)) {
                    ViewUtil.toastMsg(mContext, R.string.ebei_modify_password_success);
                    finish();
                }
            }
        }, BaseModel.class,false);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.huihao.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            }
        }
    };

    private void registerBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huihao.community.ACTION_EXIT_APP");
        PublicUtil.registerAppReceiver(this, mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }
}
