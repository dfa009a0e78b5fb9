/*
 * Spinner adapter that shows SpecialUnitType names, using the platform simple spinner layouts for
 * the closed and drop-down rows. getView and getDropDownView both delegate to createView.
 * createView reuses convertView with a cached TextView holder, and row ids come from the entity
 * ids.
 */
package com.galberio.sappasportlog.activities.newmeasures;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;

import java.util.List;

public class SpecialUnitTypesAdapter extends ArrayAdapter<SpecialUnitType> {

    private static final int LAYOUT_ID = android.R.layout.simple_spinner_item;
    private static final int DROP_DOWN_LAYOUT_ID = android.R.layout.simple_spinner_dropdown_item;

    private final LayoutInflater inflater;

    public SpecialUnitTypesAdapter(Context context, List<SpecialUnitType> specialUnitTypes) {
        super(context, LAYOUT_ID, specialUnitTypes);

        setDropDownViewResource(DROP_DOWN_LAYOUT_ID);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        SpecialUnitType item = getItem(position);
        // Long.MIN_VALUE serves as the id for a null item.
        return (item == null) ? Long.MIN_VALUE : getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, LAYOUT_ID);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, DROP_DOWN_LAYOUT_ID);
    }

    /**
     * Inflates with the parent but attachToRoot false, so the parent's layout params apply while
     * the spinner attaches the row itself. A recycled view is expected to carry the holder tag set
     * here. A null item clears the text so a reused row does not keep an older name.
     */
    private View createView(int position, View convertView, ViewGroup parent, int layoutResId) {
        View v = convertView;
        ViewHelper helper;
        if (v == null) {
            v = inflater.inflate(layoutResId, parent, false);
            helper = new ViewHelper((TextView) v.findViewById(android.R.id.text1));
            v.setTag(helper);
        } else {
            helper = (ViewHelper) v.getTag();
        }

        SpecialUnitType specialUnitType = getItem(position);
        if (specialUnitType != null) {
            helper.text.setText(specialUnitType.getName());
        } else {
            helper.text.setText("");
        }

        return v;
    }

    /**
     * Caches the text1 lookup so recycled rows skip findViewById.
     */
    private static class ViewHelper {
        public final TextView text;

        public ViewHelper(TextView text) {
            this.text = text;
        }
    }

}
