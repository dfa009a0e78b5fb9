/*
 * Base activity that applies the app theme before creation and sends the action bar home button
 * back to HomeActivity.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galberio.sappasportlog.activities.HomeActivity;
import com.galberio.sappasportlog.views.utils.ThemeUtils;

public class CustomPreferenceActivity extends AppCompatActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		ThemeUtils.setThemeToActivity(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

		case android.R.id.home:
			final Intent intent = HomeActivity.newInstance(this);
			// CLEAR_TOP brings an existing HomeActivity forward by clearing the activities above
			// it; finish then closes this one too.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
