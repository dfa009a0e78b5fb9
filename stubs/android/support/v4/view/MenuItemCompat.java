/*
 * Stand-in for support-v4's MenuItemCompat: support-v4 r7 has no getActionProvider, and no registry
 * here serves a later release. This class replaces r7's; it carries only what the project calls
 * (nothing else in r7 refers to it), and the platform MenuItem does the work.
 */
package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public class MenuItemCompat {

	/**
	 * Returns the platform ActionProvider, where support-v4 returns its own ActionProvider type.
	 */
	public static ActionProvider getActionProvider(MenuItem item) {
		return item.getActionProvider();
	}
}
