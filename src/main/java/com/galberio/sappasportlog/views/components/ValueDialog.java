/*
 * Shows a dialog with an optional message and one editable value, optionally with a custom input
 * type, and returns the text to another fragment. The newInstance overloads chain down to the
 * seven-argument one, filling in null data, a null tag and -1 for the input type. onCreateDialog
 * rebuilds everything from the arguments and always asks for the keyboard. The OK button, or the
 * keyboard's Done action, runs process. process hides the keyboard, finds the fragment by id and
 * passes it the tag, the extra bundle and the text, then dismisses. Cancel and dismiss hide the
 * keyboard, and onResume always focuses the field.
 */
package com.galberio.sappasportlog.views.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galberio.sappasportlog.R;

public class ValueDialog extends DialogFragment {
	private static final String TAG = ValueDialog.class.getSimpleName();

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MESSAGE = "msg";
	private static final String EXTRA_BUNDLE = "bundle";
	private static final String EXTRA_VALUE = "value";
	private static final String EXTRA_FRAGMENT_ID = "fragmentId";
	private static final String EXTRA_DIALOGTAG = "EXTRA_DIALOGTAG";
	private static final String EXTRA_INPUTTYPE = "inputType";

    public static final int TEXT_INPUT_TYPE = 409601;

    private Bundle args;
	private EditText editText;

	private View view;

	public interface IValueDialogListener {
		/**
		 * Receives the tag and data given to newInstance, plus the field text at submit time, but
		 * not the whole arguments bundle.
		 */
		void onValueDialogHandler(String dialogTag, Bundle data, String def);
	}

	public ValueDialog() {
	}

	public static Fragment newInstance(String title, String msg, String value, int fragmentId) {
		return ValueDialog.newInstance(title, msg, value, fragmentId, null);
	}

	public static Fragment newInstance(String title, String msg, String value, int fragmentId, Bundle data) {
		return ValueDialog.newInstance(title, msg, value, fragmentId, data, null);
	}

	public static Fragment newInstance(String title, String msg, String value, int fragmentId, Bundle data, String dialogTag) {
        // -1 means no input type was given, and onCreateDialog then leaves the layout's own input
        // type in place.
        return ValueDialog.newInstance(title, msg, value, fragmentId, data, dialogTag, -1);
    }

    public static Fragment newInstance(String title, String msg, String value, int fragmentId, Bundle data, String dialogTag, int inputType) {
		ValueDialog f = new ValueDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, msg);
		args.putString(EXTRA_VALUE, value);
		args.putInt(EXTRA_FRAGMENT_ID, fragmentId);
        args.putInt(EXTRA_INPUTTYPE, inputType);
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

	@Override
	public void onDestroy() {
		this.editText = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreateDialog has already assigned editText by the time this runs.
		editText.requestFocus();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.view = getActivity().getLayoutInflater().inflate(R.layout.general_valuedialog, null);

		TextView msgText = (TextView) this.view.findViewById(android.R.id.text1);
		this.editText = (EditText) this.view.findViewById(android.R.id.text2);

		String title = this.getArguments().getString(EXTRA_TITLE);
		String value = this.getArguments().getString(EXTRA_MESSAGE);

		// A null message hides the message view entirely.
		if (value == null) {
			msgText.setVisibility(View.GONE);
		} else {
			msgText.setText(value);
		}

		value = this.getArguments().getString(EXTRA_VALUE);

		this.editText.setText(value);

        // The default of -1 also covers argument bundles that lack the key. Any other value
        // replaces the field's input type.
        int inputType = this.getArguments().getInt(EXTRA_INPUTTYPE, -1);
        if (inputType != -1) {
            this.editText.setInputType(inputType);
        }

		// Final so both anonymous listeners can capture it.
		final int fragmentID = this.getArguments().getInt(EXTRA_FRAGMENT_ID);

		this.args = this.getArguments();

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
				boolean result = false;
				// Only Done submits. Other editor actions return false and keep their default
				// handling.
				if (action == EditorInfo.IME_ACTION_DONE) {
					process(ValueDialog.this.editText, fragmentID);
					result = true;
				}
				return result;
			}
		});

		// As a cancelable dialog, back or an outside tap closes it without calling process, so the
		// listener is not notified.
		AlertDialog result = new AlertDialog.Builder(getActivity()).setTitle(title).setCancelable(true).setView(this.view).setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				process(ValueDialog.this.editText, fragmentID);
			}
		}).create();
		// Requests the keyboard unconditionally when the dialog window opens.
		result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return result;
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
	 * Exceptions, such as a detached activity or a missing view, are logged and ignored so closing
	 * is never blocked.
	 */
	private void removeSoftKeyboard() {
		Log.d(TAG, "doCancel()");
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Error onClick", e);
		}
	}

	private void process(EditText editText, int fragmentID) {
		removeSoftKeyboard();

		try {
			// A fragment without the interface throws ClassCastException, which is caught and
			// logged. A null lookup is skipped.
			IValueDialogListener f = (IValueDialogListener) getFragmentManager().findFragmentById(fragmentID);
			if (f != null) {
				f.onValueDialogHandler(this.args.getString(EXTRA_DIALOGTAG), this.args.getBundle(EXTRA_BUNDLE), editText.getText().toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error process", e);
		}

		// Kept separate from the callback's try block so the dialog still closes when the listener
		// throws. Closing triggers onDismiss, which hides the keyboard once more.
		try {
			getDialog().dismiss();
		} catch (Exception e) {
			Log.e(TAG, "Error process", e);
		}
	}
}
