/*
 * Array adapter that renders previous exercise sets as rows showing a measure name, a signed value
 * and a unit abbreviation. getView reuses row views through an ExerciseSetsHelper stored as the
 * view tag, so the child views are looked up only when a row is first inflated. Values are styled
 * by sign: negative values get the Negative style, and zero or positive values get the Positive
 * style.
 */
package com.galberio.sappasportlog.activities.training;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.math.BigDecimal;

public class PrevSetsAdapter extends ArrayAdapter<ExerciseSet> {
	private static final int LAYOUT_ID = R.layout.training_measure_prev_item;
	/**
	 * Compared with compareTo, which ignores scale, so 0.00 also counts as zero.
	 */
	private static final BigDecimal zeroDecimal = new BigDecimal(0);
	
	private final ExerciseSet[] items;
	private final LayoutInflater layout;

	public PrevSetsAdapter(Context context, ExerciseSet[] items) {
		super(context, LAYOUT_ID, items);
		this.items = items;
        this.layout = LayoutInflater.from(context);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the entity id, read straight from the backing array, as getItem does.
		return items[position].getId();
	}
	
	@Override
	public ExerciseSet getItem(int position) {
		return items[position];
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ExerciseSet exerciseSet = items[position];
        MeasureUnit measure = exerciseSet.getMeasure();
        
        ExerciseSetsHelper helper;
        if (v == null) {
            // NEW INSTANCE
            v = layout.inflate(LAYOUT_ID, null);
            helper = new ExerciseSetsHelper(
            		(TextView)v.findViewById(R.id.name),
                    (TextView)v.findViewById(R.id.value),
                    (TextView)v.findViewById(R.id.unit));
            v.setTag(helper);
        } else {
        	// REUSE INSTANCE
            helper = (ExerciseSetsHelper) v.getTag();
        }
        
        if (measure != null) {
        	helper.nameTextView.setText(getContext().getString(R.string.training_set_measure, measure.getUnit()));
        	if (measure.getUnitType() == null) {
        		helper.unitTextView.setText("");
        	} else {
        		helper.unitTextView.setText(measure.getUnitType().getShortDesc());
        	}
        }
        
        if (exerciseSet != null) {
	        // handle sets
    		if (exerciseSet.getValue() != null) {
            	BigDecimal big = exerciseSet.getValue();

				// Positive values get "+" and the others get "-" with the negated value, so -90 is
				// shown as "-" followed by formatStopWatch(90).
				if (measure != null && measure.getSpecialUnitType() != null && measure.getSpecialUnitType().getType() == 1) {
            		// special unit type 1 is shown as stopwatch time
            		helper.valueTextView.setText(big.compareTo(zeroDecimal) == 1
            				? "+" + TimeUtils.formatStopWatch(big.longValue())
            				: "-" + TimeUtils.formatStopWatch(-big.longValue())); 
            	} else {
            		// Only positive values get an explicit "+", since toPlainString already
            		// carries the minus: 2.5 shows "+2.5", -3 shows "-3" and 0 shows "0".
            		// toPlainString avoids exponent notation such as 1E+3.
            		helper.valueTextView.setText((big.compareTo(zeroDecimal) == 1 ? "+" : "") + big.toPlainString());
            	}
            	
            	// BigDecimal.compareTo returns -1, 0 or 1, so this branch is taken only for values
            	// below zero.
            	if (big.compareTo(zeroDecimal) == -1) {
            		helper.valueTextView.setTextAppearance(getContext(), R.style.ListItemText_PrevItem_Negative);
            	} else {
            		helper.valueTextView.setTextAppearance(getContext(), R.style.ListItemText_PrevItem_Positive);
            	}
            } else {
            	// Clears any value left over from a reused row.
            	helper.valueTextView.setText(null);
            }
        }
        
        return v;
    }
	
    /**
     * View holder caching the three TextViews of a row so reuse skips findViewById.
     */
    private class ExerciseSetsHelper {
        public final TextView nameTextView;
        public final TextView valueTextView;
        public final TextView unitTextView;

        public ExerciseSetsHelper(TextView nameTextView, TextView valueTextView, TextView unitTextView) {
            this.nameTextView = nameTextView;
            this.valueTextView = valueTextView;
            this.unitTextView = unitTextView;
        }
    }
}
