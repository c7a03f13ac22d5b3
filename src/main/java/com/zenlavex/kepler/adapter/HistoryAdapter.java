/*
 * Backs a ViewPager with a list of fragments from the caller; the list is kept by reference, so
 * page i is always element i of that same list.
 */
package com.zenlavex.kepler.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of HistoryRecordActivity: one fragment per page, in list order.
 */
public class HistoryAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments;

    public HistoryAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so getItem is never asked for a page.
        return mFragments == null ? 0 : mFragments.size();
    }
}
