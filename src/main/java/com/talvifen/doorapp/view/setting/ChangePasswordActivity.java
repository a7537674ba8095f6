/*
 * Lets a member change their password. A submit click checks the three fields in order and stops
 * with a toast at the first failure. If all checks pass, changePassword sends MD5 digests of the
 * old and new passwords together with the member id read from preferences. A progress dialog
 * covers the request and is dismissed on both success and error. The activity also finishes when
 * the exit-app broadcast registered in onCreate arrives, and drops that receiver in onDestroy.
 */
package com.talvifen.doorapp.view.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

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
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * These four package-private fields are filled by ChangePasswordActivity_ViewBinding during
     * ButterKnife.bind, so they are only usable after onCreate has bound them.
     */
    EditText etOldPassword;
    EditText etPassword;
    EditText etPasswordAgain;
    TextView btnSubmit;

    /**
     * Read once in onCreate from the "userId" preference, defaulting to an empty string, which is
     * then sent unchanged as memberId.
     */
    private String mUserId;
    private Context mContext;
    private CountDownTimer timer;
    private HttpCommonServiceRx commonServiceRx;
    /**
     * Holds the dialog from the latest submit so both HTTP callbacks can dismiss it; it is left
     * unchanged when the activity was already finishing at submit time.
     */
    private CommonAlertDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_change_password);
        // Binding must happen after setContentView, because the binding looks the views up in the
        // content, and before any code reads the view fields.
        ButterKnife.bind(this);
        mContext = this;
        mUserId = SPManager.getInstance(this).get("userId", "");
        // Creates commonServiceRx; a submit before this runs would find the service null.
        initView();
        registerBroadCast();
    }

    @OnClick(R.id.btnSubmit)
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                // Each empty field shows its own hint as the message, so the hint text is also the
                // prompt.
                if (StringUtil.isStringNullOrEmpty(etOldPassword.getText().toString())) {
                    ViewUtil.toastMsg(this, etOldPassword.getHint().toString());
                    return;
                }
                String password = etPassword.getText().toString();
                if (StringUtil.isStringNullOrEmpty(password)) {
                    ViewUtil.toastMsg(this, etPassword.getHint().toString());
                    return;
                }
                // For example, "abc12" fails on length five, while "abcdef" passes length and then
                // depends on StringUtil.isNumberStr returning false.
                if (password.length() < 6 || StringUtil.isNumberStr(password)) {
                    ViewUtil.toastMsg(this, getString(R.string.ebei_password_not_valid));
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, etPasswordAgain.getHint().toString());
                    return;
                }
                // Exact, case-sensitive comparison of the two freshly read texts; "Secret1" and
                // "secret1" are rejected as inconsistent.
                if (!etPassword.getText().toString().equals(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_password_inconsitent);
                    return;
                }
                changePassword();
                break;
            default:
                break;
        }
    }

    private void initView() {
        commonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
    }


    private void changePassword() {
        if (!isFinishing()) {
            // Skipped when finishing, in which case mProgressDialog keeps whatever it held before.
            mProgressDialog = ViewUtil.showProgressDialog(this);
        }
        // The same map feeds both generateParams and generateHeaders, so all three keys reach both
        // builders.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("memberId", mUserId);
        // Only digests of the typed text leave the device; the plain passwords are never put in
        // the map.
        paramsMap.put("newPassword", new MD5().getMD5ofStr(etPassword.getText().toString()));
        paramsMap.put("oldPassword", new MD5().getMD5ofStr(etOldPassword.getText().toString()));
        Call<ResponseBody> call = commonServiceRx.changePassword(HttpService.generateParams(paramsMap), HttpService.generateHeaders(paramsMap));
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(BaseModel model) {
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                // Only a status string of exactly "200" shows the success toast and closes the
                // screen; any other status just dismisses the dialog and leaves the form open with
                // no message.
                if ("200".equals(model.getStatus())) {
                    ViewUtil.toastMsg(mContext, R.string.ebei_modify_password_success);
                    finish();
                }
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                String errorMsg = errorCode.getErrorMsg();
                // A null or empty server message falls back to the local failure text, so the
                // toast never shows blank.
                if (StringUtil.isStringNullOrEmpty(errorMsg)) {
                    errorMsg = getString(R.string.ebei_modify_password_failure);
                }
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                ViewUtil.toastMsg(mContext, errorMsg);
            }
        }, BaseModel.class, false);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if ("com.huihao.community.ACTION_EXIT_APP".equals(intent.getAction())) {
                finish();
            }
        }

    };

    private void registerBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huihao.community.ACTION_EXIT_APP");
        // Registration goes through PublicUtil, while onDestroy unregisters with the activity's
        // own unregisterReceiver, so both must refer to this same receiver instance.
        PublicUtil.registerAppReceiver(this, mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }
}
