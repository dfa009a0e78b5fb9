/*
 * Extends ScrollView so that one listener hears about each scroll change, with the view itself and
 * its new and old offsets.
 */
package com.galberio.sappasportlog.activities.stats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener about every scroll.
 */
public class StatsScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * At most one listener at a time; setting another replaces it, and null turns the reports off.
	 */
	private ScrollViewListener scrollViewListener;

	public StatsScrollView(Context context) {
		super(context);
	}

	public StatsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
