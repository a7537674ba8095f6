package com.talvifen.doorapp.view.homepage;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.view.ChatActivity;
import com.talvifen.doorapp.view.setting.SettingActivity;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.badgeview.Badge;
import com.talvifen.library.ui.badgeview.QBadgeView;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.view.StatusBarCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述：     首页
 */
@SuppressWarnings("deprecation")
public class HomepageActivity extends ActivityGroup {
    @BindView(R.id.tvTitle)
    TextView mTvTitle;
    @BindView(R.id.pgTitleBar)
    View mTitleProgressBar;
    @BindView(R.id.btnBack)
    View btnBack;

    private Context mContext;
    private Integer[] tabIds = new Integer[]{
            R.drawable.ebei_tab_btn_message_normal,
            R.drawable.ebei_tab_btn_work_normal,
            R.drawable.ebei_tab_btn_user_normal
    };
    private Integer[] tabIdSelects = new Integer[]{
            R.drawable.ebei_tab_btn_message_pressed,
            R.drawable.ebei_tab_btn_work_pressed,
            R.drawable.ebei_tab_btn_user_pressed
    };
    @BindView(R.id.bottomView)
    LinearLayout mBottomView;
    private int mCurrentIndex = 0;
    private int mLastIndex;
    private EMessageDao mMessageDao;
    private boolean isFitStatusBar = true;
    private boolean isLoadingMessage = false;
    private boolean isNeedLoadMessage = false;
    /**
     * 底部tab图标大小
     */
    private float imageWidth;
    @OnClick(R.id.btnBack
    )
    void onBtnBackClick(View v){
        onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_homepage);
        ButterKnife.bind(this);
        initView();

        mMessageDao = EMessageDao.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CONNECT_STATUS");
        filter.addAction("ACTION_MESSAGE_RECEIVE");
        filter.addAction("ACTION_MESSAGE_COUNT_CHANGE");
        PublicUtil.registerAppReceiver(this, mReceiver, filter);

        isFitStatusBar = StatusBarCompat.setStatusBar(this, null);
        if(isFitStatusBar){
            StatusBarCompat.compat(this);
        }

        loadMessageCount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(isFitStatusBar){
            StatusBarCompat.fitsSystemWindows(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if(mMessageTask != null){
            mMessageTask.cancel(true);
            mMessageTask = null;
        }
    }

    public static final int TAB_HOME = 0;
    public static final int TAB_APP_LIST = 1;
    public static final int TAB_USER = 2;

    private void initView() {
        mContext = this;
        btnBack.setVisibility(View.INVISIBLE);
        findViewById(R.id.titleBar).setVisibility(View.GONE);
        initBottomView();
    }

    private void initBottomView() {
        String[] titles = new String[]{getString(R.string.ebei_message), "应用", "我的"
        };
        DisplayMetrics displayMetrics = ViewUtil.getScreenSize(this);
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        int width = displayMetrics.widthPixels / tabIds.length;
        for (int i = 0; i < 3; i++) {
            View view = layoutInflater.inflate(R.layout.ebei_view_homepage_bottom, null);
            int size = ViewUtil.dp2px(mContext, 2);
            view.setPadding(0, size, 0, size);
            TextView textView = (TextView) view.findViewById(R.id.tvName);
            ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
            if(imageWidth == 0){
                imageWidth = ViewUtil.dp2px(mContext, 27);
            }
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            param.width = (int) imageWidth;
            param.height = (int) imageWidth;
            imageView.setLayoutParams(param);
            textView.setText(titles[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            textView.setPadding(0, ViewUtil.dp2px(mContext, 2), 0, 0);
            imageView.setImageResource(tabIds[i]);
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setPadding(0, ViewUtil.dp2px(mContext, 3), 0, 0);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentIndex = position;
                    if (mCurrentIndex != mLastIndex) {
                        updateBottomView();
                        onTabSelected(mCurrentIndex);
                        mLastIndex = mCurrentIndex;
                    }
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            mBottomView.addView(view, layoutParams);
        }
        mLastIndex = -1;
        mBottomView.getChildAt(mCurrentIndex).performClick();
    }

    private void updateBottomView() {
        if (mLastIndex > -1) {
            View view = mBottomView.getChildAt(mLastIndex);
            view.setSelected(false);
            ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
            imageView.setImageResource(tabIds[mLastIndex]);
        }
        View view = mBottomView.getChildAt(mCurrentIndex);
        view.setSelected(true);
        ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
        imageView.setImageResource(tabIdSelects[mCurrentIndex]);
    }

    private AsyncTask<Void, Void, Void> mMessageTask;
    private void loadMessageCount() {
        isLoadingMessage = true;
        mMessageTask = new AsyncTask<Void, Void, Void>() {

            int count = 0;
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                if(isCancelled()){
                    return null;
                }
                count = mMessageDao.queryCount("readFlag = '0'", null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(isCancelled()){
                    return;
                }
                isLoadingMessage = false;
                if(isNeedLoadMessage){
                    isNeedLoadMessage = false;
                    loadMessageCount();
                }
                ViewGroup messageTab = (ViewGroup) mBottomView.getChildAt(0);
                View contentView = messageTab.findViewById(R.id.ivImage);
                Object[] objects = (Object[]) messageTab.getTag();
                if(objects == null){
                    objects = new Object[2];
                    messageTab.setTag(objects);
                }
                QBadgeView badgeView = (QBadgeView) objects[0];
                Badge badge = (Badge) objects[1];
                if(badgeView == null){
                    badgeView = new QBadgeView(mContext);
                    badge = badgeView.bindTarget(contentView)
                            .setGravityOffset(0, 0, false);
                    objects[0] = badgeView;
                    objects[1] = badge;
                }
                if(badge == null){
                    badge = badgeView.bindTarget(contentView)
                            .setGravityOffset(0, 0, false);
                    objects[1] = badge;
                }

                badge.setBadgeNumber(count);
                ViewGroup.LayoutParams param = contentView.getLayoutParams();
                float size = imageWidth + (badgeView.getBadgeViewWidth() - ViewUtil.dp2px(mContext, 6)) * 2;
                int maxSize = ViewUtil.getScreenSize((Activity) mContext).widthPixels / tabIds.length;
                if(size > maxSize){
                    size = maxSize;
                }
                param.width = (int) size;
                contentView.setLayoutParams(param);
            }
        };
        mMessageTask.execute();
    }

    public void switchMainScreen(final Class<?> cls, final String url) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("url", url);
        intent.putExtra("IS_FIT_STATUS_BAR", false);
        Window window = getLocalActivityManager().startActivity(cls.getName(), intent);
        View view = window.getDecorView();
        ViewGroup rootView = (ViewGroup) findViewById(R.id.view_content);
        rootView.removeAllViews();
        rootView.addView(view);
    }

    public void onTabSelected(int index) {
        switch (index) {
            case TAB_HOME:
                switchMainScreen(ChatActivity.class, "");
                break;
            case TAB_APP_LIST:
                switchMainScreen(AppListActivity.class, "");
                break;
            case TAB_USER:
                switchMainScreen(SettingActivity.class, "");
                break;
        }
    }

    private static boolean isExiting = false;
    private Timer mExitTimer;
    private TimerTask mExitTask;

    @Override
    public void onBackPressed() {
        if (!isExiting) {
            if (mExitTimer != null) {
                mExitTimer.cancel();
                mExitTimer = null;
                mExitTask = null;
            }
            mExitTimer = new Timer();
            mExitTask = new TimerTask() {
                @Override
                public void run() {
                    isExiting = false;
                }
            };
            isExiting = true;
            ViewUtil.toastMsg(mContext, R.string.ebei_exit_confirm);
            mExitTimer.schedule(mExitTask, 2000);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("ACTION_CONNECT_STATUS".equals(action)) {
                    int status = intent.getIntExtra("CONNECT_STATUS", -1);
                    mConnectHandler.sendEmptyMessage(status);
                } else if ("ACTION_MESSAGE_RECEIVE".equals(action)
                        || "ACTION_MESSAGE_COUNT_CHANGE".equals(action)) {
                    if(!isLoadingMessage){
                        loadMessageCount();
                    }else{
                        isNeedLoadMessage = true;
                    }
                }
            }
        }
    };

    private Handler mConnectHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mTvTitle.setText(getString(R.string.ebei_app_name));
                    mTitleProgressBar.setVisibility(View.GONE);
                    break;
                case -1:
                    mTvTitle.setText(getString(R.string.ebei_no_connect));
                    mTitleProgressBar.setVisibility(View.GONE);
                    break;
                case 1:
                    mTvTitle.setText(getString(R.string.ebei_do_reconnect));
                    mTitleProgressBar.setVisibility(View.VISIBLE);
                    break;

            }
        }
    };
}
