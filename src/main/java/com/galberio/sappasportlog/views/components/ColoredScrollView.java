/*
 * Vertical scroll view whose fading edges are drawn with a color read from a styled attribute
 * instead of the default.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.galberio.sappasportlog.R;

public class ColoredScrollView extends ScrollView {
	private static final String TAG = ColoredScrollView.class.getSimpleName();

	private int fadeColor;

	public ColoredScrollView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColoredScrollView, defStyle, 0);
		// A missing attribute yields 0; the context-only constructor also leaves fadeColor at 0.
		fadeColor = a.getColor(0, 0);

		a.recycle();
	}

	public ColoredScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColoredScrollView);
		fadeColor = a.getColor(0, 0);

		a.recycle();
	}

	public ColoredScrollView(final Context context) {
		super(context);
	}

	/**
	 * ScrollView's fading edges use getSolidColor as their color, so returning fadeColor sets the
	 * fade tint.
	 */
	@Override
	public int getSolidColor() {
		return fadeColor;
	}

}
