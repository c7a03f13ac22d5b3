/*
 * A swipe-to-delete list row: a horizontal LinearLayout that scrolls its own content rather than
 * moving its children. Touches move scrollX between 0 (closed) and mHolderWidth (open).
 * onInterceptTouchEvent and onTouchEvent share the down position and mIsDragging, and
 * checkStartDrag decides when a gesture becomes a drag. settle or smoothScrollTo then finish the
 * motion with a Scroller that mScrollRunnable steps on each animation frame. Status changes go to
 * the OnSlideListener, and a plain tap is passed on to the parent AdapterView.
 */
package com.zenlavex.kepler.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zenlavex.kepler.R;

/**
 * A list row that slides left to show a delete button. It inflates slide_view_merge into itself:
 * view_content (the container setContentView fills) followed by the delete area of
 * slide_delete_layout (delete_tv, R.dimen.delete_width wide), which sits right of the row until
 * the row is slid open.
 * <p>
 * The row handles its own touches. A horizontal drag slides it; a plain tap on a closed row is
 * passed on as the list's item click; a plain tap on an open row closes it.
 */
public class SlideView extends LinearLayout {

    public static final int SLIDE_STATUS_OFF = 0;
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    public static final int SLIDE_STATUS_ON = 2;
    public static final int SLIDE_STATUS_NOT_SLIDE = 3;

    public interface OnSlideListener {
        /**
         * @param status SLIDE_STATUS_OFF (0) closed, SLIDE_STATUS_START_SCROLL (1) a drag began,
         *               SLIDE_STATUS_ON (2) open, SLIDE_STATUS_NOT_SLIDE (3) a plain tap
         */
        void onSlide(View view, int status);
    }

    private static final int SCROLL_DURATION = 200;

    private final ViewGroup mViewContent;
    /**
     * Width of the delete area in pixels, and also the largest scrollX the row can take.
     */
    private final int mHolderWidth;
    /**
     * Distance in pixels a finger must move before a gesture counts as a drag.
     */
    private final int mTouchSlop;
    private final Scroller mScroller;
    private OnSlideListener mOnSlideListener;
    private float mDownX;
    private float mDownY;
    /**
     * X of the previous move, so each ACTION_MOVE scrolls only by its own step.
     */
    private float mLastX;
    /**
     * True from the start of a drag until settle, reset or the next ACTION_DOWN.
     */
    private boolean mIsDragging;

    public SlideView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHolderWidth = getResources().getDimensionPixelSize(R.dimen.delete_width);
        // A merge layout adds its views directly to this row, so content and delete area sit side
        // by side.
        inflate(context, R.layout.slide_view_merge, this);
        mViewContent = (ViewGroup) findViewById(R.id.view_content);
    }

    /**
     * Puts the row's own view into view_content.
     */
    public void setContentView(View view) {
        mViewContent.addView(view);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        mOnSlideListener = onSlideListener;
    }

    /**
     * Closes the row at once, without animation or callback.
     */
    public void reset() {
        // After forceFinished, computeScrollOffset returns false, so a pending mScrollRunnable
        // step ends without moving the row again.
        mScroller.forceFinished(true);
        mIsDragging = false;
        scrollTo(0, 0);
    }

    /**
     * Slides the row closed, without callback.
     */
    public void shrink() {
        // An already closed row posts no animation.
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        mScroller.forceFinished(true);
        // The distance is relative: sliding from 150 to 0 is startScroll(150, 0, -150, 0, 200).
        mScroller.startScroll(scrollX, 0, destX - scrollX, 0, SCROLL_DURATION);
        // Keeps a single runnable chain when a new slide starts while one is still running.
        removeCallbacks(mScrollRunnable);
        ViewCompat.postOnAnimation(this, mScrollRunnable);
    }

    /**
     * Steps the slide once per frame (driven by frames, not by drawing).
     */
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The call that passes the duration still returns true with getCurrX at the target, so
            // the row always lands exactly on it before the chain stops.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                ViewCompat.postOnAnimation(SlideView.this, this);
            }
        }
    };

    private void notifySlide(int status) {
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlide(this, status);
        }
    }

    /**
     * Starts a drag once the finger has moved past the touch slop, mostly sideways, and either
     * to the left or on a row that is already open (a rightward swipe on a closed row is left to
     * the screen's swipe-back).
     */
    private boolean checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // With a slop of 16, moving 20 left and 5 down starts a drag; moving 20 right on a closed
        // row does not.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                && (dx < 0 || getScrollX() > 0)) {
            mIsDragging = true;
            // The drag starts from the current finger position, so the slop distance is not
            // applied as a jump.
            mLastX = ev.getX();
            mScroller.forceFinished(true);
            ViewParent parent = getParent();
            if (parent != null) {
                // Stops the list from taking the gesture back for vertical scrolling once the row
                // is sliding.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            notifySlide(SLIDE_STATUS_START_SCROLL);
        }
        return mIsDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Reached when a child (the delete button) took the down: take the gesture over once it
        // turns into a drag.
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                // This runs before the child sees the down, so the start point is known even when
                // the child consumes it.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging) {
                    checkStartDrag(ev);
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child, which receives
        // ACTION_CANCEL.
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                // Claiming the down is what makes the following moves and the up come to this row.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging || checkStartDrag(ev)) {
                    float x = ev.getX();
                    // A leftward finger move raises scrollX: at 40, moving from 300 to 280 gives
                    // 40 - (-20) = 60.
                    int scrollX = (int) (getScrollX() - (x - mLastX));
                    // Clamped to 0..mHolderWidth: with a width of 150, 200 becomes 150 and -10
                    // becomes 0.
                    scrollTo(Math.max(0, Math.min(scrollX, mHolderWidth)), 0);
                    mLastX = x;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    settle();
                } else if (getScrollX() != 0) {
                    smoothScrollTo(0);
                    notifySlide(SLIDE_STATUS_OFF);
                } else if (Math.abs(ev.getX() - mDownX) <= mTouchSlop
                        && Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
                    notifySlide(SLIDE_STATUS_NOT_SLIDE);
                    performItemClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel with no drag leaves the row where it is.
                if (mIsDragging) {
                    settle();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Ends a drag: open when more than half of the delete area shows, else closed.
     */
    private void settle() {
        mIsDragging = false;
        // With a width of 150, scrollX 80 opens (80 > 75) while 75 closes.
        boolean open = getScrollX() > mHolderWidth / 2;
        smoothScrollTo(open ? mHolderWidth : 0);
        notifySlide(open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
    }

    /**
     * The row consumed the tap, so the list cannot see it: report it as the list's item click.
     */
    private void performItemClick() {
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) parent;
            int position = adapterView.getPositionForView(this);
            // INVALID_POSITION means the row is no longer attached to the list, so no click is
            // reported.
            if (position != AdapterView.INVALID_POSITION) {
                // The item id comes from the adapter, so the list's OnItemClickListener gets the
                // same arguments as for a normal tap.
                adapterView.performItemClick(this, position, adapterView.getItemIdAtPosition(position));
            }
        }
    }
}
