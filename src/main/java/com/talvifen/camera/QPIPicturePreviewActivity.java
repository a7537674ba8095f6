/*
 * Shows a photo that was just taken in a HandWrite view, where the user can draw on it and then
 * keep it, keep it and shoot again, or discard it. Keeping saves the edited bitmap and appends the
 * saved path to a ";"-separated list in shared preferences under PHOTOS_KEY. Discarding deletes
 * the file. Each choice finishes with a result code and the photo path in "bitmap path extra". The
 * counter label shows the stored list length plus one. An orientation listener rotates the buttons
 * between portrait and landscape without recreating the screen.
 */
package com.talvifen.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;

import java.io.File;

public class QPIPicturePreviewActivity extends BaseActivity {

    public static final String TAG = "QPIPicturePreviewActivity";

    private static final int IMAGE_QUALITY = 80;

    private String picPath = null;
    private HandWrite handWrite = null;
    private ImageView start;
    private ImageView clear;
    private ImageView delete;
    private View use;
    private TextView useCount;

    private boolean saveresult = false;

    private OrientationEventListener mOrientationEventListener; // 屏幕方向改变监听器
    /**
     * Sensor angle at the last button rotation. It is compared with new readings to notice a flip
     * between the two landscape directions.
     */
    private int mLastRotation;
    private boolean mCurrentOrient = false; // 用于记录当前的方向，true为竖屏，false为横屏
    private boolean mScreenProtrait = true; // 手机方向，用于记录当前的方向，true为竖屏，false为横屏
    /* 参数从外界传入 */
    private String mRepairOrderCode;
    private String mLocationName;

    /**
     * Separator for the path list stored under PHOTOS_KEY.
     */
    public static final String FILE_PATH_SEPARATOR = ";";

    /**
     * Custom result codes, next to the standard RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_NEXT = 281;
    public static final int RESULT_RECAPURE = 282;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null bundle is replaced so IS_FIT_STATUS_BAR can be set false before the bundle
        // reaches the base onCreate.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_media_picture_preview);
        setupViews();
    }

    private void setupViews() {

        final Intent intent = getIntent();
        if (null != intent) {
            picPath = intent.getStringExtra("bitmap path extra"); // 拍照所得图片路径
            mRepairOrderCode = intent.getStringExtra("repairOrderCode"); // 工单号
            mLocationName = intent.getStringExtra("locationName"); // 地点
            // Without a photo path there is nothing to show. The return stops setupViews from
            // touching the views after finish().
            if (StringUtil.isStringNullOrEmpty(picPath)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

        } else {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        handWrite = (HandWrite) findViewById(R.id.handwrite);

        handWrite.setBitmapPath(picPath);

        // The clear field is assigned a few lines below. These callbacks read it only when they
        // run, and they toggle the clear button to match whether there is drawing on the photo.
        handWrite.setOnModifyListener(new HandWrite.OnModifyListener() {

            @Override
            public void onModify() {
                Log.i(TAG, "setOnModifyListener : onModify()");
                clear.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClear() {
                Log.i(TAG, "setOnModifyListener : onClear()");
                clear.setVisibility(View.INVISIBLE);
            }
        });

        start = (ImageView) findViewById(R.id.start);
        clear = (ImageView) findViewById(R.id.ivDelete);
        delete = (ImageView) findViewById(R.id.exit);
        use = findViewById(R.id.view_use);
        useCount = (TextView) findViewById(R.id.use_count);

        start.setEnabled(true);
        use.setEnabled(true);
        start.setImageResource(R.drawable.ebei_camera_recapture_selector);
        clear.setImageResource(R.drawable.ebei_camera_clear_selector);
        delete.setImageResource(R.drawable.ebei_camera_delete_selector);

        View useView = findViewById(R.id.use);
        // measure(0, 0) passes UNSPECIFIED specs, giving the inner use view's natural size. That
        // size is copied onto the use container so the tap area matches the content.
        useView.measure(0, 0);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) use.getLayoutParams();
        param.width = useView.getMeasuredWidth();
        param.height = useView.getMeasuredHeight();
        use.setLayoutParams(param);
        clear.setVisibility(View.INVISIBLE);
        use.setVisibility(View.VISIBLE);
        useCount.setVisibility(View.VISIBLE);
        findViewById(R.id.ivSetting).setVisibility(View.GONE);
        findViewById(R.id.ivFlashSetting).setVisibility(View.GONE);

        start.setOnClickListener(mOnClickListener);
        clear.setOnClickListener(mOnClickListener);
        use.setOnClickListener(mOnClickListener);
        delete.setOnClickListener(mOnClickListener);
        mOrientationEventListener = new MyOrientationEventListener(this);
        mOrientationEventListener.enable();

        // The count includes the photo being previewed.
        useCount.setText("" + getPictureCount());

    }

    /**
     * These handlers map a button to a result code for done. Back and Cancel are the same as each
     * other.
     */
    public void onBtnBackClicked(View v) {
        done(RESULT_CANCELED);
    }

    public void onBtnConfirmClicked(View v) {
        done(RESULT_OK);
    }

    public void onBtnNextClicked(View v) {
        done(RESULT_NEXT);
    }

    public void onBtnRecaptureClicked(View v) {
        done(RESULT_RECAPURE);
    }

    public void onBtnCancelClicked(View v) {
        done(RESULT_CANCELED);
    }

    public void onClearClick(View v) {
        handWrite.clear();
        clear.setVisibility(View.INVISIBLE);
    }

    /**
     * OK and NEXT save the edited image and record its path. Every other code deletes the photo
     * file. The result intent carries the saved path when the photo is kept, and the original path
     * otherwise.
     */
    private void done(int resultCode) {
        if (RESULT_OK == resultCode || RESULT_NEXT == resultCode) {
            String savedPath = handWrite.saveBitmap();
            // If the save fails, the screen stays open and picPath keeps the photo for delete; the
            // buttons were already disabled in onClick, so they stay disabled.
            if (StringUtil.isStringNullOrEmpty(savedPath)) {
                return;
            }
            picPath = savedPath;
            // Appends to the stored list. Example: the stored "a.jpg" plus a new "b.jpg" becomes
            // "a.jpg;b.jpg", and an empty list becomes just "b.jpg".
            String picPaths = SPManager.getInstance(this).get(SPConstants.PHOTOS_KEY, "");
            if (!StringUtil.isStringNullOrEmpty(picPaths)) {
                picPaths += FILE_PATH_SEPARATOR + picPath;
            } else {
                picPaths = picPath;
            }
            SPManager.getInstance(this).put(SPConstants.PHOTOS_KEY, picPaths);

        } else {
            File file = new File(picPath);
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        Intent result = new Intent();
        result.putExtra("bitmap path extra", picPath);
        setResult(resultCode, result);
        finish();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Next and use disable both buttons before saving, so a second tap cannot start
            // another save. Exit leads to a recapture result, which deletes the photo.
            switch (v.getId()) {
                case R.id.start:
                    start.setEnabled(false);
                    use.setEnabled(false);
                    onBtnNextClicked(v);
                    break;
                case R.id.ivDelete:
                    onClearClick(v);
                    break;
                case R.id.view_use:
                    start.setEnabled(false);
                    use.setEnabled(false);
                    onBtnConfirmClicked(v);
                    break;
                case R.id.exit:
                    onBtnRecaptureClicked(v);
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Equal to 1 plus the number of stored entries, since a string without the separator splits
     * into one entry. Examples: empty gives 1, "a" gives 2, and "a;b" gives 3.
     */
    private int getPictureCount() {
        int count = 1;
        String picPaths = SPManager.getInstance(this).get(SPConstants.PHOTOS_KEY, "");
        if (!StringUtil.isStringNullOrEmpty(picPaths)) {
            if (picPaths.contains(FILE_PATH_SEPARATOR)) {
                count += picPaths.split(FILE_PATH_SEPARATOR).length;
            } else {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops sensor callbacks once the screen is gone.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int rotation) {

            // Angles from 0 to 45, from 315 up, and from 135 to 225 count as portrait, including
            // upside down. Buttons are reset to 0 only when coming from landscape. A reading of -1
            // (unknown orientation) matches neither branch.
            if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315) || ((rotation >= 135) && (rotation <= 225))) {
                mCurrentOrient = true; // 竖屏
                if (mCurrentOrient != mScreenProtrait) { // 竖屏
                    // 手机方向发生改变
                    mScreenProtrait = mCurrentOrient;
                    Log.i(TAG, "竖屏");
                    PublicUtil.setRotation(start, 0);
                    PublicUtil.setRotation(clear, 0);
                    PublicUtil.setRotation(delete, 0);
                    PublicUtil.setRotation(use, 0);
                    mLastRotation = rotation;
                }
            } else if (((rotation > 45) && (rotation < 135)) || ((rotation > 225) && (rotation < 315))) {
                mCurrentOrient = false; // 横屏
                // Rotates the buttons when entering landscape, or when the angle differs from the
                // last applied one by more than 90 degrees (for example 90 then 270, a landscape
                // flip). Angles between 45 and 135 give 270, and angles between 225 and 315 give
                // 90.
                int lastRotationDv = Math.abs(mLastRotation - rotation);
                if ((lastRotationDv > 90) || (mCurrentOrient != mScreenProtrait)) { // 横屏
                    // 手机方向发生改变 1.判断手机之前是横屏还是手机横屏类型发生变化
                    mScreenProtrait = mCurrentOrient;
                    Log.i(TAG, "横屏");
                    int viewRotation = (rotation < 135) ? 270 : 90;
                    PublicUtil.setRotation(start, viewRotation);
                    PublicUtil.setRotation(clear, viewRotation);
                    PublicUtil.setRotation(delete, viewRotation);
                    PublicUtil.setRotation(use, viewRotation);
                    mLastRotation = rotation;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super.onKeyDown, so the default back handling does not start here
        // and the screen is left through its buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
