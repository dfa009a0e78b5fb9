/*
 * Holds license check state: validity, a check-error flag, trial status and trial days left. Only
 * changes to validity notify observers.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;

public class LicenseModel extends PropertyObservableImpl {
	private final static String TAG = LicenseModel.class.getSimpleName();
	
	public static final int LICENSE_VALID_CHANGE = 1;
	
	private boolean isValid;
	private boolean isLicenseCheckError;
	private boolean isTrial;
	private long daysLeft;
	
	/**
	 * Logs first, then calls the parent dispose under the lock.
	 */
	@Override
	public void dispose() {
		log("dispose");
		synchronized (this) {
			super.dispose();
		}
	}

	/**
	 * Notifies on every call. The comparison only guards the assignment.
	 */
	public void setLicenseValid(boolean isValid) {
		synchronized (this) {
			if (this.isValid != isValid) {
				this.isValid = isValid;
			}
		}
		notifyObservers(LICENSE_VALID_CHANGE, null);
	}
	
	public boolean isLicenseValid() {
		synchronized (this) {
			return isValid;
		}
	}

	public void setLicenseChekError(boolean isError) {
		synchronized (this) {
			isLicenseCheckError = isError;
		}
	}

	public boolean isLicenseCheckError() {
		synchronized (this) {
			return isLicenseCheckError; 
		}
	}
	
	
	public synchronized void setTrial(boolean isTrial) {
		this.isTrial = isTrial;
	}

	public synchronized boolean isTrial() {
		return isTrial;
	}
	
	public synchronized void setTrialDaysLeft(long daysLeft) {
		this.daysLeft = daysLeft;
	}

	public synchronized long getTrialDaysLeft() {
		return daysLeft;
	}
	
	
	
	private void log(String string) {
		Log.d(TAG, string);
	}
}
