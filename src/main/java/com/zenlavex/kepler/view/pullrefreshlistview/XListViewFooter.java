/*
 * Shows a hint text or a progress bar inside a content view whose bottom margin XListView sets to
 * the pull distance. setState switches between hint and progress, and hide and show toggle the
 * content while the footer itself stays in the list.
 */
package com.zenlavex.kepler.view.pullrefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavex.kepler.R;

/**
 * Load-more footer of XListView, from the xlistview_footer layout. Pulling up at the end of the
 * list raises its content by a bottom margin.
 */
public class XListViewFooter extends LinearLayout {
    /**
     * States set by XListView: normal hint, release hint, loading progress.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private View mContentView;
    private View mProgressBar;
    private TextView mHint;

    public XListViewFooter(Context context) {
        super(context);
        init(context);
    }

    public XListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.xlistview_footer, this);
        mContentView = findViewById(R.id.xlistview_footer_content);
        mProgressBar = findViewById(R.id.xlistview_footer_progressbar);
        mHint = (TextView) findViewById(R.id.xlistview_footer_hint_textview);
        // Starts with the normal hint and no progress bar.
        setState(STATE_NORMAL);
    }

    public void setState(int state) {
        // Loading swaps the hint for the progress bar; INVISIBLE keeps the layout size unchanged.
        if (state == STATE_LOADING) {
            mHint.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mHint.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            // Normal and ready differ only in the hint text; any other value is shown as normal.
            mHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                    : R.string.xlistview_footer_hint_normal);
        }
    }

    public void setBottomMargin(int height) {
        // A negative height is ignored, so the margin keeps its last value and never goes below 0.
        if (height < 0) {
            return;
        }
        // The cast needs the content's parent to supply margin layout params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mContentView.getLayoutParams();
        lp.bottomMargin = height;
        mContentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mContentView.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * Hides the footer content, leaving an empty footer of no height.
     */
    public void hide() {
        mContentView.setVisibility(View.GONE);
    }

    public void show() {
        mContentView.setVisibility(View.VISIBLE);
    }
}
