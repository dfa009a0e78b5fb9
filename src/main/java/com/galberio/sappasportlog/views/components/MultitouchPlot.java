package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

/**
 * XYPlot whose domain zooms with two fingers and scrolls with one, always within the domain of
 * the data in its series.
 */
public class MultitouchPlot extends XYPlot implements View.OnTouchListener {
	private static final String TAG = MultitouchPlot.class.getSimpleName();

	private static final int NONE = 0;
	private static final int ONE_FINGER_DRAG = 1;
	private static final int TWO_FINGERS_DRAG = 2;

	/** Fingers closer than this, in pixels, are too near to measure a zoom. */
	private static final float MIN_FINGERS_DISTANCE = 10f;

	/** The shown domain never gets narrower than this part of the data's domain. */
	private static final double MAX_ZOOM = 50;

	private int mode = NONE;
	private float lastX;
	private float lastDistance;

	private double dataMinX;
	private double dataMaxX;
	private double minX;
	private double maxX;

	public MultitouchPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!startGesture()) {
				mode = NONE;
				return false;
			}
			lastX = event.getX();
			mode = ONE_FINGER_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mode != NONE) {
				lastDistance = distance(event);
				if (lastDistance > MIN_FINGERS_DISTANCE) {
					mode = TWO_FINGERS_DRAG;
					// keeps the scroll view and the pager from taking the pinch over
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mode != NONE) {
				// the finger left on the screen goes on scrolling
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(remaining);
				mode = ONE_FINGER_DRAG;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ONE_FINGER_DRAG) {
				scroll(lastX - event.getX());
				lastX = event.getX();
			} else if (mode == TWO_FINGERS_DRAG) {
				float distance = distance(event);
				if (distance > MIN_FINGERS_DISTANCE) {
					zoom(lastDistance / distance);
					lastDistance = distance;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		return true;
	}

	/**
	 * Reads the shown domain and the data's domain. False when there is nothing to zoom: the plot
	 * was not drawn yet, or the data has fewer than two distinct x values.
	 */
	private boolean startGesture() {
		if (getCalculatedMinX() == null || getCalculatedMaxX() == null) {
			return false;
		}
		minX = getCalculatedMinX().doubleValue();
		maxX = getCalculatedMaxX().doubleValue();

		dataMinX = Double.MAX_VALUE;
		dataMaxX = -Double.MAX_VALUE;
		for (XYSeries series : getSeriesSet()) {
			for (int i = 0; i < series.size(); i++) {
				Number x = series.getX(i);
				if (x != null) {
					dataMinX = Math.min(dataMinX, x.doubleValue());
					dataMaxX = Math.max(dataMaxX, x.doubleValue());
				}
			}
		}
		return dataMaxX > dataMinX;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Moves the shown domain by the given number of pixels; positive moves it to the right.
	 */
	private void scroll(float pixels) {
		double shift = pixels * (maxX - minX) / Math.max(getWidth(), 1);
		setShownDomain(minX + shift, maxX + shift);
	}

	/**
	 * Widens (scale above 1) or narrows the shown domain around its centre.
	 */
	private void zoom(double scale) {
		double center = (minX + maxX) / 2;
		double halfRange = (maxX - minX) / 2 * scale;
		double dataHalfRange = (dataMaxX - dataMinX) / 2;
		halfRange = Math.max(dataHalfRange / MAX_ZOOM, Math.min(halfRange, dataHalfRange));
		setShownDomain(center - halfRange, center + halfRange);
	}

	/**
	 * Shows the given domain, shifted back inside the data's domain where it sticks out.
	 */
	private void setShownDomain(double from, double to) {
		if (from < dataMinX) {
			to += dataMinX - from;
			from = dataMinX;
		}
		if (to > dataMaxX) {
			from -= to - dataMaxX;
			to = dataMaxX;
		}
		minX = Math.max(from, dataMinX);
		maxX = to;
		setDomainBoundaries(minX, maxX, BoundaryMode.FIXED);
		redraw();
	}
}
