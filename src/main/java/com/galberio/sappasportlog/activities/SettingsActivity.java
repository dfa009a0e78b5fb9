/*
 * Hosts a preference screen inside a wrapper activity, and gates the backup/restore screen behind
 * a license check. The activity replaces its content with a tagged SettingsFragment and remembers
 * which activity opened it, so that Back or the backup screen can return there with the caller's
 * arguments. The fragment wires each preference, then starts a background license check and
 * records what is pending in its action field. License model events are posted to a handler and
 * resolved in onLicenseValidChange, which opens the backup screen or the payment screen. A payment
 * result reaches the activity first, is held until onResume, and is then handed to the fragment
 * through onPaymentCheck.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.LicenseController;
import com.galberio.sappasportlog.controllers.SettingsController;
import com.galberio.sappasportlog.events.SettingsViewEvent;
import com.galberio.sappasportlog.models.conf.Conf;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.LicenseUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.views.components.CustomPreferenceActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsActivity extends CustomPreferenceActivity {
	
	// Constants
	private static final int ACTION_BACKUPRESTORE = 1;
	/**
	 * Both action codes live only in the fragment's action field, where 0 means nothing is
	 * pending; REQUEST_PAYMENT_CHECK shares the value 3 but is a separate request-code namespace.
	 */
	private static final int ACTION_STARTUP = 3;  // Used when the settings screen has just started
	
	private static final String EXTRA_CALLER = "caller";
	/** Extras to be blindly passed onto caller */
	private static final String EXTRA_CALLER_ARGS = "EXTRA_CALLER_ARGS";
	
	private static final int REQUEST_PAYMENT_CHECK = 3;
	
	private static final String TAG = SettingsActivity.class.getSimpleName();
	
	// Attributes
	private String callerActivity;
	/**
	 * Holds a result from onActivityResult until onResume delivers it; it is null when nothing is
	 * waiting.
	 */
	private ActivityResultData activityResultData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The tag "SettingsFragment" must match the lookup in onResume, or payment results are
		// dropped.
		getFragmentManager().beginTransaction().replace(
				android.R.id.content, SettingsFragment.newInstance(), "SettingsFragment")
				.commit();
		
		// Get caller
		callerActivity = getIntent().getStringExtra(EXTRA_CALLER);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "onActivityResult(), requestCode = " + requestCode + ", resultCode = " + resultCode);
		
		switch (requestCode) {
		case REQUEST_PAYMENT_CHECK:
			// Wait until fragment is resumed
			activityResultData = new ActivityResultData(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		
		if (callerActivity != null) {
			
			// We came from another activity, return to it
			Intent intent = new Intent();
			// The caller is addressed by class name inside this application's package, so the
			// stored value must be a fully qualified class name.
			intent.setClassName(getApplicationContext().getPackageName(), callerActivity);
			
			// Get also callers arguments and add them to this intent
			Bundle intentExtras = getIntent().getExtras();
			if (intentExtras != null) {
				Bundle inArgs = intentExtras.getBundle(EXTRA_CALLER_ARGS);
				if (inArgs != null) {
					// Only the nested callerArgs bundle is copied, which restores the extras the
					// caller originally passed to newInstance.
					intent.putExtras(inArgs);
				}
			}
			
			startActivity(intent);
			// Finishing after starting the caller replaces this screen with the caller rather than
			// stacking a new copy of it.
			finish();
			
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		try {
			if(activityResultData != null) {
				switch (activityResultData.requestCode) {
				case REQUEST_PAYMENT_CHECK:
					SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("SettingsFragment");
					if(settingsFragment != null) {
						settingsFragment.onPaymentCheck(activityResultData.resultCode);
					}
					break;
				}
				
				// Cleared after one delivery, so a later resume does not repeat the payment
				// handling.
				activityResultData = null;
			}
		} catch(Exception e) {
			Log.e(TAG, "Error onResume", e);
		}
	}
	
	private void onOpenBackupRestoreScreen() {
		
		try {
			// The caller and the original extras are forwarded, so the backup screen can return to
			// the same caller; this screen then finishes.
			Intent intent = SettingsBackupRestoreActivity.newInstance(this, callerActivity, getIntent().getExtras());
			startActivity(intent);
			finish();
		} catch(Exception e) {
			Log.e(TAG, "Error openBackupRestoreScreen", e);
		}
	}
	
	/**
	 * @param caller Class name of caller activity to be called when back is pressed
	 * @param callerArgs Bundle arguments to be given blindly to caller activity.
	 */
	public static Intent newInstance(Context context, String caller, Bundle callerArgs) {
		// A null caller is allowed, and onBackPressed then acts as a plain Back.
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(EXTRA_CALLER, caller);
		intent.putExtra(EXTRA_CALLER_ARGS, callerArgs);
		
		return intent;
	}
	
	public static class SettingsFragment extends PreferenceFragment {
		
		// Classess
		private abstract class RunnableSafe implements Runnable {
			@Override
			public void run() {
				try {
					if (handler != null) {
						runSafe();
					}
				} catch (Exception e) {
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}

			public abstract void runSafe();
		};
		
		// Attributes
		private LicenseController licenseController;
		private Preference buynowPref;
		private EditTextPreference defaultRestTimePref;
		
		private SettingsController controller;
		/**
		 * Model callbacks are posted to the handler, so updateView runs on the thread that created
		 * the fragment and not inside the notifier's call.
		 */
		private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
			
			@Override
			public void onPropertyChange(final int event, final Object data) {
				
				if (handler != null) {
					
					handler.post(new RunnableSafe() {
						@Override
						public void runSafe() {
							updateView(event, data);
						}
					});
				}
			}
		};
		
		private final PropertyObservable.OnPropertyChangeListener licenseModelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
			@Override
			public void onPropertyChange(final int event, final Object data) {

				try {
					if (handler != null) {
						handler.post(new RunnableSafe() {
							@Override
							public void runSafe() {
								updateLicenseView(event, data);
							}
						});
					}
				} catch(Exception e) {
					Log.e(TAG, "Error onPropertyChange", e);
					ErrorUtil.handleSilentException(e);
				}
			}
		};
		
		/**
		 * Created when the fragment is constructed in the activity's onCreate, so it is bound to
		 * the main thread's looper.
		 */
		private final Handler handler = new Handler();
		/**
		 * 0 means nothing is pending; ACTION_STARTUP is set during the first background check and
		 * ACTION_BACKUPRESTORE after a backup click; cleared by handlePendingButtonClick,
		 * onPaymentCheck and onLicenseValidChange.
		 */
		private int action;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.settings);
		}
		
		public static Fragment newInstance() {
			
			return new SettingsFragment();
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			// Handle backuRestore
			Preference backupRestorePref = findPreference("shared_pref_backuprestorescreen");
			// Every key looked up in this method must exist in R.xml.settings, since each result
			// is used without a null check.
			backupRestorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onBackupRestorePressed();
					
					return true;
				}
			});
			
			// Get locale preference
			Preference customLocalePref = findPreference("shared_pref_customlocale");
			customLocalePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					onLocaleChanged((String)newValue);
					return true;
				}
			});
			
			// Custom theme
			Preference customThemePref = findPreference("shared_pref_customtheme");
			customThemePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					onCustomThemeChanged((String)newValue);
					return true;
				}
			});
			
			// Custom sound effect
			RingtonePreference restTimeRingTonePref = (RingtonePreference) findPreference("shared_pref_resttime_soundeffect");
			
			// Reset hints button
			Preference resethintsPref = findPreference("shared_pref_resethints");
			resethintsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onResetHintsPressed();
					return true;
				}
			});
			
			// Rest time, flashing screen
			CheckBoxPreference flashScreenClickPref = (CheckBoxPreference) findPreference("shared_pref__resttimer_screenblink");
			flashScreenClickPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					onFlashScreenClick();
					return true;
				}
			});
			
			// Default rest time
			defaultRestTimePref = (EditTextPreference) findPreference("shared_pref_default_resttime");
			int defaultRestTime = SharedPrefsUtils.getDefaultRestTime(getActivity());
			defaultRestTimePref.setDefaultValue(String.valueOf(defaultRestTime));
			// The title shows the stored value, e.g. 90 gives the settings_defaultresttime_pref
			// text with "90".
			updateDefaultRestTime(defaultRestTime);
			defaultRestTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					return onDefaultRestTimeChange(newValue);
				}
			});
			
			Preference feedBackPref = findPreference("feedback");
			feedBackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					feedback();
					
					return true;
				}
			});
			
			buynowPref = findPreference("buynow");
			buynowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					buynow();
					
					return true;
				}
			});
			
			licenseController = new LicenseController();
			// Listeners are registered before checkLicense, so the first validity event is not
			// missed.
			licenseController.getModel().addListener(licenseModelUpdateListener);
			
			controller = new SettingsController();
			controller.getModel().addListener(modelUpdateListener);
			
			// Check if is licensed
			action = ACTION_STARTUP;
			checkLicense(false);
		}
		
		private void handlePendingButtonClick() {
			
			switch(action) {
				case ACTION_BACKUPRESTORE:
					// Cleared before opening, because opening the backup screen finishes the
					// hosting activity.
					action = 0;
					openBackupRestoreScreen();
					break;
			}
			
			action = 0;
		}

		private void onCustomThemeChanged(String newValue) {
			Log.d(TAG, "onCustomThemeChanged " + newValue);
		}

		private void updateDefaultRestTime(int defaultRestTime) {
			defaultRestTimePref.setTitle(getString(R.string.settings_defaultresttime_pref, String.valueOf(defaultRestTime)));
		}

		private boolean onDefaultRestTimeChange(Object newValue) {
			Log.d(TAG, "onDefaultRestTimeChange (" + newValue + ")");
			
			try {
				// Returning false makes the preference reject the value, so it is not stored: "45"
				// is accepted and retitled, while "0", "-5" or "abc" are rejected.
				int valueInt = Integer.parseInt((String)newValue);
				if(valueInt > 0) {
					updateDefaultRestTime(valueInt);
					return true;
				}
			} catch(NumberFormatException e) {
				Log.e(TAG, "Error onDefaultRestTimeChange", e);
			}
			return false;
			
		}

		@Override
		public void onStart() {
			super.onStart();
			
			Log.d(TAG, "onStart");
		}
		
		private void feedback() {
			Log.d(TAG, "feedback");
				
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.settings_feedback_email)});
			try {
				String deviceID = LicenseUtil.getDeviceID(getActivity());
				// A null device ID becomes an empty string; if building the subject throws, the
				// mail is still offered, only without a subject.
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject,
						deviceID == null ? "" : deviceID));
			} catch(Exception e) {
				Log.e(TAG, "Error adding title into email", e);
			}

			getActivity().startActivity(Intent.createChooser(i, getString(R.string.settings_feedback_chooser)));
		}

		private void updateView(int event, Object data) {
			
			Log.d(TAG, "updateView " + event);
		}
		
		private void updateLicenseView(int changedObject, Object data) {
			
			switch(changedObject) {
			// Only this event value is handled; other license model events are ignored.
			case 1: // license validity
				onLicenseValidChange();
				break;
			}
			
		}
		
		private void onLicenseValidChange() {
			
			// A check error aborts only a pending backup request; the startup check carries on and
			// still updates the buy-now preference.
			if(action == ACTION_BACKUPRESTORE) {
				
				// Check if there was a license error
				boolean isLicenseError = licenseController.getModel().isLicenseCheckError();
				
				Log.d(TAG, "License update, isError: " + isLicenseError);
				
				if(isLicenseError) {
					// Show error
					new AlertDialog.Builder(getActivity())
					.setMessage(R.string.license_error_checking_license)
					.setNeutralButton(R.string.license_error_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
							} catch(Exception e) {
								Log.e(TAG, "Error closing error check license dialog", e);
							}
						}
					}).show();
					
					// Stop processing any more data
					action = 0;
					return;
				}
			}
			
			boolean isValid = licenseController.getModel().isLicenseValid();
			
			log("license validity change: " + isValid);
			
			// Disable/enable buy now preference
			buynowPref.setEnabled(!isValid);
			if(isValid) {
				buynowPref.setSummary(R.string.settings_resethints_summary_bought);
			}
			
			switch(action) {
			case ACTION_BACKUPRESTORE:
				if(isValid) {
					openBackupRestoreScreen();
					action = 0;
				} else {
					// The action is left at ACTION_BACKUPRESTORE here, so a successful payment
					// result can still open the backup screen through onPaymentCheck.
					openPaymentActivity();
				}
				break;
				
			case ACTION_STARTUP:
				// Nothing to do after the startup check
				action = 0;
				break;
				
			}
		}

		private void openBackupRestoreScreen() {
			Log.d(TAG, "openBackupRestoreScreen");
			
			((SettingsActivity)getActivity()).onOpenBackupRestoreScreen();
		}
		
		private void openPaymentActivity() {
			Log.d(TAG, "License validation: payment activity");
			
			Intent intent = new Intent(getActivity(), AppPaymentActivity.class);
			intent.putExtra("paidFeature", true);
			getActivity().startActivityForResult(intent, REQUEST_PAYMENT_CHECK);
		}
		
		private void checkLicense(boolean showWaitDialog) {
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("context", getActivity());
			args.put("isTrialAllowed", false);
			// The flag is the inverse of showWaitDialog: startup passes false and checks in the
			// background, while a backup click passes true.
			args.put("doInBackground", !showWaitDialog);
			// The outcome arrives later through licenseModelUpdateListener, not as a return value.
			licenseController.handleMessage(2, args);
		}

		private void log(String text) {
			Log.d(TAG, text);
		}

		private void onFlashScreenClick() {
			Log.d(TAG, "onFlashScreenClick");
			
			
		}

		private void onBackupRestorePressed() {
			
			// Check double press
			if(action != 0) {
				action = ACTION_BACKUPRESTORE;
				Toast.makeText(getActivity(), R.string.apppayment_retrieve_data, Toast.LENGTH_SHORT).show();
				return;
			} else {
				action = ACTION_BACKUPRESTORE;
				// Check if is licensed
				checkLicense(true);
			}
		}

		private void onResetHintsPressed() {
			Log.d(TAG, "onResetHintsPressed");
			
			// Reset all hints values
			String[] allHints = Conf.RESETTABLE_HINTS;
			for(String hint : allHints) {
				// Writes false for every key in Conf.RESETTABLE_HINTS through SharedPrefsUtils.
				SharedPrefsUtils.setShowHint(getActivity(), hint, false);
			}
			
			// Also reset stat zoom hint
			SharedPrefsUtils.setShowStatsZoomHintCount(getActivity(), 0);
			
			Toast.makeText(getActivity(), R.string.settings_hints_done, Toast.LENGTH_LONG).show();
		}
		
		private void buynow() {
			
			Intent intent = new Intent(getActivity(), AppPaymentActivity.class);
			intent.putExtra("buynow", true);
			// Started with a plain startActivity, so no result comes back here, unlike
			// openPaymentActivity.
			startActivity(intent);
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			
			outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
			
			super.onSaveInstanceState(outState);
		}
		
		/**
		 * Changes locale.
		 * @param newLocale the locale to change towards.
		 */
		private void onLocaleChanged(String newLocale) {
			
			// Change locale in application.
			String[] localeSplit = newLocale.split("_");
			Locale locale;
			
			if(localeSplit.length > 1) {
				locale = new Locale(localeSplit[0], localeSplit[1]);
			} else {
				locale = new Locale(newLocale);
			}
			
			Configuration configuration = new Configuration();
			configuration.locale = locale;
			// Only the base context's resources are updated, so views already drawn keep their
			// current strings until they are rebuilt.
			getActivity().getBaseContext().getResources().updateConfiguration(configuration, null);
		}

		@Override
		public void onDestroy() {
			
			log("onDestroy()");
			
			controller.getModel().removeListener(modelUpdateListener);
			// Drops runnables still queued from the model listeners, so none of them run against a
			// destroyed fragment.
			handler.removeCallbacksAndMessages(null);
			
			// Release license controller
			if(licenseController != null) {
				licenseController.getModel().removeListener(licenseModelUpdateListener);
				// Releases the license controller before its reference is cleared.
				licenseController.handleMessage(1);
				licenseController = null;
			}
			
			if(controller != null) {
				controller.handleMessage(SettingsViewEvent.DISPOSE);
				controller = null;
			}
			
			super.onDestroy();
		}
		
		public void onPaymentCheck(int resultCode) {
			
			if(resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK resumes the pending click; handlePendingButtonClick acts only
				// when action is still ACTION_BACKUPRESTORE.
				handlePendingButtonClick();
			}
			
			// Any other result, such as a cancelled payment, clears the pending action so later
			// clicks start a fresh check.
			action = 0;
		}
	}
}
