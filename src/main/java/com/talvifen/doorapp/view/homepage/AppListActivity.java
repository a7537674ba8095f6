/*
 * Shows the user's apps as a pull-to-refresh list of groups, each a titled card with app icons
 * four per row. loadAppList fetches the list over HTTP, groups it by group id in the listener's
 * background step, and swaps the result into mDatas, which APPListAdapter renders. Tapping an icon
 * either opens a remote URL directly or prepares a local package, downloading it first through
 * AppDownloadListener when absent. openUrl then launches CordovaBaseActivity on the package's
 * index.html. The launched app id is kept in SPManager and cleared when that activity returns.
 */
package com.talvifen.doorapp.view.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.domain.AppInfo;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.util.image.GlideRoundTransform;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.ZipUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AppListActivity extends BaseActivity{

    @BindView(R.id.tvTitle)
    TextView mTitleView;
    @BindView(R.id.view_title)
    CommonTitleBar mTitleBarView;
    @BindView(R.id.listView)
    PullToRefreshListView mPullToRefreshView;
    /**
     * Taken from the pull-to-refresh wrapper in initView, not bound by ButterKnife.
     */
    ListView mListView;

    private String mUserId;
    /**
     * Holds this activity; AppDownloadListener also reads it to build the cache and load paths.
     */
    Context mContext;

    private HttpService mHttpService;
    
    /**
     * Guards against overlapping pull refreshes; set in the pull handler and cleared by both
     * outcomes of loadAppList.
     */
    private boolean isRefreshing;

    /**
     * Backing list for the adapter, replaced as a whole in loadAppList's onSuccess.
     */
    private List<ContentItem> mDatas = new ArrayList<>();
    private APPListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag must be in the bundle before super.onCreate receives it, and a null bundle is
        // swapped for a fresh one so the put has somewhere to go.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_pulltorefreshlistview);
        ButterKnife.bind(this);
        mContext = this;
        mUserId = StringUtil.getDefaultString(SPManager.getInstance(this).get("userId", ""));
        mHttpService = HttpService.getInstance();
        // initView must run before loadAppList because the load's callbacks use mAdapter and
        // mPullToRefreshView.
        initView();
        loadAppList();
    }

    private void initView() {
        mTitleView.setText("应用");
        mTitleBarView.setBtnBackVisible(false);
        mListView = mPullToRefreshView.getRefreshableView();
        mPullToRefreshView.setScrollLoadEnabled(false);
        mPullToRefreshView.setPullRefreshEnabled(true);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isRefreshing) {
                    isRefreshing = true;
                    loadAppList();
                } else {
                    // A pull made while a load is running is closed at once, so the header does
                    // not stay in refreshing state and no second request starts.
                    mPullToRefreshView.onPullDownRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // Built here, after mContext is set, because the adapter's margin field converts dp with
        // mContext.
        mAdapter = new APPListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setBackgroundResource(R.color.ebei_activity_bg);
        mListView.setDivider(null);
    }

    private void loadAppList() {

        HttpOperateServiceRx httpService = mHttpService.getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Call<ResponseBody> call = httpService.doLoadAppList();
        // Each load, including one from a pull, shows its own progress dialog, which is dismissed
        // by whichever callback runs.
        final CommonAlertDialogFragment progressDialog = ViewUtil.showProgressDialog(mContext);
        mHttpService.executeHttp(mContext, call, new HttpListener<BaseModel>() {

            // Filled in onDoInBackground and copied into mDatas only in onSuccess, so the visible
            // list changes in one step.
            private List<ContentItem> datas = new ArrayList<>();

            @Override
            public void onDoInBackground(BaseModel models) {
                super.onDoInBackground(models);
                // Groups are keyed by group id in arrival order. The first app of a group creates
                // its ContentItem, whose list is the same object stored in the map, so later apps
                // land in it. For ids A, B, A the result is A with apps 1 and 3, then B with app
                // 2, with group names taken from apps 1 and 2.
                Map<String,List<AppInfo>> appListMap = new HashMap<>();
                if (models != null) {
                    Object data = models.getRetData();
                    try {
                        // retData is re-serialised with Gson so it can be walked as a JSONArray; a
                        // parse failure is swallowed, keeping the groups built so far.
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(data));
                        for (int i = 0; i< jsonArray.length(); i++) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.initWithJson(jsonArray.optString(i));
                            List<AppInfo> tempList = appListMap.get(appInfo.getGroupId());
                            if (tempList == null) {
                                tempList = new ArrayList<>();
                                appListMap.put(appInfo.getGroupId(), tempList);
                                ContentItem contentItem = new ContentItem();
                                contentItem.setGroupName(appInfo.getGroupName());
                                contentItem.setAppInfos(tempList);
                                datas.add(contentItem);
                            }
                            tempList.add(appInfo);
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onError(EbeiErrorCode code) {
                ViewUtil.dismissDialog(progressDialog);
                // Both outcomes reset isRefreshing and close the pull header; otherwise later
                // pulls would be refused.
                isRefreshing = false;
                mPullToRefreshView.onPullDownRefreshComplete();
            }

            @Override
            public void onSuccess(BaseModel models) {
                ViewUtil.dismissDialog(progressDialog);
                // clear then addAll keeps the same list instance the adapter reads.
                mDatas.clear();
                mDatas.addAll(datas);
                mAdapter.notifyDataSetChanged();
                isRefreshing = false;
                mPullToRefreshView.onPullDownRefreshComplete();
            }

        }, BaseModel.class, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used for every CordovaBaseActivity launch here, so the stored appId is
        // cleared after any opened app returns.
        if (requestCode == 1) {
            SPManager.getInstance(mContext).put("appId", "");
        }
    }

    class APPListAdapter extends BaseAdapter {

        /**
         * Width of one icon cell, computed lazily as the screen width less 20dp, split four ways;
         * a 1080 px screen at 3x density gives (1080 - 60) / 4 = 255 px.
         */
        private int itemWidth;
        /**
         * 10dp in pixels, used for card padding, row spacing, and half of it above each label.
         */
        private int margin = ViewUtil.dp2px(mContext, 10);

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView tvName;
            ViewGroup viewContent;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                // Divider, visibility and padding are set only on inflation; recycled views keep
                // that setup.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_title_item, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.viewContent = (LinearLayout) convertView.findViewById(R.id.view_content);

                View tvDivider = convertView.findViewById(R.id.view_divider);
                tvDivider.setVisibility(View.VISIBLE);
                holder.viewContent.setVisibility(View.VISIBLE);
                holder.viewContent.setPadding(0, margin, 0, margin);

                convertView.setTag(holder);

                if (itemWidth == 0) {
                    itemWidth = (ViewUtil.getScreenSize((Activity) mContext).widthPixels - ViewUtil.dp2px(mContext, 20)) / 4;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ContentItem contentItem = mDatas.get(position);
            holder.tvName.setText(contentItem.getGroupName());
            LinearLayout rowLayout = null;

            List<AppInfo> appInfos = contentItem.getAppInfos();
            // A recycled row still holds the icons of the group it last showed, so they are
            // cleared before rebuilding.
            holder.viewContent.removeAllViews();

            for (int i = 0; i < appInfos.size(); i++) {
                final AppInfo appInfo = appInfos.get(i);
                // Every fourth app starts a new horizontal row, and rows after the first get a top
                // margin; six apps give a row of four and a row of two. Index 0 always opens a
                // row, so rowLayout is set before any item is added.
                if (i % 4 == 0) {
                    rowLayout = new LinearLayout(mContext);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 3) {
                        rowParams.setMargins(0, margin, 0, 0);
                    }
                    rowLayout.setLayoutParams(rowParams);
                    holder.viewContent.addView(rowLayout);
                }

                LinearLayout itemLayout = new LinearLayout(mContext);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView imageView = new ImageView(mContext);

                // Icon side is an eighth of the screen width, 135 px on a 1080 px screen, kept
                // square by the layout params.
                int imageWidth = ViewUtil.getScreenSize(AppListActivity.this).widthPixels / 4 / 2;
                itemLayout.addView(imageView, new LinearLayout.LayoutParams(imageWidth, imageWidth));
                imageView.measure(0,0);

                String url = appInfo.getAppLogo();
                // With no logo URL the image view is left empty.
                if (!StringUtil.isStringNullOrEmpty(url)) {
                    Glide.with(mContext).load(url).placeholder(R.color.ebei_transparent).transform(new GlideRoundTransform(mContext)).into(imageView);
                }

                TextView tv = new TextView(mContext);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setText(appInfo.getAppName());
                tv.setTextColor(getResources().getColor(R.color.ebei_black));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ebei_common_small_text_size));
                tv.setPadding(0, margin / 2, 0, 0);

                itemLayout.addView(tv);

                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowLayout.addView(itemLayout);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Type "0" opens the app URL as is; other types are local packages whose
                        // files are prepared first.
                        if ("0".equals(appInfo.getAppType())) {
                            Intent intent = new Intent(mContext, CordovaBaseActivity.class);
                            intent.putExtra("url", appInfo.getAppUrl());
                            SPManager.getInstance(mContext).put("appId", appInfo.getAppId());
                            startActivityForResult(intent, 1);
                            return;
                        }
                        // The package unpacks into a per-app folder, and its zip sits in the cache
                        // folder under the app id.
                        String appLoadPath = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId());
                        String appZipPath = CommonUtil.getCacheFile(mContext) + File.separator + appInfo.getAppId() + ".zip";
                        String indexFile = appLoadPath + File.separator + "index.html";
                        // The package is downloaded only when both the unpacked index.html and the
                        // zip are missing; AppDownloadListener then dismisses mProgressDialog and
                        // calls openUrl.
                        if (!FileUtil.fileExist(indexFile) && !FileUtil.fileExist(appZipPath)) {
                            mProgressDialog = ViewUtil.showProgressDialog(mContext);
                            mHttpService.downloadFile(mContext, new AppDownloadListener(AppListActivity.this, appInfo), null, appInfo.getAppUrl(), appZipPath);
                            return;
                        }
                        // Otherwise the zip is unpacked again before opening; a failure is only
                        // printed, and openUrl still decides by whether index.html exists.
                        try {
                            ZipUtil.unzip(appZipPath, appLoadPath, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        openUrl(appInfo);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Shared progress dialog, set by the download path and by openUrl, and dismissed by
     * AppDownloadListener and by openUrl's result handler.
     */
    CommonAlertDialogFragment mProgressDialog;
    final void openUrl (final AppInfo appInfo) {
        if (!isFinishing()) {
            mProgressDialog = ViewUtil.showProgressDialog(mContext);
        }

        // The index.html check runs on the io scheduler and the result is handled on the main
        // thread; an empty string means there is nothing to open.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String url = "";
                if (appInfo != null) {
                    String appLoadPath = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId());
                    String indexFile = appLoadPath + File.separator + "index.html";
                    if (FileUtil.fileExist(indexFile)) {
                        url = "file://" + indexFile;
                    }
                }
                subscriber.onNext(url);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())//请求数据的事件发生在io线程
                .observeOn(AndroidSchedulers.mainThread())//请求完成后在主线程更显UI
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String url) {
                        // The dialog is dismissed even when no URL was found, so a missing package
                        // just ends the wait without opening anything.
                        if (!isFinishing()) {
                            ViewUtil.dismissDialog(mProgressDialog);
                        }

                        if (!StringUtil.isStringNullOrEmpty(url)) {
                            Intent intent = new Intent(mContext, CordovaBaseActivity.class);
                            intent.putExtra("url", url);
                            // The app id is stored before launch and cleared again in
                            // onActivityResult.
                            SPManager.getInstance(mContext).put("appId", appInfo.getAppId());
                            startActivityForResult(intent, 1);
                        }
                    }
                });
    }

    class ContentItem {
        private String groupName;
        private List<AppInfo> appInfos;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<AppInfo> getAppInfos() {
            // Lazily creates an empty list so the adapter loop never sees null.
            if (appInfos == null) {
                appInfos = new ArrayList<>();
            }
            return appInfos;
        }

        public void setAppInfos(List<AppInfo> appInfos) {
            this.appInfos = appInfos;
        }
    }
}
