/*
 * Shows a dialog with separate hours, minutes and seconds fields and hands the typed values, as
 * raw strings, to another fragment. newInstance stores the initial values, the target fragment id,
 * a tag and an extra bundle in the arguments. onCreateDialog fills the fields, defaulting each
 * missing value to "0", and always asks for the keyboard. The OK button, or Done on the seconds
 * field, runs process. process looks up the fragment by id, passes it the three strings, then
 * dismisses the dialog. onResume focuses the hours field, and onDestroy drops the view and
 * argument references.
 */
package com.galberio.sappasportlog.views.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galberio.sappasportlog.R;

public class TimerManualInputDialog extends DialogFragment implements TextView.OnEditorActionListener {
	private static final String TAG = TimerManualInputDialog.class.getSimpleName();

	private static final String EXTRA_FRAGMENTID = "EXTRA_FRAGMENTID";
	private static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";
	private static final String EXTRA_HOURS = "EXTRA_HOURS";
	private static final String EXTRA_MINUTES = "EXTRA_MINUTES";
	private static final String EXTRA_SECONDS = "EXTRA_SECONDS";
	private static final String EXTRA_DIALOGTAG = "EXTRA_DIALOGTAG";

	public interface ITimeManualDialogListener {
		/**
		 * The strings arrive exactly as typed, with no parsing, so they may be empty or
		 * non-numeric.
		 */
		void onTimerValueEntered(String dialogTag, Bundle data, String hours, String minutes, String seconds);
	}

	public TimerManualInputDialog() {
	}

	public static DialogFragment newInstance(String hours, String minutes, String seconds, int fragmentId, Bundle data, String dialogTag) {
		TimerManualInputDialog f = new TimerManualInputDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_HOURS, hours);
		args.putString(EXTRA_MINUTES, minutes);
		args.putString(EXTRA_SECONDS, seconds);
		args.putInt(EXTRA_FRAGMENTID, fragmentId);
		args.putString(EXTRA_DIALOGTAG, dialogTag);
		args.putBundle(EXTRA_BUNDLE, data);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("s33443r443f5666gfdfgd33fg334343cwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Assigned in onCreateDialog. onResume and process depend on them being set.
	 */
	private EditText hoursEditText, minutesEditText, secondsEditText;
	private Bundle args;
	/**
	 * Read from the arguments in onCreateDialog and used by process to find the listener.
	 */
	private int fragmentID;

	private View view;

	@Override
	public void onDestroy() {
		this.hoursEditText = null;
		this.minutesEditText = null;
		this.secondsEditText = null;
		// Clears the view and argument references when the fragment is destroyed.
		this.args = null;
		this.view = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs after onCreateDialog has assigned the field, and puts the cursor in hours
		// first.
		this.hoursEditText.requestFocus();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.view = LayoutInflater.from(getActivity()).inflate(R.layout.training_timerdialog, null);

		this.hoursEditText = (EditText) this.view.findViewById(R.id.training_timerdialog_hours);
		this.minutesEditText = (EditText) this.view.findViewById(R.id.training_timerdialog_minutes);
		this.secondsEditText = (EditText) this.view.findViewById(R.id.training_timerdialog_seconds);

		// A null argument becomes "0". For example, newInstance(null, "5", null, ...) shows 0, 5
		// and 0.
		String initHours = (this.getArguments().getString(EXTRA_HOURS) == null) ? "0" : this.getArguments().getString(EXTRA_HOURS);
		String initMinutes = (this.getArguments().getString(EXTRA_MINUTES) == null) ? "0" : this.getArguments().getString(EXTRA_MINUTES);
		String initSeconds = (this.getArguments().getString(EXTRA_SECONDS) == null) ? "0" : this.getArguments().getString(EXTRA_SECONDS);

		this.fragmentID = this.getArguments().getInt(EXTRA_FRAGMENTID);

		this.hoursEditText.setText(initHours);
		this.minutesEditText.setText(initMinutes);
		this.secondsEditText.setText(initSeconds);

		this.args = this.getArguments();

		// Only the seconds field submits on Done. Done in hours or minutes does nothing special.
		this.secondsEditText.setOnEditorActionListener(this);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.training_timerdialog_entertime).setView(this.view).setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				process();
			}
		}).create();
		// Unlike TextDialog, the keyboard is requested unconditionally.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		removeSoftKeyboard();
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		removeSoftKeyboard();
		super.onCancel(dialog);
	}

	/**
	 * Failures while hiding the keyboard are swallowed without logging.
	 */
	private void removeSoftKeyboard() {
		Log.d(TAG, "doCancel()");
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * The class itself is the editor listener for the seconds field. Returning true consumes the
	 * Done action.
	 */
	public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
		boolean result = false;
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			process();
			result = true;
		}
		return result;
	}

	/**
	 * Does not hide the keyboard itself. dismiss triggers onDismiss, which does.
	 */
	private void process() {
		try {
			// A ClassCastException, when the fragment lacks the interface, is caught and logged. A
			// null fragment is skipped silently.
			ITimeManualDialogListener f = (ITimeManualDialogListener) getFragmentManager().findFragmentById(this.fragmentID);
			if (f != null) {
				f.onTimerValueEntered(this.args.getString(EXTRA_DIALOGTAG), this.args.getBundle(EXTRA_BUNDLE), this.hoursEditText.getText().toString(), this.minutesEditText.getText().toString(), this.secondsEditText.getText().toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error process", e);
		}
		// Outside the try block, so the dialog closes even if the lookup or the callback threw.
		dismiss();
	}
}
