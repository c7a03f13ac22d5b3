/*
 * Help screen: a titled page of four text entries. The fragment itself is the click listener for
 * all four, and each entry opens its own activity: the guide, the FAQ, time zone settings or
 * about.
 */
package com.zenlavex.kepler.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavex.kepler.AboutActivity;
import com.zenlavex.kepler.FAQActivity;
import com.zenlavex.kepler.GuideActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.kepler.TimeZoneActivity;

public class MoreFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        ((TextView) view.findViewById(R.id.kepler_title_tv)).setText(R.string.help_title);
        // Passing this as the listener sends every entry's click to onClick below, which branches
        // on the view id.
        view.findViewById(R.id.help_tv).setOnClickListener(this);
        view.findViewById(R.id.faq_tv).setOnClickListener(this);
        view.findViewById(R.id.timezone_tv).setOnClickListener(this);
        view.findViewById(R.id.about_tv).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each id maps to exactly one activity started with no extras; clicks from any other view
        // id match no case and do nothing.
        switch (v.getId()) {
            case R.id.faq_tv:
                startActivity(new Intent(getActivity(), FAQActivity.class));
                break;
            case R.id.help_tv:
                startActivity(new Intent(getActivity(), GuideActivity.class));
                break;
            case R.id.timezone_tv:
                startActivity(new Intent(getActivity(), TimeZoneActivity.class));
                break;
            case R.id.about_tv:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
        }
    }
}
