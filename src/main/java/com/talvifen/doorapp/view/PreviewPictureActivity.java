/*
 * Shows the image paths from the "photos" extra in a swipeable pager with dot indicators, and
 * saves the current image to the gallery. loadImages builds one GestureImageView per path: a local
 * file is decoded at once, while an http or https URL is downloaded, compressed into the cache and
 * set when the download finishes. The pager and dots are built only after every view exists. The
 * adapter, dots, scroll lock and save all use mViews, and the pager's tag holds the index of the
 * highlighted dot. Swiping is blocked while the current image is zoomed, and onDestroy deletes the
 * downloaded files.
 */
package com.talvifen.doorapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.view.customviews.NoScrollViewPager;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.ImageUtil;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.polites.android.GestureImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewPictureActivity extends BaseActivity {

    private Context mContext;
    private List<String> mPaths;
    private CommonTitleBar mTitleBar;
    private NoScrollViewPager mViewPager;
    private PagerAdapter mAdapter;
    private List<GestureImageView> mViews;
    private LinearLayout mDots;
    private ImageView[] dots;
    /**
     * Compressed files created by downloads; onDestroy deletes them.
     */
    private List<String> mDownloadPaths;
    /**
     * Updated in onPageSelected. It starts at 0, so the scroll lock checks the first page before
     * any swipe.
     */
    private int mSelectedPosition;

    public PreviewPictureActivity() {
        super();
        // Created in the constructor so both lists exist before onCreate.
        mDownloadPaths = new ArrayList<String>();
        mViews = new ArrayList<GestureImageView>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_viewpager);
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            mPaths = intent.getStringArrayListExtra("photos");
        }
        // A missing extra gives an empty list, which means no pages and a hidden dot bar.
        if (mPaths == null) {
            mPaths = new ArrayList<String>();
        }
        initView();
    }

    private void initView() {
        mTitleBar = (CommonTitleBar) findViewById(R.id.view_title);
        mViewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        mDots = (LinearLayout) findViewById(R.id.view_dots);
        mTitleBar.setTitle(getString(R.string.ebei_preview_picture));
        mTitleBar.setBtnRightText(getString(R.string.ebei_save),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        savePicture();
                    }
                });

        // Serves the prebuilt views from mViews by position and creates none.
        mAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mViews.get(position));
                return mViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                    Object object) {
                container.removeView(mViews.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged rebuild every page.
                return POSITION_NONE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the view itself.
                return view == object;
            }
        };

        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mSelectedPosition = position;
                // Keeps the dots in step with swipes.
                setDot(mSelectedPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // 图片被缩放时禁止翻页
        mViewPager.setOnNoScrollListener(new NoScrollViewPager.NoScrollListener() {
            @Override
            public boolean isNoScroll() {
                if (mSelectedPosition > -1 && mSelectedPosition < mViews.size()) {
                    GestureImageView view = mViews.get(mSelectedPosition);
                    // Any scale other than the starting one, zoomed in or out, blocks page
                    // changes.
                    if (view.scaleAdjust != view.startScale) {
                        return true;
                    }
                }
                return false;
            }
        });
        loadImages();
    }

    private void initDot(LinearLayout layout) {
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // One dot per view, so this must run after loadImages has filled mViews.
        dots = new ImageView[mViews.size()];
        for (int i = 0; i < mViews.size(); i++) {
            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(dotParams);
            imageView.setImageResource(R.drawable.navigation_page_indicator_grey);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads the dot's index from the tag set below.
                    int pos = (int) v.getTag();
                    setCurView(pos);
                    setDot(pos);
                }
            });
            int padding = 15;
            imageView.setPadding(10, padding, 10, padding);
            imageView.setTag(i);
            layout.addView(imageView);
            dots[i] = imageView;
        }
        if (dots.length > 0) {
            dots[0].setImageResource(R.drawable.navigation_page_indicator_blue);
        }
        // The pager's tag records the highlighted dot for setDot. It starts at 0 to match the
        // first dot, which is drawn blue.
        mViewPager.setTag(0);
        // The dot bar is hidden for zero or one image.
        if (mViews.size() < 2) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void setDot(int position) {
        int old = (int) mViewPager.getTag();
        // Example: on page 0, tapping dot 2 turns dot 2 blue and dot 0 grey, then stores 2. A
        // position out of range, or the same position, changes nothing.
        if (position >= 0 && position < mViews.size() && old != position) {
            dots[position]
                    .setImageResource(R.drawable.navigation_page_indicator_blue);
            dots[old]
                    .setImageResource(R.drawable.navigation_page_indicator_grey);
            mViewPager.setTag(position);
        }
    }

    private void setCurView(int position) {
        if (position >= 0 && position < mViews.size()) {
            mViewPager.setCurrentItem(position);
        }
    }

    private void loadImages() {
        for (int i = 0; i < mPaths.size(); i++) {
            android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            GestureImageView v = new GestureImageView(mContext);
            v.setLayoutParams(lp);


            String path = mPaths.get(i);

            // Each path is treated as a local file, a remote URL, or empty.
            if (!StringUtil.isStringNullOrEmpty(path) && !path.startsWith("http://")
                    && !path.startsWith("https://")) {
                // The path is kept even if decoding fails, so saving still copies the file.
                v.setImagePath(path);
                Bitmap bitmap = ImageUtil.loadBitmap((Activity) mContext, path);
                if (bitmap != null) {
                    v.setImageBitmap(bitmap);
                } else {
                    v.setImageResource(android.R.color.transparent);
                }
            } else if (!StringUtil.isStringNullOrEmpty(path) && (path.startsWith("http://") || path.startsWith("https://"))) {
                // The download callback looks up the view by index i, and that view is added to
                // mViews just below.
                downloadImage(i, path);
            } else {
                v.setImageResource(android.R.color.transparent);
            }
            mViews.add(v);
        }

        // Runs after all views exist, because initDot sizes the dots from mViews.
        mAdapter.notifyDataSetChanged();

        // 操作底部的点
        initDot(mDots);
    }

    private void downloadImage(final int position, String url) {
        final String fileName = FileUtil.getFileName(url);
        // The raw download goes to an "ori_"-prefixed cache file; the compressed copy takes the
        // plain file name.
        final String downloadFile = CommonUtil.getCacheFile(mContext) + File.separator + "ori_" + fileName;
        HttpService.getInstance().downloadFile(mContext,
                new HttpListener<String>() {
                    private String filePath;

                    @Override
                    public void onDoInBackground(String data) {
                        super.onDoInBackground(data);
                        // Compresses at quality 90 into the final path, then deletes the raw file.
                        filePath = CommonUtil.getCacheFile(mContext) + File.separator + fileName;
                        ImageUtil.doCompress(downloadFile, filePath, 90);
                        FileUtil.deleteFile(downloadFile);
                    }

                    @Override
                    public void onError(EbeiErrorCode error) {
                    }

                    @Override
                    public void onSuccess(String result) {
                        // Recorded so that onDestroy deletes it.
                        mDownloadPaths.add(filePath);
                        GestureImageView v = mViews.get(position);
                        v.setImagePath(filePath);
                        Bitmap bitmap = ImageUtil.loadBitmap((Activity) mContext, filePath, false);
                        if (bitmap != null) {
                            v.setImageBitmap(bitmap);
                        } else {
                            v.setImageResource(android.R.color.transparent);
                        }

                    }
                }, null, url, downloadFile);
    }

    private void savePicture() {
        int curPosition = mViewPager.getCurrentItem();
        // This bounds check also covers an empty pager.
        if (curPosition > -1 && curPosition < mViews.size()) {
            String path = mViews.get(curPosition).getImagePath();
            if (!StringUtil.isStringNullOrEmpty(path)) {
                String fileName = FileUtil.getFileName(path);
                boolean result = false;
                try {
                    // A non-empty result string from insertImage counts as success; a null result
                    // or an exception leaves result false.
                    String newPath = MediaStore.Images.Media.insertImage(
                            getContentResolver(), path, fileName, null);
                    if (!StringUtil.isStringNullOrEmpty(newPath)) {
                        result = true;
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                        .parse("file://" + fileName)));
                        ViewUtil.toastMsg(mContext, R.string.ebei_save_success_to_gallery);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!result) {
                    // Fallback: copies the file into a "save" directory under the external cache,
                    // creating parent directories when needed.
                    String dirPath = CommonUtil.getExternalCacheFile(mContext, "save");
                    String savePath = dirPath + File.separator + fileName;
                    File saveFile = new File(savePath);
                    File dir = saveFile.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    FileUtil.copyFile(path, savePath);
                    ViewUtil.toastMsg(mContext, R.string.ebei_save_success);
                }
            } else {
                ViewUtil.toastMsg(mContext, R.string.ebei_data_error);

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < mViews.size(); i++) {
            // Clears the drawing cache of every page view.
            mViews.get(i).destroyDrawingCache();
        }
        // Only downloaded copies are deleted; local files passed in are never touched.
        for (int i = 0; i < mDownloadPaths.size(); i++) {
            FileUtil.deleteFile(mDownloadPaths.get(i));
        }
    }
}
