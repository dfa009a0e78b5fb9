/*
 * Base activity that applies the app theme before creation, maps the action bar home button to
 * back navigation and adds an entry to the saved state.
 */
package com.galberio.sappasportlog.views.components;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galberio.sappasportlog.views.utils.ThemeUtils;

public class CustomFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views built afterwards use it.
		ThemeUtils.setThemeToActivity(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();

			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/*
	 * adds a placeholder entry to the saved state
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The key ends with the runtime class name, so each subclass writes its own entry.
		outState.putString("sfgfdfgdfgcwertr" + this.getClass().getSimpleName(),
				"sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

}
