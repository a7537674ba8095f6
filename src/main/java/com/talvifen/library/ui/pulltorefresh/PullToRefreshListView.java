/*
 * Puts a ListView in the pull-to-refresh container and tells the base when the list sits at its
 * top or bottom. With scroll-load on, it adds its own footer to the list once and returns that
 * footer from getFooterLoadingLayout. It then starts loading from onScrollStateChanged when
 * scrolling stops or flings at the bottom.
 */
package com.talvifen.library.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉或滚动到底加载的 ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

    /**
     * Assigned in createRefreshableView during the super constructor. An initializer here would
     * reset it to null afterwards.
     */
    private ListView mListView;
    private LoadingLayout mLoadMoreFooterLayout;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pull-up stays off by default, which hides the container footer and drops its padding.
        setPullLoadEnabled(false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        mListView = new ListView(context);
        mListView.setOnScrollListener(this);
        return mListView;
    }

    @Override
    LoadingLayout getFooterLoadingLayout() {
        return isScrollLoadEnabled() ? mLoadMoreFooterLayout : super.getFooterLoadingLayout();
    }

    @Override
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        super.setScrollLoadEnabled(scrollLoadEnabled);
        if (scrollLoadEnabled) {
            if (mLoadMoreFooterLayout == null) {
                mLoadMoreFooterLayout = new LoadingLayout(getContext(), false);
                mLoadMoreFooterLayout.setState(LoadingLayout.State.RESET);
                // Added once and not selectable. Later calls only change its visibility.
                mListView.addFooterView(mLoadMoreFooterLayout, null, false);
            }
            mLoadMoreFooterLayout.setVisibility(View.VISIBLE);
        } else if (mLoadMoreFooterLayout != null) {
            mLoadMoreFooterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isReadyForPullDown() {
        Adapter adapter = mListView.getAdapter();
        // A list with no adapter or no rows counts as being at both the top and the bottom, so
        // pulling works with no data.
        if (adapter == null || adapter.isEmpty() || mListView.getChildCount() == 0) {
            return true;
        }
        // At the top only when the first item is visible and not scrolled partly past the upper
        // edge.
        return mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        Adapter adapter = mListView.getAdapter();
        if (adapter == null || adapter.isEmpty() || mListView.getChildCount() == 0) {
            return true;
        }
        int lastItemPosition = adapter.getCount() - 1;
        // If the last item is not yet visible, the list is not at the bottom.
        if (mListView.getLastVisiblePosition() < lastItemPosition) {
            return false;
        }
        View lastChild = mListView.getChildAt(mListView.getChildCount() - 1);
        // The last child must also end within the list's height, not be cut off below it.
        return lastChild != null && lastChild.getBottom() <= mListView.getHeight();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Starts only when idle or flinging, at the bottom, and with nothing already running.
        // startLoading then works on the list footer through getFooterLoadingLayout.
        if (isScrollLoadEnabled() && !isPullRefreshing() && !isPullLoading()
                && (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
                && isReadyForPullUp()) {
            startLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
