/*
 * Shows either the pull-to-refresh header or the load-more footer, chosen once by isHeader, which
 * sets the layout inflated and the views looked up. The owner drives it through setState, which
 * turns the arrow, swaps arrow and progress bar, and sets the hint text. getContentSize tells the
 * owner how far to hide or reveal it.
 */
package com.talvifen.library.ui.pulltorefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.TimeUtil;

/**
 * 下拉刷新的头部 / 上拉加载的底部
 */
class LoadingLayout extends FrameLayout {

    enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    private final boolean isHeader;
    private final View mContent;
    private final View mArrow;
    private final View mProgressBar;
    private final TextView mHintText;
    /**
     * Only the header layout has a time view. It stays null for the footer, so every use must be
     * guarded by isHeader.
     */
    private TextView mTimeText;
    private State mState = State.RESET;

    LoadingLayout(Context context, boolean isHeader) {
        super(context);
        this.isHeader = isHeader;
        if (isHeader) {
            LayoutInflater.from(context).inflate(R.layout.ebei_pull_to_refresh_header, this);
            mContent = findViewById(R.id.pull_to_refresh_header_content);
            mArrow = findViewById(R.id.pull_to_refresh_header_arrow);
            mProgressBar = findViewById(R.id.pull_to_refresh_header_progressbar);
            mHintText = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
            mTimeText = (TextView) findViewById(R.id.pull_to_refresh_header_time);
        } else {
            LayoutInflater.from(context).inflate(R.layout.ebei_pull_to_load_footer, this);
            mContent = findViewById(R.id.pull_to_load_footer_content);
            mArrow = findViewById(R.id.pull_to_load_image);
            mProgressBar = findViewById(R.id.pull_to_load_footer_progressbar);
            mHintText = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
        }
    }

    /** 内容高度，未布局时按布局里的高度算 */
    int getContentSize() {
        if (mContent.getHeight() > 0) {
            return mContent.getHeight();
        }
        // Before layout the height is 0, so a fixed size is used instead: 60 dp for the header
        // (120 px at density 2), or a dimension resource for the footer.
        return isHeader ? (int) (getResources().getDisplayMetrics().density * 60)
                : getResources().getDimensionPixelSize(R.dimen.ebei_picture_pull_to_refresh_footer_height);
    }

    State getState() {
        return mState;
    }

    void setState(State state) {
        // Going from REFRESHING to RESET means a refresh just ended, so the header writes the
        // current time as the last refresh time.
        if (mState == State.REFRESHING && state == State.RESET && isHeader) {
            mTimeText.setText(TimeUtil.getCurrentTime("MM-dd HH:mm"));
        }
        mState = state;
        if (isHeader) {
            // The arrow turns 180 degrees once the pull is far enough to refresh on release.
            mArrow.setRotation(state == State.RELEASE_TO_REFRESH ? 180 : 0);
            mArrow.setVisibility(state == State.REFRESHING ? View.INVISIBLE : View.VISIBLE);
            mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.INVISIBLE);
        } else {
            // The footer progress bar uses GONE and gives up its space, while the header's uses
            // INVISIBLE and keeps it.
            mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
        }
        switch (state) {
            case RELEASE_TO_REFRESH:
                mHintText.setText(R.string.ebei_pull_to_refresh_header_hint_ready);
                break;
            case REFRESHING:
                mHintText.setText(isHeader ? R.string.ebei_pull_to_refresh_header_hint_loading
                        : R.string.ebei_pushmsg_center_load_more_ongoing_text);
                break;
            default:
                mHintText.setText(isHeader ? R.string.ebei_pull_to_refresh_header_hint_normal
                        : R.string.ebei_pull_to_refresh_header_hint_normal2);
                break;
        }
    }
}
