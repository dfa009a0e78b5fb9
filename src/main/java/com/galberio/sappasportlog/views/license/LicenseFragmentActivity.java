/*
 * Base activity that checks the license when it is first created and reacts when the license model
 * reports a change. Model events reach modelUpdateListener, are posted to the activity's handler
 * and end in onLicenseValidChange. That method shows an error dialog, launches AppPaymentActivity
 * when the license is invalid, or shows a trial warning. A result from the payment activity is
 * stored in onActivityResult and handled in the next onResume, where any result other than OK
 * calls onLicensePurchaseCancel. The nested LicenseErrorDialog casts its host to this class to
 * call back, and onDestroy detaches the listener and releases the controller and transUtil.
 */
package com.galberio.sappasportlog.views.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.AppPaymentActivity;
import com.galberio.sappasportlog.controllers.LicenseController;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity that checks a license. When license is not valid, the payments activity is shown.
 * <p>Extending class must call {@link #onResume()} and {@link #onSaveInstanceState(android.os.Bundle)}.</p>
 */
public abstract class LicenseFragmentActivity extends CustomFragmentActivity {

	/**
	 * The trial warning dialog is added through transUtil under this tag, and the same tag is
	 * passed to the dialog fragment.
	 */
	private static final String TAG_DIALOG_TRIAL_WARNING = "tag_LicenseFragmentActivity_dialog_warnin"; 
	/**
	 * Request code for AppPaymentActivity; onActivityResult and onResume act only on results that
	 * carry it.
	 */
	private static final int PAYMENT_ACTIVITY_RESULT = 1231;
	private static final String TAG_DIALOG_LICENSEERROR = "TAG_DIALOG_LICENSEERROR";
	private static final String TAG = LicenseFragmentActivity.class.getSimpleName();
	/**
	 * Result stored by onActivityResult and consumed by the next onResume; null when nothing is
	 * pending.
	 */
	private ActivityResultData activityResultData;
	private  LicenseController controller;
	private  TransactionUtil transUtil;
	/**
	 * Wraps each model event in a RunnableSafe posted to handler, so updateView runs in a later
	 * loop pass rather than inside the model's callback; a failure while posting is logged and
	 * reported silently.
	 */
	private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
		@Override
		public void onPropertyChange(final int event, final Object data) {
			try {
				if (handler != null) {
					handler.post(new RunnableSafe() {
						@Override
						public void runSafe() {
							updateView(event, data);
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onPropertyChange", e);
				ErrorUtil.handleSilentException(e);
			}
		}
	};
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper;
	 * onDestroy clears its queue.
	 */
	private final android.os.Handler handler = new android.os.Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init creates transUtil and controller, which onResume and onSaveInstanceState use
		// without null checks, so it has to run here first.
		init(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		transUtil.onResume();
		
		// commit pending 
		try {
			// onActivityResult only records the result, and it is acted on here once the activity
			// is resumed. Clearing the field makes each result count once. Example: the user backs
			// out of payment, resultCode is RESULT_CANCELED, so onLicensePurchaseCancel runs and
			// by default finishes the activity.
			if (activityResultData != null) {
				switch (activityResultData.requestCode) {
				case PAYMENT_ACTIVITY_RESULT:
					if (activityResultData.resultCode != Activity.RESULT_OK) {
						onLicensePurchaseCancel();
					}
					break;
				}
				activityResultData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onResume", e);
		}
	}
	
	/**
	 * Called after payments activity has been canceled. Default implementation finishes the activity.
	 */
	protected void onLicensePurchaseCancel() {
		Log.d(TAG, "onLicensePurchaseCancel");
		finish();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		
		// Drops queued updateView runnables so that none of them reaches the controller after it
		// is released below.
		this.handler.removeCallbacksAndMessages(null);

		if (controller != null) {
			// The listener is removed before message 1 is sent and the reference is dropped, so
			// later model changes are not forwarded to this activity.
			controller.getModel().removeListener(modelUpdateListener);
			controller.handleMessage(1);
			controller = null;
		}
		
        if (transUtil != null) {
            transUtil.dispose();
            transUtil = null;
        }

		activityResultData = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Counterpart of the transUtil.onResume call in onResume.
		transUtil.onSaveInstanceState();
	}
	
	private void init(Bundle savedInstanceState) {
		
	    transUtil = new TransactionUtil(this);
        
		controller = new LicenseController();
		controller.getModel().addListener(modelUpdateListener);
		
		// The check runs only on a fresh start; an activity recreated from saved state skips it
		// and does not relaunch the payment activity or the dialogs.
		if (savedInstanceState == null) {
			check();		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case PAYMENT_ACTIVITY_RESULT:
			// Only the payment request code is stored; other codes are handled by the superclass
			// alone.
			activityResultData = new ActivityResultData(requestCode, resultCode, data);
			break;
		}
	}
	
	private void updateView(int event, Object data) {
		switch (event) {
		// Event 1 is the only one acted on and other events are ignored; an exception from
		// onLicenseValidChange is logged and goes no further.
		case 1:
			try {
				onLicenseValidChange();				
			} catch (Exception e) {
				Log.e(TAG, "Error updateView", e);
			}
			break;
		}
	}

	/**
	 * Called when license check completed. Default implementation checks if license is not valid or 
	 * if an error occured. Calls {@link #launchPaymentActivity()} in case license is not valid
	 * or calls {@link #showLicenseCheckError()} in case a license check error occured
	 */
	private void onLicenseValidChange() {
    	boolean isError = controller.getModel().isLicenseCheckError();
    	Log.d(TAG, "License update, isError: " + isError);
    	
		// A check error takes precedence, so validity and trial state are not examined when the
		// check failed.
		if (isError) {
    		showLicenseCheckError();
    		
    	} else {
    		// Check if license is valid
            boolean licenseValid = controller.getModel().isLicenseValid();
            Log.d(TAG, "License update, isValid: " + licenseValid);
            
        	if (!licenseValid) {
        		launchPaymentActivity();
        	} else if (controller.getModel().isTrial()) {
        	    // show an trial warning if it wasn't show already
        	    long daysleft = controller.getModel().getTrialDaysLeft();
        	    Log.d(TAG, "Trial days left " + daysleft);
        	    
        	    // The count is marked as displayed before any dialog is attempted, keyed by days
        	    // left. Example: daysleft 3 formats license_trial_expires with 3, while 0 shows
        	    // license_trial_expires_soon. A negative count is marked, but nothing is shown.
        	    if (!SharedPrefsUtils.isTrialWarningDisplayed(this, daysleft)) {
        	        // mark trial warning as displayed
        	        SharedPrefsUtils.setTrialWarningDisplayed(this, daysleft);
                    
                    if (daysleft > 0) {
                        String msg = getString(R.string.license_trial_expires, daysleft);
                        showTrialWarning(msg);
                    } else if (daysleft == 0) {
                        // last day of trail 
                        showTrialWarning(getString(R.string.license_trial_expires_soon));
                    }
        	    }
        	}
    	}
	}

	/**
	 * Shows the trial expiring warning.
	 */
    protected void showTrialWarning(String msg) {
        try {
            // use the modified dialog fragment to make it transaction safe
            OneButtonDialogFragment dialog = OneButtonDialogFragment.newInstance(
                    getString(R.string.general_trial_warning_dialog_titel), msg,
                    getString(R.string.general_ok), TAG_DIALOG_TRIAL_WARNING, null);
            
            // Added through transUtil under TAG_DIALOG_TRIAL_WARNING instead of being shown
            // directly with the fragment manager.
            transUtil.add(dialog, TAG_DIALOG_TRIAL_WARNING);

        } catch (Exception e) {
            Log.e(TAG, "Error showTrialWarning()", e);
        }
        
    }
	

	/**
	 * Shows a license check error. Default implementation shows simple error dialog.
	 * <p>{@link #onLicenseErrorDialogDismiss()} is called after completion of dialog</p>
	 */
	protected void showLicenseCheckError() {
		Log.d(TAG, "showLicenseCheckError()");
		try {
			FragmentManager fm = getSupportFragmentManager();
			DialogFragment ed = LicenseErrorDialog.newInstance();
			// Shown directly through the support FragmentManager; when the dialog is dismissed or
			// cancelled, onLicenseErrorDialogDismiss is reached.
			ed.show(fm, TAG_DIALOG_LICENSEERROR);
		} catch (Exception e) {
			Log.e(TAG, "Error showLicenseCheckError", e);
		}
	}
	
	protected void launchPaymentActivity() {
		Log.d(TAG, "License update, payment activity");	
    	// Launch Payment Activity
		Intent intent = new Intent(this, AppPaymentActivity.class);
		// Request code PAYMENT_ACTIVITY_RESULT makes the outcome return through onActivityResult
		// and then onResume.
		intent.putExtra("paidFeature", false);
		startActivityForResult(intent, PAYMENT_ACTIVITY_RESULT);
	}
	
	/******************* License Check Dialog ********************/
	
	public static class LicenseErrorDialog extends DialogFragment {
		
		public static DialogFragment newInstance() {
			LicenseErrorDialog dialog = new LicenseErrorDialog();
			
			return dialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {			
			// The single positive button runs process, which notifies the host and then dismisses
			// the dialog.
			AlertDialog dialog =new AlertDialog.Builder(this.getActivity()).setMessage(R.string.license_error_checking_license)
					.setPositiveButton(R.string.license_error_dialog_ok, new Dialog.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							process();
						}
					}).create();
			
			return dialog;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Both dismiss and cancel notify the host before passing to the superclass.
			callCallback();
			super.onDismiss(dialog);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			callCallback();
			super.onCancel(dialog);
		}
		
		private void process() {
			Log.d(TAG, "process()");
			
			try {				
				callCallback();				
				this.getDialog().dismiss();
			} catch (Exception e) {
				Log.e(TAG, "Error closing dialog", e);
			}
		}
		
		private void callCallback() {
			Log.d(TAG, "callCallback()");
			
			try {
				// If the host is not a LicenseFragmentActivity, or there is no host, the cast or
				// call throws; the exception is caught and logged and the callback is skipped.
				LicenseFragmentActivity activity =  (LicenseFragmentActivity)getActivity();
				activity.onLicenseErrorDialogDismiss();
				
			} catch (Exception e) {
				Log.e(TAG, "Error callCallback", e);
			}
		}
	}
	
	private void check() {
		Map<String, Object> params = new HashMap<String, Object>();	
		// The application context goes under the key "context" with message 2. The outcome is read
		// from the model afterwards in onLicenseValidChange.
		params.put("context", getApplicationContext());
		
		this.controller.handleMessage(2, params);
	}
	
	private abstract class RunnableSafe implements Runnable {

        @Override
        public void run() {
            // only run if class not destroyed
            if (handler != null) {
                // runSafe is invoked only while handler is non-null.
                runSafe();
            }
        }
        
        public abstract void runSafe();
	}
	
	public void onLicenseErrorDialogDismiss() {
		Log.d(TAG, "onLicenseConfirm()");
		
		try {
			// A trial user keeps the activity after a check error; otherwise
			// onLicensePurchaseCancel runs, which finishes the activity by default.
			if (!controller.getModel().isTrial()) {
				onLicensePurchaseCancel();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onLicenseConfirm", e);	
		}
	}
}
