/*
 * Shows the apps offered by the server as collapsible groups, with buttons to download, update or
 * uninstall each web app. loadAppList fetches the list, groups entries by group id and reads the
 * locally recorded apps into a map keyed by app id. onSuccess copies both into mDatas and
 * mAppInfoMap, then refreshes the adapter. The adapter rebuilds every app row on each bind and
 * keeps expand and collapse state in mContentVisibleMap, so state survives recycling. A download
 * deletes the old files, unzips the new archive, records the app through AppInfoDao and posts
 * progress through a main-looper Handler; uninstall deletes the files on an AsyncTask.
 */
package com.talvifen.doorapp.view.setting;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.domain.AppInfo;
import com.talvifen.doorapp.domain.dao.AppInfoDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.util.image.GlideRoundTransform;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.customviews.RoundPercentTextView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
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

/**
 * Fields bound by ButterKnife must stay non-private so the generated binding class can assign
 * them.
 */
public class AppManageActivity extends BaseActivity {

    @BindView(R.id.tvTitle)
    TextView mTitleView;
    @BindView(R.id.view_title)
    CommonTitleBar mTitleBarView;
    @BindView(R.id.listView)
    ListView mListView;

    private String mUserId;
    private Context mContext;
    private HttpService mHttpService;
    /**
     * Sections in the order their group first appeared in the server list; replaced as a whole in
     * onSuccess and read by the adapter.
     */
    private List<ContentItem> mDatas = new ArrayList<>();
    private APPListAdapter mAdapter;
    /**
     * Locally recorded apps keyed by app id, used to tell "installed" from "update"; filled in
     * onSuccess and also written after each finished download.
     */
    private Map<String, AppInfo> mAppInfoMap = new HashMap<>();
    /**
     * Kept in a field so the uninstall task's onPostExecute can dismiss the dialog that its
     * confirm click opened.
     */
    private CommonAlertDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On first launch the argument is null, so a fresh Bundle is needed before the flag can be
        // stored and passed on to super.onCreate.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_listview);
        // Binding must come after setContentView so the ids can be found, and before initView uses
        // the bound views.
        ButterKnife.bind(this);
        mContext = this;
        mUserId = StringUtil.getDefaultString(SPManager.getInstance(this).get("userId", ""));
        mHttpService = HttpService.getInstance();
        initView();
        // initView must run first, because onSuccess calls notifyDataSetChanged on mAdapter.
        loadAppList();
    }

    private void initView() {
        mTitleView.setText(R.string.ebei_app_manage);
        mAdapter = new APPListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setBackgroundResource(R.color.ebei_activity_bg);
        mListView.setDivider(null);
    }

    private void loadAppList() {
        Call<ResponseBody> call = mHttpService.getRxGsonRetrofit().create(HttpOperateServiceRx.class).doLoadAppList();
        // The dialog is dismissed in both onError and onSuccess.
        final CommonAlertDialogFragment progressDialog = ViewUtil.showProgressDialog(mContext);
        mHttpService.executeHttp(mContext, call, new HttpListener<BaseModel>() {
            // Built in onDoInBackground and only copied into the activity's fields in onSuccess,
            // so the adapter's data changes in one step.
            private List<ContentItem> datas = new ArrayList<>();
            private Map<String, AppInfo> appMap = new HashMap<>();

            @Override
            public void onDoInBackground(BaseModel baseModel) {
                super.onDoInBackground(baseModel);
                Map<String, List<AppInfo>> appInfoMap = new HashMap<>();
                AppInfo appInfo;
                List<AppInfo> appInfoList ;
                try {
                    if (baseModel != null) {
                        Object retData = baseModel.getRetData();
                        // retData is serialised back to JSON and parsed as an array, and each
                        // element is passed as a string to initWithJson; if retData is not an
                        // array, the constructor throws and the local records below are not read
                        // either.
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(retData));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            appInfo = new AppInfo();
                            appInfo.initWithJson(jsonArray.optString(i));
                            // The first app of a new group id creates a ContentItem that shares
                            // the same list object, so later apps of that group appear in it; ids
                            // A, B, A give two sections, A with 2 apps and B with 1. A null group
                            // id is a valid HashMap key and forms one section.
                            appInfoList = appInfoMap.get(appInfo.getGroupId());
                            if (appInfoList == null) {
                                appInfoList = new ArrayList<>();
                                appInfoMap.put(appInfo.getGroupId(), appInfoList);
                                ContentItem item = new ContentItem();
                                item.setGroupName(appInfo.getGroupName());
                                item.setAppInfos(appInfoList);
                                datas.add(item);
                            }
                            appInfoList.add(appInfo);
                        }
                    }
                    // Local records are read even when baseModel is null; a later record with the
                    // same app id replaces an earlier one in appMap.
                    List<AppInfo> appList = AppInfoDao.getInstance().getAppList(null);
                    for (AppInfo ai : appList) {
                        appMap.put(ai.getAppId(), ai);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                ViewUtil.dismissDialog(progressDialog);
            }

            @Override
            public void onSuccess(BaseModel baseModel) {
                ViewUtil.dismissDialog(progressDialog);
                // Clearing before adding replaces the old sections rather than appending to them.
                mDatas.clear();
                mDatas.addAll(datas);
                mAppInfoMap.clear();
                mAppInfoMap.putAll(appMap);
                mAdapter.notifyDataSetChanged();
            }
        }, BaseModel.class, false);
    }


    /**
     * One section of the list: a group name and the apps of that group.
     */
    class ContentItem {
        private String groupName;
        private List<AppInfo> appInfos;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        /**
         * Never returns null, so getView can loop over the result without a check.
         */
        public List<AppInfo> getAppInfos() {
            if (appInfos == null) {
                appInfos = new ArrayList<>();
            }
            return appInfos;
        }

        public void setAppInfos(List<AppInfo> appInfos) {
            this.appInfos = appInfos;
        }
    }

    /**
     * One list row per section; each row holds its apps as child views that are rebuilt on every
     * bind.
     */
    class APPListAdapter extends BaseAdapter {

        private int itemWidth;
        /**
         * Expand state keyed by group name for sections and by "appId-" plus the id for an app's
         * detail panel; kept here because recycled row views lose their own state.
         */
        private Map<String, Boolean> mContentVisibleMap = new HashMap<>();

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return mDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Runs when the adapter is constructed, which is after onCreate has set mContext.
         */
        private int margin = ViewUtil.dp2px(mContext, 10);

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            //listView组件优化
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_title_item, null);
                viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
                viewHolder.viewContent = (LinearLayout) view.findViewById(R.id.view_content);
                viewHolder.arrowView = (ImageView) view.findViewById(R.id.view_arrow);

                // These visibility settings only apply to freshly inflated rows; the state-driven
                // visibility below overrides them on every bind.
                view.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
                viewHolder.viewContent.setVisibility(View.VISIBLE);
                viewHolder.arrowView.setVisibility(View.VISIBLE);
                view.setTag(viewHolder);

                view.setPadding(0, 0, 0, margin);

                if (itemWidth == 0) {
                    // Computed once per adapter, for example (1080 - 20dp at density 3, i.e. 60) /
                    // 4 = 255 px.
                    itemWidth = (ViewUtil.getScreenSize((Activity) mContext).widthPixels -  ViewUtil.dp2px(mContext, 20)) / 4;
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.arrowView.getLayoutParams();
                layoutParams.width = ViewUtil.dp2px(mContext, 25);
                viewHolder.arrowView.setLayoutParams(layoutParams);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final ContentItem contentItem = mDatas.get(i);
            final ViewHolder clickedHolder = viewHolder;
            // Set on every bind because a recycled view may now show a different section; the
            // listener captures this position's item and holder.
            view.findViewById(R.id.view_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is stored in mContentVisibleMap so the section opens or closes
                    // the same way when it is bound again.
                    if (clickedHolder.viewContent.getVisibility() == View.VISIBLE) {
                        clickedHolder.viewContent.setVisibility(View.GONE);
                        mContentVisibleMap.put(contentItem.getGroupName(), false);
                        clickedHolder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_down);
                    } else {
                        clickedHolder.viewContent.setVisibility(View.VISIBLE);
                        mContentVisibleMap.put(contentItem.getGroupName(), true);
                        clickedHolder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_up);
                    }
                }
            });

            viewHolder.tvName.setText(contentItem.getGroupName());
            // Sections with no stored state are shown expanded.
            Boolean isVisible = true;
            if (mContentVisibleMap.containsKey(contentItem.getGroupName())){
                isVisible = mContentVisibleMap.get(contentItem.getGroupName());
            }
            if (isVisible) {
                viewHolder.viewContent.setVisibility(View.VISIBLE);
                viewHolder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_up);
            } else {
                viewHolder.viewContent.setVisibility(View.GONE);
                viewHolder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_down);
            }
            List<AppInfo> appInfos = contentItem.getAppInfos();
            LinearLayout viewContent = (LinearLayout) viewHolder.viewContent;
            viewContent.setPadding(0, 0, 0, 0);
            // Old app rows are removed and new ones inflated on each bind, so a
            // notifyDataSetChanged also redraws every button and label from scratch.
            viewHolder.viewContent.removeAllViews();
            for (int j = 0; j < appInfos.size(); j++) {
                final AppInfo appInfo = appInfos.get(j);
                final View appItemView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_app_item, null);
                ImageView imageView = (ImageView) appItemView.findViewById(R.id.ivLogo);
                // Logo side is one eighth of the screen width, e.g. 1080 / 4 / 2 = 135 px.
                int width = ViewUtil.getScreenSize(AppManageActivity.this).widthPixels / 4 / 2;
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                Glide.with(mContext).load(appInfo.getAppLogo())
                        .placeholder(R.color.ebei_transparent)
                        .transform(new GlideRoundTransform(mContext)).into(imageView);
                ((TextView) appItemView.findViewById(R.id.tvAppName)).setText(appInfo.getAppName());
                TextView appTimeView = (TextView) appItemView.findViewById(R.id.tvAppTime);
                // A non-empty update time is converted to milliseconds and then to a short display
                // string; a null or empty time shows as blank.
                appTimeView.setText(!StringUtil.isStringNullOrEmpty(appInfo.getUpdateTime())
                        ? com.talvifen.doorapp.qqim.util.TimeUtil.getChatTimeShortStrWithTimeMillis(TimeUtil.getTimeMillis(appInfo.getUpdateTime())) : "");

                final View topView = appItemView.findViewById(R.id.view_top);
                final View infoView = appItemView.findViewById(R.id.view_info);
                // Unlike sections, an app's detail panel is hidden unless it was opened before.
                isVisible = false;
                if (mContentVisibleMap.containsKey("appId-" + appInfo.getAppId())){
                    isVisible = mContentVisibleMap.get("appId-" + appInfo.getAppId());
                }

                if (isVisible) {
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.GONE);
                }

                topView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoView.getVisibility() == View.VISIBLE) {
                            infoView.setVisibility(View.GONE);
                            mContentVisibleMap.put("appId-" + appInfo.getAppId(), false);
                        } else {
                            infoView.setVisibility(View.VISIBLE);
                            mContentVisibleMap.put("appId-" + appInfo.getAppId(), true);
                        }
                    }
                });

                //所属公司
                ((TextView) appItemView.findViewById(R.id.tvProjectName)).setText("所属公司：" + appInfo.getCompanyName());
                //描述
                ((TextView) appItemView.findViewById(R.id.tvAppDesc)).setText("描述：" + appInfo.getAppDesc());
                //加载按钮
                final Button loadBtn = (Button) appItemView.findViewById(R.id.btnLoad);
                final Button uninstallBtn = (Button) appItemView.findViewById(R.id.btnUninstall);
                // Only apps of type "1" get buttons. With no index.html on disk the label is 下载
                // (download); with the file present, a non-empty local version that differs from
                // the server version gives 更新 (update), e.g. local "1.0" and server "1.1".
                // Anything else, including no local record, gives 已安装 (installed).
                if ("1".equals(appInfo.getAppType())) {
                    final String appIndexFile = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId()) + File.separator + "index.html";
                    boolean exist = FileUtil.fileExist(appIndexFile);
                    if (exist) {
                        String localVersion = "";
                        if (mAppInfoMap.containsKey(appInfo.getAppId())){
                            localVersion = mAppInfoMap.get(appInfo.getAppId()).getVersion();
                        }
                        if (!StringUtil.isStringNullOrEmpty(localVersion) && !localVersion.equals(appInfo.getVersion())) {
                            // Restyling is safe here because each app row was just inflated, so no
                            // style is carried over from another app.
                            loadBtn.setTextAppearance(mContext, R.style.EbeiButtonBlue);
                            loadBtn.setText("更新");
                        } else {
                            loadBtn.setBackgroundResource(R.color.ebei_transparent);
                            loadBtn.setTextColor(getResources().getColor(R.color.ebei_text_common));
                            loadBtn.setText("已安装");
                            loadBtn.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        loadBtn.setTextAppearance(mContext, R.style.EbeiButtonBlue);
                        loadBtn.setText("下载");
                    }
                    loadBtn.setVisibility(View.VISIBLE);
                    // Uninstall is offered only when the app's index.html exists, that is, when
                    // the label is not download.
                    if ("下载".equals(loadBtn.getText().toString())) {
                        uninstallBtn.setVisibility(View.INVISIBLE);
                    } else {
                        uninstallBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadBtn.setVisibility(View.INVISIBLE);
                    uninstallBtn.setVisibility(View.INVISIBLE);
                }

                //进度
                final RoundPercentTextView roundPercentTextView = (RoundPercentTextView) appItemView.findViewById(R.id.roundPercentTextView);
                roundPercentTextView.setVisibility(View.GONE);

                final View dividerView = appItemView.findViewById(R.id.view_divider);
                // Dividers go between apps only, never after the last one in a section.
                if (j < appInfos.size() - 1) {
                    dividerView.setVisibility(View.VISIBLE);
                } else {
                    dividerView.setVisibility(View.GONE);
                }
                viewContent.addView(appItemView);
                loadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label carries the state, so tapping "installed" does nothing.
                        if (!("下载".equals(loadBtn.getText().toString()) || "更新".equals(loadBtn.getText().toString())))
                            return;
                        loadBtn.setVisibility(View.GONE);
                        String appLoadFile = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId());
                        String cachePath = CommonUtil.getCacheFile(mContext) + File.separator + appInfo.getAppId() + ".zip";
                        // The previous install and any old zip are removed before the download
                        // starts, so after a failed download no installed copy remains.
                        FileUtil.deleteFile(appLoadFile);
                        FileUtil.deleteFile(cachePath);
                        roundPercentTextView.setVisibility(View.VISIBLE);
                        // Progress starts at 0 because this view may still show a rate from an
                        // earlier download.
                        roundPercentTextView.setRate(0f);
                        mHttpService.downloadFile(mContext, new HttpListener<String>() {
                            @Override
                            public void onError(EbeiErrorCode errorCode) {
                                roundPercentTextView.setVisibility(View.GONE);
                                loadBtn.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onDoInBackground(String s) {
                                super.onDoInBackground(s);
                                //解压
                                String zipfile = CommonUtil.getCacheFile(mContext) + File.separator + appInfo.getAppId() + ".zip";
                                String unzipfile = CommonUtil.getAppLoadFile(mContext);
                                try {
                                    // The archive is unpacked into the apps' root folder, not the
                                    // per-app folder; an unzip exception is only printed and the
                                    // record below is still written.
                                    ZipUtil.unzip(zipfile, unzipfile, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                //修改appInfo为已安装
                                AppInfoDao.getInstance().insertOrUpdate(appInfo);
                                mAppInfoMap.put(appInfo.getAppId(), appInfo);
                            }

                            @Override
                            public void onSuccess(String s) {
                                roundPercentTextView.setVisibility(View.GONE);
                                loadBtn.setVisibility(View.VISIBLE);
                                // The rebuild redraws the button label from the new disk and map
                                // state.
                                mAdapter.notifyDataSetChanged();
                            }
                        }, new HttpService.HttpLoadListener() {
                            @Override
                            public void onLoad(float rate) {
                                // The rate is cut to an int and stored in the view's tag, so 42.7
                                // becomes 42; the Handler applies it on the main thread.
                                roundPercentTextView.setTag((int) rate);
                                Message msg = Message.obtain();
                                msg.obj = roundPercentTextView;
                                mHandler.sendMessage(msg);
                            }
                        }, appInfo.getAppUrl(), cachePath);
                    }
                });

                uninstallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The deletion starts only after the user confirms in this dialog.
                        ViewUtil.showAlertDialog(mContext, getString(R.string.ebei_tips), getString(R.string.ebei_dialog_confirm_x_remind, getString(R.string.ebei_uninstall) + appInfo.getAppName()), new CommonAlertDialogFragment.OnBtnClickListener() {
                            @Override
                            public void onClick(View v, CommonAlertDialogFragment dialogFragment) {
                                ViewUtil.dismissDialog(dialogFragment);
                                if (!isFinishing()) {
                                    mProgressDialog = ViewUtil.showProgressDialog(mContext);
                                }
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        // Only the files are deleted, off the main thread; the app
                                        // stays in AppInfoDao and in mAppInfoMap, but the missing
                                        // index.html makes the next bind show download.
                                        String appLoadFile = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId());
                                        String cachePath = CommonUtil.getCacheFile(mContext) + File.separator + appInfo.getAppId() + ".zip";
                                        FileUtil.deleteFile(appLoadFile);
                                        FileUtil.deleteFile(cachePath);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // The dialog is dismissed only while the activity is not
                                        // finishing, matching the check made before it was shown.
                                        if (!isFinishing()) {
                                            ViewUtil.dismissDialog(mProgressDialog);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }.execute();
                            }
                        }, null);
                    }
                });
            }

            return view;
        }

        /**
         * 更新进度Handler
         */
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                RoundPercentTextView roundPercentTextView = (RoundPercentTextView) msg.obj;
                int rateValue = roundPercentTextView.getTag() != null ? (int) roundPercentTextView.getTag() : 0;
                roundPercentTextView.setRate((float) rateValue);
            }
        };


        /**
         * Holds the section header views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvName;
            ViewGroup viewContent;
            ImageView arrowView;
        }
    }
}
