package com.galberio.sappasportlog.services;

import android.content.Intent;

/**
 * Callbacks of CloudBackupService, delivered on the main thread to every registered listener.
 */
public interface CloudBackupServiceListener {

	/**
	 * Each start event comes before its own result: onBackupStarted for uploads, onDownloadStarted
	 * for restores.
	 */
	void onBackupStarted();

	void onUploadSucceeded();

	void onUploadFailed(String message);

	/**
	 * The user must grant access first; the intent opens the authorization screen.
	 */
	void onUploadAuthError(Intent userRecoverableIntent);

	void onDownloadStarted();

	/**
	 * The flags mean that a newer backup of the other kind exists, or that only the undated backup
	 * exists.
	 */
	void onDownloadSuccess(boolean isWarnNotLatestBackupFetched, boolean isWarnTryWithoutDate);

	void onDownloadError(String error, boolean isWarnNotLatestBackupFetched, boolean isWarnTryWithoutDate);

	/**
	 * The user must grant access first; the intent opens the authorization screen.
	 */
	void onDownloadAuthError(Intent userRecoverableIntent);
}
