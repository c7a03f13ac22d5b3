/*
 * A LinearLayout for a pull-down gesture: its child at index 2 is a header, collapsed to zero
 * height at the first layout, and its last child is the scrollable content. Downward drags made
 * while the content is at its top are intercepted, and onTouchEvent then sets the header height to
 * half the drag distance. While dragging, the status switches between pull and release by
 * comparing the header's height with its natural height. On release, a runnable posted to the
 * Handler shrinks the header until it is gone; after a release past the threshold it sets
 * REFRESHING and calls the listener, otherwise it returns to FINISHED. Only updateState leaves
 * REFRESHING.
 */
package com.zenlavex.kepler.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.ViewUtil;
import com.zenlavex.lib.kepler.util.LibLog;

/**
 * @Description:可下拉刷新
 */
public class RefreshableView extends LinearLayout {

    /**
     * 下拉状态
     */
    public static final int STATUS_PULL_TO_REFRESH = 0;

    /**
     * 释放立即刷新状态
     */
    public static final int STATUS_RELEASE_TO_REFRESH = 1;

    /**
     * 正在刷新状态
     */
    public static final int STATUS_REFRESHING = 2;

    /**
     * 刷新完成或未刷新状态
     */
    public static final int STATUS_REFRESH_FINISHED = 3;

    /**
     * 下拉头部回滚的速度
     */
    public static final int SCROLL_SPEED = -50;

    private static final String TAG = RefreshableView.class.getSimpleName();

    /**
     * Called once the header has collapsed after a release past the threshold.
     */
    private PullToRefreshListener mListener;

    /**
     * Used at full value in onTouchEvent and halved in onInterceptTouchEvent.
     */
    private int touchSlop;

    /**
     * 下拉头的View
     */
    private View header;

    private TextView description;

    /**
     * 下拉头的布局参数
     */
    private LinearLayout.LayoutParams headerLayoutParams;

    /**
     * 下拉头的最高值
     */
    private int hideHeaderHeight;

    /**
     * 当前处理什么状态，可选值有STATUS_PULL_TO_REFRESH，STATUS_RELEASE_TO_REFRESH，STATUS_REFRESHING 和
     * STATUS_REFRESH_FINISHED
     */
    public int currentStatus = STATUS_REFRESH_FINISHED;

    /**
     * 记录上一次的状态是什么，避免进行重复操作
     */
    public int lastStatus = currentStatus;

    /**
     * 手指按下时的屏幕纵坐标
     */
    private float yDown;

    /**
     * 是否已加载过一次layout，这里onLayout中的初始化只需加载一次
     */
    private boolean loadOnce;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context)
                .getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed,
                l,
                t,
                r,
                b);
        // Runs only on the first layout that changes the bounds, because the header's natural
        // height has to be read after it is laid out and before it is collapsed to zero.
        if (changed && !loadOnce) {
            header = getChildAt(2);
            description = (TextView) header.findViewById(R.id.description);
            hideHeaderHeight = header.getHeight();
            headerLayoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
            headerLayoutParams.height = 0;
            header.setLayoutParams(headerLayoutParams);
            loadOnce = true;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so both
     * runnables run on that thread.
     */
    Handler handler = new Handler();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        LibLog.d(TAG,
                "onInterceptTouchEvent()-action:" + ViewUtil.getAction(action));
        // Raw screen Y, the same coordinates onTouchEvent uses, so a yDown recorded here is still
        // valid there.
        float yMove = ev.getRawY();
        boolean isIntercept = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                yDown = yMove;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                int distance = (int) (yMove - yDown);
                // A downward move of more than half the touch slop in raw screen Y is taken while
                // the content below the header is at its top; an upward one, or one that the
                // content can still scroll back, stays with the children. Example: slop 16 needs
                // more than 8 px.
                if (distance > touchSlop / 2 && !getChildAt(getChildCount() - 1).canScrollVertically(-1)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return isIntercept;
    }

    Runnable hide = new Runnable() {

        @Override
        public void run() {
            // Shrinks the header by 50 px per run and posts itself again until the height reaches
            // zero, then marks the refresh finished; for example 130 goes to 80, then 30, then 0
            // over three runs.
            int height = headerLayoutParams.height + SCROLL_SPEED;
            if (height <= 0) {
                height = 0;
                currentStatus = STATUS_REFRESH_FINISHED;
            }
            headerLayoutParams.height = height;
            header.setLayoutParams(headerLayoutParams);
            if (height > 0) {
                handler.post(hide);
            }
        }
    };

    Runnable refresh = new Runnable() {

        @Override
        public void run() {
            // The same collapse, except that reaching zero sets REFRESHING and calls the listener
            // once.
            int height = headerLayoutParams.height + SCROLL_SPEED;
            if (height <= 0) {
                height = 0;
                currentStatus = STATUS_REFRESHING;
                updateHeaderView();
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
            headerLayoutParams.height = height;
            header.setLayoutParams(headerLayoutParams);
            if (height > 0) {
                handler.post(refresh);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                yDown = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float yMove = event.getRawY();
                int distance = (int) (yMove - yDown);
                // Moves shorter than the full slop are not consumed and leave the header
                // unchanged.
                if (distance < touchSlop) {
                    return false;
                }
                if (currentStatus != STATUS_REFRESHING) {
                    // The status comes from the height set on the previous move, so it lags by one
                    // event: with a natural height of 120, a 260 px drag sets the height to 130
                    // and the next move switches to release.
                    if (headerLayoutParams.height >= hideHeaderHeight) {
                        currentStatus = STATUS_RELEASE_TO_REFRESH;
                    } else {
                        currentStatus = STATUS_PULL_TO_REFRESH;
                    }
                    // The header grows by half of the finger's travel.
                    headerLayoutParams.height = distance / 2;
                    header.setLayoutParams(headerLayoutParams);

                }

                break;
            // No break here: an up shares the default branch, so a release and any other unlisted
            // action start the collapse.
            case MotionEvent.ACTION_UP:
                clearFocus();
            default:
                if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
                    handler.post(refresh);
                } else if (currentStatus == STATUS_PULL_TO_REFRESH) {
                    handler.post(hide);
                }

                break;
        }
        // lastStatus is recorded only for the two drag states, so updateHeaderView changes the
        // text only when the status differs from the last one recorded.
        if (currentStatus == STATUS_PULL_TO_REFRESH || currentStatus == STATUS_RELEASE_TO_REFRESH) {
            updateHeaderView();
            lastStatus = currentStatus;
        }
        return true;
    }

    public void setOnRefreshListener(PullToRefreshListener listener) {
        mListener = listener;
    }

    /**
     * 根据当前的状态来更新下拉头的内容
     */
    private void updateHeaderView() {
        if (lastStatus != currentStatus) {
            if (currentStatus == STATUS_PULL_TO_REFRESH) {
                description.setText(getResources().getString(R.string.pull_to_search));
            } else if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
                description.setText(getResources().getString(R.string.release_to_search));
            }
        }
    }

    /**
     * Clears the refreshing status; because touches leave the header alone while it is REFRESHING,
     * the owner must call this after the refresh.
     */
    public void updateState() {
        currentStatus = STATUS_REFRESH_FINISHED;
    }

    /**
     * 下拉刷新的监听器，使用下拉刷新的地方应该注册此监听器来获取刷新回调。
     */
    public interface PullToRefreshListener {

        /**
         * 刷新时会去回调此方法，在方法内编写具体的刷新逻辑。
         */
        void onRefresh();

    }

}
