/*
 * Text view that marks itself selected in every constructor, since a marquee ellipsize setting
 * scrolls only while the view is selected or focused.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeText extends TextView {

	public MarqueeText(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		select();
	}

	private void select() {
		setSelected(true);
	}

	public MarqueeText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		select();
	}

	public MarqueeText(final Context context) {
		super(context);
		select();
	}

}
