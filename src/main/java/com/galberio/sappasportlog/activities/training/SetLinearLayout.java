/*
 * Adds no behaviour to LinearLayout; its three constructors pass through so it can be created in
 * code or inflated from XML, with the style variant marked for API 11.
 */
package com.galberio.sappasportlog.activities.training;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SetLinearLayout extends LinearLayout {

	public SetLinearLayout(Context context) {
	super(context);
	}

	public SetLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(11)
	public SetLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
