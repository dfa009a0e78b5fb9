package com.galberio.sappasportlog.activities.stats;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.galberio.sappasportlog.views.components.MultitouchPlot;

/**
 * Pager of the stats pages that leaves sideways drags on the graph to the graph, which scrolls
 * its domain with them.
 */
public class StatsViewPager extends ViewPager {

	public StatsViewPager(Context context) {
		super(context);
	}

	public StatsViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// When the plot reports that it can scroll, the pager leaves drags that start on it alone.
		// A page swipe has to start outside the graph.
		if (v instanceof MultitouchPlot) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
