/*
 * Static view helpers: recursively enable or disable a view tree, resolve theme attributes to
 * their value or resource id, and add a footer layout to a ListView.
 */
package com.galberio.core.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galberio.sappasportlog.R;

public class ViewUtils {

    /**
     * Shared by both attribute lookups, which overwrite it on each call and read the field back
     * straight away.
     */
    private static final TypedValue out = new TypedValue();

    /**
     * Enables or disables view recursively
     *
     * @param view   - view
     * @param enable - true to enable, false to disable
     */
    public static void enableDisableView(View view, boolean enable) {
        view.setEnabled(enable);

        if (view instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) view;
            // Recursion reaches every descendant, so disabling a layout disables all nested
            // controls too.
            for (int idx = 0; idx < vGroup.getChildCount(); idx++) {
                View child = vGroup.getChildAt(idx);
                enableDisableView(child, enable);
            }
        }
    }

    public static int getAttr(Context context, int attrId) {
        // With resolveRefs set to true, attribute references are followed to the final value
        // before data is read.
        context.getTheme().resolveAttribute(attrId, out, true);
        return out.data;
    }

    public static int getAttrResourceId(Context context, int attrId) {
        context.getTheme().resolveAttribute(attrId, out, true);
        return out.resourceId;
    }

    public static void addDefaultListFooter(LayoutInflater inflater, ListView listView) {
        View footerView = inflater.inflate(R.layout.list_footer, null);
        // The footer is added as non-selectable with no data object, so taps on it are not treated
        // as list item selections.
        listView.addFooterView(footerView, null, false);
    }

    public static void addDefaultListFooterDark(LayoutInflater inflater, ListView listView) {
        View footerView = inflater.inflate(R.layout.list_footer_dark, null);
        listView.addFooterView(footerView, null, false);
    }
}
