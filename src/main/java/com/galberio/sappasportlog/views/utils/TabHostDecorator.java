/*
 * Groups tab indicator buttons so that activating one checks it and unchecks every other
 * registered button, giving single selection across the tabs. Buttons are added one by one and
 * dropped all at once by dispose. addTabView inflates a tab layout and fills its title TextView.
 */
package com.galberio.sappasportlog.views.utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a helper for having a tab host with pretty icons.
 */
public class TabHostDecorator {


		/**
		 * CopyOnWriteArrayList lets activateTab iterate a snapshot, so an add or dispose during
		 * iteration does not throw.
		 */
		private final List<CompoundButton> tabs = new CopyOnWriteArrayList<CompoundButton>();
 		private final Resources resources;
		private final float oneUnit;

		public TabHostDecorator(Resources resources) {
			this.resources = resources;

			// Pixel size of one density-independent pixel for the given display metrics.
			this.oneUnit = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());


		}

		public void addTab(CompoundButton indicator) {
 			tabs.add(indicator);
		}

 		public void dispose() {
			tabs.clear();
		}

		public void activateTab(CompoundButton indicator) {
			for(CompoundButton btn : tabs) {
				// Matching is by reference, so an indicator that was never added unchecks every
				// tab.
				if (btn == indicator) {
					btn.setChecked(true);
				} else {
					btn.setChecked(false);
				}
 			}
		}

	public static View addTabView(LayoutInflater inflater, int layout, int titleRes) {
		// The layout must contain a TextView with android.R.id.title, or the cast or setText
		// fails.
		View tabview = inflater.inflate(layout, null);
		TextView tv = (TextView) tabview.findViewById(android.R.id.title);
		tv.setText(titleRes);
		return tabview;
	}

 }
