/*
 * Slides the content child to the right with a ViewDragHelper to reveal a menu child behind it,
 * scaling the menu and content and fading a background drawable in step with how far the content
 * has moved. Touches pass through onInterceptTouchEvent and onTouchEvent into the helper, and
 * ViewDragCallback clamps the content's left edge to the range from 0 to the drag range. That left
 * edge is stored in mLeft, which onLayout reapplies so requestLayout does not undo the drag. On
 * release the callback chooses open or close by velocity or distance, and open and close animate
 * through smoothSlideTo and computeScroll before notifying the MenuListener. The drag range is
 * three quarters of the layout width, read in a posted runnable, and stays zero until that
 * runnable runs.
 */
package com.zenlavex.kepler.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.PhoneUtil;
import com.zenlavex.kepler.util.ViewUtil;
import com.zenlavex.lib.kepler.util.LibLog;

public class MainLayout extends FrameLayout {
    private static final String TAG = MainLayout.class.getSimpleName();

    private boolean isLog = false;

    /**
     * Static flag shared by every instance; while it is true onInterceptTouchEvent leaves each
     * event to the FrameLayout default, and both open and close reset it to false.
     */
    public static volatile boolean isKeplerMenuOpen;

    private enum Status {
        /**
         * 开启状态
         */
        OPEN,
        /**
         * 关闭状态
         */
        CLOSE,
        /**
         * 拖拽中
         */
        DRAG
    }

    /**
     * Set on release from the content's left edge: OPEN for any positive left, CLOSE at exactly
     * zero, DRAG otherwise.
     */
    private Status mMenuStatus;//菜单当前的状态

    private Context mContext;
    /**
     * Drag offset, content left divided by the drag range.
     */
    private float mDragOffset;
    /**
     * MainLayout left.
     */
    private int mLeft;

    /**
     * Down point in this layout's coordinates, written on ACTION_DOWN by both
     * onInterceptTouchEvent and onTouchEvent and read by the later moves and ups of the same
     * gesture.
     */
    private float mDownX;
    private float mDownY;

    /**
     * Horizontal drag range.
     */
    private int mHorizontalDragRange;
    /**
     * View drag helper.
     */
    private ViewDragHelper mDragHelper;

    /**
     * content view
     */
    private View mContentView;

    /**
     * 菜单
     */
    private View mMenuView;

    /**
     * 背景View
     */
    private View mView;

    /**
     * 判断打开或关闭的距离阈值，为拖拽范围的一半
     */
    private float mMinDistance;

    /**
     * 最小滑动速度
     */
    private int mMinVelocity;

    /**
     * For check touch slop
     */
    private final int mTouchSlop;

    public MainLayout(Context context) {
        this(context, null);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mMenuStatus = Status.CLOSE;
        final ViewConfiguration configuration = ViewConfiguration
                .get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Lets the layout take focus on touch so that onKeyUp can receive the back key.
        setFocusableInTouchMode(true);
        // Sensitivity 1f is the helper's default; the helper moves only the child that
        // ViewDragCallback.tryCaptureView accepts.
        mDragHelper = ViewDragHelper.create(this,
                1f,
                new ViewDragCallback());
        // Fling threshold that onViewReleased compares with the horizontal release velocity in
        // both directions.
        mMinVelocity = PhoneUtil.dip2px(context,
                400f);
    }

    /**
     * Looks up the content, background and menu children by id and resets the status to closed;
     * later code uses these views directly, so the ids must exist in the inflated layout.
     */
    private void init() {
        mContentView = findViewById(R.id.container);
        mView = findViewById(R.id.view);
        mMenuView = findViewById(R.id.menu_ll);
        //关闭状态
        mMenuStatus = Status.CLOSE;
        initDragRange();
    }

    /**
     * 通过post一个runnable获得宽高信息
     */
    private void initDragRange() {
        // Reads this layout's width in a posted runnable instead of during inflation, when the
        // width is still zero.
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                final int width = getWidth();
                mHorizontalDragRange = width * 3 / 4;
                //根据3/4的拖拽范围计算open状态时的值
                mMinDistance = mHorizontalDragRange / 2;
                if (isLog) {
                    LibLog.d(TAG,
                            "init()-width:" + width + ",mHorizontalDragRange:"
                                    + mHorizontalDragRange + ",minDistance:"
                                    + mMinDistance);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        if (isLog) {
            LibLog.d(TAG,
                    "onFinishInflate()-mHorizontalDragRange:"
                            + mHorizontalDragRange + ",minDistance:"
                            + mMinDistance);
        }
        // Makes the lookup run only once.
        if (mContentView == null) {
            init();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        int action = MotionEventCompat.getActionMasked(ev);

        if (isLog) {
            LibLog.d(TAG,
                    "onInterceptTouchEvent()-action:" + action
                            + ",isKeplerMenuOpen:" + isKeplerMenuOpen);
        }
        if (isKeplerMenuOpen) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean interceptForDrag;
        // Any exception from the helper falls back to the default interception instead of
        // propagating.
        try {
            interceptForDrag = mDragHelper.shouldInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return super.onInterceptTouchEvent(ev);
        }
        boolean interceptTap = false;

        float adx = Math.abs(x - mDownX);
        float ady = Math.abs(y - mDownY);
        final int slop = mDragHelper.getTouchSlop();
        boolean isContentViewUnder = mDragHelper.isViewUnder(mContentView,
                (int) x,
                (int) y);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = x;
                mDownY = y;
                // When the menu is open, a touch on the shifted content is taken here so that it
                // reaches onTouchEvent rather than the content's children.
                if (isOpen() && isContentViewUnder) {
                    if (isLog) {
                        LibLog.d(TAG,
                                "onInterceptTouchEvent(true)");
                    }
                    return true;
                }
                if (isLog) {
                    LibLog.d(TAG,
                            "onInterceptTouchEvent(false)");
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                // An up with less horizontal travel than the touch slop is treated as a tap and
                // left to the default handling.
                if (Math.abs(x - mDownX) < mTouchSlop) {
                    return super.onInterceptTouchEvent(ev);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isLog) {
                    LibLog.d(TAG,
                            "onInterceptTouchEvent()-adx:" + adx + ",ady:" + ady + ",slop:" + slop);
                }
                // Since && binds before ||, the gesture goes back to the children when the content
                // is closed and the finger moved left, or when vertical travel exceeds both the
                // slop and the horizontal travel; for example adx 5, ady 30 and slop 16 leaves it
                // with the children.
                if ((isClosed() && isMoveToLeft((int) x)) || ady > slop
                        && ady > adx) {
                    boolean intercep = super.onInterceptTouchEvent(ev);
                    if (isLog) {
                        LibLog.d(TAG,
                                "onInterceptTouchEvent(" + intercep + ")");
                    }
                    return intercep;
                }
                // A move whose horizontal travel is at least the vertical travel and at least the
                // slop is taken; for example adx 40, ady 10 and slop 16 intercepts.
                interceptTap = adx >= ady && adx >= slop;
                break;
            }
            default:
                break;
        }

        // Parsed as (interceptForDrag && adx >= ady && adx >= slop) || interceptTap.
        final boolean interceptForTap = interceptForDrag && adx >= ady
                && adx >= slop || interceptTap;
        if (isLog) {
            LibLog.d(TAG,
                    "onInterceptTouchEvent(" + interceptForTap + ")-interceptForDrag:"
                            + interceptForDrag + ",interceptTap:" + interceptTap);
        }

        return interceptForTap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;

        // Set when the helper throws, so that a move can still open the menu by distance alone.
        boolean isOutofrange = false;
        try {
            mDragHelper.processTouchEvent(event);
        } catch (Exception e) {
            isOutofrange = true;
            if (isLog) {
                LibLog.w(TAG,
                        "onTouchEvent()-pointerIndex out of range");
            }
        }
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        boolean isContentViewUnder = mDragHelper.isViewUnder(mContentView,
                (int) x,
                (int) y);
        if (isLog) {
            LibLog.i(TAG,
                    "onTouchEvent()-action:" + ViewUtil.getAction(action)
                            + ",x:" + x + ",y:" + y + ",isContentViewUnder:"
                            + isContentViewUnder);
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = x;
                mDownY = y;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isOutofrange) {
                    // Example: range 810 gives 810 / 4 = 202, so a move more than 202 px to the
                    // right of the down point opens the menu.
                    if (x - mDownX > Math.abs(mHorizontalDragRange / 4)) {
                        open();
                        return result;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel goes straight to the default handler and skips the hit test below.
                return super.onTouchEvent(event);
            }
            default:
                break;
        }
        // The event is consumed only if it lands on the content by both the helper's bounds test
        // and the on-screen test, and the content has no negative x or y; a false returned on
        // ACTION_DOWN means the rest of that gesture is not delivered here.
        result = isContentViewUnder
                && isViewHit(mContentView,
                (int) x,
                (int) y) && mContentView.getX() >= 0f
                && mContentView.getY() >= 0f;
        if (isLog) {
            LibLog.i(TAG, "onTouchEvent()-use:" + result);
        }
        return result;
    }

    private boolean isMoveToLeft(int currentX) {
        return currentX < mDownX;
    }

    private boolean isViewHit(View view, int x, int y) {
        // Converts the layout-local point to screen coordinates by adding this layout's screen
        // position, then tests it against the view's on-screen rectangle, which includes its left
        // and top edges and excludes its right and bottom edges.
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0]
                && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1]
                && screenY < viewLocation[1] + view.getHeight();
    }

    /**
     * Smooth slide to.
     *
     * @param slideOffset the slide offset
     * @return the boolean
     */
    boolean smoothSlideTo(float slideOffset) {
        final int leftBound = getPaddingLeft();
        // Example: with padding 0 and range 810, offset 1 targets left 810 and offset 0 targets
        // left 0; the current top is kept, so the content moves only horizontally.
        int left = (int) (leftBound + mHorizontalDragRange * slideOffset);

        int top = mContentView.getTop();
        if (isLog) {
            LibLog.d(TAG,
                    "smoothSlideTo()-left:" + left + ",top:" + top
                            + ",slideOffset:" + slideOffset);
        }
        boolean result;
        // When the helper starts a settle, the invalidation makes computeScroll run and advance
        // it; false means no settle was started.
        if (mDragHelper.smoothSlideViewTo(mContentView,
                left,
                top)) {
            ViewCompat.postInvalidateOnAnimation(this);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        //根据拖拽状态布局
        int left = mLeft;
        // The content is laid out again at mLeft after the FrameLayout pass, which would otherwise
        // return it to its normal position on every requestLayout, including those issued during a
        // drag by onViewPositionChanged.
        int right = left + mContentView.getMeasuredWidth();
        if (isLog) {
            LibLog.d(TAG,
                    "onLayout()-changed:" + changed + ",left:" + left
                            + ",right:" + right);
        }
        mContentView.layout(left,
                0,
                right,
                mContentView.getMeasuredHeight());
    }

    @Override
    public void computeScroll() {
        // Advances the settle by one step per frame and invalidates again until the helper reports
        // that it has stopped.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Open.
     */
    public void open() {
        // The listener is told as soon as the slide starts, not when it ends, and the static flag
        // is cleared whether opening or closing.
        smoothSlideTo(1f);
        isKeplerMenuOpen = false;
        callBack(true);
    }

    /**
     * Close.
     */
    public void close() {
        smoothSlideTo(0f);
        isKeplerMenuOpen = false;
        callBack(false);
    }

    /**
     * Is open boolean.
     *
     * @return the boolean
     */
    public boolean isOpen() {
        int left = mContentView.getLeft();
        // Any positive left counts as open, including partway through a drag or a settle.
        boolean open = left > 0;
        if (isLog) {
            LibLog.d(TAG,
                    "isOpen()-left:" + left);
        }
        return open;
    }

    public boolean isClosed() {
        int left = mContentView.getLeft();
        // Only exactly zero counts, so isOpen and isClosed are both false only for a negative
        // left.
        return left == 0;
    }

    /**
     * Is content view boolean.
     *
     * @param child the child
     * @return the boolean
     */
    boolean isContentView(View child) {
        // True when the child's FrameLayout gravity equals NO_GRAVITY; the cast requires
        // FrameLayout layout params.
        return ((LayoutParams) child.getLayoutParams()).gravity
                == Gravity.NO_GRAVITY;
    }

    /**
     * Limits dragging to the content view, keeps its left edge between 0 and the range, maps that
     * position to menu, background and content effects, and picks open or close on release.
     */
    class ViewDragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mContentView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top,
                                          int dx, int dy) {
            if (isLog) {
                LibLog.w(TAG,
                        "onViewPositionChanged()-left:" + left + ",top:" + top
                                + ",dx:" + dx + ",dy:" + dy);
            }
            // changedView: R.id.container
            if (changedView == mContentView && left >= 0 && top >= 0
                    && left <= mHorizontalDragRange) {
                int contentViewLeft = changedView.getLeft();
                mDragOffset = (float) contentViewLeft / mHorizontalDragRange;
                mLeft = left;
                float scaleX = 0.5f + mDragOffset / 2f;
                Drawable drawable = mView.getBackground();
                if (drawable != null) {
                    drawable.setAlpha(255 - (int) (255 * scaleX));
                }

                float scaleY = 1f - mDragOffset / 6f;

                // The menu scales from its left edge at the content's vertical middle, while the
                // content shrinks vertically around its own middle.
                mMenuView.setPivotX(0);
                mMenuView.setPivotY(mContentView.getHeight() / 2);
                mMenuView.setScaleX(scaleX);
                mMenuView.setScaleY(scaleX);
                mContentView.setPivotY(mContentView.getHeight() / 2);
                mContentView.setScaleY(scaleY);
                requestLayout();
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Reported to the helper for the content; it stays zero until the posted width
            // runnable has run.
            return mHorizontalDragRange;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Example with range 810: a left of -30 becomes 0, 900 becomes 810, and 300 is kept.
            int tempLeft;
            if (left < 0) {
                tempLeft = 0;
            } else {
                tempLeft = left;
            }
            if (tempLeft > mHorizontalDragRange) {
                tempLeft = mHorizontalDragRange;
            }
            int leftPx = PhoneUtil.dip2px(mContext,
                    left);
            if (isLog) {
                LibLog.w(TAG,
                        "clampViewPositionHorizontal()-left:" + left
                                + ",leftPx:" + leftPx + ",dx:" + dx
                                + ",tempLeft:" + tempLeft
                                + ",mHorizontalDragRange:"
                                + mHorizontalDragRange);
            }
            return tempLeft;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            if (releasedChild == mContentView) {
                //根据释放时最终位置来判断菜单当前的状态
                if (isOpen()) {
                    mMenuStatus = Status.OPEN;
                } else if (isClosed()) {
                    mMenuStatus = Status.CLOSE;
                } else {
                    mMenuStatus = Status.DRAG;
                }
                if (isLog) {
                    LibLog.w(TAG,
                            "onViewReleased()-xvel:" + xvel + ",yvel:"
                                    + yvel + ",status:"
                                    + String.valueOf(mMenuStatus));
                }

                // A velocity beyond mMinVelocity in either direction decides on its own; below it,
                // the position compared with mMinDistance decides, and the direction of the slow
                // release changes how the edges are treated.
                if (xvel > mMinVelocity) {
                    if (isLog) {
                        LibLog.w(TAG,
                                "onViewReleased()-left to right");
                    }
                    open();
                } else {

                    if (xvel < -mMinVelocity) {
                        if (isLog) {
                            LibLog.w(TAG,
                                    "onViewReleased()-right to left");
                        }
                        close();
                    } else {
                        // Example with range 810 and threshold 405: a slow rightward release at
                        // 420 opens and at 400 closes; a still or leftward release at 500 opens,
                        // while at 405 or at the full 810 it closes.
                        int left = mContentView.getLeft();
                        if (xvel > 0) {
                            if (left >= mMinDistance) {
                                //菜单当前的状态是Open
                                open();
                            } else {
                                //菜单当前的状态是close
                                close();
                            }

                        } else if (xvel <= 0) {
                            if (left <= mMinDistance || left == mHorizontalDragRange) {
                                close();
                            } else {
                                open();
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The back key closes an open menu and is consumed; in every other case it goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isOpen()) {
            close();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void callBack(boolean isOpen) {
        // Without a listener, opening and closing happen with no notification.
        if (mMenuListener != null) {
            if (isOpen) {
                mMenuListener.onMenuOpen();
            } else {
                mMenuListener.onMenuClose();
            }
        }
    }

    //回调
    private MenuListener mMenuListener;

    //回调接口
    public interface MenuListener {
        /**
         * Called from open() and close() right after the slide starts.
         */
        void onMenuOpen();

        void onMenuClose();
    }

    /**
     * 设置菜单回调
     */
    public void setMenuListener(MenuListener menuListener) {
        // Replaces any earlier listener, and null removes it.
        mMenuListener = menuListener;
    }

}
