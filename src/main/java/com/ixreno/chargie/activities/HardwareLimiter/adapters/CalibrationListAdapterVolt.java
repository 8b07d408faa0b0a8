/*
 * Presents the shared Variables.adcVoltValueArray as a ListView, with one listitem_calibration row
 * per ADC/value pair. It keeps no copy of the data: the count, the items and the row text are read
 * from the singleton array on every call. The activity's Save and its broadcast updates therefore
 * appear after notifyDataSetChanged. The item id of each row is its position.
 */
package com.ixreno.chargie.activities.HardwareLimiter.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This handles the list for calibrating the values on the display vs the ADC value.
 *
 * <p>
 * View is simple. Two lines in a list containing the two columns (array in
 * the singleton Variables.adcVoltValueArray)
 *
 * Controller is on the Activity, see ActivityCalibration.class
 */
public class CalibrationListAdapterVolt extends BaseAdapter {
    private Variables vars = Variables.getInstance();
    private Functions fn = Functions.getInstance();
    ArrayList<HashMap<String, Integer>> adcValueArray;
    private LayoutInflater mInflater;


    public CalibrationListAdapterVolt(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Empties the shared voltage array itself, not a copy, so every reader of Variables sees the
     * table as empty.
     */
    public void clear() {
        vars.adcVoltValueArray.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return vars.adcVoltValueArray.size();
    }

    @Override
    public Object getItem(int position) {
        return vars.adcVoltValueArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow a pair when the array changes.
        return position;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a new row only when the list has none to recycle. The holder kept in the tag
        // lets a recycled row skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_calibration, null);

            holder.value = (TextView) convertView.findViewById(R.id.tvValue);
            holder.adc = (TextView) convertView.findViewById(R.id.tvADC);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The row shows the two Integers as text. For example, a pair {adc=300, value=4200} shows
        // "300" and "4200".
        HashMap<String, Integer> calPair = vars.adcVoltValueArray.get(position);
        fn.appendLog("Pair:" + calPair.toString());
        if (calPair != null) {

            holder.adc.setText(calPair.get("adc").toString());
            holder.value.setText(calPair.get("value").toString());
        }
        return convertView;
    }

    //  ViewHolder control
    private class ViewHolder {
        TextView value;
        TextView adc;
    }
}
