/*
 * Helper owned by a ViewGroup that mirrors the group's checked state onto every Checkable in its
 * subtree. The owner calls onFinishInflate once after inflation to collect the descendants;
 * setChecked and toggle then mark the group selected and push the state to the collected views
 * only while propagation is enabled.
 */
package com.galberio.sappasportlog.views.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.List;

public class CheckableView {
    private final List<Checkable> checkableViews = new ArrayList<Checkable>();
    private final ViewGroup contextView;
    private boolean isChecked;
    /**
     * Defaults to true; each CustomCheckBox found overwrites it with its passive flag, so the last
     * one in traversal order decides.
     */
    private boolean isChangeCheckBoxState = true;

    public CheckableView(ViewGroup view) {
        contextView = view;
    }

    public void onFinishInflate() {
        final int childCount = contextView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // Only children are scanned, so the owning group is never added itself; calling this
            // twice collects each view twice.
            findCheckableChildren(contextView.getChildAt(i));
        }
    }

    private void findCheckableChildren(View v) {
        if (v instanceof Checkable) {
            this.checkableViews.add((Checkable) v);
            if (v instanceof CustomCheckBox) {
                final CustomCheckBox custom = (CustomCheckBox) v;
                isChangeCheckBoxState = custom.isPassive();
            }
        }
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                findCheckableChildren(group.getChildAt(i));
            }
        }
    }

    public boolean getChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        contextView.setSelected(isChecked);
        if (isChangeCheckBoxState) {
            for (Checkable c : checkableViews) {
                c.setChecked(isChecked);
            }
        }
    }

    public void toggle() {
        setChecked(!isChecked);
    }

}
