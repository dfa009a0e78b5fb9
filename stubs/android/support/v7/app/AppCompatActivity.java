/*
 * Stand-in for appcompat-v7's AppCompatActivity, which no registry here serves.
 * Written from the project's callers: a support-v4 FragmentActivity whose getSupportActionBar()
 * hands out the platform action bar (the app's Holo themes provide it) behind the v7 ActionBar type.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

	/**
	 * Returns the platform action bar wrapped as a v7 ActionBar, or null when the theme has none.
	 */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		// A new wrapper on every call, where appcompat returns the same instance.
		return actionBar == null ? null : new ActionBar(actionBar);
	}
}
