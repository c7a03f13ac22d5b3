/*
 * Adds pull gestures to a ListView. onTouchEvent measures the finger's vertical travel: at the top
 * it grows the header, and at the end it raises the footer's bottom margin, each by the travel
 * divided by OFFSET_RADIO. On up or cancel, a pull past its threshold switches to the refreshing
 * or loading state and calls the listener. startScrollBack then animates the header or footer back
 * with a Scroller stepped by mScrollBackRunnable. mPullRefreshing and mPullLoading block a second
 * refresh or load until stopRefresh or stopLoadMore clears them.
 */
package com.zenlavex.kepler.view.pullrefreshlistview;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * A ListView with pull-down-to-refresh (XListViewHeader) and pull-up-to-load-more
 * (XListViewFooter, which a tap also triggers). The listener hears onRefresh/onLoadMore once per
 * pull; the caller ends the busy state with stopRefresh/stopLoadMore.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;
    /**
     * Scroll-back duration in milliseconds.
     */
    private static final int SCROLL_DURATION = 400;
    /**
     * The header and footer move by this fraction of the finger's travel.
     */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * Pull-up distance (dp) past which releasing loads more.
     */
    private static final int PULL_LOAD_MORE_DELTA_DP = 50;

    private final Scroller mScroller;
    private final XListViewHeader mHeaderView;
    private final XListViewFooter mFooterView;
    /**
     * PULL_LOAD_MORE_DELTA_DP in pixels, truncated: 50 dp at density 1.5 is 75.
     */
    private final int mPullLoadMoreDelta;
    private IXListViewListener mListViewListener;
    /**
     * -1 means no position is recorded; it is reset at the end of every gesture.
     */
    private float mLastY = -1;
    /**
     * Tells mScrollBackRunnable which view to drive: SCROLL_BACK_HEADER or SCROLL_BACK_FOOTER.
     */
    private int mScrollBack;
    private boolean mPullRefreshing = false;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    /**
     * Guards setAdapter so the footer is added only once.
     */
    private boolean mIsFooterReady = false;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA_DP * getResources().getDisplayMetrics().density);
        mHeaderView = new XListViewHeader(context);
        // The header is the list's first item, so getFirstVisiblePosition() == 0 means it can be
        // on screen.
        addHeaderView(mHeaderView);
        mFooterView = new XListViewFooter(context);
        // Stays hidden until setPullLoadEnable(true) is called.
        mFooterView.hide();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, after any other footer, so it stays last.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            // Enabling clears any load in progress, so a later pull or tap can start a new one.
            mPullLoading = false;
            mFooterView.show();
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            // While disabled, the footer stays in the list but is empty and ignores taps.
            mFooterView.hide();
            mFooterView.setOnClickListener(null);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    /**
     * Ends a refresh: the header slides away.
     */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderView.setState(XListViewHeader.STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    /**
     * Ends a load-more: the footer shows its normal hint again.
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    /**
     * @param time text for the header's last-refresh line
     */
    public void setRefreshTime(String time) {
        mHeaderView.setRefreshTime(time);
    }

    private void startLoadMore() {
        // Reached from a tap or from a release past the threshold; a load in progress, or disabled
        // loading, prevents a second onLoadMore.
        if (mPullLoading || !mEnablePullLoad) {
            return;
        }
        mPullLoading = true;
        mFooterView.setState(XListViewFooter.STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private void updateHeaderHeight(float delta) {
        // delta is already divided by OFFSET_RADIO and is negative when the finger moves up;
        // setVisibleHeight clamps the result at 0.
        mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
        if (!mPullRefreshing) {
            // While refreshing, the header keeps its refreshing state; otherwise it shows ready
            // once pulled past its full content height.
            mHeaderView.setState(mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()
                    ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
        }
        // Keep the header at the top while it grows.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = mHeaderView.getVisibleHeight();
        if (height == 0) {
            return;
        }
        int contentHeight = mHeaderView.getContentHeight();
        // While refreshing, a header pulled less than its full height stays as it is.
        if (mPullRefreshing && height <= contentHeight) {
            return;
        }
        // The target is the full content height while refreshing, so the spinner stays visible,
        // and 0 otherwise; for example, pulled to 300 with content 150 while refreshing, the
        // header slides back to 150.
        startScrollBack(SCROLL_BACK_HEADER, height, mPullRefreshing ? contentHeight : 0);
    }

    private void updateFooterHeight(float delta) {
        // The margin tracks the pull distance; setBottomMargin ignores a negative result, so the
        // old value stays.
        int height = mFooterView.getBottomMargin() + (int) delta;
        if (mEnablePullLoad && !mPullLoading) {
            // Past mPullLoadMoreDelta only the hint changes to ready; the load itself starts on
            // release.
            mFooterView.setState(height > mPullLoadMoreDelta ? XListViewFooter.STATE_READY
                    : XListViewFooter.STATE_NORMAL);
        }
        mFooterView.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = mFooterView.getBottomMargin();
        if (bottomMargin > 0) {
            startScrollBack(SCROLL_BACK_FOOTER, bottomMargin, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When no position is recorded, the first event seen, of any kind, sets the base.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates keep the list's own scrolling out of the measurement; a
                // positive value means downward.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header is checked first: at the top, a downward move grows it, and once it
                // shows any move resizes it; for example 90 px of travel becomes 50 px of header.
                if (getFirstVisiblePosition() == 0
                        && (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
                        && (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
                    // At the last item with loading enabled, upward travel (negative deltaY)
                    // raises the margin, hence the sign flip.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // up or cancel
                mLastY = -1;
                // On release at the top, a header pulled past its full height starts a refresh;
                // the header then slides back either to its full height or away.
                if (getFirstVisiblePosition() == 0) {
                    if (!mPullRefreshing
                            && mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()) {
                        mPullRefreshing = true;
                        mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                // On release at the end, a margin past mPullLoadMoreDelta loads more, and the
                // margin always slides back to 0.
                if (getLastVisiblePosition() == getCount() - 1) {
                    if (mEnablePullLoad && mFooterView.getBottomMargin() > mPullLoadMoreDelta) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // super always gets the event too, so normal scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }

    private void startScrollBack(int scrollBack, int from, int to) {
        mScrollBack = scrollBack;
        // startScroll takes the distance to - from, so the Scroller's Y runs from from toward to.
        mScroller.startScroll(0, from, 0, to - from, SCROLL_DURATION);
        // The header and footer share one Scroller, so any running scroll-back is replaced.
        removeCallbacks(mScrollBackRunnable);
        ViewCompat.postOnAnimation(this, mScrollBackRunnable);
    }

    /**
     * Steps the header or footer back once per frame (driven by frames, not by drawing).
     */
    private final Runnable mScrollBackRunnable = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns true on the step that reaches the end, so the final
            // value is applied, and false afterwards, which stops the loop.
            if (mScroller.computeScrollOffset()) {
                if (mScrollBack == SCROLL_BACK_HEADER) {
                    mHeaderView.setVisibleHeight(mScroller.getCurrY());
                } else {
                    mFooterView.setBottomMargin(mScroller.getCurrY());
                }
                ViewCompat.postOnAnimation(XListView.this, this);
            }
        }
    };
}
