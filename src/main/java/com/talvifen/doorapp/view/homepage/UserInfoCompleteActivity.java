/*
 * Runs the screen where a user enters full name, nickname and password. onCreate binds the views,
 * reads the stored user id and the User from the launching intent, then listens for the exit
 * action. On a submit click the fields are checked in a fixed order, and the first failure shows a
 * toast. Only when every check passes does completeUserInfo post the data. On status "200" it
 * opens the H5 view, broadcasts userInfoCompleteSuccess and finishes the screen.
 */
package com.talvifen.doorapp.view.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.bean.Owner;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class UserInfoCompleteActivity extends BaseActivity {

    /**
     * Filled by the binding that ButterKnife.bind creates in onCreate; null before that and after
     * unbind.
     */
    EditText etFullName;
    EditText etNickName;
    EditText etPassword;
    EditText etPasswordAgain;
    TextView btnSubmit;
    private Context mContext;
    private String mUserId;
    private CommonAlertDialogFragment mProgressDialog;
    /**
     * Read from the "user" intent extra; completeUserInfo calls getOwnerInfos on it.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_userinfo_complete);
        ButterKnife.bind(this);
        mContext = this;
        // Defaults to an empty string when no userId is stored; it is sent as memberId.
        mUserId = SPManager.getInstance(this).get("userId", "");
        Intent intent = getIntent();
        if (intent != null) {
            mUser = (User) intent.getSerializableExtra("user");
        }
        initView();
        registerBroadCast();
    }

    private void initView() {
    }


    void onClick(View view) {
        if (view.getId() == R.id.btnSubmit) {
            // An empty field toasts its own hint text, so the hint also serves as the prompt.
            if (StringUtil.isStringNullOrEmpty(etFullName.getText().toString())) {
                ViewUtil.toastMsg(this, etFullName.getHint().toString());
            } else if (StringUtil.isStringNullOrEmpty(etNickName.getText().toString())) {
                ViewUtil.toastMsg(this, etNickName.getHint().toString());
            } else if (StringUtil.isStringNullOrEmpty(etPassword.getText().toString())) {
                ViewUtil.toastMsg(this, etPassword.getHint().toString());
            } else if (etPassword.getText().toString().length() < 6 || StringUtil.isNumberStr(etPassword.getText().toString())) {
                ViewUtil.toastMsg(this, getString(R.string.ebei_password_not_valid));
            } else if (StringUtil.isStringNullOrEmpty(etPasswordAgain.getText().toString())) {
                ViewUtil.toastMsg(this, etPasswordAgain.getHint().toString());
            } else {
                // The two passwords are compared only after the second field is known to be
                // non-empty, so an empty confirmation gets its hint prompt rather than the
                // mismatch message.
                if (!etPassword.getText().toString().equals(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_password_inconsitent);
                } else {
                    completeUserInfo();
                }
            }
        }
    }

    private void completeUserInfo() {
        // No dialog is shown while finishing, and mProgressDialog then keeps whatever value it had
        // before.
        if(!isFinishing()){
            mProgressDialog = ViewUtil.showProgressDialog(this);
        }
        Map<String, String> params = new HashMap<>();
        params.put("memberId", mUserId);
        params.put("nickname", etNickName.getText().toString());
        // The password is sent as the output of MD5.getMD5ofStr, not as typed.
        params.put("password", new MD5().getMD5ofStr(etPassword.getText().toString()));
        params.put("fullName", etFullName.getText().toString());
        List<Owner> ownerList = mUser.getOwnerInfos();
        // isAssociation is sent as "1" only when the user has at least one owner record; otherwise
        // the key is left out.
        if(ownerList != null && ownerList.size() >0){
            params.put("isAssociation","1");
        }
        HttpCommonServiceRx httpCommonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        // The same params map is used to build both the request parameters and the headers.
        Call<ResponseBody> call = httpCommonServiceRx.editUserInfo(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
                String msg = ebeiErrorCode.getErrorMsg();
                // Falls back to the generic failure text when the error has no message.
                if(StringUtil.isStringNullOrEmpty(msg)){
                    msg = getString(R.string.ebei_operate_failure);
                }
                if(!isFinishing()){
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                ViewUtil.toastMsg(mContext,msg);
            }

            @Override
            public void onSuccess(BaseModel data) {
                if(!isFinishing()){
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                String status = data.getStatus();
                // Any status other than "200" only dismisses the dialog and leaves the screen open
                // with no toast.
                if("200".equals(status)){
                    ViewUtil.toastMsg(mContext,R.string.ebei_operate_success);
                    // The H5 view is opened before the broadcast is sent and the screen finishes.
                    new H5Util(mContext).skipToCordovaView(null);
                    Intent intent = new Intent();
                    // Broadcasts userInfoCompleteSuccess so any receiver registered for that
                    // action learns that the form succeeded.
                    intent.setAction("userInfoCompleteSuccess");
                    UserInfoCompleteActivity.this.sendBroadcast(intent);
                    finish();
                }
            }
        },BaseModel.class,false);
    }

    private void registerBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huihao.community.ACTION_EXIT_APP");
        PublicUtil.registerAppReceiver(this, mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Finishes this screen when the action added in registerBroadCast arrives.
            if ("com.huihao.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver set up in onCreate so it stops referencing this activity.
        unregisterReceiver(mBroadcastReceiver);
    }
}
