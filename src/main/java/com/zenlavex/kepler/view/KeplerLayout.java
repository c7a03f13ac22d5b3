/*
 * Lays out a sliding content panel over a right-hand menu: the kepler view can be dragged or flung
 * left by up to 460/640 of the screen width, uncovering a menu that scales up as it opens. Touch
 * events pass through onInterceptTouchEvent and onTouchEvent into a ViewDragHelper. Its callback
 * clamps the drag and scales both views. On release it settles open or closed, judged from the
 * recorded down and up positions and times. The settle animation runs through smoothSlideTo and
 * computeScroll, and onLayout keeps the panel at the last dragged left edge. open and close update
 * a shared flag on MainLayout and notify a listener 500 ms later; the back key closes an open
 * menu.
 */
package com.zenlavex.kepler.view;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.PhoneUtil;
import com.zenlavex.kepler.util.ViewUtil;
import com.zenlavex.lib.kepler.util.LibLog;

/**
 * MainActivity中的自定义的界面布局，kepler界面可向左侧拉开一段空间，
 * 右边显示菜单，菜单打开时点击kepler界面关闭菜单
 */
public class KeplerLayout extends FrameLayout{
	
	private static final String TAG = KeplerLayout.class.getSimpleName();
	
	private boolean isLog = false;
	
	public static final String TAG_KEPLER = "keplerView";
	
	private final int mPhoneWidth;
	/**
	 * kepler界面可向左移动的最大距离（负值）
	 */
	private int mHorizontalDragRange;

	private LinearLayout mKeplerView;
	private ImageButton mRightMenu_btn;
	private View mRightMenuView;
	
	/**
	 * Fraction of the range the panel has moved: 0 when closed, 1 when fully open.
	 */
	private float mDragOffset;
	private ViewDragHelper mDragHelper;
	
	private final int mTouchSlop;
	
	/**
	 * Pointer position of the last ACTION_DOWN, recorded in onInterceptTouchEvent with mDownTime
	 * and used for slop checks and the release velocity.
	 */
	private float mDownX;
	private float mDownY;
	
	/**
	 * Position and time of the latest touch event, read by onViewReleased to compute the release
	 * velocity.
	 */
	private float mUpX;
	private long mDownTime;
	private long mUpTime;
	/** minimum velocity */
	private int minVelocity;
	
	/**
	 * Half the drag range, negative like it; a slow release decides open or closed by whether the
	 * panel has passed this point.
	 */
	private float minDistance;
	
	/**
	 * Left edge applied to the panel in onLayout, so relayouts keep the dragged position.
	 */
	private int mLeft;
	
	private OnRightMenuListener mOnRightMenuListener;
	private OnKeplerClickListener onSeeMoreInfoListener;
	
	public KeplerLayout(Context context) {
        this(context, null);
    }

    public KeplerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be an Activity, since it is cast to read the screen size; minVelocity is
     * 400 dp in pixels, and focusable-in-touch-mode lets the view hold focus so onKeyUp can see
     * the back key.
     */
    public KeplerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusableInTouchMode(true);
        mDragHelper = ViewDragHelper.create(this, 1f, new ViewDragCallback());
         minVelocity = PhoneUtil.dip2px(context, 400);
        
        int[] pixel = PhoneUtil.getScreenPixels((Activity) context);
        mPhoneWidth = pixel[0];
    }
	
	@Override
	protected void onFinishInflate() {
		// Views are looked up once; every touch and layout method below uses mKeplerView without a
		// null check.
		if (mKeplerView == null) {
			mKeplerView = (LinearLayout) findViewById(R.id.kepler_ll);
			mRightMenu_btn = ((ImageButton) findViewById(R.id.kepler_menu_right_iv));
			mKeplerView.setTag(TAG_KEPLER);
			mRightMenuView = findViewById(R.id.rightMenu_ll);
			
			// The range is set in a posted task, so until it runs the range is 0 and isOpen
			// matches a closed panel. Example: a 1080-pixel-wide screen gives -1080*460/640 = -776
			// and minDistance -388.
			post(new Runnable() {
				
				@Override
				public void run() {
					final int width = getWidth();
					mHorizontalDragRange = -mPhoneWidth * 460 / 640;
					minDistance = mHorizontalDragRange / 2;
					if (isLog) {
						LibLog.d(TAG, "onFinishInflate()-width:" + width + ",mHorizontalDragRange:" + mHorizontalDragRange + ",minDistance:" + minDistance);
					}
				}
			});
		}
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	final float x = ev.getX();
		final float y = ev.getY();
		final float adx = Math.abs(x - mDownX);
		final float ady = Math.abs(y - mDownY);
		final int slop = mDragHelper.getTouchSlop();
		boolean interceptForDrag = false;
		boolean interceptTap = false;
		int action = MotionEventCompat.getActionMasked(ev);
		final String actionStr = ViewUtil.getAction(action);
		if (isLog) {
			LibLog.d(TAG, "onInterceptTouchEvent()-action:" + actionStr);
		}
		// The helper sees every intercepted event, so its drag state stays current even when its
		// answer is dropped below.
		interceptForDrag = mDragHelper.shouldInterceptTouchEvent(ev);
		
		final boolean isKeplerViewUnder = mDragHelper.isViewUnder(mKeplerView, (int) x, (int) y);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDownTime = System.currentTimeMillis();
			// Tapping the panel while the menu is fully open is taken here so onTouchEvent can
			// start closing it; otherwise the down is left to the children.
			if (isKeplerViewUnder && isOpen()) {
				if (isLog) {
					LibLog.d(TAG, "onInterceptTouchEvent(true)-menu 已打开，点击kepler界面时关闭menu");
				}
				interceptTap = true;
			} else {
				if (interceptForDrag) {
					interceptForDrag = false;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Mostly vertical movement over the panel is left to the children so they can scroll.
			if (isKeplerViewUnder && ady > adx && ady > slop) {
				//竖向滑动,一定返回false
				return false;
			}
			//如果是横向滑动和点击均会继续执行下面的代码
		case MotionEvent.ACTION_UP:
			if (isLog) {
				LibLog.d(TAG, "onInterceptTouchEvent()-adx:" + adx + ",ady:" + ady + ",slop:" + slop);
			}
			// A mainly horizontal move past the helper's slop over the panel is taken as a drag.
			if (isKeplerViewUnder && (adx > ady && adx > slop)) {
				if (isLog) {
					LibLog.d(TAG, "onInterceptTouchEvent(true)-adx >= slop && adx >= ady");
				}
				interceptTap = true;
			} else if (adx == 0 && interceptForDrag) {
				final boolean isUnderRightMenuView = mDragHelper.isViewUnder(mRightMenu_btn, (int) x, (int) y);
				notifyKeplerClick(isUnderRightMenuView);
				return true;
			}
			break;
		}

		final boolean isIntercept = interceptForDrag || interceptTap;
		if (isLog) {
			LibLog.d(TAG, "onInterceptTouchEvent(" + isIntercept + ")-interceptForDrag:" + interceptForDrag + ",interceptTap:" + interceptTap + "action:" + actionStr);
		}
		// Apart from the click case above, nothing is intercepted unless the pointer is over the
		// panel.
		return isKeplerViewUnder && isIntercept;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		// The helper reports a release from inside processTouchEvent, so this event's position and
		// time are stored first.
		mUpX = event.getX();
		mUpTime = System.currentTimeMillis();
		try {
			// If the helper throws, the event goes to the default FrameLayout handling instead.
			mDragHelper.processTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
			return super.onTouchEvent(event);
		}

		final float x = event.getX();
		final float y = event.getY();
		final float adx = Math.abs(x - mDownX);
		final float ady = Math.abs(y - mDownY);

		final boolean isKeplerViewUnder = mDragHelper.isViewUnder(mKeplerView, (int) x, (int) y);
		if (isLog) {
			LibLog.i(TAG, "onTouchEvent()-action:" + ViewUtil.getAction(action) + ",x:" + x + ",y:" + y + ",isKeplerViewUnder:" + isKeplerViewUnder);
		}
		boolean isConsume = false;
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (isKeplerViewUnder && isOpen()) { // 右侧菜单打开时点击kepler界面，通知开始关闭菜单
					isConsume = true;
					notifyStartCloseMenu();
				}
				break;
			case MotionEvent.ACTION_UP:
				mUpX = x;
				mUpTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture that had moved left past the slop, mainly horizontally,
				// still opens the menu.
				if (adx >= ady && adx > mTouchSlop && mDownX > x) {
					open();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final int slop = mDragHelper.getTouchSlop();
				if (isLog) {
					LibLog.d(TAG, "onTouchEvent()-adx:" + adx + ",ady:" + ady + ",slop:" + slop);
				}
				// Moves are consumed once horizontal distance reaches the system touch slop.
				if (adx >= mTouchSlop) {
					isConsume = true;
				}
				break;
		}
		
		// Only touches over the panel are handled; while the panel sits at x <= 0 and y >= 0 the
		// event is consumed regardless of isConsume.
		final boolean result = isKeplerViewUnder && (mKeplerView.getX() <= 0 && mKeplerView.getY() >= 0 || isConsume || super.onTouchEvent(event));
		if (isLog) {
			LibLog.i(TAG, "onTouchEvent(" + result + ")");
		}
		return result;
	}

    /**
     * Animates the panel to a fraction of the range from the left padding: 0 closes, 1 opens
     * fully, top stays put. Returns false when the helper has nothing to animate; otherwise frames
     * are driven by computeScroll.
     */
    boolean smoothSlideTo(float slideOffset) {
        final int leftBound = getPaddingLeft();
        int x = (int) (leftBound + slideOffset * mHorizontalDragRange);
        final int y = mKeplerView.getTop();
        if (isLog) {
        	LibLog.d(TAG, "smoothSlideTo()-left:" + x + ",top:" + y + ",slideOffset:" + slideOffset);
		}
        if (mDragHelper.smoothSlideViewTo(mKeplerView, x, y)) {
        	ViewCompat.postInvalidateOnAnimation(this);
        	return true;
        }
        return false;

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout places every child first; the panel is then moved to mLeft with top 0 so the
        // requestLayout calls during a drag do not snap it back.
        super.onLayout(changed, l, t, r, b);
        int left = mLeft;
        final int right = left + mKeplerView.getMeasuredWidth();
        mKeplerView.layout(left, 0, right, mKeplerView.getMeasuredHeight());
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle animation and asks for another frame until it finishes.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    class ViewDragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be dragged; the menu stays in place.
            return child == mKeplerView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        	if (isLog) {
        		LibLog.w(TAG, "onViewPositionChanged()-left:" + left + ",mHorizontalDragRange:" + mHorizontalDragRange
        				+ ",top:" + top + ",dx:" + dx + ",dy:" + dy);
			}
            // Scaling runs only while the panel is within the range and the move is mainly
            // horizontal; other frames leave scale and mLeft unchanged.
            if (changedView == mKeplerView && left <= 0 && top >= 0 
            		&& (left >= mHorizontalDragRange) 
            		&& Math.abs(dx) > Math.abs(dy)) {
            	final int contentViewLeft = mKeplerView.getLeft();
                // Example: range -776 and left -388 give offset 0.5, so the menu scales to 0.75
                // and the panel height to 1 - 0.5/6, about 0.92; fully open, the menu reaches 1
                // and the panel 5/6.
                mDragOffset = (float) contentViewLeft / mHorizontalDragRange;
                mLeft = left;
                
                // 给变量赋随滑动变化的不同值，实现动画控制
                float scaleX = 0.5f + mDragOffset / 2;
                if (scaleX < 0.5f) {
					scaleX = 0.5f;
				}
                float scaleY = 1 - mDragOffset / 6;
                
                // 控制右侧菜单大小
                mRightMenuView.setPivotX(0f);
                // The menu grows uniformly from its left edge at the panel's vertical middle.
                mRightMenuView.setPivotY(mKeplerView.getHeight() / 2);
                mRightMenuView.setScaleX(scaleX);
                mRightMenuView.setScaleY(scaleX);
                
                mKeplerView.setPivotY(mKeplerView.getHeight() / 2);	//scaleX不需要
                mKeplerView.setScaleY(scaleY);	//scaleX不需要 
                // Relayout applies the new mLeft through onLayout.
                requestLayout();
            	}
        }

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Keeps the left edge between the range and 0. Example with range -776: 50 becomes 0
			// and -900 becomes -776.
			int tempLeft = left <= 0 ? left : 0;
			tempLeft = tempLeft < mHorizontalDragRange ? mHorizontalDragRange : tempLeft > 0 ? 0 : tempLeft;
    		if (isLog) {
    			LibLog.w(TAG, "clampViewPositionHorizontal()-left:" + left + ",dx:" + dx + ",tempLeft:" + tempLeft + ",mHorizontalDragRange:" + mHorizontalDragRange);
			}
            return tempLeft;
		}
		
		@Override
		public int getViewHorizontalDragRange(View child) {
			// A nonzero range makes the helper's slop checks count horizontal movement for the
			// panel.
			return Math.abs(mHorizontalDragRange);
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// Reuses the horizontal value; with no vertical clamp override, the default callback
			// keeps top at 0.
			return Math.abs(mHorizontalDragRange);
		}
		
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			if (releasedChild == mKeplerView) {
				// Velocity comes from the recorded down and up events, not the helper's xvel.
				// Example: dx -300 over 250 ms gives -300000/250 = -1200 pixels per second, which
				// opens the menu when minVelocity is below 1200.
				final int dx = (int) (mUpX - mDownX);
				long dTime = mUpTime - mDownTime;
				
				// Guards the division when down and up share a millisecond.
				if (dTime == 0) {
					dTime = 1;
				}
				/** velocity */
				final float velocity = (int) ( (dx * 1000) /dTime);
				
				if (velocity > minVelocity) {//left to right
					if (isLog) {
						LibLog.w(TAG, "onViewReleased()-left to right");
					}
					close();
				} else if (velocity < -minVelocity) {//right to left
					if (isLog) {
						LibLog.w(TAG, "onViewReleased()-right to left");
					}
					open();
				} else {
					// Slow release compares distances with half the range. Example with range 776
					// and minX 388, moving right: the panel at 500 leaves 276 to full open, not
					// over 388, so it opens; at 200 it leaves 576 and closes.
					int left = Math.abs(mKeplerView.getLeft());
					int minX = (int) Math.abs(minDistance);
					int moveWidth = 0;
					if (velocity > 0) {
						moveWidth = Math.abs(mHorizontalDragRange) - left;
						if ((moveWidth <= minX)) {
							open();
						} else {
							close();
						}
					} else if (velocity <= 0) {
						// A tap on the open menu's kepler view (dx 0) closes it; a leftward drag
						// that ends at the full range keeps it open.
						moveWidth = Math.abs(left);
						// The panel must be at least half out to stay open.
						if (moveWidth >= minX
								&& (moveWidth < Math.abs(mHorizontalDragRange) || dx < 0)) {
							open();
						} else {
							close();
						}
					}
					if (isLog) {
			            LibLog.d(TAG, "onViewReleased(" + velocity + ")-left:" + left + ",moveWidth:" + moveWidth + ",minX:" + minX + ",mHorizontalDragRange:" + mHorizontalDragRange);
					}
				}
			}
		}
    }

    public void open() {
    	// The shared flag is set at once, before the slide finishes; the listener hears of it 500
    	// ms later.
    	smoothSlideTo(1f);
    	MainLayout.isKeplerMenuOpen = true;
    	if (mOnRightMenuListener != null) {
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mOnRightMenuListener.onRightMenuOpened();
				}
			}, 500);
		}
    }

    public void close() {
    	// Mirrors open: slides to 0, clears the shared flag and notifies after 500 ms.
    	smoothSlideTo(0f);
    	MainLayout.isKeplerMenuOpen = false;
    	if (mOnRightMenuListener != null) {
    		postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    				mOnRightMenuListener.onRightMenuClosed();
    			}
    		}, 500);
    	}
    }

    public boolean isOpen() {
    	// True only at exactly the full range, so a partly dragged panel counts as neither open
    	// nor closed.
    	int left = mKeplerView.getLeft();
    	if (isLog) {
    		LibLog.d(TAG, "isOpen()-left:" + left + ",mHorizontalDragRange:" + mHorizontalDragRange);
		}
        return left == mHorizontalDragRange;
    }

    public boolean isClosed() {
    	int left = mKeplerView.getLeft();
    	return left == 0;
    }

    boolean isContentView(View child) {
        // Compares the child's FrameLayout gravity with NO_GRAVITY; a child without
        // FrameLayout.LayoutParams would fail the cast.
        return ((LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
	    switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back closes a fully open menu and is consumed; anything else goes to
				// FrameLayout.
				if (isOpen()) {
					close();
					result = true;
				} else {
					result = super.onKeyUp(keyCode, event);
				}
				break;
			default:
				result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	/**
	 * 在Right Menu open时点击Kepler界面，通知监听器开始关闭Right Menu
	 *
	 */
	private void notifyStartCloseMenu() {
		if (mOnRightMenuListener != null) {
			mOnRightMenuListener.onstartCloseMenu();
		}
	}

	/**
	 * The opened and closed calls arrive 500 ms after open or close starts the slide;
	 * onstartCloseMenu comes at once on a tap on the open menu's panel.
	 */
	public interface OnRightMenuListener {
		void onRightMenuOpened();
		void onRightMenuClosed();
		void onstartCloseMenu();
	}

	public void setOnRightMenuListener(OnRightMenuListener l) {
		mOnRightMenuListener = l;
	}
	
	/**
	 * 菜单界面点击，是否点击更多信息图标
	 */
	private void notifyKeplerClick(boolean isClickRightMenu) {
		if (onSeeMoreInfoListener != null) {
			onSeeMoreInfoListener.onKeplerClick(isClickRightMenu);
		}
	}

	/**
	 * Receives taps that onInterceptTouchEvent reports as clicks, with true when the tap was over
	 * the menu button.
	 */
	public interface OnKeplerClickListener {
		void onKeplerClick(boolean isClickRightMenu);
	}

	public void setOnSeeMoreInfoListener(OnKeplerClickListener l) {
		onSeeMoreInfoListener = l;
	}
	
}
