/*
 * Lists current gas readings, one row per GasConcentration, each showing a status icon and gas and
 * CO values with units. Each row's look-more layout is also tagged with the reading's uid. getView
 * inflates or reuses a row through a holder, then setKeplerStatus picks the icon from the larger
 * of the CO and gas levels. refresh swaps the backing list and redraws.
 */
package com.zenlavex.kepler.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.constant.KLevel;

import java.util.List;

public class KeplerAdapter extends BaseAdapter {

    private List<GasConcentration> mGasConcentrations;
    private final LayoutInflater mInflater;
    private final Resources mResources;

    public KeplerAdapter(Context context, List<GasConcentration> mGasConcentrations) {
        this.mGasConcentrations = mGasConcentrations;
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
    }

    /**
     * Passing null empties the list, since getCount then returns 0 and getItem returns null.
     */
    public void refresh(List<GasConcentration> mGasConcentrations) {
        this.mGasConcentrations = mGasConcentrations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGasConcentrations == null ? 0 : mGasConcentrations.size();
    }

    @Override
    public Object getItem(int position) {
        return mGasConcentrations == null ? null : mGasConcentrations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating against the parent without attaching gives the row layout params that suit
            // the parent, while the list does the attaching itself.
            convertView = mInflater.inflate(R.layout.kepler_content,
                    parent, false);
            holder.lookMore_ll = (LinearLayout) convertView.findViewById(R.id.lookMore_ll);
            holder.status_iv = (ImageView) convertView
                    .findViewById(R.id.keplerStatus_iv);
            holder.gas_tv = (TextView) convertView.findViewById(R.id.kepler_gas_tv);
            holder.co_tv = (TextView) convertView.findViewById(R.id.kepler_co_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GasConcentration gasConcentration = mGasConcentrations.get(position);
        // One icon is shown per row, chosen from whichever of the CO and gas levels has the larger
        // numeric value.
        setKeplerStatus(holder.status_iv, Math.max(gasConcentration.getCoLevel(), gasConcentration.getGasLevel()));
        // Values are joined directly to the unit string, with no number formatting.
        holder.gas_tv.setText(gasConcentration.getGasValue() + mResources.getString(R.string.unit_gas));
        holder.co_tv.setText(gasConcentration.getCoValue() + mResources.getString(R.string.unit_co));
        // The uid goes into the content description of the look-more layout; it is rebound on
        // every call, so a recycled row carries the current reading's uid.
        holder.lookMore_ll.setContentDescription(gasConcentration.getUid());
        return convertView;
    }

    /**
     * Levels other than NORMAL, ABNORMAL and DANGER show the safe icon, the same as NORMAL.
     */
    private void setKeplerStatus(ImageView iv, int level) {
        int res;
        switch (level) {
            case KLevel.NORMAL:
                res = R.drawable.kepler_safe;
                break;
            case KLevel.ABNORMAL:
                res = R.drawable.kepler_warn;
                break;
            case KLevel.DANGER:
                res = R.drawable.kepler_danger;
                break;
            default:
                res = R.drawable.kepler_safe;
                break;
        }
        iv.setImageResource(res);
    }

    /**
     * Holds the row's views on its tag; as a non-static inner class, each instance also references
     * the adapter.
     */
    class ViewHolder {
        private LinearLayout lookMore_ll;
        private ImageView status_iv;
        private TextView gas_tv;
        private TextView co_tv;
    }
}
