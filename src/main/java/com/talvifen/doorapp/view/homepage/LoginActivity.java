/*
 * Runs the app's launch and login screen: a welcome view, an optional guide pager, an optional
 * full-screen advert with a countdown, and the account/password or WeChat login form. Each of
 * these stages ends by posting welcomeRunnable, and showLoginLayout reads the shared flags to pick
 * the next stage. Those flags are isWelcomeFinish, isLoadAdvertisement and isLoginSuccess, along
 * with the stored LoadingCount value. A login reported by the injected presenter or by the WeChat
 * flow counts only once the welcome stage is over; it then opens the Cordova home view and
 * finishes this activity. On a launcher start with permission granted, two offline packages are
 * version-checked and downloaded before the welcome stage ends.
 */
package com.talvifen.doorapp.view.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.AddLogBean;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.DownloadUtils;
import com.talvifen.doorapp.util.FileUtils;
import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.util.MtaUtil;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.homepage.bean.UpdateBean;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;
import com.talvifen.doorapp.view.homepage.mvpview.DaggerLoginComponent;
import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;
import com.talvifen.doorapp.wechat.WechatShareManager;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements LoginContract.View {

    /**
     * Views are bound by ButterKnife in onCreate, so none of them may be touched before that call.
     */
    @BindView(R.id.btnLogin)
    TextView btnLogin;
    @BindView(R.id.timeCountText)
    TextView mTimeCountText;
    @BindView(R.id.loginFrame)
    RelativeLayout loginFrame;
    @BindView(R.id.etUserName)
    EditText etUserName;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.indicator)
    CircleIndicator indicator;
    @BindView(R.id.guidePage)
    RelativeLayout guidePage;
    @BindView(R.id.welcomeView)
    View welcomeView;
    @BindView(R.id.advertisementView)
    View mAdvertisementView;
    @BindView(R.id.advertisementImage)
    ImageView mAdvertisementImage;
    @BindView(R.id.llProgress)
    LinearLayout llProgress;
    @BindView(R.id.pbProgress)
    NumberProgressBar pbProgress;
    @BindView(R.id.tvProgress)
    TextView tvProgress;
    @BindView(R.id.tvMallProgress)
    TextView tvMallProgress;

    private PagerAdapter adapter;
    /**
     * Pages of the first-run guide, one pager page per entry; the last one carries the button that
     * leaves the guide.
     */
    private String[] images = new String[]{
            "file:///android_asset/images/img_loading_one.png",
            "file:///android_asset/images/img_loading_two.png",
            "file:///android_asset/images/img_loading_three.png"
    };
    private List<View> mViewList = new ArrayList<>();
    /**
     * Intent action read in onPermissionResult; ACTION_MAIN (a launcher start) is the only case
     * that shows the welcome view, fetches packages and shows adverts.
     */
    private String mAction;
    /**
     * Set when the user taps the advert; loginSuccess then skips the success toast and also opens
     * the detail page for gmId.
     */
    private boolean isAdvertisementClick;
    /**
     * True once the advert stage is done or skipped; showLoginLayout then goes on to login instead
     * of loading an advert.
     */
    private boolean isLoadAdvertisement;
    /**
     * Passed to the home view in the bundle; true only when showLoginLayout enters an already
     * logged-in session.
     */
    private boolean isHomeShowVersionDialog = false;
    /**
     * Set when welcomeRunnable first runs; until then loginSuccess and showLoginFrame record state
     * but do not change screens.
     */
    private boolean isWelcomeFinish = false;
    private boolean isViewInitFinish = false;
    /**
     * Set by loginSuccess and cleared by showLoginFrame, so showLoginLayout can resume a login
     * that finished while the welcome was still showing.
     */
    private boolean isLoginSuccess = false;
    /**
     * Set when the login form is shown before permission was granted; onPermissionResult then runs
     * the deferred checkVersion.
     */
    private boolean isNeedCheckVersion = false;
    /**
     * Guard that keeps checkVersion to a single call per activity instance.
     */
    private boolean isCheckVersinFinish = false;
    private boolean isLogout;
    private boolean isGranted = false;
    /**
     * Id of the advert's linked item, read from the web response or restored from storage with the
     * cached image.
     */
    private String gmId;
    /**
     * Advert countdown; it is non-null only while the countdown runs, so a skip tap cancels it and
     * advances just once.
     */
    private CountDownTimer timer;
    private Context context;
    private Handler mHandler = new Handler();
    /**
     * Single entry point for leaving the current launch stage; it is posted with and without
     * delays and removed with removeCallbacks, so one pending copy can be replaced.
     */
    private Runnable welcomeRunnable = new Runnable() {
        @Override
        public void run() {
            showLoginLayout();
        }
    };


    @Inject
    LoginContract.Presenter presenter;
    private Context mContext;
    private CommonAlertDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bundle may be null on a fresh start, so one is created to carry the status-bar flag
        // into BaseActivity.onCreate.
        if (null == savedInstanceState) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_login);
        context = this;
        MtaUtil.startMTA(this);
        // Binding and injection must come before initView, which reads the bound views and may
        // call presenter.autoLogin.
        ButterKnife.bind(this);
        DaggerLoginComponent.builder().loginPresenterModule(new LoginPresenterModule(this)).build().inject(this);
        mContext = this;
        //权限申请
        doPermission();
        if (!CommonUtil.isNetworkAvailable(this)) {
            ViewUtil.toastMsg(this, R.string.ebei_network_disconnect);
        }
        EbeiApplication.removeAllDialog();
        Intent intent = getIntent();
        if (null != intent) {
            // Read before initView, which uses it to show the login form instead of trying
            // auto-login.
            isLogout = intent.getBooleanExtra("isLogout", false);
        }
        startLog();
        initView();
        registerBroadCast();
    }


    @Override
    public void onPermissionResult(boolean granted) {
        super.onPermissionResult(granted);
        isGranted = granted;
        Intent intent = getIntent();
        if (null != intent) {
            mAction = intent.getAction();
        }
        if (Intent.ACTION_MAIN.equals(mAction)) {
            if (granted) {
                getH5CodeInfo();
            } else {
                mHandler.postDelayed(welcomeRunnable, 2000L);
            }
        } else {
            isWelcomeFinish = true;
            welcomeView.setVisibility(View.GONE);
        }
        // Covers a login form that appeared before the permission result; showLoginLayout only
        // checks the version itself once permission is known.
        if (isNeedCheckVersion)
            checkVersion();
    }

    /**
     * Sends a start-up log call for the cached logged-in user; with no user nothing is sent. Every
     * listener callback is empty, so the result never affects the screen.
     */
    private void startLog() {
        User user = EbeiApplication.getLoginUser();
        if (null != user) {
            HttpCommonServiceRx service = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
            HashMap<String, String> params = new HashMap<>();
            Call<ResponseBody> call = service.appStartAddLog(user.getUserId(), params);
            HttpService.getInstance().executeHttp(context, call, new HttpListener<AddLogBean>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onError(EbeiErrorCode error) {
                }

                @Override
                public void onSuccess(AddLogBean addLogBean) {

                }


            }, AddLogBean.class, false);
        }
    }

    @OnClick({R.id.btnLogin, R.id.advertisementImage, R.id.timeCountText, R.id.btnLoginWX,
            R.id.tvForgetPassword, R.id.tvRegister})
    void onClick(View v) {
        // The advert and countdown cases cancel the timer and advance only while it is running, so
        // repeated taps post welcomeRunnable once.
        switch (v.getId()) {
            case R.id.advertisementImage:
                isLoadAdvertisement = true;
                isAdvertisementClick = true;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    mHandler.post(welcomeRunnable);
                }
                break;
            case R.id.btnLogin:
                // Both fields must be non-empty before the presenter is asked to log in; each
                // empty field has its own toast and stops here.
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_login_account_null);
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etPassword.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_login_password_null);
                    return;
                }
                String password = etPassword.getText().toString();
                presenter.doLogin(etUserName.getText().toString(), password);
                break;
            case R.id.btnLoginWX:
                WechatShareManager.getInstance(mContext);
                // The WeChat authorisation code comes back later in the ACTION_WEIXIN_LOGIN
                // broadcast, handled by mBroadcastReceiver.
                if (!WechatShareManager.isWeixinAvilible(mContext)) {
                    ViewUtil.toastMsg(mContext, "请安装微信");
                    return;
                }
                getWeiXinCode();
                break;
            case R.id.timeCountText:
                isLoadAdvertisement = true;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    mHandler.post(welcomeRunnable);
                }
                break;
            case R.id.tvForgetPassword:
                // Request code 2 has no branch in onActivityResult, so returning from this screen
                // leaves the login screen open.
                startActivityForResult(new Intent(this, ForgetPassordActivity.class), 2);
                break;
            case R.id.tvRegister:
                // Request code 1 is shared with the WeChat bind flow; RESULT_OK for it closes this
                // screen.
                startActivityForResult(new Intent(this, RegisterActivity.class), 1);
                break;
        }
    }

    /**
     * Chooses the first login state from stored flags. If isLoginOfflineRemind is false, a
     * one-time dialog says the session moved to another client, and its button logs out. If
     * isLogout or isLoginOffline is set, the form is shown with the saved account filled in.
     * Otherwise the form stays hidden while the presenter tries auto-login.
     */
    private void initView() {
        PublicUtil.initStatusBar(this, R.color.ebei_transparent);
        ((TextView) findViewById(R.id.tv_title_tag)).getPaint().setFakeBoldText(true);
        // Marks the guide as seen; showLoginLayout and loginSuccess read this key to decide
        // whether to build the guide pager.
        SPManager.getInstance(this).put("LoadingCount", 1);
        boolean isLoginOffline = SPManager.getInstance(this).get("isLoginOffline", true);
        if (!SPManager.getInstance(this).get("isLoginOfflineRemind", true)) {
            // 被其他客户端登录后，弹框提示
            SPManager.getInstance(this).put("isLoginOfflineRemind", true);
            Context context = EbeiApplication.getContext();
            CommonAlertDialogFragment commonAlertDialog = ViewUtil.getAlertDialog(context, "",
                    context.getString(R.string.login_with_another_client), new CommonAlertDialogFragment.OnBtnClickListener() {
                        @Override
                        public void onClick(View v, CommonAlertDialogFragment dialogFragment) {
                            ViewUtil.dismissDialog(dialogFragment);
                            PublicUtil.doLogout(context);
                        }
                    }, null, "", "");
            commonAlertDialog.setCancelButtonVisible(false);
            ViewUtil.showCommonDialog(context, commonAlertDialog);
            loginFrame.setVisibility(View.VISIBLE);
        } else if (isLogout || isLoginOffline) {
            // Only the account name is restored; showUserAccount ignores the password argument.
            String userAccount = SPManager.getInstance(EbeiApplication.getTopActivity()).get("userAccount", "");
            showUserAccount(userAccount, "");
            showLoginFrame();
        } else {
            loginFrame.setVisibility(View.GONE);
            presenter.autoLogin(this);
        }
    }

    /**
     * Checks two offline packages in a fixed order and downloads those whose stored "id-version"
     * string differs from the server's. For example, if "updateVersion" holds "10041-5" and the
     * server reports version 5, the download is skipped and count goes up. Once count reaches 2,
     * meaning both packages are current or downloaded, welcomeRunnable is posted after 300 ms.
     */
    private void getH5CodeInfo() {
        final HttpCommonServiceRx updateService = HttpService.getInstance().getRxUpdateGsonRetrofit()
                .create(HttpCommonServiceRx.class);
        Observable<UpdateBean> huihaoowner = updateService.getH5UpdateInfo("10041");
        Observable<UpdateBean> property = updateService.getH5UpdateInfo("10050");
        // concat subscribes to the second request only after the first completes, so onNext always
        // gets the "10041" result first; downloadCount 0 and 1 rely on that order.
        Observable.concat(huihaoowner, property).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UpdateBean>() {

                    // Number of packages that are up to date or finished downloading; shared by
                    // both branches and their download callbacks.
                    private int count = 0;
                    // Index of the current onNext emission, which selects the package branch.
                    private int downloadCount = 0;

                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgress(context.getString(R.string.ebei_login_doing));
                    }

                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        // On a request error the packages are skipped and the welcome stage ends
                        // after 300 ms.
                        mHandler.postDelayed(welcomeRunnable, 300L);
                    }

                    @Override
                    public void onNext(final UpdateBean updateBean) {
                        switch (downloadCount) {
                            case 0:
                                if (!SPManager.getInstance(context).get("updateVersion", "").equals("10041-" + updateBean.getRetData().getAppPack().getVersion())) {
                                    DownloadUtils downloadUtils = new DownloadUtils(LoginActivity.this, updateBean.getRetData().getAppPack().getPackageUrl());
                                    downloadUtils.downloadFile(updateBean.getRetData().getAppPack().getPackageUrl(), "10041", "huihaoowner", new DownloadUtils.DownloadListener() {
                                        @Override
                                        public void onStart() {
                                            llProgress.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onProgress(long currentLength) {
                                            tvProgress.setText(FileUtils.formatFileLen(currentLength) + "/0");
                                        }

                                        @Override
                                        public void onFinish(String url) {
                                            //存储 项目名-项目版本
                                            SPManager.getInstance(context).put("updateVersion", "10041-" + updateBean.getRetData().getAppPack().getVersion());
                                            if (++count == 2) {
                                                mHandler.postDelayed(welcomeRunnable, 300L);
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            Toast.makeText(LoginActivity.this, "离线包下载失败，请退出后重新下载", Toast.LENGTH_LONG).show();
                                            // The stored version is cleared so the next launch
                                            // sees a mismatch and downloads again; count is not
                                            // incremented on this path.
                                            SPManager.getInstance(context).put("updateVersion", "");
                                        }
                                    });
                                } else {
                                    if (++count == 2) {
                                        mHandler.postDelayed(welcomeRunnable, 300L);
                                    }
                                }
                                break;
                            case 1:
                                // Same steps as case 0, but stored under "updateMallVersion" and
                                // shown in the second progress text.
                                if (!SPManager.getInstance(context).get("updateMallVersion", "").equals("10050-" + updateBean.getRetData().getAppPack().getVersion())) {
                                    DownloadUtils downloadUtils = new DownloadUtils(LoginActivity.this, updateBean.getRetData().getAppPack().getPackageUrl());
                                    downloadUtils.downloadFile(updateBean.getRetData().getAppPack().getPackageUrl(), "10050", "10050", new DownloadUtils.DownloadListener() {
                                        @Override
                                        public void onStart() {
                                            llProgress.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onProgress(long currentLength) {
                                            tvMallProgress.setText(FileUtils.formatFileLen(currentLength) + "/0");
                                        }

                                        @Override
                                        public void onFinish(String url) {
                                            //存储 项目名-项目版本
                                            SPManager.getInstance(context).put("updateMallVersion", "10050-" + updateBean.getRetData().getAppPack().getVersion());
                                            if (++count == 2) {
                                                mHandler.postDelayed(welcomeRunnable, 300L);
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            Toast.makeText(LoginActivity.this, "离线包下载失败，请退出后重新下载", Toast.LENGTH_LONG).show();
                                            SPManager.getInstance(context).put("updateMallVersion", "");
                                        }
                                    });
                                } else {
                                    if (++count == 2) {
                                        mHandler.postDelayed(welcomeRunnable, 300L);
                                    }
                                }
                                break;
                        }
                        // Incremented after the switch, so the first bean is handled as case 0 and
                        // the second as case 1.
                        downloadCount++;
                    }
                });
    }

    /**
     * Runs PublicUtil.checkVersionOnce at most once; the flag is set before the call, so a second
     * call returns at once.
     */
    private void checkVersion() {
        if (isCheckVersinFinish) {
            return;
        }
        isCheckVersinFinish = true;
        PublicUtil.checkVersionOnce(this);
    }

    /**
     * Builds the guide pager from the images array. Each page is inflated once and kept in
     * mViewList, and the adapter adds and removes those same views. Only the last page shows the
     * go-next text, which posts welcomeRunnable to leave the guide.
     */
    private void initIndicator() {
        // Written before the pager is built so that later showLoginLayout and loginSuccess calls
        // never rebuild the guide.
        SPManager.getInstance(this).put("LoadingCount", 1);
        for (int i = 0; i < images.length; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_loading_page, null);
            ImageView loadingPageImage = (ImageView) view.findViewById(R.id.iv_loading_page);
            TextView goNextText = (TextView) view.findViewById(R.id.tv_go_next);
            Glide.with(this).load(images[i]).into(loadingPageImage);
            if (i == images.length - 1) {
                goNextText.setVisibility(View.VISIBLE);
            } else {
                goNextText.setVisibility(View.GONE);
            }
            goNextText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.post(welcomeRunnable);
                }
            });
            mViewList.add(view);
        }
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mViewList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mViewList.get(position));
                return mViewList.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(mViewList.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity is the match test.
                return view == object;
            }
        };
        viewpager.setAdapter(adapter);
        indicator.setViewPager(viewpager);
        // Lets the dot indicator redraw if the adapter's page set changes.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        welcomeView.setVisibility(View.GONE);
        guidePage.setVisibility(View.VISIBLE);
    }

    /**
     * Decides the next stage each time welcomeRunnable runs. With LoadingCount 0 it shows the
     * guide. If the guide is visible or the advert stage is done, it either finishes a login that
     * already succeeded or shows the login form. Otherwise it shows the advert first, and that
     * stage posts welcomeRunnable again with isLoadAdvertisement set. Example: auto-login succeeds
     * during the welcome, a cached advert exists, the first run shows the advert, and after 5
     * seconds the second run reaches loginSuccess.
     */
    public void showLoginLayout() {
        isWelcomeFinish = true;
        int loadCount = SPManager.getInstance(mContext).get("LoadingCount", 0);
        if (loadCount == 0) {
            isLoadAdvertisement = true;
            initIndicator();
        } else {
            if (guidePage.getVisibility() == View.VISIBLE || isLoadAdvertisement) {
                if (isLoginSuccess) {
                    if (Intent.ACTION_MAIN.equals(mAction)) {
                        if (CommonUtil.isNetworkAvailable(mContext)) {
                            // The advert is fetched only to be cached on disk; it is shown by
                            // loadAdvertisementFromLocal on a later launch.
                            loadAdvertisementFromWeb();
                        }
                    }
                    isHomeShowVersionDialog = true;
                    loginSuccess();
                } else {
                    guidePage.setVisibility(View.GONE);
                    showLoginFrame();
                    isHomeShowVersionDialog = false;
                    // Marks a check as wanted; without permission it is deferred to
                    // onPermissionResult.
                    isNeedCheckVersion = true;
                    if (isGranted) {
                        checkVersion();
                    }
                }
            } else {
                loadAdvertisement();
            }
        }
    }

    /**
     * The info text is not used; a standard progress dialog is shown and kept so dismissProgress
     * can close it.
     */
    @Override
    public void showProgress(String info) {
        mProgressDialog = ViewUtil.showProgressDialog(this);
    }

    @Override
    public void dismissProgress() {
        ViewUtil.dismissDialog(mProgressDialog);
    }

    @Override
    public void showLoginResult(String info) {
        if (!StringUtil.isStringNullOrEmpty(info)) {
            ViewUtil.toastMsg(this, info);
        }
    }

    @Override
    public void loginSuccess() {

        isViewInitFinish = true;
        isLoginSuccess = true;
        HttpService.getInstance().resetHttp();
        if (!isWelcomeFinish) {
            return;
        }
        int loadCount = SPManager.getInstance(mContext).get("LoadingCount", 0);
        if (loadCount == 0) {
            isLoadAdvertisement = true;
            initIndicator();
            return;
        } else {
            // An empty branch is intentional flow: a visible guide or finished advert stage falls
            // through to navigation below.
            if (guidePage.getVisibility() == View.VISIBLE || isLoadAdvertisement) {


            } else {
                loadAdvertisement();
                return;
            }
        }
        if (EbeiApplication.getDialog("tokenValidDialog") != null) {
            return;
        }
        if (!isAdvertisementClick) {
            ViewUtil.toastMsg(LoginActivity.this, R.string.ebei_login_success, 500L);
        }
        MtaUtil.doLogin(LoginActivity.this, etUserName.getText().toString());
        H5Util h5Util = new H5Util(mContext);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHomeShowVersionDialog", isHomeShowVersionDialog);
        // Opens the home view with the version-dialog flag; after an advert tap the detail page
        // for gmId is opened as well.
        h5Util.skipToCordovaView(null, bundle, false);
        if (isAdvertisementClick) {

            h5Util.skipToCordovaView("commodityDetail/" + gmId);
        }
        // RESULT_OK tells a caller that started this screen for a result that login completed
        // before it closes.
        setResult(Activity.RESULT_OK, null);
        LoginActivity.this.finish();
    }

    @Override
    public void setIsHomeShowVersionUpdateDialog(boolean flag) {
        isHomeShowVersionDialog = flag;
    }

    @Override
    public void showLoginFrame() {
        isViewInitFinish = true;
        isLoginSuccess = false;
        isLoadAdvertisement = true;
        if (isWelcomeFinish) {
            welcomeView.setVisibility(View.GONE);
            loginFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showUserAccount(String userAccount, String password) {
        etUserName.setText(StringUtil.getDefaultString(userAccount));
    }

    /**
     * Listens for three actions: app exit, a WeChat authorisation code, and completed user info.
     * Exit and user info close this screen; the code starts doWeiXinLogin. The receiver is removed
     * in onDestroy.
     */
    private void registerBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huihao.community.ACTION_EXIT_APP");
        filter.addAction("com.huihao.community.ACTION_WEIXIN_LOGIN");
        filter.addAction("userInfoCompleteSuccess");
        PublicUtil.registerAppReceiver(this, mBroadcastReceiver, filter);

    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.huihao.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            } else if ("com.huihao.community.ACTION_WEIXIN_LOGIN".equals(action)) {
                if (intent != null) {
                    String code = intent.getStringExtra("weChatCode");
                    // An empty or absent code counts as a failed WeChat login and shows only a
                    // toast.
                    if (StringUtil.isStringNullOrEmpty(code)) {
                        ViewUtil.toastMsg(mContext, R.string.ebei_login_failure);
                        return;
                    }
                    doWeiXinLogin(code);
                }
            } else if ("userInfoCompleteSuccess".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 covers both registration and WeChat binding; only RESULT_OK closes the
        // login screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // 注册成功，关闭登录界面
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * On a launcher start it tries the cached advert. Otherwise the advert stage is marked done
     * and welcomeRunnable is reposted; removing pending copies first means a delayed post cannot
     * run it a second time.
     */
    private void loadAdvertisement() {
        if (Intent.ACTION_MAIN.equals(mAction)) {
            loadAdvertisementFromLocal();
        } else {
            isLoadAdvertisement = true;
            mHandler.removeCallbacks(welcomeRunnable);
            mHandler.post(welcomeRunnable);
        }
    }

    /**
     * Fetches the start-page advert for the stored projectId and downloads its picture into the
     * "welcome" external cache folder. Parse failures and an empty data array leave the URL empty
     * and stop here. The stored URL, file path and gmId are updated only after the download
     * succeeds.
     */
    private void loadAdvertisementFromWeb() {
        HttpCommonServiceRx service = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        Map<String, String> params = new HashMap<>();
        params.put("projectId", SPManager.getInstance(mContext).get("projectId", ""));
        params.put("recommendType", "ad_startPage");
        Call<ResponseBody> call = service.getAPPAdvertisement(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode error) {
            }

            @Override
            public void onSuccess(String result) {
                if (StringUtil.isStringNullOrEmpty(result)) {
                    return;
                }
                String advertisementUrlT = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        jsonObject = jsonArray.optJSONObject(0);
                        advertisementUrlT = jsonObject.optString("picture");
                        gmId = jsonObject.optString("gmId");
                    }
                } catch (Exception ex) {
                }
                final String advertisementUrl = advertisementUrlT;
                if (StringUtil.isStringNullOrEmpty(advertisementUrl)) {
                    return;
                }
                // The file name is the part after the last slash, with ".jpg" added when it has no
                // dot; for example "a/b/pic" gives "/pic", then "pic", then "pic.jpg".
                String fileDir = "";
                String fileName = advertisementUrl;
                if (advertisementUrl.contains("/")) {
                    fileDir = advertisementUrl.substring(advertisementUrl.lastIndexOf("/"));
                    if (fileDir.length() > 0) {
                        fileName = fileDir.substring(1);
                    }
                }
                if (!fileName.contains(".")) {
                    fileName = fileName + ".jpg";
                }
                final String oldPictureUrl = SPManager.getInstance(mContext).get("advertisementUrl", "");
                final String advertisementFile = CommonUtil.getExternalCacheFile(mContext, "welcome") + File.separator + fileName;
                HttpListener<String> httpListener = new HttpListener<String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(EbeiErrorCode error) {
                        mHandler.sendEmptyMessage(-1);
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        // The previous image is deleted only when the URL changed, since the same
                        // URL maps to the same file name.
                        if (!advertisementUrl.equals(oldPictureUrl)) {
                            FileUtil.deleteFile(SPManager.getInstance(mContext).get("advertisementFile", ""));
                        }
                        SPManager.getInstance(mContext).put("advertisementUrl", advertisementUrl);
                        SPManager.getInstance(mContext).put("advertisementFile", advertisementFile);
                        SPManager.getInstance(mContext).put("advertisementId", gmId);
                    }
                };
                HttpService.getInstance().downloadFile(mContext, httpListener, null, advertisementUrl, advertisementFile);
            }
        }, String.class, false);

    }


    /**
     * Shows the cached advert if its file exists. Any pending welcomeRunnable is removed so the
     * advert is not cut short, and its gmId is restored for taps. A 5-second countdown with
     * 1-second ticks then ends the stage. Without a file the stage is marked done and skipped.
     */
    private void loadAdvertisementFromLocal() {
        String advertisementFile = SPManager.getInstance(mContext).get("advertisementFile", "");
        if (FileUtil.fileExist(advertisementFile)) {
            mHandler.removeCallbacks(welcomeRunnable);
            gmId = SPManager.getInstance(mContext).get("advertisementId", "");
            DrawableTypeRequest<String> typeRequest = Glide.with(this).load(advertisementFile);
            String fileMimeType = PublicUtil.getMimeType(advertisementFile);
            if ("image/gif".equals(fileMimeType)) {
                typeRequest.asGif();
            }
            // Decoded at screen width by screen height plus status-bar height, then centre-cropped
            // into the advert view.
            typeRequest
                    .override(ViewUtil.getScreenSize((Activity) mContext).widthPixels, ViewUtil.getScreenSize((Activity) mContext).heightPixels + ViewUtil.getStatusBarHeight(mContext))
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(mAdvertisementImage);
            welcomeView.setVisibility(View.GONE);
            mAdvertisementView.setVisibility(View.VISIBLE);
            final int duration = 5;
            mTimeCountText.setText(duration + "跳过");
            timer = new CountDownTimer(duration * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division gives whole seconds; for example 3999 ms left shows 3.
                    mTimeCountText.setText(millisUntilFinished / 1000 + "跳过");
                }

                @Override
                public void onFinish() {
                    isLoadAdvertisement = true;
                    mHandler.post(welcomeRunnable);
                }
            }.start();
        } else {
            isLoadAdvertisement = true;
            if (isWelcomeFinish) {
                mHandler.post(welcomeRunnable);
            }
        }
    }

    public void getWeiXinCode() {
        WechatShareManager.getInstance(mContext).doLogin();
    }

    /**
     * Logs in with a WeChat authorisation code. The stored token is cleared before the request. A
     * bound account with a token is logged in; an unbound one goes to the bind screen. Any other
     * outcome shows the server message or a default failure text.
     */
    public void doWeiXinLogin(String code) {
        final Context context = mContext;
        SPManager.getInstance(context).put("token", "");
        final HttpCommonServiceRx service = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        Map<String, String> params = new HashMap<>();
        params.put("appletId", "146");
        params.put("code", code);
        Call<ResponseBody> call = service.doLoginByWechat(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(context, call, new HttpListener<String>() {
            @Override
            public void onStart() {
                showProgress(context.getString(R.string.ebei_login_doing));
            }

            @Override
            public void onError(EbeiErrorCode error) {
                String errorMsg = error.getErrorMsg();
                String message = StringUtil.isStringNullOrEmpty(errorMsg) ? context.getString(R.string.ebei_login_failure)
                        : errorMsg;
                loginFail(message);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                // A token in the parsed user is saved, and isLoginOffline is cleared so initView
                // tries auto-login on the next start. The user is stored through
                // loginSuccess(User); parse errors are ignored here.
                if (!StringUtil.isStringNullOrEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String jsonData = jsonObject.optString("data");
                        if (!StringUtil.isStringNullOrEmpty(jsonData)) {
                            User user = new User();
                            user.initWithJson(jsonData);
                            if (!StringUtil.isStringNullOrEmpty(user.getToken())) {
                                SPManager.getInstance(context).put("token", user.getToken());
                                SPManager.getInstance(context).put("isLoginOffline", false);
                                loginSuccess(user);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onSuccess(String result) {
                String errorMessage = context.getString(R.string.ebei_login_failure);
                if (!StringUtil.isStringNullOrEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String jsonData = jsonObject.optString("data");
                        if (!StringUtil.isStringNullOrEmpty(jsonData)) {
                            User user = new User();
                            user.initWithJson(jsonData);
                            // Any isBind value other than "1" is treated as unbound, and the
                            // parsed user is passed to the bind screen.
                            if (!"1".equals(user.getIsBind())) {
                                dismissProgress();
                                doBindWeiXin(user);
                                return;
                            } else {
                                if (!StringUtil.isStringNullOrEmpty(user.getToken())) {
                                    loginSuccess();
                                    return;
                                }
                            }
                        }
                        // A non-empty "message" from the server replaces the default failure text.
                        if (!StringUtil.isStringNullOrEmpty(jsonObject.optString("message"))) {
                            errorMessage = jsonObject.optString("message");
                        }
                    } catch (Exception ex) {
                    }
                }
                loginFail(errorMessage);
            }


        }, String.class, false);
    }

    private void doBindWeiXin(User user) {
        Intent bindIntent = new Intent(this, RegisterActivity.class);
        bindIntent.setAction("ACTION_WX_BIND");
        bindIntent.putExtra("user", user);
        startActivityForResult(bindIntent, 1);
    }

    /**
     * Shows the message, returns to the login form and closes any progress dialog.
     */
    private void loginFail(final String msg) {
        showLoginResult(msg);
        showLoginFrame();
        dismissProgress();
    }

    /**
     * Marks the user as logged in ("1"), sets it as the application's current user and saves it
     * through UserDao. It does not navigate; the screen changes come from loginSuccess().
     */
    public void loginSuccess(User user) {
        user.setLoginStatus("1");
        EbeiApplication.setUser(user);
        UserDao.getInstance().insertOrUpdate(user);
    }
}
