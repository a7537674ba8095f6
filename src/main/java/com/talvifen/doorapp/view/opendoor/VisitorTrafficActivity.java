/*
 * Runs a visitor invitation screen: it loads the member's road addresses, lets the user fill in a
 * visitor form, submits it, then fetches and shows the resulting pass with its QR image, which can
 * then be shared. Network calls go through HttpService listeners whose results are handed to one
 * Handler by message code. A submission success (1) triggers the pass request, whose result (2)
 * fills the pass view, and reason lists (3) and road lists (4) arrive the same way. The road
 * picked when code 4 is handled, with its ownerId, feeds both the submission and the record
 * picker. One listener serves every option sheet, steered by the flag field that each opener sets
 * just before showing its sheet.
 */
package com.talvifen.doorapp.view.opendoor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.opendoor.bean.DictBean;
import com.talvifen.doorapp.view.opendoor.bean.PostQrCodeBean;
import com.talvifen.doorapp.view.opendoor.bean.PostVisitorBean;
import com.talvifen.doorapp.view.opendoor.bean.ResultBean;
import com.talvifen.doorapp.view.opendoor.bean.VisitorBean;
import com.talvifen.doorapp.wechat.WechatShareManager;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonListView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.ActionSheetDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.dialog.DialogStyle;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.MathUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.XmlToJson;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * <p>
 * Title: VisitorTrafficActivity
 * </p>
 * <p>
 * Description: 访客通行Activity
 * </p>
 */
public class VisitorTrafficActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the record picker started in onRightClicked; onActivityResult fills the
     * form only when the returned request code equals it.
     */
    private final int CHOOSE_ALL = 0X0103;// 选择访客记录的请求码
    /**
     * Option lists for the sheets. After initData, dayList holds 1 to 3, numberList holds 1 to 5
     * and shareList holds the single share entry. matterList is not created in init; it is
     * replaced by each reason download.
     */
    private ArrayList<String> dayList = null, numberList = null, matterList = null, shareList = null;
    private CommonTitleBar commonTitleBar;
    private View shareButton, createdInfor;
    private CommonItemView visitorNameItemView, visitorPhoneItemView, visitorDayItemView, visitorMatterItemView,
            visitorNumberItemView;
    private Button createButton;
    private Context mContext;
    private HttpOperateServiceRx mHttpOperateServiceRx;
    private HttpOperateServiceRx mJsonHttpOperateServiceRx;
    private WechatShareManager mShareManager;
    /**
     * Decoded QR image of the latest pass. It stays null until the image download decodes a file,
     * and it is reset before each pass request, which keeps the share button inert meanwhile.
     */
    private Bitmap mBCode;
    private TextView valibTime, visitAddr, userName, visitReason, visitName, wUseNumber, tvVisitorPassTitle, userPhone;
    private ImageView visitQrcode;
    /**
     * Road entries from the last location request, refilled in place by that request's onSuccess;
     * the handler picks the selected road from this list.
     */
    private ArrayList<RoadAccess> roads = null;
    /**
     * Road chosen when message 4 is handled: the first entry that is both authenticated and
     * default. Submission and message 2 read its house id, address and contact name, so both need
     * it set.
     */
    private RoadAccess roadAccess;
    /**
     * scene comes from a successful submission and keys the pass request; picPath is the cache
     * file the QR image is downloaded to, deleted again in onDestroy.
     */
    private String scene, picPath;
    private CommonAlertDialogFragment dialog, loadingDialog;
    private String ownerId;
    /**
     * Which list the shared sheet listener is serving: 1 use count, 2 valid days, 3 visit reason,
     * 4 share. Each opener sets it right before showDialog, so the most recently opened sheet
     * decides where a tap goes.
     */
    private int flag = 0;
    /**
     * The single listener for every option sheet. It treats which as 1-based: tapping the first
     * item gives which = 1, which reads index 0 of the list chosen by flag.
     */
    private ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {

        @Override
        public void onClick(int which) {
            if (flag == 1) {
                visitorNumberItemView.setValue(numberList.get(which - 1));
            } else if (flag == 2) {
                visitorDayItemView.setValue(dayList.get(which - 1));
            } else if (flag == 3) {
                visitorMatterItemView.setValue(matterList.get(which - 1));
            } else if (flag == 4) {
                String str = shareList.get(which - 1);
                if (!StringUtil.isStringNullOrEmpty(str)) {
                    // Only the entry whose text equals the share string resource starts a share,
                    // and only when a QR bitmap exists. Share errors are printed and otherwise
                    // ignored.
                    if (getResources().getString(R.string.ebei_share_wx).equals(str)) {
                        if (mBCode != null) {
                            try {
                                WechatShareManager.ShareContentPicture shareContent = (WechatShareManager.ShareContentPicture) mShareManager.getShareContentPicture(
                                        "", "", mBCode);
                                mShareManager.shareByWebchat(shareContent, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Name and account of the logged-in user, copied in initData; both stay null when no user is
     * logged in.
     */
    private String uname, telphone;
    /**
     * Created as a field with the no-argument constructor, so it binds to the looper of the thread
     * that builds the activity and handles every message there. Codes: 1 submit succeeded, 2 pass
     * data ready, 3 reason list ready, 4 road list ready.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showCustomToast(R.string.ebei_submit_success);
                    // A successful submission leads straight to the pass request, which reads the
                    // scene stored just before this message was sent.
                    loadVisitPassInforTask();
                    break;
                case 2: {
                    VisitorBean visitorBean = (VisitorBean) msg.obj;
                    String valibT = "";
                    // availDate is read as epoch milliseconds and formatted through TimeUtil, and
                    // only the first ten characters are kept. An empty value leaves the label as
                    // just the prefix.
                    if (!StringUtil.isStringNullOrEmpty(visitorBean.getData().getAvailDate())) {
                        long time = StringUtil.parseLong(visitorBean.getData().getAvailDate());
                        Date date = new Date(time);
                        valibT = TimeUtil.getDateToString(date).substring(0, 10);
                    }
                    valibTime.setText(getResources().getString(R.string.ebei_valib_time_to) + valibT);

                    // setTextFitView
                    String fittingViewSize = (String) valibTime.getTag();
                    // The tag holds "width/height" written by the global layout listener in init.
                    // For example, "540/60" splits into 540 and 60. Before the first layout the
                    // tag is null, and the text is left unfitted.
                    if (!StringUtil.isStringNullOrEmpty(fittingViewSize) && fittingViewSize.contains("/")) {
                        int viewWidth = MathUtil.parseInt(fittingViewSize.split("/")[0]);
                        int viewHeight = MathUtil.parseInt(fittingViewSize.split("/")[1]);
                        if (viewWidth > 0 && viewHeight > 0) {
                            ViewUtil.setTextFitView(valibTime, viewWidth, viewHeight);
                        }
                    }

                    // Address and contact come from the selected road; phone, reason, visitor name
                    // and use count come from the pass response.
                    visitAddr.setText(roadAccess.getAddress());
                    userName.setText(roadAccess.getContactName());
                    userPhone.setText(visitorBean.getData().getTelephone());
                    visitReason.setText(visitorBean.getData().getVisitReason());
                    visitName.setText(visitorBean.getData().getVisitor());
                    wUseNumber.setText(StringUtil.getDefaultString(visitorBean.getData().getAvailNumber() + ""));
                    valibTime.setVisibility(View.VISIBLE);
                    createdInfor.setVisibility(View.VISIBLE);
                    // The form is emptied only after the pass is shown, so the next invitation
                    // starts blank while the pass stays visible.
                    clearInfor();
                    break;
                }
                case 3: {
                    // Each reason download replaces the list and opens the sheet with it at once.
                    matterList = (ArrayList<String>) msg.obj;
                    CommonUtil.closeKeyBoard(VisitorTrafficActivity.this, VisitorTrafficActivity.this);
                    flag = 3;
                    showDialog(matterList);
                    break;
                }
                case 4:
                    boolean isDefaultAddress = false;
                    boolean isSetAddress = false;
                    // Picks the first road that is both authenticated and default. Both booleans
                    // are set together, so the else branch means no such road exists, which
                    // includes a failed request that left the list empty.
                    if (roads != null && roads.size() > 0) {
                        for (RoadAccess roadAccess : roads) {
                            if (roadAccess.isAuthType() && roadAccess.isDefault()) {
                                isDefaultAddress = true;
                                isSetAddress = true;
                                VisitorTrafficActivity.this.roadAccess = roadAccess;
                                ownerId = roadAccess.getOwnerId();
                                break;
                            }
                        }
                    }
                    if (isDefaultAddress && isSetAddress) {
                        visitAddr.setText(VisitorTrafficActivity.this.roadAccess.getAddress());
                        userName.setText(VisitorTrafficActivity.this.roadAccess.getContactName());
                    } else {
                        // Without a usable road the prompt is shown, and either of its buttons
                        // finishes the activity.
                        showDialogMsg(1);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. init must run before initData because init creates the lists that
        // initData fills. Both service proxies must exist before getLocation sends its request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_visitor_traffic_layout);
        mContext = this;
        // Two proxies from different HttpService Retrofit builders. The first sends form params
        // and headers for the road and reason requests. The second takes JSON request bodies for
        // saving and reading passes.
        mHttpOperateServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        mJsonHttpOperateServiceRx = HttpService.getInstance().getJsonRxGsonRetrofit().create(HttpOperateServiceRx.class);
        init();
        initData();
        getLocation();
    }

    /**
     * <p>
     * Title: init
     * </p>
     * <p>
     * Description: 初始化标题、列表、布局和按钮
     * </p>
     */
    private void init() {
        commonTitleBar = (CommonTitleBar) findViewById(R.id.view_title);
        commonTitleBar.setTitle("访客邀请");
        // The right title button opens the visitor record picker.
        commonTitleBar.setBtnRightImage(R.drawable.ebei_icon_btn_visitor, new View.OnClickListener(){
            @Override
            public void onClick(View view){
                onRightClicked(view);
            }
        });

        CommonListView commonListView = (CommonListView) findViewById(R.id.visitorListView);
        commonListView.setIsShowStartAndEndDivider(false);
        visitorNameItemView = (CommonItemView) findViewById(R.id.visitorNameView);
        visitorPhoneItemView = (CommonItemView) findViewById(R.id.visitorPhoneView);
        visitorPhoneItemView.setEditForTelephoneType();
        visitorNumberItemView = (CommonItemView) findViewById(R.id.visitorNumberView);
        visitorDayItemView = (CommonItemView) findViewById(R.id.visitorDayView);
        visitorMatterItemView = (CommonItemView) findViewById(R.id.visitorMatterView);
        createButton = (Button) findViewById(R.id.pass_create_button);
        shareButton = findViewById(R.id.share_button);

        visitorNumberItemView.setOnClickListener(this);
        visitorDayItemView.setOnClickListener(this);
        visitorMatterItemView.setOnClickListener(this);
        createButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Created here so that initData can add to them; initData would fail on null lists if it
        // ran first.
        dayList = new ArrayList<String>();
        numberList = new ArrayList<String>();
        shareList = new ArrayList<String>();
        roads = new ArrayList<RoadAccess>();

        valibTime = (TextView) findViewById(R.id.valib_time);
        // Waits for the first layout with a non-zero size, then removes itself so it runs only
        // once. It fits any text already present and stores the size as a tag for message 2 to
        // reuse.
        valibTime.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int viewWidth = valibTime.getMeasuredWidth();
                int viewHeight = valibTime.getMeasuredHeight();
                if (viewWidth != 0 && viewHeight != 0) {
                    valibTime.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (!StringUtil.isStringNullOrEmpty(valibTime.getText().toString())) {
                        ViewUtil.setTextFitView(valibTime, viewWidth, viewHeight);
                    }
                    valibTime.setTag(viewWidth + "/" + viewHeight);
                }
            }
        });

        visitQrcode = (ImageView) findViewById(R.id.visit_qrcode);
        visitQrcode.setOnClickListener(this);

        createdInfor = findViewById(R.id.created_infor);
        visitAddr = (TextView) findViewById(R.id.visit_addr);
        userName = (TextView) findViewById(R.id.user_name);
        userPhone = (TextView) findViewById(R.id.user_phone_text);
        visitReason = (TextView) findViewById(R.id.visit_reason);
        visitName = (TextView) findViewById(R.id.visit_name);
        wUseNumber = (TextView) findViewById(R.id.will_use_number);
        tvVisitorPassTitle = (TextView) findViewById(R.id.tvVisitorPassTitle);
        // The title is kept to one line. After its first non-zero layout, its text is fitted to
        // the measured box.
        tvVisitorPassTitle.setSingleLine(true);
        ViewTreeObserver observer = tvVisitorPassTitle.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int w = tvVisitorPassTitle.getMeasuredWidth();
                int h = tvVisitorPassTitle.getMeasuredHeight();

                // A zero size means layout is not finished yet; the listener stays registered and
                // tries again on the next pass.
                if ((w == 0) || (h == 0)) {
                    return;
                }
                tvVisitorPassTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                String titleText = tvVisitorPassTitle.getText().toString();
                if (!StringUtil.isStringNullOrEmpty(titleText)) {
                    ViewUtil.setTextFitView(tvVisitorPassTitle, w, h);
                }
            }
        });
    }

    /**
     * <p>
     * Title: initData
     * </p>
     * <p>
     * Description: 初始化各个选项的数据
     * </p>
     */
    private void initData() {
        // Valid-days choices 1 to 3 and use-count choices 1 to 5, stored as strings for the sheets
        // and the form fields.
        for (int i = 1; i <= 3; i++) {
            dayList.add("" + i);
        }
        for (int i = 1; i <= 5; i++) {
            numberList.add("" + i);
        }

        mShareManager = WechatShareManager.getInstance(this);
        // shareList gets its only entry here; the sheet listener matches a tapped item against
        // this same string.
        shareList.add(getResources().getString(R.string.ebei_share_wx));

        User user = EbeiApplication.getLoginUser();
        if (user != null) {
            uname = user.getUserName();
            telphone = user.getUserAccount();
        }

    }

    public void onLeftClicked(View view) {
        finish();
    }

    public void onRightClicked(View view) {
        // Passes the ownerId of the selected road, which is still null if the road list has not
        // been handled yet. The picker's answer comes back through onActivityResult under
        // CHOOSE_ALL.
        Intent intent = new Intent(this, VisitorRecordActivity.class);
        intent.putExtra("ownerId", ownerId);
        startActivityForResult(intent, CHOOSE_ALL);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 删除缓存的图片
        if (!StringUtil.isStringNullOrEmpty(picPath)) {
            FileUtil.deleteFile(picPath);
        }
        // 释放图片内存
        if (mBCode != null) {
            mBCode.recycle();
            // Nulling the field after recycle keeps the share paths, which test for null, from
            // using a recycled bitmap.
            mBCode = null;
            System.gc();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity. The keyboard is closed before each sheet so that it does
        // not cover the options.
        if (visitorNumberItemView == v) {
            CommonUtil.closeKeyBoard(this, this);
            flag = 1;
            showDialog(numberList);
        } else if (visitorDayItemView == v) {
            CommonUtil.closeKeyBoard(this, this);
            flag = 2;
            showDialog(dayList);
        } else if (visitorMatterItemView == v) {
            visitorMatterItemView.setEnabled(false);// 设置访客事由为不可用状态
            // The item is re-enabled in the download's onSuccess, which the error path also calls,
            // so it does not stay disabled after a finished request.
            downVisitReasonTask();
        } else if (shareButton == v) {
            // Sharing is offered only once a QR bitmap has been decoded.
            if (mBCode != null) {
                CommonUtil.closeKeyBoard(this, this);
                flag = 4;
                showDialog(shareList);
            }
        } else if (createButton == v) {

            //如果访客姓名为空，就提示用户访客姓名不能为空
            if (StringUtil.isStringNullOrEmpty(visitorNameItemView.getValue())) {
                showCustomToast(getResources().getString(R.string.ebei_visitor_name_remind));
                return;
            } else if (StringUtil.isStringNullOrEmpty(visitorPhoneItemView.getValue())) {    //如果访客手机号码为空，就提示用户访客手机号码不能为空
                showCustomToast(getResources().getString(R.string.ebei_visitor_phone_remind));
                return;
            } else if (visitorPhoneItemView.getValue().length() < 11) {    //如果访客手机号码长度小于11位，就提示用户手机长度不能小于11位
                showCustomToast(getResources().getString(R.string.ebei_visitor_phone_remind_to));
                return;
            } else if (StringUtil.isStringNullOrEmpty(visitorNumberItemView.getValue())) {    //如果使用次数为空，就提示用户选择使用次数
                showCustomToast(getResources().getString(R.string.ebei_use_number_remind));
                return;
            } else if (StringUtil.isStringNullOrEmpty(visitorDayItemView.getValue())) {    //如果有效天数为空，就提示用户选择有效天数
                showCustomToast(getResources().getString(R.string.ebei_valib_days_remind));
                return;
            } else if (StringUtil.isStringNullOrEmpty(visitorMatterItemView.getValue())) {    //如果访客事由为空，就提示用户选择访客事由
                showCustomToast(getResources().getString(R.string.ebei_visit_reason_remind));
                return;
            } else {
                // The checks run in form order and stop at the first gap, so only one message
                // shows. For example, a 10-digit phone fails the length check even if later fields
                // are also empty. The submission starts only when every check passes.
                submitVisitorContentTask();
            }
        }
    }


    /**
     * <p>Title:getLocation</p>
     * <p>Description: 访客通行获取已认证的路址列表</p>
     */
    private void getLocation() {
        // The loading dialog is dismissed in onDoInBackground, before the result is parsed.
        showLoadingDialog(getString(R.string.ebei_loading));
        Map<String, String> params = new HashMap<String, String>();
        // memberId comes from the stored userId and defaults to an empty string.
        params.put("memberId", SPManager.getInstance(mContext).get("userId", ""));
        Call<ResponseBody> call = mHttpOperateServiceRx.getBuildLocation(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            // authBuildings and roadsT live in the listener. onDoInBackground fills roadsT and
            // onSuccess copies it into roads, so onSuccess relies on the background step having
            // run first.
            JSONArray authBuildings;
            private ArrayList<RoadAccess> roadsT = new ArrayList<RoadAccess>();

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
                String msgError = ebeiErrorCode.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(msgError)) {
                    msgError = mContext.getString(R.string.ebei_operate_failure);
                }
                ViewUtil.toastMsg(mContext, msgError);
                // Errors reuse the success path with whatever roadsT holds, normally nothing, so
                // message 4 still runs and shows the set-address prompt.
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                dismissLoadingDialog();
                try {
                    if (StringUtil.isStringNullOrEmpty(result)) {
                        return;
                    }
                    JSONObject localResult = new JSONObject(result);
                    String status = localResult.optString("status");
                    // Only a string status of "200" is parsed, and a missing data object or
                    // authBuildings array leaves the list empty. Each array entry is handed to
                    // RoadAccess.initWithJson as its JSON string.
                    if ("200".equals(status)) {
                        authBuildings = localResult.optJSONObject("data") == null ? null : localResult.optJSONObject("data").optJSONArray("authBuildings");
                        if (authBuildings != null) {
                            for (int i = 0; i < authBuildings.length(); i++) {
                                String obj = authBuildings.optString(i);
                                RoadAccess roadAccess = new RoadAccess();
                                roadAccess.initWithJson(obj);
                                roadsT.add(roadAccess);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse error keeps the roads already added and drops the rest.
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String responseInfo) {
                // roads is cleared and refilled in place rather than replaced, so the handler and
                // this listener work on the same list object.
                roads.clear();
                roads.addAll(this.roadsT);
                Message msg = new Message();
                msg.obj = roads;
                msg.what = 4;
                handler.sendMessage(msg);
            }

            @Override
            public void onStart() {
            }
        }, String.class, false);
    }

    /**
     * <p>
     * Title: downVisitReasonTask
     * </p>
     * <p>
     * Description: 下载访客事由的字典表
     * </p>
     */
    private void downVisitReasonTask() {
        showLoadingDialog(getString(R.string.ebei_download_visit_reason));
        Map<String, String> params = new HashMap<String, String>();
        // Requests the dictionary whose code is visitReason; each entry's detail name becomes one
        // sheet option.
        params.put("dictCode", "visitReason");
        Call<ResponseBody> call = mHttpOperateServiceRx.downVisitReason(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            // resultInt is 0 when no parse ran (the error path), 1 when reasons were found, 2 when
            // the dictionary was empty and 3 when parsing failed. onSuccess sends message 3 for 1
            // and shows a toast for every other value.
            private int resultInt = 0;
            private ArrayList<String> reasons = new ArrayList<String>();

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                try {
                    // Gson returns null for a null or empty string, so dictBean.getData() then
                    // throws and the catch records code 3.
                    DictBean dictBean = new Gson().fromJson(result, DictBean.class);
                    for (int i = 0; i < dictBean.getData().size(); i++) {
                        String reason = dictBean.getData().get(i).getDetail_name();
                        reasons.add(reason);
                    }
                    if (reasons.size() > 0) {
                        resultInt = 1;
                    } else {
                        resultInt = 2;// 设置字典表数据为空
                    }
                } catch (Exception e) {
                    resultInt = 3;// 设置解析数据为空
                }
            }

            @Override
            public void onSuccess(String responseInfo) {
                visitorMatterItemView.setEnabled(true);// 设置访客事由为可用状态
                if (isLoadingDialogShow()) {
                    dismissLoadingDialog();
                }
                if (resultInt == 1) {
                    Message msg = new Message();
                    msg.obj = reasons;
                    msg.what = 3;// 获取字典表数据类型成功
                    handler.sendMessage(msg);
                } else if (resultInt == 2) {
                    showCustomToast(getResources().getString(R.string.ebei_data_null));
                } else {
                    showCustomToast(R.string.ebei_network_load_failure);
                }
            }

            @Override
            public void onStart() {
            }
        }, String.class, false);
    }

    /**
     * <p>Title:showDialog</p>
     * <p>Description: 显示弹出的对话框</p>
     *
     * @param list 对话框的数据
     */
    private void showDialog(ArrayList<String> list) {
        // Builds a new cancelable sheet on each call, with one blue item per string in list order,
        // all routed to the shared listener. The list must not be null, which is why the reason
        // sheet opens only after matterList is filled.
        ActionSheetDialog dialog = new ActionSheetDialog(this).builder();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        for (String str : list) {
            dialog.addSheetItem(str, ActionSheetDialog.SheetItemColor.Blue, listener);
        }
        dialog.show();
    }

    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis())
                : (type + System.currentTimeMillis());
    }

    /**
     * <p>
     * Title: submitVisitorContentTask
     * </p>
     * <p>
     * Description: 提交访客信息
     * </p>
     */
    private void submitVisitorContentTask() {
        // Requires roadAccess from message 4, since its house id and address are sent.
        showLoadingDialog(getString(R.string.ebei_submiting_data));
        String number = visitorNumberItemView.getValue();
        String visitorName = visitorNameItemView.getValue();
        String visitorDay = visitorDayItemView.getValue();
        String matter = visitorMatterItemView.getValue();
        String visitorPhone = visitorPhoneItemView.getValue();
        String projectId = SPManager.getInstance(mContext).get("projectId", "");
        // Expiry is the current time plus the chosen days, in yyyy-MM-dd HH:mm:ss. For example, a
        // choice of 2 adds 2 × 86,400,000 = 172,800,000 ms.
        String availDate = addTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), visitorDay);

        final Map<String, String> params = new HashMap<String, String>();// 对外参数
        params.put("ownerId", ownerId);
        params.put("telephone", visitorPhone);
        params.put("projectId", projectId);
        params.put("houseInfoId", roadAccess.getHouseId());
        params.put("availNumber", number);
        params.put("visitor", visitorName);
        params.put("ExpiryDate", visitorDay);
        params.put("availDate", availDate);
        params.put("visitReason", matter);
        params.put("appletId", "71");

        // The request body is this bean serialized to JSON. The chosen day count is sent as both
        // ExpiryDate and LimitDay.
        PostVisitorBean postVisitorBean = new PostVisitorBean();
        postVisitorBean.setOwnerId(ownerId);
        postVisitorBean.setTelephone(visitorPhone);
        postVisitorBean.setProjectId(projectId);
        postVisitorBean.setAddress(roadAccess.getAddress());
        postVisitorBean.setHouseInfoId(roadAccess.getHouseId());
        postVisitorBean.setAvailNumber(number);
        postVisitorBean.setVisitor(visitorName);
        postVisitorBean.setExpiryDate(visitorDay);
        postVisitorBean.setLimitDay(visitorDay);
        postVisitorBean.setAvailDate(availDate);
        postVisitorBean.setVisitReason(matter);
        postVisitorBean.setAppletId("71");

        String json = new Gson().toJson(postVisitorBean);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Call<ResponseBody> call = mJsonHttpOperateServiceRx.saveVisitPass(requestBody);
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            private int resultInt = 0;

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
                String msgError = ebeiErrorCode.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(msgError)) {
                    msgError = mContext.getString(R.string.ebei_operate_failure);
                }
                ViewUtil.toastMsg(mContext, msgError);
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
            }

            @Override
            public void onSuccess(String responseInfo) {
                if (isLoadingDialogShow()) {
                    dismissLoadingDialog();
                }
                // On the error path responseInfo is null, Gson returns null for it, and the
                // failure toast is shown.
                ResultBean resultBean = new Gson().fromJson(responseInfo, ResultBean.class);
                if (resultBean != null && "200".equals(resultBean.getStatus()) && resultBean.getData().getResult() == 1) {//提交访客信息接口返回code等于200并且data下的result等于1
                    resultInt = 1;
                    // scene is stored before message 1 is sent so that the pass request it
                    // triggers can read it.
                    scene = resultBean.getData().getScene();
                    handler.sendEmptyMessage(1);
                } else {//提交访客信息接口返回code不等于200或者data下的result不等于1都提示用户提交失败
                    showCustomToast(R.string.ebei_submit_failure);
                }
            }

            @Override
            public void onStart() {
            }

        }, String.class, false);
    }

    /**
     * Parses appointDate through TimeUtil into a Date, adds the day count converted to
     * milliseconds, and formats the sum back with the same pattern.
     */
    private String addTime(String appointDate, String appointDays) {
        Date data = new Date(TimeUtil.getTimeMillis(TimeUtil.getDateToString(appointDate, "yyyy-MM-dd HH:mm:ss")));
        // The value defaults to 1 day when empty; a fractional value such as 1.5 adds 36 hours.
        double distanceTime = Double.parseDouble(StringUtil.isStringNullOrEmpty(appointDays) ? "1" : appointDays) * 24 * 60 * 60 * 1000;
        data = new Date(data.getTime() + (long) distanceTime);
        return milMillis2String(data.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Formats epoch milliseconds with format, or with yyyy-MM-dd HH:mm:ss when format is null,
     * using a fresh SimpleDateFormat for each call.
     */
    private String milMillis2String(final long milliseconds, final String format) {
        Date date = new Date(milliseconds);
        String localFormat;
        if (format == null) {
            localFormat = "yyyy-MM-dd HH:mm:ss";
        } else {
            localFormat = format;
        }
        SimpleDateFormat formater = new SimpleDateFormat(localFormat);
        return formater.format(date);
    }

    /**
     * <p>
     * Title: loadVisitPassInforTask
     * </p>
     * <p>
     * Description: 下载访客通行证的二维码
     * </p>
     */
    private void loadVisitPassInforTask() {
        showLoadingDialog("正在读取数据");
        // The old bitmap and image are dropped first, so sharing is unavailable until the new QR
        // image is decoded.
        mBCode = null;
        visitQrcode.setImageDrawable(null);
        Map<String, String> params = new HashMap<String, String>();// 对外参数
        params.put("scene", scene);
        // The body carries only the scene from the last successful submission.
        PostQrCodeBean postQrCodeBean = new PostQrCodeBean();
        postQrCodeBean.setScene(scene);
        String json = new Gson().toJson(postQrCodeBean);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Call<ResponseBody> call = mJsonHttpOperateServiceRx.getVisitPass(requestBody);
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            // resultInt stays 0 on the error path and when the response has no data, so onSuccess
            // then shows the network failure toast.
            private int resultInt = 0;
            private VisitorBean visitorBean;

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                if (!StringUtil.isStringNullOrEmpty(result)) {
                    Gson gson = new Gson();
                    visitorBean = gson.fromJson(result, VisitorBean.class);
                    if (visitorBean != null && visitorBean.getData() != null) {
                        // A parsed bean with its data is treated as success even when no QR path is present.
                        resultInt = 1;// 设置下载二维码写读入成功的标志
                        //下载图片
                        String codePath = visitorBean.getData().getCodePath();
                        if (!StringUtil.isStringNullOrEmpty(codePath)) {
                            // Every pass overwrites the same share.png in the cache directory;
                            // picPath is kept so that onDestroy can delete it.
                            picPath = CommonUtil.getCacheFile(mContext) + File.separator + "share.png";
                            // The image download is separate from this request. Its onSuccess
                            // decodes the file into mBCode and shows it, and its onError leaves
                            // both unset, so the pass text can appear without a QR image.
                            HttpService.getInstance().downloadFile(mContext, new HttpListener<String>() {
                                @Override
                                public void onError(EbeiErrorCode ebeiErrorCode) {
                                }

                                @Override
                                public void onSuccess(String responseInfo) {
                                    // decode file to bitmap
                                    mBCode = BitmapFactory.decodeFile(picPath);
                                    visitQrcode.setImageBitmap(mBCode);
                                }
                            }, null, codePath, picPath);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(String responseInfo) {
                // Dismisses the loading dialog, then hands the bean to message 2 only when the
                // background step marked success.
                if (isLoadingDialogShow()) {
                    dismissLoadingDialog();
                }
                if (resultInt == 1) {
                    Message msg = new Message();
                    msg.obj = visitorBean;
                    msg.what = 2;// 设置下载二维码写读入成功的标志
                    handler.sendMessage(msg);
                } else {// 如果没有下载到二维码，就提示给用户网络加载失败
                    showCustomToast(getString(R.string.ebei_network_load_failure));
                }
            }

            @Override
            public void onStart() {
            }

        }, String.class, false);

    }

    /**
     * <p>Title:showDialogMsg</p>
     * <p>Description: 显示提示信息的弹出框</p>
     *
     * @param type 提示信息的类型
     */
    private void showDialogMsg(final int type) {
        String title = getString(R.string.ebei_tips), diaMsg = "请设置默认路址并进行认证";
        dialog = ViewUtil.getAlertDialog(mContext, title, diaMsg, new CommonAlertDialogFragment.OnBtnClickListener() {

            @Override
            public void onClick(View view, CommonAlertDialogFragment dialog) {
                finish();
            }
        }, new CommonAlertDialogFragment.OnBtnClickListener() {

            @Override
            public void onClick(View view, CommonAlertDialogFragment dialog) {
                finish();
            }
        }, getString(R.string.ebei_ok), getString(R.string.ebei_cancel));
        // Both buttons finish the activity. With cancelling off and the cancel button hidden, the
        // prompt can only be closed by leaving the screen.
        dialog.setCancelable(false);
        dialog.setCancelButtonVisible(false);
        ViewUtil.showCommonDialog(mContext, dialog);
    }

    /**
     * <p>Title:clearInfor</p>
     * <p>Description: 清空页面所有的数据</p>
     */
    private void clearInfor() {
        // Resets the five form fields to empty text; the pass view keeps its content.
        visitorNameItemView.setValue("");
        visitorPhoneItemView.setValue("");
        visitorNumberItemView.setValue("");
        visitorDayItemView.setValue("");
        visitorMatterItemView.setValue("");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the record picker is used. Name, phone and reason are
        // copied, while use count and days must still be chosen.
        if (RESULT_OK == resultCode && CHOOSE_ALL == requestCode) {
            // Reads data without a null check, so it relies on the picker returning an Intent
            // whenever it reports RESULT_OK.
            VisitiorRecord visitiorRecord = (VisitiorRecord) data.getSerializableExtra("visitiorRecord");
            if (visitiorRecord != null) {
                visitorNameItemView.setValue(visitiorRecord.getVisitorName());
                visitorPhoneItemView.setValue(visitiorRecord.getVisitorPhone());
                visitorMatterItemView.setValue(visitiorRecord.getVisitorReason());
            }

        }
    }

    /**
     * <p>
     * Title: showCustomToast
     * </p>
     * <p>
     * Description: 显示提示信息
     * </p>
     *
     * @param resId
     */
    private void showCustomToast(final int resId) {
        ViewUtil.toastMsg(mContext, getString(resId));
    }

    /**
     * <p>
     * Title: showCustomToast
     * </p>
     * <p>
     * Description: 显示提示信息
     * </p>
     *
     * @param msg
     */
    private void showCustomToast(final String msg) {
        ViewUtil.toastMsg(mContext, msg);
    }

    /**
     * <p>
     * Title: showLoadingDialog
     * </p>
     * <p>
     * Description: 显示加载信息
     * </p>
     *
     * @param msg
     */
    private void showLoadingDialog(final String msg) {
        // Creates a dialog only when none is showing, so an overlapping request keeps the earlier
        // dialog and its message. The dismiss before creating clears a dialog that still exists
        // but is no longer showing.
        if (!isLoadingDialogShow()) {
            dismissLoadingDialog();
            loadingDialog = ViewUtil.getAlertDialog(mContext, null, msg, null, null, "", "");
            loadingDialog.setStyle(DialogStyle.PROGRESS);
            ViewUtil.showCommonDialog(mContext, loadingDialog);
        }
    }

    /**
     * Returns false when no loading dialog has been created yet.
     */
    private boolean isLoadingDialogShow() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * <p>
     * Title: dismissLoadingDialog
     * </p>
     * <p>
     * Description: 将加载消息取消
     * </p>
     */
    private void dismissLoadingDialog() {
        ViewUtil.dismissDialog(loadingDialog);
    }

    private JSONObject getResult(final String result) {
        return new XmlToJson.Builder(result).build().toJson();
    }

}
