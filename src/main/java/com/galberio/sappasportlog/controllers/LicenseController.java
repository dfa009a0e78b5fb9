package com.galberio.sappasportlog.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.models.LicenseModel;
import com.galberio.sappasportlog.models.conf.Conf;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.License;
import com.galberio.sappasportlog.persistence.entities.Setting;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.LicenseUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import java.util.List;
import java.util.Map;

/**
 * Checks the license: a purchased license, or else the trial that starts at the install date
 * stored in the settings row. The result lands in the model as event 1.
 */
public class LicenseController extends AsyncController {

	private static final String TAG = LicenseController.class.getSimpleName();

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final LicenseModel model = new LicenseModel();

	/**
	 * Event 1 disposes and event 2 checks the license; any other event is ignored and returns 0.
	 */
	@Override
	public synchronized int handleMessage(final int event, final Object data) {
		int result = 0;
		switch (event) {
		case 1:
			result = this.onDestroy(data);
			break;
		case 2:
			result = this.onCheck(data);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Args: "context"; optional "isTrialAllowed" (default true) and "doInBackground" (default
	 * true). Without doInBackground a wait dialog shows on the given Activity until the check ends.
	 */
	@SuppressWarnings("unchecked")
	private int onCheck(final Object data) {
		final Map<String, Object> args = (Map<String, Object>) data;
		final Context context = (Context) args.get("context");
		// Only Boolean.FALSE turns it off. A missing key or any other value counts as true.
		final boolean isTrialAllowed = !Boolean.FALSE.equals(args.get("isTrialAllowed"));
		final boolean doInBackground = !Boolean.FALSE.equals(args.get("doInBackground"));

		Dialog waitDialog = null;
		// The wait dialog needs an Activity. Any other Context runs the check without a dialog,
		// even when doInBackground is false.
		if (!doInBackground && context instanceof Activity) {
			// Created and shown on the calling thread, which must therefore be the UI thread.
			waitDialog = ProgressDialog.show(context, null, context.getString(R.string.apppayment_retrieve_data), true);
		}
		final Dialog dialog = waitDialog;

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (LicenseController.this) {
					LicenseController.this.check(context, isTrialAllowed);
				}
				// Dismissed outside the lock. It always runs, because check catches its own
				// exceptions.
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (final Exception e) {
						Log.e(LicenseController.TAG, "Error dismissing wait dialog", e);
					}
				}
			}
		});

		return 0;
	}

	/**
	 * Valid means a stored license, or a running trial when the trial is allowed. A failure sets
	 * the check error and leaves the license not valid.
	 */
	private void check(final Context context, final boolean isTrialAllowed) {
		Log.d(LicenseController.TAG, "check");
		boolean isError = false;
		boolean isLicensed = false;
		boolean isTrial = false;
		// Stays 0 for a licensed user, because the trial is not computed then.
		long daysLeft = 0;
		try {
			// Written by PaymentChecker when a purchase completes.
			isLicensed = SharedPrefsUtils.hasLicense(context, null, LicenseUtil.getGPlayProductName(context));
			if (!isLicensed) {
				final List<License> licenses = this.getHelper().getValidLicenses();
				isLicensed = licenses != null && !licenses.isEmpty();
			}
			if (!isLicensed) {
				// The trial runs TRIAL_DAYS_COUNT days from the install date stored by
				// DatabaseInitializer; days left is 0 on its last day.
				final Setting setting = this.getHelper().getSetting();
				// Example: 2.5 days left gives daysLeft 2. 10 hours left is still a trial with
				// daysLeft 0. Division truncates toward zero, so 3.2 days past the end gives -3
				// with isTrial false.
				final long msLeft = setting.getInstallDate().getTime() + Conf.TRIAL_DAYS_COUNT * DAY_MS - System.currentTimeMillis();
				isTrial = msLeft > 0;
				daysLeft = msLeft / DAY_MS;
			}
		} catch (final Exception e) {
			Log.e(LicenseController.TAG, "Error checking license", e);
			ErrorUtil.handleSilentException(e);
			isError = true;
		}
		Log.d(LicenseController.TAG, "check: licensed = " + isLicensed + ", trial = " + isTrial + ", days left = " + daysLeft + ", error = " + isError);

		this.model.setLicenseChekError(isError);
		this.model.setTrial(isTrial);
		this.model.setTrialDaysLeft(daysLeft);
		// Notifies the observers last, once the other values are in place.
		this.model.setLicenseValid(isLicensed || (isTrial && isTrialAllowed));
	}

	private int onDestroy(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (LicenseController.this) {
					LicenseController.this.dispose();
				}
			}
		});
		return 0;
	}

	@Override
	public LicenseModel getModel() {
		return this.model;
	}

	@Override
	protected synchronized void dispose() {
		super.dispose();
		this.model.dispose();
	}

	public DatabaseHelper getHelper() {
		return DatabaseManager.getHelper();
	}

}
