/*
 * Manages cloud backup and sync against a Google account with Drive access, handing the actual
 * transfer to CloudBackupService through an intent. makeBackup and syncBackup first check settings
 * through validateSettings. If no account is stored, validateSettings opens the account picker
 * under a request code that says which operation to resume. The host activity must forward its
 * results to onActivityResult. From there, onAccountSelected stores the account and reruns the
 * pending operation, and authorization results either retry it or reopen the picker. The
 * credential and any Play services error dialog are kept in fields until onDestroy clears them.
 */
package com.galberio.sappasportlog.controllers;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.services.CloudBackupService;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class CloudBackupController {

    @SuppressWarnings("unused")
    private static final String TAG = CloudBackupController.class.getSimpleName();

    /**
     * Public request codes for the account picker. The AND_BACKUP and AND_SYNC variants make
     * onAccountSelected continue with makeBackup or syncBackup once an account is chosen.
     * REQUEST_ACCOUNT_PICKER only stores and reports the account.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 100;
    public static final int REQUEST_ACCOUNT_PICKER_AND_BACKUP = 103;
    public static final int REQUEST_ACCOUNT_PICKER_AND_SYNC = 104;

    /**
     * Request codes for activities this class starts itself; their results still have to be routed
     * back through onActivityResult.
     */
    private static final int REQUEST_AUTHORIZATION_AND_BACKUP = 101;
    private static final int REQUEST_AUTHORIZATION_AND_SYNC = 102;
    private static final int REQUEST_GOOGLEPLAYSERVICES = 105;

    private final Context context;
    private final CloudControllerListener listener;

    /**
     * Created lazily by getCredential and cleared in onDestroy.
     */
    private GoogleAccountCredential credential;

    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    private Dialog googlePlayServicesErrorDialog;

    public interface CloudControllerListener {
        public void onAccountSelected(String accountName);
    }

    public CloudBackupController(Context context, CloudControllerListener listener) {
        Log.d(TAG, "CloudBackupController");
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns false without starting anything when Play services are unavailable; an error dialog
     * may be shown instead. The request code passed here decides what onActivityResult does with
     * the chosen account.
     */
    public boolean selectAccount(Activity activity, int doMktPostAction) {
        Log.d(TAG, "selectAccount");

        boolean isStarted = false;

        boolean isPlayServicesOk = checkGooglePlayServices(activity);
        if (!isPlayServicesOk) {
            isStarted = false;
        } else {
            activity.startActivityForResult(this.getCredential().newChooseAccountIntent(),
                    doMktPostAction);
            isStarted = true;
        }
        return isStarted;
    }

    public void onActivityResult(Activity activity,
            ActivityResultData resultData) {
        Log.d(TAG, "onActivityResult");
        // The empty cases fall through on purpose. All three picker codes share the block under
        // REQUEST_ACCOUNT_PICKER_AND_SYNC, and both authorization codes share the block under
        // REQUEST_AUTHORIZATION_AND_SYNC, which tests requestCode again to tell them apart.
        switch (resultData.requestCode) {
            case REQUEST_ACCOUNT_PICKER: {
                // same
            }
            case REQUEST_ACCOUNT_PICKER_AND_BACKUP: {
                // same
            }
            case REQUEST_ACCOUNT_PICKER_AND_SYNC: {
                String accountName = null;
                if (resultData.resultCode == Activity.RESULT_OK
                        && resultData.data != null
                        && resultData.data.getExtras() != null) {
                    accountName = resultData.data
                            .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                }

                // Reached with a null name when the picker was cancelled or returned no extras, so
                // the listener still hears the outcome.
                onAccountSelected(activity, accountName, resultData.requestCode);
                break;
            }
            case REQUEST_AUTHORIZATION_AND_BACKUP: {
                // same
            }
            case REQUEST_AUTHORIZATION_AND_SYNC: {
                // After access is granted, the interrupted operation is retried. A backup retries
                // with a null path, so the database is cloned again.
                if (resultData.resultCode == Activity.RESULT_OK) {
                    if (resultData.requestCode == REQUEST_AUTHORIZATION_AND_SYNC) {
                        syncBackup(activity);
                    } else if (resultData.requestCode == REQUEST_AUTHORIZATION_AND_BACKUP) {
                        makeBackup(activity, null);
                    }
                } else {
                        // Authorization refused: the account picker is reopened with the matching
                        // follow-up code, so choosing another account resumes the same operation.
                        if (resultData.requestCode == REQUEST_AUTHORIZATION_AND_SYNC)
                    activity.startActivityForResult(this.getCredential()
                            .newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_AND_SYNC);
                    else if (resultData.requestCode == REQUEST_AUTHORIZATION_AND_BACKUP)
                        activity.startActivityForResult(this.getCredential()
                                .newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER_AND_BACKUP);
                }
                break;
            }
            case REQUEST_GOOGLEPLAYSERVICES:
                // Rechecks after the user returns from the Play services error dialog; another
                // dialog is shown if the problem remains.
                checkGooglePlayServices(activity);
                break;
        }
    }

    /**
     * For any non-SUCCESS result, shows the error dialog tagged with REQUEST_GOOGLEPLAYSERVICES so
     * its outcome returns to onActivityResult. Returns true only for SUCCESS. An exception while
     * building or showing the dialog is logged and still yields false.
     */
    private boolean checkGooglePlayServices(Activity activity) {
        Log.d(TAG, "checkGooglePlayServices");
        boolean success = false;
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Log.d(TAG, "checkGooglePlayServices result = "
                + result);
        if (result != ConnectionResult.SUCCESS) {
            success = false;
            try {
                this.googlePlayServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(
                        result,
                        activity,
                        REQUEST_GOOGLEPLAYSERVICES);
                if (googlePlayServicesErrorDialog != null) {
                    googlePlayServicesErrorDialog.show();
                }
            } catch (Exception e) {
                success = false;
                Log.e(TAG, "Error checkGooglePlayServices", e);
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * With a null backupFilePath the database is cloned first and the clone is uploaded; a given
     * path is uploaded as is. If settings are invalid, a supplied file is deleted and the picker
     * may open, whose result later calls makeBackup(activity, null).
     */
    public void makeBackup(Activity activity, String backupFilePath) {
        String accountName = SharedPrefsUtils.getCloudBackupAccountName(context);

        Log.d(TAG, "makeBackup() accountName = " + accountName + ", backupFilePath = " + backupFilePath);

        boolean isValidSettings = this.validateSettings(activity, accountName, REQUEST_ACCOUNT_PICKER_AND_BACKUP);

        if (!isValidSettings) {
            try {
                if (backupFilePath != null) {
                    new File(backupFilePath).delete();
                }
            } catch (Exception e1) {
                Log.e(TAG, "Error makeBackup", e1);
            }
            Log.d(TAG, "makeBackup() not valid settings");
        } else {
            File clonedDbFile = null;
            if (backupFilePath == null) {
                try {
                    clonedDbFile = SettingsBackupRestoreController.cloneDatabase(activity);
                } catch (Exception e) {
                    Log.e(TAG, "Error makeBackup", e);
                }

                // Stops without starting the service when cloning threw or produced no file.
                if (clonedDbFile == null
                        || !clonedDbFile.exists()) {
                    Log.e(TAG, "makeBackup(), database clone was not created");
                    return;
                } else {
                    Log.d(TAG, "makeBackup() created clone database "
                            + clonedDbFile.getAbsolutePath());
                }

                backupFilePath = clonedDbFile.getAbsolutePath();
            }

            // action 2: upload backup
            Intent serviceIntent = CloudBackupService.newInstance(context, accountName,
                    2,
                    backupFilePath);
            context.startService(serviceIntent);
        }
    }

    /**
     * With no stored account, opens the picker under doMktPostAction and returns false, so the
     * caller stops and the picker result restarts the operation. With an account set, returns the
     * Play services check.
     */
    private boolean validateSettings(Activity activity, String accountName, int doMktPostAction) {
        boolean isValidSettings = false;

        if (accountName == null) {
            isValidSettings = false;
            Log.d(TAG, "validateSettings, account is not set");

            selectAccount(activity, doMktPostAction);
        } else {
            boolean isPlayServicesOk = checkGooglePlayServices(activity);
            if (!isPlayServicesOk) {
                isValidSettings = false;
                Log.d(TAG, "validateSettings, invalid google play services");
            } else {
                isValidSettings = true;
            }
        }

        return isValidSettings;
    }

    /**
     * With addTimestamp, the current date formatted by TimeUtils.formatBackupDate fills the dated
     * filename resource; otherwise the undated resource is returned.
     */
    public static String getBackupFilename(Context context, boolean addTimestamp) {
        String backupFileName = null;
        if (addTimestamp) {
            backupFileName = context.getString(R.string.settings_backuprestore_cloudbackup_filename_withdate,
                    TimeUtils.formatBackupDate(new Date()));
        } else {
            backupFileName = context.getString(R.string.settings_backuprestore_cloudbackup_filename_nodate);
        }
        return backupFileName;
    }

    /**
     * Launches the caller's authorization intent under REQUEST_AUTHORIZATION_AND_BACKUP, whose
     * result retries the backup or reopens the picker. A launch failure is only logged.
     */
    public void handleUploadError(Activity activity, Intent authorizeIntent) {
        try {
            activity.startActivityForResult(authorizeIntent, REQUEST_AUTHORIZATION_AND_BACKUP);
        } catch (Exception e) {
            Log.e(TAG, "Error handleUploadError", e);
        }
    }

    /**
     * Same as handleUploadError but under REQUEST_AUTHORIZATION_AND_SYNC, so a granted
     * authorization reruns syncBackup.
     */
    public void handleDownloadError(Activity activity, Intent authorizeIntent) {
        try {
            activity.startActivityForResult(authorizeIntent, REQUEST_AUTHORIZATION_AND_SYNC);
        } catch (Exception e) {
            Log.e(TAG, "Error handleUploadError", e);
        }
    }

    /**
     * A null name goes to the listener but is neither stored nor followed by any action. A
     * non-null name overwrites the stored account before the follow-up runs, so makeBackup and
     * syncBackup read the new one.
     */
    private void onAccountSelected(Activity activity, String accountName, int doMktPostAction) {
        Log.d(TAG, "onAccountSelected accountName = " + accountName + ", doProcess = " + doMktPostAction);
        if (accountName != null) {
            SharedPrefsUtils.setCloudBackupAccountName(context,
                    accountName);
        }
        if (listener != null) {
            listener.onAccountSelected(accountName);
        }

        if (accountName != null) {
            if (doMktPostAction == REQUEST_ACCOUNT_PICKER_AND_BACKUP) {
                makeBackup(activity, null);
            } else if (doMktPostAction == REQUEST_ACCOUNT_PICKER_AND_SYNC) {
                syncBackup(activity);
            }
        }
    }

    /**
     * Dismisses a dialog left open and drops the credential; getCredential builds a fresh one if
     * the controller is used again.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (googlePlayServicesErrorDialog != null) {
            googlePlayServicesErrorDialog.dismiss();
            googlePlayServicesErrorDialog = null;
        }
        this.credential = null;
    }

    /**
     * Synchronized so concurrent callers share one instance; the credential asks for the full
     * Drive scope.
     */
    synchronized private GoogleAccountCredential getCredential() {
        if (credential == null) {
            credential = GoogleAccountCredential
                    .usingOAuth2(context,
                            Arrays.asList(com.google.api.services.drive.DriveScopes.DRIVE));
        }
        return credential;
    }

    /**
     * Depends only on the cloud-backup-enabled preference, read through the context argument
     * rather than the stored field.
     */
    public boolean backupRequired(Context context) {
        Log.d(TAG, "backupRequired");

        boolean isBackupEnabled = SharedPrefsUtils.isCloudBackupEnabled(context);
        if (!isBackupEnabled) {
            Log.d(TAG, "cloud backup is not enabled");
            return false;
        }

        return true;
    }

    /**
     * Starts the sync service only with a stored account and working Play services. Otherwise the
     * picker or error dialog from validateSettings takes over, and a picked account reruns
     * syncBackup through onAccountSelected.
     */
    public void syncBackup(Activity activity) {
        String accountName = SharedPrefsUtils.getCloudBackupAccountName(context);
        Log.d(TAG, "syncBackup() accountName = " + accountName);

        boolean isValidSettings = this.validateSettings(activity, accountName, REQUEST_ACCOUNT_PICKER_AND_SYNC);

        if (!isValidSettings) {
            Log.d(TAG, "syncBackup() not valid settings");
            return;
        } else {
            // action 1: sync backup
            Intent serviceIntent = CloudBackupService.newInstance(context, accountName,
                    1,
                    null);
            context.startService(serviceIntent);
        }
    }

}
