/*
 * A two-line list row that keeps its own checked flag and mirrors it to its selected state and to
 * its direct checkable children. This lets a list's choice mode drive the row. setChecked updates
 * the children: a CustomCheckBox follows the row only when it reports passive, and any other
 * Checkable always follows. toggle flips the state through setChecked, so the children stay in
 * step.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.TwoLineListItem;

public class TwoLinesListItemCheckable extends TwoLineListItem implements Checkable {
    private final static String TAG = TwoLinesListItemCheckable.class.getSimpleName();

    /**
     * The only source for isChecked. The children's states are never read back.
     */
    private boolean mChecked;

    public TwoLinesListItemCheckable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TwoLinesListItemCheckable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLinesListItemCheckable(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        Log.d(TAG, "setChecked " + checked);
        mChecked = checked;
        setSelected(mChecked);

        // Only direct children are visited. Checkables nested deeper keep their state.
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof Checkable) {
                Checkable ch = (Checkable) view;
                if (ch instanceof CustomCheckBox) {
                    CustomCheckBox custom = (CustomCheckBox) ch;
                    if (custom.isPassive()) {
                        ch.setChecked(checked);
                    }
                } else {
                    ch.setChecked(checked);
                }
            }
        }
        // Refreshes drawables so state-based backgrounds reflect the new selection.
        drawableStateChanged();
    }

    public void toggle() {
        Log.d(TAG, "toggle");
        setChecked(!mChecked);
    }

}
