/*
 * Gesture overlay that tints its first child's background while a horizontal drag is still short,
 * and scales the gesture stroke-length threshold with its width. A coefficient from a styled
 * attribute, defaulting to 0.1, feeds both: onLayout sets the threshold to coef times width, and
 * onTouchEvent compares the drag distance with coef times the room right of the touch-down point.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galberio.sappasportlog.R;

public class AutoGestureOverlayView extends GestureOverlayView {

	private static final String TAG = AutoGestureOverlayView.class
			.getSimpleName();

	/**
	 * coef is the threshold fraction; initX is the touch-down x, kept between events so each move
	 * is measured from it.
	 */
	private float coef, initX;

	public AutoGestureOverlayView(Context context) {
		super(context);
	}

	public AutoGestureOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AutoGestureOverlayView);
		setThresholdCoef(a.getFloat(0, 0.1f));
		a.recycle();
	}

	public void setThresholdCoef(float coef) {
		this.coef = coef;
	}

	public AutoGestureOverlayView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AutoGestureOverlayView, defStyle, 0);
		setThresholdCoef(a.getFloat(0, 0.1f));
		a.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass handles the gesture first; its result is returned unchanged, and the tint
		// below is only visual.
		final boolean previousResult = super.onTouchEvent(event);
		final ViewGroup viewContainerLayout = this;
		if (viewContainerLayout.getChildCount() > 0) {
			final View root = viewContainerLayout.getChildAt(0);
			final Drawable d = root.getBackground();
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (d != null) {
					d.setColorFilter(null);
				}
				initX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				try {
					final int width = viewContainerLayout.getWidth();
					// Example: width 500, initX 100 and coef 0.1 give 40; at x 130 the drag of 30
					// is below it, so the fixed color is drawn opaque, and at x 150 it turns fully
					// transparent.
					final float listenTo = (width - initX) * coef;
					if (d != null) {
						d.setColorFilter(Color
								.argb(listenTo > event.getX() - initX ? 255
										: 0, 255, 160, 14),
								PorterDuff.Mode.SRC_OVER);
					}
				} catch (final Exception e) {
					// The tint update is guarded so an error here does not affect the touch result.
					Log.e(TAG, "Error chaning alpha in gesture overlay", e);
				}
				break;
			}
			if (d != null) {
				root.setBackgroundDrawable(d);
			}
		}

		return previousResult;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		final int width = r - l;
		setGestureStrokeLengthThreshold(coef * width);
	}

}
