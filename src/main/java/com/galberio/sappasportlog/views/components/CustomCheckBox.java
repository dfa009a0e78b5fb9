/*
 * Checkbox carrying a passive flag read from a styled attribute, which CheckableView consults when
 * deciding whether to push a group's checked state onto its checkable children.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.galberio.sappasportlog.R;

public class CustomCheckBox extends CheckBox {
	protected boolean isPassive;

	public CustomCheckBox(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomCheckBox, defStyle, 0);
		// Attribute index 0, defaulting to false; the context-only constructor also leaves the
		// flag false.
		setPassive(a.getBoolean(0, false));
		a.recycle();
	}

	public CustomCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomCheckBox);
		setPassive(a.getBoolean(0, false));
		a.recycle();
	}

	public void setPassive(final boolean sel) {
		isPassive = sel;
	}

	public boolean isPassive() {
		return isPassive;
	}

	public CustomCheckBox(final Context context) {
		super(context);
	}

}
