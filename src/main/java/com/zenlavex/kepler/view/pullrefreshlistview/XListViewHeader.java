/*
 * Draws the pull-to-refresh header. XListView sets the visible height as the list is pulled,
 * onMeasure reports exactly that height, and onLayout pins the full content to the bottom so its
 * lower part shows first. setState swaps the arrow, the spinner and the hint text, turning the
 * arrow by animation. getContentHeight gives XListView the height that separates the normal state
 * from ready.
 */
package com.zenlavex.kepler.view.pullrefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavex.kepler.R;

/**
 * Pull-to-refresh header of XListView. It holds the xlistview_header layout at its natural
 * height and shows only the bottom part of it, as tall as the list has been pulled.
 */
public class XListViewHeader extends ViewGroup {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;

    /**
     * Arrow rotation time in milliseconds.
     */
    private static final int ROTATE_DURATION = 180;

    private View mContainer;
    private ImageView mArrow;
    private ProgressBar mProgressBar;
    private TextView mHint;
    private TextView mTime;
    /**
     * Starts as normal, matching the text set in init, so a first setState(STATE_NORMAL) is
     * skipped.
     */
    private int mState = STATE_NORMAL;
    /**
     * Pixels of the header shown; never negative, and 0 makes the header take no space.
     */
    private int mVisibleHeight;

    public XListViewHeader(Context context) {
        super(context);
        init(context);
    }

    public XListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflated against this view only to obtain layout params, then added with explicit ones.
        mContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mArrow = (ImageView) findViewById(R.id.xlistview_header_arrow);
        mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
        mHint = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        mTime = (TextView) findViewById(R.id.xlistview_header_time);
        mProgressBar.setVisibility(View.INVISIBLE);
        mHint.setText(R.string.xlistview_header_hint_normal);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content keeps its own height; this view is only as tall as it has been pulled.
        mContainer.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The height is mVisibleHeight whatever height the list's spec allows.
        setMeasuredDimension(resolveSize(mContainer.getMeasuredWidth(), widthMeasureSpec), mVisibleHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bottom-aligned: pulling reveals the content from its bottom edge up.
        int height = b - t;
        // For example, height 60 and content 150: the content spans -90 to 60, so its bottom 60 px
        // show.
        mContainer.layout(0, height - mContainer.getMeasuredHeight(), r - l, height);
    }

    public void setState(int state) {
        // Setting the same state again does nothing, so the animations are not restarted on every
        // move.
        if (state == mState) {
            return;
        }
        switch (state) {
            case STATE_NORMAL:
                mArrow.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                // The arrow animates back to 0 degrees, while READY turns it to 180 degrees.
                mArrow.animate().rotation(0).setDuration(ROTATE_DURATION);
                mHint.setText(R.string.xlistview_header_hint_normal);
                break;
            case STATE_READY:
                mArrow.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mArrow.animate().rotation(180).setDuration(ROTATE_DURATION);
                mHint.setText(R.string.xlistview_header_hint_ready);
                break;
            case STATE_REFRESHING:
                // The rotation is cancelled and reset, so the arrow is at 0 degrees when it shows
                // again after refreshing.
                mArrow.animate().cancel();
                mArrow.setRotation(0);
                mArrow.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mHint.setText(R.string.xlistview_header_hint_loading);
                break;
            default:
                // An unknown value leaves the state unchanged.
                return;
        }
        mState = state;
    }

    public void setVisibleHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        // Layout is requested only on a change, and each change re-measures with the new height.
        if (height != mVisibleHeight) {
            mVisibleHeight = height;
            requestLayout();
        }
    }

    public int getVisibleHeight() {
        return mVisibleHeight;
    }

    /**
     * @return the full height of the header content: pulling further than this means "release
     * to refresh"
     */
    public int getContentHeight() {
        // Before the first layout the content has no measured height, so it is measured here
        // without limits to get its natural height.
        if (mContainer.getMeasuredHeight() == 0) {
            mContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return mContainer.getMeasuredHeight();
    }

    public void setRefreshTime(String time) {
        mTime.setText(time);
    }
}
