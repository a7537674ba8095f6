/*
 * Runs a full-screen capture screen that switches between up to three modes (video, camera and
 * voice recording), each backed by its own fragment shown alone in media_container. Intent extras
 * decide which modes exist. Each mode gets a label page in a one-item-wide ViewPager centred on
 * screen. Taps, swipes and flings move the pager. Selecting a page removes the old mode's fragment
 * and adds the new one, and isSwitching blocks further switches until the new fragment's
 * OnInitializeListener reports it has finished. mModes and mModeViews are parallel lists, and
 * every position used here indexes both.
 */
package com.talvifen.camera;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.view.OnInitializeListener;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class QPIMediaActivity extends FragmentActivity {

    /**
     * Public bit flags that callers OR together into the "mediaType" extra. They are separate from
     * the MEDIA_MODE_* codes below.
     */
    public static final int MEDIA_TYPE_CAMERA = 0x0001;
    public static final int MEDIA_TYPE_VIDEO = 0x0002;
    public static final int MEDIA_TYPE_VOICE = 0x0004;

    private static final String TAG = "QPIMediaActivity";

    /**
     * Internal type codes stored in MediaMode.type and switched on when adding or removing
     * fragments. These are not bit flags, and video is 0.
     */
    private static final int MEDIA_MODE_CAMERA = 1;
    private static final int MEDIA_MODE_VIDEO = 0;
    private static final int MEDIA_MODE_VOICE = 2;

    private ViewPager mViewPager;
    private List<View> mModeViews;
    private View mModeView;
    /**
     * Both widths are in pixels. itemWidth is the pager width and the unit for turning tap
     * distance into a page count.
     */
    private int screenWidth;
    private int itemWidth = 0;

    private VideoFragment mVideoFragment;
    private QPICameraFragment mCameraFragment;
    private MediaRecorderFragment mRecorderFragment;

    private PagerAdapter mModeAdapter;
    private List<MediaMode> mModes;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Set when a page is selected and cleared by the new fragment's onFinished. While it is true,
     * container touches are swallowed, flings and taps do not move the pager, and selections are
     * reverted.
     */
    private boolean isSwitching;
    /**
     * Index in mModes and mModeViews of the mode whose fragment is currently shown. initView
     * overwrites the initial 1 before it is used.
     */
    private int mLastPositon = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null bundle is replaced so the flag can be stored in it before the bundle goes to
        // super.onCreate.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);
        // Full screen, a translucent window format and keep-screen-on are all set before the
        // layout is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ebei_activity_media);
        initView();
        // The listener registered in initView is already attached here, so selecting the start
        // page goes through onPageSelected, which returns early because mLastPositon already
        // matches; the fragment is therefore added by hand, unless a recreated activity already
        // has it restored in the container.
        mViewPager.setCurrentItem(mLastPositon);
        if (getSupportFragmentManager().findFragmentById(R.id.media_container) == null) {
            onViewSelected(mModes.get(mLastPositon).getType());
        }
    }

    private void initView() {
        isSwitching = false;
        mModes = new ArrayList<QPIMediaActivity.MediaMode>();
        Intent intent = this.getIntent();
        MediaMode video = new MediaMode(getString(R.string.ebei_video), MEDIA_MODE_VIDEO);
        MediaMode camera = new MediaMode(getString(R.string.ebei_camera), MEDIA_MODE_CAMERA);
        // Each hide flag defaults to true. The mediaType checks below can only clear a flag, so an
        // extra passed as false keeps that mode whatever mediaType says.
        boolean hideCamera = intent.getBooleanExtra("hideCamera", true);
        boolean hideVideo = intent.getBooleanExtra("hideVideo", true);
        boolean hideVoice = intent.getBooleanExtra("hideVoice", true);

        // mediaType is a bit combination of MEDIA_TYPE_* flags
        int mediaType = intent.getIntExtra("mediaType", MEDIA_TYPE_CAMERA);

        // Each block below lists the four values from 1 to 7 that contain its flag. For those
        // values this is the same as testing the bit, but values above 7 match nothing, so the
        // extras alone decide. Example: mediaType 3 clears hideCamera and hideVideo and leaves
        // hideVoice as passed.
        if (mediaType > 0) {
            if (mediaType == MEDIA_TYPE_CAMERA || mediaType == (MEDIA_TYPE_CAMERA | MEDIA_TYPE_VIDEO)
                    || mediaType == (MEDIA_TYPE_CAMERA | MEDIA_TYPE_VOICE)
                    || mediaType == (MEDIA_TYPE_CAMERA | MEDIA_TYPE_VIDEO | MEDIA_TYPE_VOICE)) {
                hideCamera = false;
            }

            if (mediaType == MEDIA_TYPE_VIDEO || mediaType == (MEDIA_TYPE_VIDEO | MEDIA_TYPE_CAMERA)
                    || mediaType == (MEDIA_TYPE_VIDEO | MEDIA_TYPE_VOICE)
                    || mediaType == (MEDIA_TYPE_VIDEO | MEDIA_TYPE_CAMERA | MEDIA_TYPE_VOICE)) {
                hideVideo = false;
            }

            if (mediaType == MEDIA_TYPE_VOICE || mediaType == (MEDIA_TYPE_VOICE | MEDIA_TYPE_VIDEO)
                    || mediaType == (MEDIA_TYPE_VOICE | MEDIA_TYPE_CAMERA)
                    || mediaType == (MEDIA_TYPE_VOICE | MEDIA_TYPE_CAMERA | MEDIA_TYPE_VIDEO)) {
                hideVoice = false;
            }
        }

        // The order of adding fixes the page order, which is video, then camera, then voice. With
        // all three modes, camera is at position 1.
        if (!hideVideo) {
            mModes.add(video);
        }

        if (!hideCamera) {
            mModes.add(camera);
        }

        if (!hideVoice) {
            mModes.add(new MediaMode(getString(R.string.ebei_recording), MEDIA_MODE_VOICE));
        }

        // MediaMode does not override equals, so contains and indexOf find this exact camera
        // instance. The camera page is the starting page only when there is at least one other
        // mode.
        if (mModes.contains(camera) && mModes.size() > 1) {
            mLastPositon = mModes.indexOf(camera);
        } else {
            mLastPositon = 0;
        }
        // A recreated activity keeps the fragment restored in media_container and starts on its
        // page.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.media_container);
        // Gives -1 when nothing was restored. -1 matches no mode type, so the loop below leaves
        // the start position unchanged.
        int restoredType = restored instanceof VideoFragment ? MEDIA_MODE_VIDEO : restored instanceof QPICameraFragment
                ? MEDIA_MODE_CAMERA : restored instanceof MediaRecorderFragment ? MEDIA_MODE_VOICE : -1;
        for (int i = 0; i < mModes.size(); i++) {
            if (mModes.get(i).getType() == restoredType) {
                mLastPositon = i;
            }
        }

        mModeViews = new ArrayList<View>();
        screenWidth = ViewUtil.getScreenSize(QPIMediaActivity.this).widthPixels;
        // The drawable is decoded only to read its pixel width, which sets each label's width and
        // the pager's width.
        itemWidth = BitmapFactory.decodeResource(getResources(), R.drawable.ebei_camera_start_normal).getWidth();
        mGestureDetector = new GestureDetector(QPIMediaActivity.this, new MyOnGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(QPIMediaActivity.this, mScaleGestureListener);
        // Builds one label view per mode. Only the label at the start position shows its dot and
        // the highlight colour.
        for (int i = 0; i < mModes.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.ebei_view_media_mode, null);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_dot);
            iv.setVisibility(i == mLastPositon ? View.VISIBLE : View.INVISIBLE);
            MediaMode item = mModes.get(i);
            TextView text = (TextView) view.findViewById(R.id.tv_mode);
            text.setText(item.getName());
            if (i == mLastPositon) {
                text.setTextColor(getResources().getColor(R.color.ebei_camera_mode_text_color));
            }
            view.setLayoutParams(new android.widget.AbsListView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            mModeViews.add(view);
        }

        // The restored fragment is reused for its own mode, so later remove calls act on the
        // instance the FragmentManager actually holds. The other modes get new instances.
        mCameraFragment = restoredType == MEDIA_MODE_CAMERA ? (QPICameraFragment) restored : new QPICameraFragment();
        mVideoFragment = restoredType == MEDIA_MODE_VIDEO ? (VideoFragment) restored : new VideoFragment();
        mRecorderFragment = restoredType == MEDIA_MODE_VOICE ? (MediaRecorderFragment) restored : new MediaRecorderFragment();

        // All three listeners end a switch in the same way. Whichever fragment was just added
        // clears isSwitching once it is ready.
        mCameraFragment.setOnInitializeListener(new OnInitializeListener() {

            @Override
            public void onFinished() {
                isSwitching = false;
            }
        });

        mVideoFragment.setOnInitializeListener(new OnInitializeListener() {

            @Override
            public void onFinished() {
                isSwitching = false;
            }
        });

        mRecorderFragment.setOnInitializeListener(new OnInitializeListener() {

            @Override
            public void onFinished() {
                isSwitching = false;
            }
        });

        mVideoFragment.setIsVideo(true);
        mViewPager = (ViewPager) findViewById(R.id.viewpager_mode);
        mModeView = findViewById(R.id.container_mode);
        // With fewer than two modes there is nothing to switch to, so the selector strip is
        // hidden.
        if (mModes.size() < 2) {
            mViewPager.setVisibility(View.GONE);
            mModeView.setVisibility(View.GONE);
        }
        // The pager is one item wide and its left margin centres it. For example, a 1080-pixel
        // screen with 200-pixel items gives (1080 - 200) / 2 = 440.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
        lp.width = itemWidth;
        lp.leftMargin = (screenWidth - itemWidth) / 2;
        mViewPager.setLayoutParams(lp);
        // Keeps every label page instantiated, because the highlight code reaches the views
        // directly through mModeViews.
        mViewPager.setOffscreenPageLimit(mModes.size());
        mViewPager.setPageMargin(0);
        // Forwards touches anywhere in the mode strip to the pager, so swipes outside the narrow
        // pager still move it. During a switch, events are consumed and dropped. If dispatch
        // throws, the exception is caught and the event is reported as not handled.
        mModeView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isSwitching) {
                    return true;
                }
                boolean ret = false;
                try {
                    ret = mViewPager.dispatchTouchEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }
        });

        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap outside the centered pager item jumps to the mode under the finger
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getRawX();
                    int index = mViewPager.getCurrentItem();
                    // Screen coordinates, so a tap on the pager itself and one the container forwards
                    // agree. Tap distance past the pager edge is divided by itemWidth and
                    // rounded up. Example with 1080/200: the left edge is at 440, x = 100 gives
                    // (340 + 199) / 200 = 2 pages left.
                    if (x < (screenWidth - itemWidth) / 2) {
                        index -= ((screenWidth - itemWidth) / 2 - x + itemWidth - 1) / itemWidth;
                        if (!isSwitching && index > -1 && index < mModes.size()) {
                            mViewPager.setCurrentItem(index);
                        }
                    } else if (x > (screenWidth + itemWidth) / 2) {
                        // Mirror of the left case. Example with 1080/200: the right edge is at
                        // 640, so x = 1000 gives (360 + 199) / 200 = 2 pages to the right. A
                        // target outside 0..size-1 is ignored.
                        index += (x - (screenWidth + itemWidth) / 2 + itemWidth - 1) / itemWidth;
                        if (!isSwitching && index > -1 && index < mModes.size()) {
                            mViewPager.setCurrentItem(index);
                        }
                    }
                    Log.i(TAG, "onTouch : index = " + index);
                }

                // Returning false lets the pager still process the event itself, including its own
                // scrolling.
                return false;
            }
        });
        mModeAdapter = new MediaModeAdapter();
        mViewPager.setAdapter(mModeAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                MediaMode item = mModes.get(position);
                // Re-selecting the current page does nothing. A selection that arrives mid-switch
                // is dropped and the pager is moved back, so it stays on the mode shown.
                if (mLastPositon != position) {

                    if (isSwitching) {
                        // Moving back to mLastPositon calls onPageSelected again with an equal
                        // position, so that nested call does nothing.
                        mViewPager.setCurrentItem(mLastPositon);
                        return;
                    }
                    if (!isSwitching) {
                        isSwitching = true;
                    }

                    {
                        // The two blocks move the dot and the highlight colour from the old label
                        // to the new one.
                        View lastView = mModeViews.get(mLastPositon);
                        TextView lastTv = (TextView) lastView.findViewById(R.id.tv_mode);
                        lastTv.setTextColor(getResources().getColor(R.color.ebei_white));
                        lastView.findViewById(R.id.iv_dot).setVisibility(View.INVISIBLE);
                    }

                    {
                        View view = mModeViews.get(position);
                        TextView tv = (TextView) view.findViewById(R.id.tv_mode);
                        tv.setTextColor(getResources().getColor(R.color.ebei_camera_mode_text_color));
                        view.findViewById(R.id.iv_dot).setVisibility(View.VISIBLE);
                    }
                    // getItemPosition returns POSITION_NONE, so this makes the pager destroy and
                    // re-instantiate every page through the adapter.
                    mModeAdapter.notifyDataSetChanged();
                    // The old fragment is removed before the new one is added, each in its own
                    // committed transaction. mLastPositon is updated last because both lookups
                    // need the old index.
                    onViewUnSelected(mModes.get(mLastPositon).getType());
                    onViewSelected(item.getType());
                    mLastPositon = position;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Pages are the prebuilt mModeViews. instantiateItem attaches the stored view and returns it
     * as the key, which is why isViewFromObject compares by identity.
     */
    class MediaModeAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mModeViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mModeViews.get(position));
            return mModeViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mModeViews.get(position));
        }

        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only receives touches that no view consumed. With two or more modes, every
        // such touch feeds both detectors and is consumed. Otherwise the default handling applies,
        // so camera taps and zoom are not forwarded.
        if (mModes.size() < 2) {
            return super.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In voice mode every key goes to the recorder fragment, and its return value is the
        // result. Other modes use the default handling.
        if (mModes.get(mViewPager.getCurrentItem()).getType() == MEDIA_MODE_VOICE) {
            return mRecorderFragment.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int index = mViewPager.getCurrentItem();
            // Only horizontal travel over 50 pixels counts, and velocity is ignored. Dragging to
            // the left goes to the next mode and dragging to the right goes to the previous one.
            // Targets outside the list are ignored.
            if (e1.getX() - e2.getX() > 50) {
                index++;
                if (!isSwitching && index > -1 && index < mModes.size()) {
                    mViewPager.setCurrentItem(index);
                }
            } else if (e1.getX() - e2.getX() < -50) {
                index--;
                if (!isSwitching && index > -1 && index < mModes.size()) {
                    mViewPager.setCurrentItem(index);
                }

            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Uses the shown mode (mLastPositon), not the pager's current item, so a tap during a
            // pager move goes to the fragment still on screen.
            MediaMode item = mModes.get(mLastPositon);
            if (item.getType() == MEDIA_MODE_CAMERA) {
                mCameraFragment.onSingleTapUp(e);
            }
            return false;
        };

    }

    /**
     * Pairs a display label with a MEDIA_MODE_* code. There is no equals override, so list lookups
     * match by instance.
     */
    class MediaMode {
        private String name;
        private int type;

        public MediaMode() {

        }

        public MediaMode(final String name, final int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch gestures reach only the camera fragment, and only while camera mode is shown.
            MediaMode item = mModes.get(mLastPositon);
            if (item.getType() == MEDIA_MODE_CAMERA) {
                mCameraFragment.onScale(detector);
            }
            return false;
        }

    };

    /**
     * Adds the fragment for the given mode to media_container. An unknown type commits an empty
     * transaction.
     */
    private void onViewSelected(final int type) {
        FragmentTransaction fgt = getSupportFragmentManager().beginTransaction();
        switch (type) {
            case MEDIA_MODE_CAMERA:
                fgt.add(R.id.media_container, mCameraFragment);
                break;
            case MEDIA_MODE_VIDEO:
                fgt.add(R.id.media_container, mVideoFragment);
                break;
            case MEDIA_MODE_VOICE:
                fgt.add(R.id.media_container, mRecorderFragment);
                break;

            default:
                break;
        }
        fgt.commit();
    }

    /**
     * Removes that mode's fragment. It is paired with onViewSelected during a switch and committed
     * before it.
     */
    private void onViewUnSelected(final int type) {
        FragmentTransaction fgt = getSupportFragmentManager().beginTransaction();
        switch (type) {
            case MEDIA_MODE_CAMERA:
                fgt.remove(mCameraFragment);
                break;
            case MEDIA_MODE_VIDEO:
                fgt.remove(mVideoFragment);
                break;
            case MEDIA_MODE_VOICE:
                fgt.remove(mRecorderFragment);
                break;

            default:
                break;
        }
        fgt.commit();
    }
}
