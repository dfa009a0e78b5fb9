/*
 * Callers build an intent with newInstance and start the service. onHandleIntent sends the action
 * to upload or sync; each of these builds a Drive client, locates the backup folder with
 * getFolderId and queries it through findLatest. Every outcome becomes one of the event codes
 * passed to notifyListeners, which posts to the main looper and calls the matching method on a
 * snapshot of the static listener list. The folder id is shared between runs through the
 * preferences, and the local file each action uses is deleted when that action ends.
 */
package com.galberio.sappasportlog.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galberio.sappasportlog.controllers.CloudBackupController;
import com.galberio.sappasportlog.controllers.SettingsBackupRestoreController;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a backup file to a folder on the user's Google Drive, or fetches the latest backup from
 * it and restores it. Intents are handled one at a time on the service's worker thread; the
 * registered listeners hear of it on the main thread.
 */
public class CloudBackupService extends IntentService {

	private static final String TAG = CloudBackupService.class.getSimpleName();

	/**
	 * newInstance and onHandleIntent share these keys. If only one side changes a key, the value
	 * reads as its default: null, or 0 for the action.
	 */
	private static final String EXTRA_ACCOUNT_NAME = "accountName";
	private static final String EXTRA_ACTION = "action";
	private static final String EXTRA_BACKUP_FILE_PATH = "backupFilePath";

	/** Download the latest backup and restore it. */
	private static final int ACTION_SYNC = 1;
	/** Upload the given backup file. */
	private static final int ACTION_UPLOAD = 2;

	/** The setting (a system property) that points the Drive client at another Drive, such as a local one. */
	private static final String DRIVE_URL_SETTING = "sappasportlog.drive.url";

	/**
	 * The folder is searched for by this title only among the children of the Drive root.
	 */
	private static final String FOLDER_TITLE = "SappaSportLog";
	/**
	 * The MIME type Drive uses to mark a folder.
	 */
	private static final String MIME_FOLDER = "application/vnd.google-apps.folder";
	private static final String MIME_BACKUP = "application/octet-stream";

	/**
	 * These codes only carry an outcome from the worker thread into the main-thread runnable,
	 * where each maps to exactly one listener method.
	 */
	private static final int EVENT_BACKUP_STARTED = 1;
	private static final int EVENT_UPLOAD_SUCCEEDED = 2;
	private static final int EVENT_UPLOAD_FAILED = 3;
	private static final int EVENT_UPLOAD_AUTH_ERROR = 4;
	private static final int EVENT_DOWNLOAD_STARTED = 5;
	private static final int EVENT_DOWNLOAD_SUCCESS = 6;
	private static final int EVENT_DOWNLOAD_ERROR = 7;
	private static final int EVENT_DOWNLOAD_AUTH_ERROR = 8;

	/**
	 * The list is static, so listeners can register before any service instance exists. It holds
	 * strong references until unregister is called. Every access locks on the list itself, because
	 * the methods that touch it may run on different threads.
	 */
	private static final List<CloudBackupServiceListener> listeners = new ArrayList<CloudBackupServiceListener>();

	public CloudBackupService() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	/**
	 * The intent to pass to startService. backupFilePath is the file to upload (action 2) and is
	 * deleted afterwards; it is null for action 1.
	 */
	public static Intent newInstance(Context context, String accountName, int action, String backupFilePath) {
		Intent intent = new Intent(context, CloudBackupService.class);
		intent.putExtra(EXTRA_ACCOUNT_NAME, accountName);
		intent.putExtra(EXTRA_ACTION, action);
		// For action 1 this extra is null and is never read.
		intent.putExtra(EXTRA_BACKUP_FILE_PATH, backupFilePath);
		return intent;
	}

	public static void register(CloudBackupServiceListener listener) {
		synchronized (listeners) {
			// contains uses equals, so registering the same listener twice keeps a single entry,
			// and one unregister removes it.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void unregister(CloudBackupServiceListener listener) {
		synchronized (listeners) {
			// Removing a listener that is not registered does nothing.
			listeners.remove(listener);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String accountName = intent.getStringExtra(EXTRA_ACCOUNT_NAME);
		// A missing action reads as 0, which matches neither case, so the intent is ignored.
		int action = intent.getIntExtra(EXTRA_ACTION, 0);
		Log.d(TAG, "onHandleIntent action = " + action + ", accountName = " + accountName);

		switch (action) {
		case ACTION_UPLOAD:
			upload(accountName, intent.getStringExtra(EXTRA_BACKUP_FILE_PATH));
			break;
		case ACTION_SYNC:
			sync(accountName);
			break;
		}
	}

	/**
	 * Stores the file under the current backup name, replacing a backup of that name.
	 */
	private void upload(String accountName, String backupFilePath) {
		// This is sent before any work, so listeners hear of the start even when building the
		// client fails.
		notifyListeners(EVENT_BACKUP_STARTED, null, null, false, false);
		java.io.File backupFile = new java.io.File(backupFilePath);
		try {
			Drive drive = getDrive(accountName);
			String folderId = getFolderId(drive);
			// The title comes from CloudBackupController and the filename-date setting. sync
			// derives the undated title the same way with false, so the two must keep agreeing.
			String title = CloudBackupController.getBackupFilename(this, SharedPrefsUtils.hasCloudBackupFilenameDate(this));
			FileContent content = new FileContent(MIME_BACKUP, backupFile);

			// This matches files of exactly this title in the folder. If several share it, only
			// the most recently modified one is overwritten.
			File existing = findLatest(drive, folderId, "title = " + quote(title));
			if (existing != null) {
				// This overwrites the matched file in place by its id, sending empty metadata with
				// the new content.
				drive.files().update(existing.getId(), new File(), content).execute();
			} else {
				// The folder must be named as the parent, or Drive would put the file in the root,
				// where findLatest never looks.
				File metadata = new File().setTitle(title).setMimeType(MIME_BACKUP)
						.setParents(Collections.singletonList(new ParentReference().setId(folderId)));
				drive.files().insert(metadata, content).execute();
			}
			Log.d(TAG, "upload done: " + title);
			notifyListeners(EVENT_UPLOAD_SUCCEEDED, null, null, false, false);
		} catch (UserRecoverableAuthIOException e) {
			Log.e(TAG, "Upload needs authorization", e);
			// The intent from the exception opens the consent screen. Nothing here retries, and
			// the file is deleted in finally, so the caller must start again with a new backup
			// file.
			notifyListeners(EVENT_UPLOAD_AUTH_ERROR, null, e.getIntent(), false, false);
		} catch (Exception e) {
			Log.e(TAG, "Error upload", e);
			// The message is the cause's toString when a cause exists, else the exception's own.
			notifyListeners(EVENT_UPLOAD_FAILED, String.valueOf(e.getCause() != null ? e.getCause() : e), null, false, false);
		} finally {
			// This runs on success and on every failure, so the file at the caller's path is gone
			// after each upload attempt.
			backupFile.delete();
		}
	}

	/**
	 * Fetches the newest backup of the kind the file name setting selects (dated or undated) and
	 * restores it through SettingsBackupRestoreController. Warnings: a newer backup of the other
	 * kind exists (not the latest fetched), or dated backups are wanted but only the undated one
	 * exists (try without date).
	 */
	private void sync(String accountName) {
		notifyListeners(EVENT_DOWNLOAD_STARTED, null, null, false, false);
		// These are declared before the try so that the generic catch can still report warnings
		// found before a failure.
		boolean isWarnNotLatestBackupFetched = false;
		boolean isWarnTryWithoutDate = false;
		java.io.File downloadFile = null;
		try {
			Drive drive = getDrive(accountName);
			String folderId = getFolderId(drive);
			boolean hasDate = SharedPrefsUtils.hasCloudBackupFilenameDate(this);
			// The title is quoted once and used in both the equality and the inequality test
			// below.
			String undatedTitle = quote(CloudBackupController.getBackupFilename(this, false));

			// This is the newest file of any title in the folder. It is only used to tell whether
			// the chosen backup is the newest one.
			File latest = findLatest(drive, folderId, null);
			// With dates on, "title !=" picks the newest file not named as the undated backup;
			// with dates off, "title =" picks the undated backup itself. For example, with dates
			// off and a dated backup newer than the undated one, the undated one is chosen and
			// latest is the dated one, so the not-latest warning is set.
			File backup = findLatest(drive, folderId, (hasDate ? "title != " : "title = ") + undatedTitle);
			if (backup == null) {
				// With dates on, a null backup means every file has the undated title. So if
				// latest exists, only the undated backup is present and the user is told to try
				// without date. An empty folder, or dates off, gives no warning.
				isWarnTryWithoutDate = hasDate && latest != null;
				notifyListeners(EVENT_DOWNLOAD_ERROR, "No backup found", null, false, isWarnTryWithoutDate);
				return;
			}
			// latest cannot be null here, because backup also matches the broader query used for
			// latest.
			isWarnNotLatestBackupFetched = !backup.getId().equals(latest.getId());

			// This makes a uniquely named file in the app's cache directory. The outer finally
			// deletes it even when the restore fails.
			downloadFile = java.io.File.createTempFile("cloud", ".backup", getCacheDir());
			OutputStream out = new FileOutputStream(downloadFile);
			try {
				// The inner finally closes the stream before the restore reads the file, and also
				// when the download throws.
				drive.files().get(backup.getId()).executeMediaAndDownloadTo(out);
			} finally {
				out.close();
			}

			// The backup's Drive modification time, in epoch milliseconds, is passed on as
			// newfiledate.
			int result = restore(downloadFile, backup.getModifiedDate().getValue());
			Log.d(TAG, "restore result = " + result);
			if (result == 0) {
				notifyListeners(EVENT_DOWNLOAD_SUCCESS, null, null, isWarnNotLatestBackupFetched, isWarnTryWithoutDate);
			} else {
				// Any non-zero code ends up in the message; for example, a result of 2 reads
				// "Restore failed: 2".
				notifyListeners(EVENT_DOWNLOAD_ERROR, "Restore failed: " + result, null, isWarnNotLatestBackupFetched, isWarnTryWithoutDate);
			}
		} catch (UserRecoverableAuthIOException e) {
			Log.e(TAG, "Download needs authorization", e);
			notifyListeners(EVENT_DOWNLOAD_AUTH_ERROR, null, e.getIntent(), false, false);
		} catch (Exception e) {
			Log.e(TAG, "Error sync", e);
			// Unlike the auth branch, this passes on the warnings already computed, so a failure
			// during the download keeps a not-latest flag set just before it.
			notifyListeners(EVENT_DOWNLOAD_ERROR, String.valueOf(e.getCause() != null ? e.getCause() : e), null, isWarnNotLatestBackupFetched, isWarnTryWithoutDate);
		} finally {
			// downloadFile is null when the failure came before the temp file was created.
			if (downloadFile != null) {
				downloadFile.delete();
			}
		}
	}

	/**
	 * Restore message 3 of SettingsBackupRestoreController; returns its result (0 = restored).
	 */
	private int restore(java.io.File file, long fileDate) {
		SettingsBackupRestoreController controller = new SettingsBackupRestoreController();
		try {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("filename", file.getAbsolutePath());
			args.put("context", getApplicationContext());
			args.put("forced", SharedPrefsUtils.isCloudBackupForcedRestore(this));
			args.put("newfiledate", fileDate);
			// The int this returns is passed back to sync unchanged.
			return controller.handleMessage(3, args);
		} finally {
			// Message 2 is sent in finally, after success and after an exception alike.
			controller.handleMessage(2);
		}
	}

	private Drive getDrive(String accountName) {
		// No token is fetched until a request executes. That is where
		// UserRecoverableAuthIOException appears, inside the callers' try blocks.
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));
		credential.setSelectedAccountName(accountName);
		return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
				.setRootUrl(System.getProperty(DRIVE_URL_SETTING, Drive.DEFAULT_ROOT_URL))
				.setApplicationName(getPackageName()).build();
	}

	/**
	 * The backup folder: the cached one while it exists, else the one found by its title, else a
	 * new one. Its id is cached in the preferences.
	 */
	private String getFolderId(Drive drive) throws IOException {
		String folderId = SharedPrefsUtils.getCloudBackupFolderId(this);
		if (folderId != null) {
			try {
				File.Labels labels = drive.files().get(folderId).execute().getLabels();
				// A folder whose labels are null counts as not trashed, and its cached id is
				// reused.
				if (labels == null || !Boolean.TRUE.equals(labels.getTrashed())) {
					return folderId;
				}
			} catch (GoogleJsonResponseException e) {
				// A 404 means the cached folder is gone, so the code falls through to the search.
				// Any other HTTP error, or any other IOException, goes to the caller's catch.
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
		}

		// Only untrashed children of the root are searched. If several folders share the title,
		// the first one returned is used.
		List<File> folders = drive.files().list().setQ("mimeType = " + quote(MIME_FOLDER) + " and title = " + quote(FOLDER_TITLE)
				+ " and 'root' in parents and trashed = false").execute().getItems();
		if (folders != null && !folders.isEmpty()) {
			folderId = folders.get(0).getId();
		} else {
			// With no parents given, Drive creates the folder in the root, which matches the
			// search above.
			folderId = drive.files().insert(new File().setTitle(FOLDER_TITLE).setMimeType(MIME_FOLDER)).execute().getId();
		}
		// The id is cached each time it is found or created, so a later call needs one get instead
		// of a search.
		SharedPrefsUtils.setCloudBackupFolderId(this, folderId);
		return folderId;
	}

	/**
	 * The most recently modified file in the folder that meets titleCondition (none when null).
	 */
	private File findLatest(Drive drive, String folderId, String titleCondition) throws IOException {
		// Parts are joined with "and". For example, titleCondition "title = 'x'" gives "'id' in
		// parents and trashed = false and title = 'x'", where id is the quoted folder id.
		String query = quote(folderId) + " in parents and trashed = false" + (titleCondition == null ? "" : " and " + titleCondition);
		// Sorting by modification date descending with a page size of one fetches only the newest
		// match.
		List<File> files = drive.files().list().setQ(query).setOrderBy("modifiedDate desc").setMaxResults(1).execute().getItems();
		// A null item list and an empty one both give null.
		return files == null || files.isEmpty() ? null : files.get(0);
	}

	/**
	 * A string literal of the Drive search syntax.
	 */
	private static String quote(String value) {
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added before a quote would be doubled too. For example, it's becomes 'it\'s'.
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	private void notifyListeners(final int event, final String message, final Intent intent,
			final boolean isWarnNotLatestBackupFetched, final boolean isWarnTryWithoutDate) {
		// Posts go to the main looper's queue, so events posted from this worker thread run in the
		// order they were posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<CloudBackupServiceListener> current;
				synchronized (listeners) {
					// The copy is taken under the lock, so a listener can unregister itself inside
					// its callback without disturbing the loop.
					current = new ArrayList<CloudBackupServiceListener>(listeners);
				}
				for (CloudBackupServiceListener listener : current) {
					switch (event) {
					case EVENT_BACKUP_STARTED:
						listener.onBackupStarted();
						break;
					case EVENT_UPLOAD_SUCCEEDED:
						listener.onUploadSucceeded();
						break;
					case EVENT_UPLOAD_FAILED:
						listener.onUploadFailed(message);
						break;
					case EVENT_UPLOAD_AUTH_ERROR:
						listener.onUploadAuthError(intent);
						break;
					case EVENT_DOWNLOAD_STARTED:
						listener.onDownloadStarted();
						break;
					case EVENT_DOWNLOAD_SUCCESS:
						listener.onDownloadSuccess(isWarnNotLatestBackupFetched, isWarnTryWithoutDate);
						break;
					case EVENT_DOWNLOAD_ERROR:
						listener.onDownloadError(message, isWarnNotLatestBackupFetched, isWarnTryWithoutDate);
						break;
					case EVENT_DOWNLOAD_AUTH_ERROR:
						listener.onDownloadAuthError(intent);
						break;
					}
				}
			}
		});
	}
}
