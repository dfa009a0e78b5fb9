/*
 * List adapter for body measure values in the stats table. Each row shows the date of the owning
 * measures day, formatted by TimeUtils, and the value as a plain decimal. Tapping a row reports
 * its position to an OnClick callback. getItem and getItemId index straight into the array given
 * to the constructor.
 */
package com.galberio.sappasportlog.activities.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.math.BigDecimal;
import java.util.Date;

public class StatsBodyMeasuresAdapter extends ArrayAdapter<BodyMeasureValue> {

    private static final int layoutId = R.layout.stats_tableview_bodymeasure_item;
    private final LayoutInflater layout;
    private final BodyMeasureValue[] items;
    private final OnClick listener;

    /**
     * A null entry at pos throws here, and a position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public long getItemId(int pos) {
        return items[pos].getId();
    }

    @Override
    public BodyMeasureValue getItem(int position) {
        return items[position];
    }

    public StatsBodyMeasuresAdapter(Context context, BodyMeasureValue[] workouts, OnClick listener) {
        super(context, layoutId, workouts);
        this.items = workouts;
        this.listener = listener;
        layout = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHelper helper;
        if (v == null) {
            // Inflated without a parent, so the layout's root layout params are not applied.
            v = layout.inflate(layoutId, null);
            helper = new ViewHelper((TextView) v.findViewById(android.R.id.text1),(TextView) v.findViewById(android.R.id.text2));
            v.setTag(helper);
        } else {
            helper = (ViewHelper) v.getTag();
        }

        // The click listener is replaced on every bind so a recycled row reports its current
        // position. position is final so the anonymous class can capture it.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.click(position);
            }
        });

        BodyMeasureValue bodyMeasure = items[position];
        // Text is set only when data is present. A recycled row whose day, date or value is null
        // keeps the text from its earlier use.
        if (bodyMeasure != null) {

            BodyMeasuresDay bodyMeasuresDay = bodyMeasure.getBodyMeasuresDay();
            Date date = bodyMeasuresDay != null ? bodyMeasuresDay.getDate() : null;
            if(bodyMeasuresDay!=null && date!=null) {
                helper.titleTextView.setText(TimeUtils.formatDateSmartWithWeekday(date));
            }

            BigDecimal value = bodyMeasure.getValue();
            if(value!=null) {
                helper.valueTextView.setText(value.toPlainString());
            }

        }
        return v;
    }

    private static class ViewHelper {
        public TextView titleTextView;
        public TextView valueTextView;

        private ViewHelper(TextView titleTextView, TextView valueTextView) {
            this.titleTextView = titleTextView;
            this.valueTextView = valueTextView;
        }
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnClick {
        void click(int pos);
    }
}
