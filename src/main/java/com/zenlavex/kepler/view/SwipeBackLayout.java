/*
 * Lets the user drag the whole activity screen to the right to close it. attachToActivity moves
 * the decor view's child into this layout, and a ViewDragHelper then does the dragging.
 * onInterceptTouchEvent decides whether a gesture becomes a swipe, and DragCallback keeps the
 * content to horizontal movement and records its offset in mContentLeft. On release,
 * mSettleRunnable animates the content to 0 or to the full width. The offset is reapplied after
 * each layout and places the edge shadow, and reaching the full width when idle finishes the
 * activity; the public static isForceNotEvent flag turns all of this off.
 */
package com.zenlavex.kepler.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavex.kepler.R;

/**
 * Root of activity_base. attachToActivity moves the activity's content into this layout; a swipe
 * to the right then drags the whole screen, and releasing it past a third of the width (or
 * flinging it right) finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * While true no swipe starts: a message row is slid open and the touch belongs to it.
     */
    public static boolean isForceNotEvent = false;

    /**
     * Release past this part of the width finishes the activity.
     */
    private static final float FINISH_RATIO = 1 / 3f;
    /**
     * A rightward fling faster than this (dp per second) finishes it too.
     */
    private static final int FLING_VELOCITY_DP = 1000;
    /**
     * Shadow width used when the drawable reports no intrinsic width.
     */
    private static final int SHADOW_WIDTH_DP = 10;

    /**
     * Drives dragging and settling of mContentView; created with sensitivity 1.0 and DragCallback,
     * which holds all the position rules.
     */
    private final ViewDragHelper mDragHelper;
    /**
     * FLING_VELOCITY_DP converted to pixels per second so it can be compared with the release
     * velocity; at density 2 it is 2000.
     */
    private final float mFlingVelocity;
    /**
     * 10 dp rounded to pixels: at density 1.5, 10 * 1.5 + 0.5 = 15.5, truncated to 15.
     */
    private final int mDefaultShadowWidth;
    private Drawable mShadow;
    private Activity mActivity;
    /**
     * The moved decor child; null until attachToActivity runs, and while it is null every touch
     * passes through to the children.
     */
    private View mContentView;
    /**
     * Current left offset of mContentView, written by onViewPositionChanged; 0 means at rest and
     * the layout width means fully swiped out.
     */
    private int mContentLeft;
    /**
     * Down position of the current gesture, used to judge its direction on later moves.
     */
    private float mDownX;
    private float mDownY;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        float density = getResources().getDisplayMetrics().density;
        mFlingVelocity = FLING_VELOCITY_DP * density;
        mDefaultShadowWidth = (int) (SHADOW_WIDTH_DP * density + 0.5f);
        // The shadow is drawn only along the left edge of the dragged content; see drawChild.
        mShadow = getResources().getDrawable(R.drawable.shadow_left);
    }

    /**
     * Moves the child of the activity's decor view (its title and content) into this layout and
     * puts this layout in its place. Call it after setContentView.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        // Only a resource id is read, so an attribute that is not a resource reference yields 0
        // and the content keeps its own background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        // The array must not be used after it is recycled.
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // The content carries the window background, so what lies behind shows only where the
        // content has been dragged away.
        if (background != 0) {
            decorChild.setBackgroundResource(background);
        }
        // The window itself paints nothing, so only the content covers what lies beneath.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A view has one parent, so the child is removed from the decor before it is added here,
        // and this layout then takes its place in the decor.
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches go to the children while a message row owns them, or before attachment.
        if (isForceNotEvent || mContentView == null) {
            return false;
        }
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A mostly vertical move belongs to the lists, and a move to the right to a view
                // under the touch that can still scroll left (a pager past its first page); drop
                // this gesture.
                if (mDragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING
                        && (Math.abs(ev.getY() - mDownY) > Math.abs(ev.getX() - mDownX)
                        || ev.getX() > mDownX && canScrollLeft(this, (int) ev.getX(), (int) ev.getY()))) {
                    // cancel clears the helper's tracking, so it captures nothing during the rest
                    // of this gesture.
                    mDragHelper.cancel();
                    return false;
                }
                break;
            default:
                break;
        }
        // Down and qualifying moves go to the helper, which intercepts once a move passes touch
        // slop and tryCaptureView accepts the content.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isForceNotEvent || mContentView == null) {
            return super.onTouchEvent(event);
        }
        // Every event of an intercepted gesture feeds the helper; returning true keeps the rest of
        // the gesture coming here.
        mDragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * Whether the view, or a view under (x, y) in its coordinates, can still scroll its content
     * to the left.
     */
    private static boolean canScrollLeft(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are scanned last to first, so the topmost one is checked first, and the
            // first hit ends the search.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Maps the point into the child's coordinates by adding this view's scroll and
                // subtracting the child's position; for example x 300, scrollX 0 and child left
                // 200 give childX 100.
                int childX = x + view.getScrollX() - child.getLeft();
                int childY = y + view.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && childX >= 0 && childX < child.getWidth()
                        && childY >= 0 && childY < child.getHeight() && canScrollLeft(child, childX, childY)) {
                    return true;
                }
            }
        }
        // Direction -1 asks whether the content can scroll toward its start, that is to the left;
        // the view itself is checked when no child under the point can scroll.
        return ViewCompat.canScrollHorizontally(view, -1);
    }

    /**
     * Steps the settling content once per frame (driven by frames, not by drawing); the last step
     * sets the helper idle.
     */
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            // continueSettling moves the view one step and returns false once it reaches the
            // target; the helper then turns idle and onViewDragStateChanged runs.
            if (mDragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SwipeBackLayout.this, this);
            }
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass during a drag must not snap the content back.
        if (mContentView != null && mContentLeft != 0) {
            // offsetLeftAndRight takes a delta, so the difference between the recorded left and
            // the laid-out left is applied; if layout reset left to 0 while mContentLeft is 300,
            // the content moves by 300.
            mContentView.offsetLeftAndRight(mContentLeft - mContentView.getLeft());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret = super.drawChild(canvas, child, drawingTime);
        // Drawn after the content, just left of its left edge, and only while the content is moved
        // to the right.
        if (child == mContentView && mContentLeft > 0 && mShadow != null) {
            int width = mShadow.getIntrinsicWidth() > 0 ? mShadow.getIntrinsicWidth() : mDefaultShadowWidth;
            mShadow.setBounds(child.getLeft() - width, child.getTop(), child.getLeft(), child.getBottom());
            mShadow.draw(canvas);
        }
        return ret;
    }

    private void finishActivity() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            // No exit animation, since the content has already slid off.
            mActivity.overridePendingTransition(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the content view can be dragged, and not while the flag is set.
            return child == mContentView && !isForceNotEvent;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range for the content lets the helper treat horizontal moves on it as
            // drags.
            return child == mContentView ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Only to the right, and not beyond the width.
            return Math.min(getWidth(), Math.max(left, 0));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The vertical position never changes.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Recorded so layout passes and the shadow know the offset; invalidate redraws the
            // shadow at its new place.
            mContentLeft = left;
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int left = releasedChild.getLeft();
            // With width 1080 the threshold is 360: a release at 400 finishes, while a release at
            // 100 finishes only if the rightward velocity exceeds mFlingVelocity; left > 0 stops a
            // fling from the resting position from finishing.
            boolean finish = left > getWidth() * FINISH_RATIO || (left > 0 && xvel > mFlingVelocity);
            // settleCapturedViewAt returns true when movement is still needed; only then the frame
            // loop starts, replacing any pending one.
            if (mDragHelper.settleCapturedViewAt(finish ? getWidth() : 0, releasedChild.getTop())) {
                removeCallbacks(mSettleRunnable);
                ViewCompat.postOnAnimation(SwipeBackLayout.this, mSettleRunnable);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Reaching idle at full width means the swipe-out completed, so the activity closes;
            // idle at 0 changes nothing.
            if (state == ViewDragHelper.STATE_IDLE && mContentLeft > 0 && mContentLeft >= getWidth()) {
                finishActivity();
            }
        }
    }
}
