/*
 * Supplies shared behaviour for this package's screens: an optional SwipeRefreshLayout used as a
 * progress indicator, title setters, swipe-back attachment, and slide animations when a screen
 * starts or closes. The progress helpers act only after a subclass assigns mRefreshLayout.
 */
package com.zenlavex.kepler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenlavex.kepler.view.SwipeBackLayout;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    protected SwipeBackLayout mSwipeBackLayout;
    /**
     * Stays null unless a subclass assigns it, and while it is null every progress helper does
     * nothing.
     */
    protected SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void showProgress() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setVisibility(View.VISIBLE);
            mRefreshLayout.setRefreshing(true);
        }
    }

    protected void stopProgress() {
        // Acts only while the layout is visible, so a second call changes nothing.
        if (mRefreshLayout != null && mRefreshLayout.getVisibility() == View.VISIBLE) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.setVisibility(View.GONE);
        }
    }

    protected boolean isShowingProgress() {
        return mRefreshLayout != null && mRefreshLayout.isRefreshing();
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    protected void setCustomTitle(int resId) {
        // Expects the current layout to contain kepler_title_tv; otherwise findViewById returns
        // null and setText throws.
        TextView title_tv = (TextView) findViewById(R.id.kepler_title_tv);
        title_tv.setText(resId);
    }

    protected void setCustomTitle(String title) {
        TextView title_tv = (TextView) findViewById(R.id.kepler_title_tv);
        title_tv.setText(title);
    }

    protected void initSwipBackLayout() {
        // Inflated without a parent and handed to attachToActivity. AlarmDataRecorderActivity
        // calls this after setContentView.
        mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.activity_base, null);
        if (mSwipeBackLayout != null) {
            mSwipeBackLayout.attachToActivity(this);
        }

    }

    /**
     * This only colors a layout that already exists, so a subclass must assign mRefreshLayout
     * first.
     */
    protected void initSwipRefreshLayout() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2,
                    R.color.refresh_color_3, R.color.refresh_color_4);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every start through this override slides the new screen in from the right.
        overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_remain);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, so it applies to the closing transition.
        overridePendingTransition(0, R.anim.base_slide_right_out);
    }
}
