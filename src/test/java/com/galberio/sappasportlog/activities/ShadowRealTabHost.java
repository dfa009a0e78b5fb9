package com.galberio.sappasportlog.activities;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost and TabSpec run: Robolectric's stand-in reports a tab change
 * even when the tab shown stays the same, which the platform does not, so the body measure
 * screen's tab listener, which selects its tab again, would never end; and it keeps the tabs off
 * the tab widget, so the stats periods could not be tapped.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/**
	 * Registered together with the TabHost shadow, so TabSpec also runs as the platform's own.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
