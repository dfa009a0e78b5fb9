/*
 * Stand-in for appcompat-v7's ActionBar, which no registry here serves.
 * Written from the project's callers: every call is passed on to the platform android.app.ActionBar.
 */
package android.support.v7.app;

import android.view.View;
import android.widget.SpinnerAdapter;

@SuppressWarnings("deprecation")
public class ActionBar {

	public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;

	/**
	 * Called when an item of the list navigation is selected.
	 */
	public interface OnNavigationListener {
		boolean onNavigationItemSelected(int itemPosition, long itemId);
	}

	/**
	 * Unlike appcompat, whose LayoutParams extends ViewGroup.MarginLayoutParams directly, this
	 * stub extends the platform action bar's LayoutParams, so setCustomView can hand it straight
	 * to the platform bar.
	 */
	public static class LayoutParams extends android.app.ActionBar.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setTitle(int resId) {
		actionBar.setTitle(resId);
	}

	public void setCustomView(View view, LayoutParams layoutParams) {
		actionBar.setCustomView(view, layoutParams);
	}

	public void setNavigationMode(int mode) {
		actionBar.setNavigationMode(mode);
	}

	public void setListNavigationCallbacks(SpinnerAdapter adapter, final OnNavigationListener callback) {
		actionBar.setListNavigationCallbacks(adapter, callback == null ? null
				: new android.app.ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(int itemPosition, long itemId) {
						return callback.onNavigationItemSelected(itemPosition, itemId);
					}
				});
	}

	public void setSelectedNavigationItem(int position) {
		actionBar.setSelectedNavigationItem(position);
	}

	public int getSelectedNavigationIndex() {
		return actionBar.getSelectedNavigationIndex();
	}
}
