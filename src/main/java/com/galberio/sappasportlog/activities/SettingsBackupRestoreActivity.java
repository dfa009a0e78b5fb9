/*
 * Hosts the settings screen for local backup, restore, CSV export and cloud backup, with all
 * preference handling in a nested fragment. The fragment forwards user actions to
 * SettingsBackupRestoreController and CloudBackupController, and shows or dismisses the activity's
 * numbered managed dialogs as model and cloud-service callbacks arrive. Model changes are posted
 * through a Handler before they touch the views. Results from launched activities are stored in
 * onActivityResult and handled in the next onResume, either as a restore file choice or by passing
 * them to the cloud controller.
 */
package com.galberio.sappasportlog.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.FileDialog;
import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.controllers.CloudBackupController;
import com.galberio.sappasportlog.controllers.SettingsBackupRestoreController;
import com.galberio.sappasportlog.events.SettingsViewEvent;
import com.galberio.sappasportlog.models.SettingsBackupRestoreModel;
import com.galberio.sappasportlog.services.CloudBackupService;
import com.galberio.sappasportlog.services.CloudBackupServiceListener;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.views.components.CustomPreferenceActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingsBackupRestoreActivity extends CustomPreferenceActivity {
	private static final String TAG = SettingsBackupRestoreActivity.class.getSimpleName();
	/**
	 * Intent extra holding the class name of the activity that Back returns to; it is read in
	 * onCreate and used by onBackPressed.
	 */
	private static final String EXTRA_CALLER = "caller";
	/**
	 * Request code for the file picker started by proceedRestore; onResume sends every other
	 * request code to the cloud controller.
	 */
	private static final int REQUEST_CHOOSE_FILE = 1;
	/**
	 * Managed dialog ids passed to showDialog and dismissDialog and built in onCreateDialog; they
	 * must stay distinct from each other and from the file picker's request code space is not
	 * shared.
	 */
	private static final int DIALOG_RESTORE_WARN = 2;
	private static final int DIALOG_BACKUPPROGRESS = 3;
	private static final int DIALOG_DOWNLOADPROGRESS = 4;
	private static final int DIALOG_EXPORTPROGRESS = 5;
	private static final int DIALOG_BACKUP_DOWNLOAD_TRY_WITHOUT_DATE = 6;
	private static final int DIALOG_BACKUP_DOWNLOAD_NOT_LATEST_BACKUP = 7;
	private static final int DIALOG_RESTORE_ERROR = 8;
	private String callerActivity;
	private static final String EXTRA_CALLER_ARGS = "extra_caller_args";
	/**
	 * Latest result from a launched activity, held until onResume handles it and sets it back to
	 * null.
	 */
	private ActivityResultData activityResultData;
	/**
	 * Owns every preference on the screen and the controllers behind them; the activity finds it
	 * by the tag "SettingsBackupFragment" to hand it restore requests and activity results.
	 */
	public static class SettingsBackupFragment extends PreferenceFragment{
		/**
		 * Receives cloud backup service events and forwards each to the fragment method of the
		 * same name, which opens or closes the progress dialogs.
		 */
		private final CloudBackupServiceListener cloudResponse = new CloudBackupServiceListener(){

			@Override
			public void onUploadSucceeded() {
				SettingsBackupFragment.this.onUploadSucceeded();

			}

			@Override
			public void onUploadAuthError(Intent authIntent) {
				SettingsBackupFragment.this.onUploadAuthError(authIntent);

			}

			@Override
			public void onBackupStarted() {
				SettingsBackupFragment.this.onBackupStarted();

			}

			@Override
			public void onDownloadStarted() {
				SettingsBackupFragment.this.onDownloadStarted();

			}

			@Override
			public void onUploadFailed(String err) {
				SettingsBackupFragment.this.onUploadFailed(err);

			}

			@Override
			public void onDownloadAuthError(Intent intent) {
				SettingsBackupFragment.this.onDownloadAuthError(intent);

			}

			@Override
			public void onDownloadError(String err,boolean isWarningNotLatestBackupFetched,boolean isWarningTryWithoutDate) {
				SettingsBackupFragment.this.onDownloadError(err,isWarningNotLatestBackupFetched,isWarningTryWithoutDate);

			}

			@Override
			public void onDownloadSuccess(boolean isWarningNotLatestBackupFetched,boolean isWarningTryWithoutDate) {
				SettingsBackupFragment.this.onDownloadSuccess(isWarningNotLatestBackupFetched,isWarningTryWithoutDate);

			}
		};
		/**
		 * Created with the fragment, so it is bound to the thread that built the fragment; model
		 * updates are posted here before the views change.
		 */
		private Handler handler = new Handler();
		private SettingsBackupRestoreController controller;
		private Preference restoreEditTextPref;
		private Preference backupEditTextPref;
		private CheckBoxPreference cloudBackupEnabledPref;
		private Preference cloudBackupNowPref;
		private Preference cloudDownloadNowPref;
		private CloudBackupController cloudBackupController;
		private CheckBoxPreference cloudBackupIncludeDateIntoFilenamePref;
		/**
		 * Told which account was chosen after selectAccount; a null name means no account and
		 * turns cloud backup off again.
		 */
		private final CloudBackupController.CloudControllerListener cloudBackupListener = new CloudBackupController.CloudControllerListener(){
			@Override
			public void onAccountSelected(String name) {
				SettingsBackupFragment.this.onAccountSelected(name);

			}
		};
		/**
		 * Model events may arrive on any thread, so each is posted to the handler and handled by
		 * updateView inside a RunnableSafe.
		 */
		private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
			@Override
			public void onPropertyChange(final int event, final Object data) {
				try {
					final Handler localHandler = SettingsBackupFragment.this.handler;
					if (null != localHandler) {
						localHandler.post(new SettingsBackupFragment.RunnableSafe() {
							@Override
							public void runSafe() {
								updateView(event, data);
							}
						});
					}
				} catch (final Exception e) {
					Log.e(SettingsBackupRestoreActivity.TAG, "Error onPropertyChange", e);
					ErrorUtil.handleSilentException(e);
				}
			}
		};
		public static SettingsBackupFragment newInstance() {
			return new SettingsBackupFragment();
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_backuprestore);
		}


		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Both controller and service listener are set up here and released in onDestroy;
			// registering again without unregistering would deliver each cloud event twice.
			cloudBackupController = new CloudBackupController(GymGymApp.getContext(),cloudBackupListener);

			CloudBackupService.register(cloudResponse);
			final EditTextPreference csvWorkoutsEditTextPref = (EditTextPreference)findPreference("exportcsvworkouts");
			Preference.OnPreferenceChangeListener csvWorkoutsListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					onExportCSVWorkoutClick((String) newValue);
					return true;
				}
			};
			csvWorkoutsEditTextPref.setOnPreferenceChangeListener(csvWorkoutsListener);

			final EditTextPreference csvBodiesEditTextPref = (EditTextPreference)findPreference("exportcsvbody");
			Preference.OnPreferenceChangeListener csvBodiesListener = new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					onExportCSVBodyClick((String) newValue);
					return true;
				}
			};
			csvBodiesEditTextPref.setOnPreferenceChangeListener(csvBodiesListener);

			backupEditTextPref = findPreference("backup");
			Preference.OnPreferenceChangeListener backupListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					onBackupPressed((String) newValue);
					return true;
				}
			};
			backupEditTextPref.setOnPreferenceChangeListener(backupListener );

			cloudBackupIncludeDateIntoFilenamePref = (CheckBoxPreference)findPreference("shared_pref_backup_cloudbackup_hasdate");
			// Fills the summary with the current filename at start, before any change event, so it
			// matches the saved checkbox state.
			updateIncludeDateIntoFilename(cloudBackupIncludeDateIntoFilenamePref.isChecked());
			Preference.OnPreferenceChangeListener cloudBackupDateListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					onFilenameIncludeDateChange((Boolean) newValue);
					return true;
				}
			};
			cloudBackupIncludeDateIntoFilenamePref.setOnPreferenceChangeListener(cloudBackupDateListener);

			cloudBackupNowPref = findPreference("shared_pref_backup_cloudbackup_backupnow");
			Preference.OnPreferenceClickListener backupNowListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onBackupNowPressed();
					return true;
				}
			};
			cloudBackupNowPref.setOnPreferenceClickListener(backupNowListener);

			cloudDownloadNowPref = findPreference("shared_pref_backup_cloudbackup_downloadnow");
			Preference.OnPreferenceClickListener downloadNowListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onDownloadNowPressed();
					return true;
				}
			};
			cloudDownloadNowPref.setOnPreferenceClickListener(downloadNowListener);

			cloudBackupEnabledPref = (CheckBoxPreference)findPreference("shared_pref_backup_cloudbackup");
			Preference.OnPreferenceChangeListener cloudBackupEnabledListener = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning the result lets the controller decide whether the checkbox may
					// turn on; when it returns false the preference keeps its old value.
					return onCloudBackupEnabledChange((Boolean) newValue);
				}
			};
			cloudBackupEnabledPref.setOnPreferenceChangeListener(cloudBackupEnabledListener);
			// Shows the stored account name in the summary right away; onAccountSelected refreshes
			// it later.
			updateCloudBackupPrefSummary();
			restoreEditTextPref = findPreference("restore");


			restoreEditTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onRestorePressed();
					return true;
				}
			});
			// The model listener is added only after the controller exists; onDestroy removes it
			// before disposing the controller.
			controller = new SettingsBackupRestoreController();
			controller.getModel().addListener(modelUpdateListener);


		}
		/**
		 * Sends the chosen filename to the controller as a body CSV export; a result of 0 means
		 * the export began, and its progress dialog is closed by onExportCSVFinished when the
		 * model reports EXPORT_FINISHED.
		 */
		private void onExportCSVBodyClick(String newValue) {
			log("onExportCSVBodyClick("+newValue+")");
			Map<String,Object> arguments = new HashMap<String,Object>();
			arguments.put("filename",newValue);
			int result = controller.handleMessage(SettingsViewEvent.EXPORT_CSV_BODY,arguments);
			if (result==0){
				getActivity().showDialog(DIALOG_EXPORTPROGRESS);
			}else{
				Toast.makeText(getActivity(),R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
			}
		}
		/**
		 * Same flow as the body export but for workouts; any result other than 0 only shows a
		 * toast and no dialog opens.
		 */
		private void onExportCSVWorkoutClick(String newValue) {
			log("onExportCSVWorkoutClick("+newValue+")");
			Map<String,Object> arguments = new HashMap<String,Object>();
			arguments.put("filename",newValue);
			int result = controller.handleMessage(SettingsViewEvent.EXPORT_CSV_WORKOUTS,arguments);
			if (result==0){
				getActivity().showDialog(DIALOG_EXPORTPROGRESS);
			}else{
				Toast.makeText(getActivity(),R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
			}	
		}

		/**
		 * The download's progress and outcome arrive through cloudResponse: onDownloadStarted,
		 * then onDownloadSuccess, onDownloadError or onDownloadAuthError.
		 */
		private void onDownloadNowPressed(){
			log("onDownloadNowPressed()");
			cloudBackupController.syncBackup(getActivity());
		}
		/**
		 * Opens the non-cancelable upload progress dialog; each upload outcome callback closes it,
		 * and exceptions are only logged so a missing activity does not crash the callback.
		 */
		private void onBackupStarted(){
			Log.d(TAG,"onBackupStarted");
			try{
				getActivity().showDialog(DIALOG_BACKUPPROGRESS);
			}catch(Exception e){
				Log.e(TAG,"Error onBackupStarted",e);
			}
		}
		/**
		 * A null account name becomes an empty string, so the summary format still fills with no
		 * name.
		 */
		private void updateCloudBackupPrefSummary(){

			String name = SharedPrefsUtils.getCloudBackupAccountName(getActivity());
			if (null == name){
				name = "";
			}
			cloudBackupEnabledPref.setSummary(getString(R.string.settings_backuprestore_cloudbackup_summary, name));

		}
		private void onFilenameIncludeDateChange(Boolean newValue){
			log("onFilenameDateChange "+newValue);
			updateIncludeDateIntoFilename(newValue);
		}
		/**
		 * The summary shows the backup filename the cloud controller would use for the given date
		 * setting, so toggling the checkbox previews the new name.
		 */
		private void updateIncludeDateIntoFilename(boolean includeDate){
			cloudBackupIncludeDateIntoFilenamePref.setSummary(getString(R.string.settings_backuprestore_cloudbackup_filenanedate_summary, CloudBackupController.getBackupFilename(getActivity(),includeDate)));
		}
		private void onBackupNowPressed(){
			log("onBackupNowPressed");
			// Passes null as the second argument; progress and outcome are reported through
			// cloudResponse.
			cloudBackupController.makeBackup(getActivity(), null);
		}
		/**
		 * A null name unchecks the cloud backup box, undoing the check that started account
		 * selection; the summary is refreshed in both cases.
		 */
		private void onAccountSelected(String name){
			Log.d(TAG,"onAccountSelected("+name+")");
			if (null==name){
				cloudBackupEnabledPref.setChecked(false);
			}
			updateCloudBackupPrefSummary();
		}
		/**
		 * Turning cloud backup on starts account selection with request code 100, whose result
		 * reaches the cloud controller through onResume's default branch; turning it off is always
		 * accepted.
		 */
		private boolean onCloudBackupEnabledChange(Boolean newValue) {
			log("onCloudBackupChange("+newValue+")");
			if (newValue){
				return cloudBackupController.selectAccount(getActivity(), 100);
			}else{
				return true;
			}
		}
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("sfgfdfgdfgcwertr","sgfdbert34gfsgd");
			super.onSaveInstanceState(outState);
		}
		/**
		 * Tear-down order matters: the model listener is removed and queued handler work dropped
		 * first, so no updateView runs against released views or a disposed controller.
		 */
		@Override
		public void onDestroy() {
			log("onDestroy()");
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);
			if (null != cloudBackupController){
				cloudBackupController.onDestroy();
			}
			// Without this the static service registry would still call this destroyed fragment.
			CloudBackupService.unregister(cloudResponse);
			cloudBackupIncludeDateIntoFilenamePref = null;
			cloudBackupController = null;
			cloudDownloadNowPref = null;
			cloudBackupNowPref = null;
			cloudBackupEnabledPref = null;
			backupEditTextPref = null;
			restoreEditTextPref = null;
			// DISPOSE is sent only after the listener is gone, so disposal cannot echo back into
			// this fragment.
			if (null != controller){
				controller.handleMessage(SettingsViewEvent.DISPOSE);
				controller=null;
			}
			super.onDestroy();
		}
		/**
		 * Called from the activity's onResume with the path the file picker returned; the activity
		 * is passed in the arguments along with the path.
		 */
		private void restore(String filePath) {
			Log.d(TAG, "loading backup "+filePath);
			final Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("filename", filePath);
			arguments.put("context", getActivity());
			int result = controller.handleMessage(SettingsViewEvent.RESTORE, arguments);
			// Result codes: 0 shows success, 3 shows the file-exists message for the path, and any
			// other value opens the restore error dialog and also shows an error toast.
			if (result == 0) {
				Toast.makeText(getActivity(), getString(R.string.settings_restore_ok),Toast.LENGTH_LONG).show();
			} else if(result == 3){
				Toast.makeText(getActivity(), getString(R.string.settings_file_exists,filePath),Toast.LENGTH_LONG).show();
			}else{
				getActivity().showDialog(DIALOG_RESTORE_ERROR);	
				Toast.makeText(getActivity(),R.string.settings_restore_error, Toast.LENGTH_LONG).show();
			}	
		}
		private void log(String string) {
			Log.d(TAG, string);
		}

		/**
		 * Closes the download progress dialog, then may open one warning dialog about which backup
		 * was fetched.
		 */
		private void onDownloadSuccess(final boolean isWarningNotLatestBackupFetched, final boolean isWarningTryWithoutDate){
			Log.d(TAG,"onDownloadSuccess");
			try{
				Toast.makeText(getActivity(), R.string.settings_backuprestore_cloudbackup_download_succeeded, Toast.LENGTH_LONG).show();
				getActivity().dismissDialog(DIALOG_DOWNLOADPROGRESS);
				showRestoreBackupWarnings(isWarningNotLatestBackupFetched, isWarningTryWithoutDate);
			}catch(Exception e){
				Log.e(TAG,"Error onDownloadSuccess",e);
			}
		}
		/**
		 * Handles a failed download the same way as success except for the toast: closes the
		 * progress dialog and shows any warning the service flagged.
		 */
		private void onDownloadError(String err,final boolean isWarningNotLatestBackupFetched, final boolean isWarningTryWithoutDate){
			Log.d(TAG,"onDownloadError("+err+")");
			try{
				
				getActivity().dismissDialog(DIALOG_DOWNLOADPROGRESS);
				
				showRestoreBackupWarnings(isWarningNotLatestBackupFetched, isWarningTryWithoutDate);
				
			}catch(Exception e){
				Log.e(TAG,"Error onDownloadError",e);
			}
		}
		/**
		 * Closes the upload dialog first, then lets the cloud controller deal with the auth intent
		 * the service returned.
		 */
		private void onUploadAuthError(Intent authIntent){
			Log.d(TAG,"onUploadAuthError");
			try{
				getActivity().dismissDialog(DIALOG_BACKUPPROGRESS);
				cloudBackupController.handleUploadError(getActivity(),authIntent);
			}catch(Exception e){
				Log.e(TAG,"Error onUploadAuthError",e);
			}
		}
		/**
		 * Opens the FileDialog picker at the default backup folder; directories cannot be picked,
		 * and the result arrives under REQUEST_CHOOSE_FILE.
		 */
		private void proceedRestore() {
			Intent intent = new Intent(getActivity().getBaseContext(), FileDialog.class);
			intent.putExtra("START_PATH", SettingsBackupRestoreController.DEFAULT_BACKUP_DIR.getAbsolutePath());
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("SELECTION_MODE", 1);
			getActivity().startActivityForResult(intent, REQUEST_CHOOSE_FILE);
		}
		/**
		 * Mirrors onUploadAuthError for downloads, and also reports a caught exception through
		 * ErrorUtil.
		 */
		private void onDownloadAuthError(Intent authIntent){
			Log.d(TAG,"onDownloadAuthError");
			try{
				getActivity().dismissDialog(DIALOG_DOWNLOADPROGRESS);
				cloudBackupController.handleDownloadError(getActivity(),authIntent);
			}catch(Exception e){
				Log.e(TAG,"Error onDownloadAuthError",e);
				ErrorUtil.handleSilentException(e);
			}
		}
		private void onDownloadStarted(){
			Log.d(TAG,"onDownloadStarted");
			try{
				getActivity().showDialog(DIALOG_DOWNLOADPROGRESS);
			}catch(Exception e){
				Log.e(TAG,"Error onDownloadStarted",e);
			}
		}
		private void onUploadFailed(String err){
			Log.d(TAG,"onUploadFailed("+err+")");
			try{
				getActivity().dismissDialog(DIALOG_BACKUPPROGRESS);
			}catch(Exception e){
				Log.e(TAG,"Error onUploadFailed",e);
			}
		}
		private void onUploadSucceeded(){
			Log.d(TAG,"onUploadSucceeded");
			try{
				Toast.makeText(getActivity(),R.string.settings_backuprestore_cloudbackup_upload_succeeded, Toast.LENGTH_LONG).show();
				getActivity().dismissDialog(DIALOG_BACKUPPROGRESS);
			}catch(Exception e){
				Log.e(TAG,"Error onUploadSucceeded",e);
			}
		}
		/**
		 * Success toast for a local backup; backup() shows nothing when the controller returns 0,
		 * so this model event is the only success signal.
		 */
		private void onBackupChange() {
			Toast.makeText(getActivity(),getString(R.string.settings_backup_ok), Toast.LENGTH_LONG).show();

		}
		/**
		 * Runs on the handler's thread; events other than the two backup and export ones are
		 * ignored.
		 */
		private void updateView(int event, Object data) {
			switch (event) {
			case SettingsBackupRestoreModel.BACKEDUP_CHANGE:
				onBackupChange();
				break;
			case SettingsBackupRestoreModel.EXPORT_FINISHED:
				onExportCSVFinished();
				break;
			default:
				break;
			}
		}
		private void onExportCSVFinished() {
			log("onCSVExportFinished");
			getActivity().dismissDialog(SettingsBackupRestoreActivity.DIALOG_EXPORTPROGRESS);
			// The progress dialog is closed whatever the outcome; the model flag then decides
			// whether an error toast is added.
			if (!controller.getModel().isExportFinished()){
				Toast.makeText(getActivity(), getString(R.string.generic_error_tryagain), Toast.LENGTH_LONG).show();
			}

		}

		private void onBackupPressed(String filename){
			backup(filename);
		}
		/**
		 * Result codes: 4 means the file already exists, 3 means the file is empty, other nonzero
		 * values mean a general error, and 0 shows nothing here because success comes through
		 * BACKEDUP_CHANGE.
		 */
		private void backup(String filename) {
			Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("filename", filename);
			int result = controller.handleMessage(SettingsViewEvent.BACKUP, arguments);
			if (result == 4) {
				Toast.makeText(getActivity(),getString(R.string.settings_file_exists,filename), Toast.LENGTH_LONG).show();
			} else if (result == 3){
				Toast.makeText(getActivity(),getString(R.string.settings_file_empty),Toast.LENGTH_LONG).show();
			} else if (result != 0) {
				Toast.makeText(getActivity(), R.string.settings_backup_error, Toast.LENGTH_LONG).show();
			}

		}
		/**
		 * The warning dialog appears until the user confirms it once; its button clears the flag
		 * and then calls proceedRestore on this fragment.
		 */
		private void onRestorePressed(){
			if (SharedPrefsUtils.isShowRestoreWarning(getActivity())){
				getActivity().showDialog(SettingsBackupRestoreActivity.DIALOG_RESTORE_WARN);
			}else{
				proceedRestore();
			}

		}
		/**
		 * At most one warning dialog opens; if both flags are true only the not-latest-backup
		 * dialog is shown.
		 */
		private void showRestoreBackupWarnings(boolean isWarningNotLatestBackupFetched, boolean isWarningTryWithoutDate) {
			if (isWarningNotLatestBackupFetched){
				getActivity().showDialog(SettingsBackupRestoreActivity.DIALOG_BACKUP_DOWNLOAD_NOT_LATEST_BACKUP);
			}else if (isWarningTryWithoutDate){
				getActivity().showDialog(SettingsBackupRestoreActivity.DIALOG_BACKUP_DOWNLOAD_TRY_WITHOUT_DATE);
			}
		}
		// Runs the task only while the handler is still set and logs any failure
		private abstract class RunnableSafe implements Runnable {
			@Override
			public void run() {
				try {
					Handler localHandler = handler;
					if (null != localHandler) {
						runSafe();
					}
				} catch (Exception e) {
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}

			/**
			 * Body of the task; it runs only when run() finds the handler set, and any exception
			 * it throws is logged.
			 */
			public abstract void runSafe();
		}
	}

	/**
	 * Builds the intent that opens this screen; caller is an activity class name inside this app
	 * and extraCallerArguments are given back to it when the user presses Back.
	 */
	public static Intent newInstance(Context context,String caller, Bundle extraCallerArguments){
		Intent i = new Intent(context,SettingsBackupRestoreActivity.class);
		i.putExtra(EXTRA_CALLER, caller);
		i.putExtra(EXTRA_CALLER_ARGS, extraCallerArguments);
		return i;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate()");
		callerActivity = getIntent().getStringExtra(EXTRA_CALLER);
		// replace rather than add leaves a single fragment under the tag the activity later looks
		// up.
		getFragmentManager().beginTransaction().replace(android.R.id.content, SettingsBackupFragment.newInstance(),"SettingsBackupFragment").commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	/**
	 * Only stores the result; handling is left to onResume, which the framework runs after
	 * onActivityResult when the activity returns to the front.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"onActivityResult(), requestCode = " + requestCode+", resultCode = " + resultCode+", data = " + data);
		activityResultData = new ActivityResultData(requestCode,resultCode,data);
		

	}
	/**
	 * When a caller was given, Back starts that activity with its saved arguments and finishes
	 * this one instead of popping the back stack.
	 */
	@Override
	public void onBackPressed() {
		if (null != callerActivity){
			Intent backupIntent = new Intent();
			// The class name is resolved in this app's own package, so only a caller inside this
			// app can be targeted.
			backupIntent.setClassName(getApplicationContext().getPackageName(), callerActivity);
			Bundle extras = getIntent().getExtras();
			if (null != extras){
				Bundle callerArgs = extras.getBundle(EXTRA_CALLER_ARGS);
				if (null != callerArgs){
					backupIntent.putExtras(callerArgs);
				}
			}
			startActivity(backupIntent);
			finish();
		}else{
		
			super.onBackPressed();
		}
	}
	/**
	 * Builds each managed dialog the first time its id is shown; the activity keeps and reuses it,
	 * so showDialog and dismissDialog with the same id work on one instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id){
		case DIALOG_RESTORE_WARN:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
			.setCancelable(true)
			.setMessage(R.string.settings_restore_warning)
			.setTitle(R.string.settings_restore_warning_title)
			.setNeutralButton(R.string.settings_restore_warning_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming turns the warning off for later restores, then starts the file
					// picker through the fragment found by its tag.
					SharedPrefsUtils.setShowRestoreWarning(SettingsBackupRestoreActivity.this, false);
					SettingsBackupFragment backupFragment = (SettingsBackupFragment)getFragmentManager().findFragmentByTag("SettingsBackupFragment");
					if (null != backupFragment){
						backupFragment.proceedRestore();
					}
				}
			})
			.create();
			break;
		case DIALOG_RESTORE_ERROR:
			builder = new AlertDialog.Builder(this);
			dialog = builder
			.setCancelable(true)
			.setMessage(R.string.settings_restore_warning_body)
			.setTitle(R.string.settings_restore_warning_title)
			.setNeutralButton(R.string.settings_restore_warning_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
				}
			})
			.create();
			break;
		case DIALOG_BACKUP_DOWNLOAD_TRY_WITHOUT_DATE:
		// Both warning ids share one dialog layout; only the message differs, with the not-latest
		// text as the default and the without-date text for its own id.
		case DIALOG_BACKUP_DOWNLOAD_NOT_LATEST_BACKUP:
			builder = new AlertDialog.Builder(this);
			int msgId = R.string.settings_backuprestore_cloudbackup_warning_notlatestbackup;
			if (DIALOG_BACKUP_DOWNLOAD_TRY_WITHOUT_DATE==id){
				msgId=R.string.settings_backuprestore_cloudbackup_warning_trywithoutdate;
			}
			dialog = builder
			.setCancelable(false)
			.setMessage(msgId)
			.setCancelable(true)
			.setTitle(R.string.settings_backuprestore_cloudbackup_warning_dialogtitle)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(R.string.general_ok,null)
			.create();
			break;
		// The three progress dialogs share one layout with different text and cannot be cancelled,
		// so only dismissDialog from the fragment's callbacks closes them.
		case DIALOG_BACKUPPROGRESS:
			LayoutInflater inflater =  LayoutInflater.from(this);
			View progressPanel = inflater.inflate(R.layout.settings_cloudbackup_progress_dialog, null);
			TextView message = (TextView)progressPanel.findViewById(android.R.id.text1);
			message.setText(R.string.settings_backuprestore_cloudbackup_progressdialog_upload_message);
			builder = new AlertDialog.Builder(this);
			dialog = builder
			.setCancelable(false)
			.setView(progressPanel)
			.create();
			break;
		case DIALOG_DOWNLOADPROGRESS:
			inflater =  LayoutInflater.from(this);
			progressPanel = inflater.inflate(R.layout.settings_cloudbackup_progress_dialog, null);
			message = (TextView)progressPanel.findViewById(android.R.id.text1);
			message.setText(R.string.settings_backuprestore_cloudbackup_progressdialog_sync_message);
			builder = new AlertDialog.Builder(this);
			dialog = builder
			.setCancelable(false)
			.setView(progressPanel)
			.create();
			break;
		case DIALOG_EXPORTPROGRESS:
			inflater =  LayoutInflater.from(this);
			progressPanel = inflater.inflate(R.layout.settings_cloudbackup_progress_dialog, null);
			message = (TextView)progressPanel.findViewById(android.R.id.text1);
			message.setText(R.string.settings_backuprestore_cloudbackup_progressdialog_exportcsv);
			builder = new AlertDialog.Builder(this);
			dialog = builder
			.setCancelable(false)
			.setView(progressPanel)
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;


	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		try{
			// Handled once: the stored result is cleared after processing, so a later resume does
			// not repeat a restore or resend it to the cloud controller.
			if (null != activityResultData){
				switch (activityResultData.requestCode) {
				case REQUEST_CHOOSE_FILE:
					// Only a RESULT_OK pick is restored; the picker returns the chosen path in the
					// "RESULT_PATH" extra.
					if (RESULT_OK == activityResultData.resultCode) {
						final String filePath = activityResultData.data.getStringExtra("RESULT_PATH");
						SettingsBackupFragment backupFragment = (SettingsBackupFragment)getFragmentManager().findFragmentByTag("SettingsBackupFragment");
						if (null != backupFragment){
							backupFragment.restore(filePath);
						}
					}
					break;
				// Every other request code, such as the 100 used for account selection, goes to
				// the fragment's cloud controller.
				default:
					SettingsBackupFragment backupFragment = (SettingsBackupFragment)getFragmentManager().findFragmentByTag("SettingsBackupFragment");
					if (null != backupFragment){
						backupFragment.cloudBackupController.onActivityResult(this, activityResultData);
					}
					break;
				}
				activityResultData = null;
			}
		}catch (Exception e) {
			Log.e(TAG, "Error onResume", e);
		}

	}

}
