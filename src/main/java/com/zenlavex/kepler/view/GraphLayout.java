/*
 * Wraps a GraphView with a title, a peak-value label and three x-axis captions, all inflated from
 * history_layout. Chart settings go through chainable setters that each return this. setGasType
 * picks the background, the title and the alarm thresholds it hands to GraphView, so it must come
 * before setGas, which throws while those are unset. It must also come before setGasValue, which
 * reads the stored type to choose the unit.
 */
package com.zenlavex.kepler.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.bo.SimpleGas;
import com.zenlavex.lib.kepler.constant.Conf;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.TimeType;

import java.util.List;

/**
 * @Description 历史数据中统计图表布局，包含了GraphView，可对GraphView进行二次便利性的设计.
 */
public class GraphLayout extends LinearLayout {

    private GraphView mGraphView;

    private TextView title_tv;
    private TextView value_tv;

    private TextView title1_tv;
    private TextView title2_tv;
    private TextView title3_tv;

    /**
     * Starts at -1, so before setGasType is called, setGasValue takes the non-CO unit.
     */
    private int mGasType = -1;

    public GraphLayout(Context context) {
        super(context);
        init(context);
    }

    public GraphLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraphLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as root attaches the children to this layout, which is why
        // findViewById finds them on the next lines.
        LayoutInflater.from(context).inflate(R.layout.history_layout, this);
        mGraphView = (GraphView) findViewById(R.id.graphView);
        title_tv = (TextView) findViewById(R.id.gasType_tv);
        value_tv = (TextView) findViewById(R.id.gasValue_tv);
        title1_tv = (TextView) findViewById(R.id.left_tv);
        title2_tv = (TextView) findViewById(R.id.middle_tv);
        title3_tv = (TextView) findViewById(R.id.right_tv);
    }

    /**
     * 给统计图表设置污染值
     */
    public GraphLayout setGas(List<SimpleGas> simpleGases) {
        mGraphView.setGas(simpleGases);
        return this;
    }

    /**
     * 设置气体类型
     */
    public GraphLayout setGasType(int gasType) {
        mGasType = gasType;
        mGraphView.setGasType(gasType);
        // Only CO gets the CO background, title and thresholds; every other type code takes the
        // gas branch.
        if (gasType == GasType.CO) {
            setBackgroundResource(R.drawable.bg_history_co);
            title_tv.setText(R.string.kepler_data_co_concentration);
            mGraphView.setLevel(Conf.CO_ALARM_ABNORMAL, Conf.CO_ALARM_DANGER, Conf.CO_MAX);
        } else {
            setBackgroundResource(R.drawable.bg_history_gas);
            title_tv.setText(R.string.kepler_data_gas_concentration);
            mGraphView.setLevel(Conf.GAS_ALARM_ABNORMAL, Conf.GAS_ALARM_DANGER, Conf.GAS_MAX);
        }
        return this;
    }

    /**
     * 给统计图表设置气体值
     */
    public GraphLayout setGasValue(int timeType, int value) {
        Resources res = getContext().getResources();
        // Unit and template are looked up on each call, so they follow whatever type was last set.
        String unit = res.getString(mGasType == GasType.CO ? R.string.unit_co : R.string.unit_gas);
        String valueStr = String.format(
                res.getString(timeType == TimeType.HOUR ? R.string.kepler_data_day_gas_max : R.string.kepler_data_month_gas_max), value);
        value_tv.setText(valueStr + unit);
        return this;
    }

    /**
     * 设置x轴上点的数量
     */
    public GraphLayout setXCount(int count) {
        // GraphView computes its point spacing once from this count in a runnable posted at
        // construction, so the count has to be set before that runnable runs.
        mGraphView.setXCount(count);
        return this;
    }

    /**
     * 设置x轴的标题
     *
     * @param title1
     * @param title2
     * @param title3
     */
    public GraphLayout setXTitle(String title1, String title2, String title3) {
        title1_tv.setText(title1);
        title2_tv.setText(title2);
        title3_tv.setText(title3);
        return this;
    }

}
