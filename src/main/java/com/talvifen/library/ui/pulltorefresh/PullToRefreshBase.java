/*
 * Stacks a header, the refreshable view inside a wrapper, and a footer in a vertical LinearLayout.
 * Negative padding hides the header and footer, and the whole layout is scrolled to reveal them:
 * negative scrollY shows the header and positive scrollY shows the footer. onInterceptTouchEvent
 * decides when a drag belongs to this container, and onTouchEvent moves it and sets the
 * LoadingLayout states. A release past the header or footer height starts a refresh or a load and
 * calls the OnRefreshListener. The listener's owner must then call onPullDownRefreshComplete or
 * onPullUpRefreshComplete to reset the state and scroll back to 0. Subclasses supply the view and
 * report when it sits at its top or bottom.
 */
package com.talvifen.library.ui.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 下拉刷新、上拉加载的容器：头部和底部藏在可见区之外，拉动时整体滚动露出
 *
 * @param <T> 可刷新的 View
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** 手指移动距离与头部移动距离之比 */
    private static final float OFFSET_RADIO = 2.5f;
    /**
     * Length of each animated scroll, in milliseconds.
     */
    private static final int SCROLL_DURATION = 150;

    private OnRefreshListener<T> mRefreshListener;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final FrameLayout mRefreshableViewWrapper;
    T mRefreshableView;
    private int mHeaderHeight;
    private int mFooterHeight;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mScrollLoadEnabled = false;
    /**
     * True once the current gesture has been taken over. It is reset on down, up and cancel.
     */
    private boolean mIsHandledTouchEvent = false;
    private float mLastMotionY = -1;
    private final int mTouchSlop;
    private ValueAnimator mScrollAnimator;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderLayout = new LoadingLayout(context, true);
        mFooterLayout = new LoadingLayout(context, false);
        // Called from inside this constructor, before subclass field initializers run, so a
        // subclass must not give an initial value to fields that it assigns here.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts at 10 px, and onSizeChanged later sets it to the container's height.
        addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10));
        addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeaderLayout.setState(LoadingLayout.State.RESET);
        mFooterLayout.setState(LoadingLayout.State.RESET);
        // The footer starts hidden because pull-load starts off.
        mFooterLayout.setVisibility(View.GONE);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 是否到顶，可以下拉刷新 */
    protected abstract boolean isReadyForPullDown();

    /** 是否到底，可以上拉加载 */
    protected abstract boolean isReadyForPullUp();

    /** 上拉加载所用的底部，滚动加载时由子类换成列表里的底部 */
    LoadingLayout getFooterLoadingLayout() {
        return mFooterLayout;
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
        // Showing or hiding the footer changes whether bottom padding is needed, so the padding is
        // recomputed.
        mFooterLayout.setVisibility(pullLoadEnabled ? View.VISIBLE : View.GONE);
        refreshPadding();
    }

    /** 滚动到底自动加载（与上拉加载互斥） */
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
        if (scrollLoadEnabled) {
            // Turning scroll-load on also turns pull-load off. Turning it off leaves pull-load as
            // it is.
            setPullLoadEnabled(false);
        }
    }

    public boolean isPullRefreshEnabled() {
        return mPullRefreshEnabled;
    }

    public boolean isPullLoadEnabled() {
        return mPullLoadEnabled;
    }

    public boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    public boolean isPullRefreshing() {
        return mHeaderLayout.getState() == LoadingLayout.State.REFRESHING;
    }

    public boolean isPullLoading() {
        // Goes through getFooterLoadingLayout, so a subclass's list footer counts when scroll-load
        // is on.
        return getFooterLoadingLayout().getState() == LoadingLayout.State.REFRESHING;
    }

    /** 下拉刷新结束，收起头部并记下刷新时间 */
    public void onPullDownRefreshComplete() {
        if (isPullRefreshing()) {
            // Resetting from REFRESHING is what makes the header record the finish time.
            mHeaderLayout.setState(LoadingLayout.State.RESET);
            smoothScrollTo(0, true);
        }
    }

    /** 上拉加载结束 */
    public void onPullUpRefreshComplete() {
        if (isPullLoading()) {
            getFooterLoadingLayout().setState(LoadingLayout.State.RESET);
            smoothScrollTo(0, true);
        }
    }

    /**
     * 由代码开始刷新：delayMillis 后露出头部并回调 onPullDownToRefresh
     */
    public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
        // If a refresh is already running when this fires, startRefreshing returns without doing
        // anything.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing(smoothScroll);
            }
        }, delayMillis);
    }

    private void startRefreshing(boolean smoothScroll) {
        if (isPullRefreshing()) {
            return;
        }
        mHeaderLayout.setState(LoadingLayout.State.REFRESHING);
        // Scrolling to -mHeaderHeight keeps the whole header in view while refreshing.
        smoothScrollTo(-mHeaderHeight, smoothScroll);
        if (mRefreshListener != null) {
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    /** 开始加载更多并回调 onPullUpToRefresh */
    void startLoading() {
        if (isPullLoading()) {
            return;
        }
        getFooterLoadingLayout().setState(LoadingLayout.State.REFRESHING);
        // Only this container's own footer needs scrolling into view; a footer inside the list is
        // reached by the list's own scrolling.
        if (getFooterLoadingLayout() == mFooterLayout) {
            smoothScrollTo(mFooterHeight, true);
        }
        if (mRefreshListener != null) {
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    /** 头部（和可上拉时的底部）藏在可见区之外 */
    private void refreshPadding() {
        mHeaderHeight = mHeaderLayout.getContentSize();
        mFooterHeight = mFooterLayout.getContentSize();
        // A top padding of minus the header height pushes the header above the visible area, for
        // example -120 for a 120 px header. The footer is hidden this way only when pull-load is
        // on; otherwise it is GONE.
        setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), mPullLoadEnabled ? -mFooterHeight : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed here because content sizes are real only after layout.
        refreshPadding();
        // 可刷新的 View 占满整个可见区
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRefreshableViewWrapper.getLayoutParams();
        // Only done when the height changes, so the relayout this triggers does not repeat
        // forever.
        if (lp.height != h) {
            lp.height = h;
            mRefreshableViewWrapper.setLayoutParams(lp);
            // Posted so the layout request runs after the current pass finishes.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With both pull modes off, nothing is intercepted, and scroll-load works through the
        // list's own scrolling.
        if (!mPullRefreshEnabled && !mPullLoadEnabled) {
            return false;
        }
        int action = event.getAction();
        // Up and cancel end the gesture and are never intercepted.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsHandledTouchEvent = false;
            return false;
        }
        // Once taken over, the rest of the gesture goes straight to onTouchEvent.
        if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionY = event.getY();
            mIsHandledTouchEvent = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float deltaY = event.getY() - mLastMotionY;
            // Moves under the touch slop are ignored unless a refresh or load is running, so small
            // jitters still reach the child.
            if (Math.abs(deltaY) > mTouchSlop || isPullRefreshing() || isPullLoading()) {
                mLastMotionY = event.getY();
                if (mPullRefreshEnabled && isReadyForPullDown()) {
                    // Takes the drag if the header is already partly shown or the finger moves
                    // down by more than half a pixel. The pull-up branch mirrors this with an
                    // upward move.
                    mIsHandledTouchEvent = getScrollY() != 0 || deltaY > 0.5f;
                } else if (mPullLoadEnabled && isReadyForPullUp()) {
                    mIsHandledTouchEvent = getScrollY() != 0 || deltaY < -0.5f;
                }
            }
        }
        return mIsHandledTouchEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = event.getY();
                mIsHandledTouchEvent = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getY() - mLastMotionY;
                mLastMotionY = event.getY();
                if (mPullRefreshEnabled && isReadyForPullDown()) {
                    // The header moves 1/2.5 of the finger's distance, so a 50 px drag moves it 20
                    // px.
                    pullHeaderLayout(deltaY / OFFSET_RADIO);
                    handled = true;
                } else if (mPullLoadEnabled && isReadyForPullUp()) {
                    pullFooterLayout(deltaY / OFFSET_RADIO);
                    handled = true;
                } else {
                    // Neither end is reached, so the gesture is let go and later moves are checked
                    // again in onInterceptTouchEvent.
                    mIsHandledTouchEvent = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsHandledTouchEvent) {
                    mIsHandledTouchEvent = false;
                    // scrollY below 0 means the header is showing, and above 0 means the footer is
                    // showing.
                    if (getScrollY() < 0) {
                        if (mHeaderLayout.getState() == LoadingLayout.State.RELEASE_TO_REFRESH) {
                            startRefreshing(true);
                            handled = true;
                        } else {
                            // Not pulled far enough: snap back to 0, or to the full header if a
                            // refresh is already running.
                            smoothScrollTo(isPullRefreshing() ? -mHeaderHeight : 0, true);
                        }
                    } else if (getScrollY() > 0) {
                        if (mFooterLayout.getState() == LoadingLayout.State.RELEASE_TO_REFRESH) {
                            startLoading();
                            handled = true;
                        } else {
                            smoothScrollTo(isPullLoading() ? mFooterHeight : 0, true);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return handled;
    }

    private void pullHeaderLayout(float delta) {
        int scrollY = getScrollY() - (int) delta;
        // Clamped at 0 so pushing the header back up never scrolls into the footer side.
        scrollTo(0, Math.min(0, scrollY));
        if (!isPullRefreshing()) {
            // Passing the header height counts as ready. With a 120 px header, scrollY -130 gives
            // RELEASE_TO_REFRESH and -100 gives PULL_TO_REFRESH.
            mHeaderLayout.setState(Math.abs(getScrollY()) > mHeaderHeight
                    ? LoadingLayout.State.RELEASE_TO_REFRESH : LoadingLayout.State.PULL_TO_REFRESH);
        }
    }

    private void pullFooterLayout(float delta) {
        int scrollY = getScrollY() - (int) delta;
        scrollTo(0, Math.max(0, scrollY));
        if (!isPullLoading()) {
            // Same rule for the footer, using positive scrollY.
            mFooterLayout.setState(getScrollY() > mFooterHeight
                    ? LoadingLayout.State.RELEASE_TO_REFRESH : LoadingLayout.State.PULL_TO_REFRESH);
        }
    }

    private void smoothScrollTo(int y, boolean smooth) {
        if (mScrollAnimator != null) {
            // Cancels a running animation so two animations never drive scrollY at once.
            mScrollAnimator.cancel();
        }
        // No animation is needed when smooth is off or the view is already at y.
        if (!smooth || getScrollY() == y) {
            scrollTo(0, y);
            return;
        }
        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y).setDuration(SCROLL_DURATION);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }
}
