/*
 * Shows a dialog with an optional message line and one text field prefilled with a value, then
 * hands the entered text to another fragment. newInstance stores every input in the arguments
 * bundle, and onCreateDialog reads them back to build an AlertDialog with a single OK button.
 * Tapping OK and pressing the keyboard's Done action both run process. process hides the keyboard,
 * looks up the receiving fragment by id, passes it the arguments and the text, then dismisses the
 * dialog. Cancelling or dismissing the dialog also hides the keyboard, and the showKeyboard flag
 * controls both the initial focus and the soft input mode.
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

public class TextDialog extends DialogFragment {
	private static final String TAG = TextDialog.class.getSimpleName();

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MESSAGE = "msg";
	private static final String EXTRA_BUNDLE = "bundle";
	private static final String EXTRA_VALUE = "value";
	private static final String EXTRA_FRAGMENT_ID = "fragmentId";
	private static final String EXTRA_TAG = "tag";
	private static final String EXTRA_SHOWKEYBOARD = "showKeyboard";

	/**
	 * The target fragment must implement this to receive the result. args is the whole arguments
	 * bundle, tag and data are the values given to newInstance, and def is the field's text at
	 * submit time.
	 */
	public interface ITextDialogListener {
		void onTextDialogHandler(Bundle args, String tag, Bundle data, String def);
	}

	public TextDialog() {
	}

	/**
	 * Values travel in the arguments bundle rather than fields, so they are restored when the
	 * fragment is recreated. fragmentId is later resolved with findFragmentById in the manager
	 * this dialog is shown from.
	 */
	public static Fragment newInstance(String title, String msg, String value, String tag, Bundle data, int fragmentId, boolean showKeyboard) {
		TextDialog f = new TextDialog();
		Bundle args = new Bundle();
		args.putBundle(EXTRA_BUNDLE, data);
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, msg);
		args.putString(EXTRA_VALUE, value);
		args.putString(EXTRA_TAG, tag);
		args.putInt(EXTRA_FRAGMENT_ID, fragmentId);
		args.putBoolean(EXTRA_SHOWKEYBOARD, showKeyboard);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("s33443r443f5666gfdfgd33fg334343cwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Cached arguments, assigned in onCreateDialog and read by process.
	 */
	private Bundle args;
	private EditText editText;

	/**
	 * Kept so removeSoftKeyboard can take its window token.
	 */
	private View view;

	@Override
	public void onResume() {
		super.onResume();
		// editText is assigned in onCreateDialog, which runs before onResume.
		if (getArguments().getBoolean(EXTRA_SHOWKEYBOARD)) {
			editText.requestFocus();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null parent is used because the AlertDialog hosts the view through setView.
		this.view = getActivity().getLayoutInflater().inflate(R.layout.general_textdialog, null);

		TextView msgText = (TextView) this.view.findViewById(android.R.id.text1);
		this.editText = (EditText) this.view.findViewById(android.R.id.text2);

		String title = this.getArguments().getString(EXTRA_TITLE);
		String value = this.getArguments().getString(EXTRA_MESSAGE);

		// A null message removes the text view from the layout, so no empty gap is shown.
		if (value == null) {
			msgText.setVisibility(View.GONE);
		} else {
			msgText.setText(value);
		}

		// value is reused for the field's initial text.
		value = this.getArguments().getString(EXTRA_VALUE);

		this.editText.setText(value);

		// Final so the anonymous listeners below can capture it.
		final int fragmentID = this.getArguments().getInt(EXTRA_FRAGMENT_ID);

		this.args = this.getArguments();

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
				boolean result = false;
				// Only Done submits. Returning false for other actions leaves them to the default
				// editor handling.
				if (action == EditorInfo.IME_ACTION_DONE) {
					process(TextDialog.this.editText, fragmentID);
					result = true;
				}
				return result;
			}
		});

		// Because the dialog is cancelable, back or an outside tap closes it without calling
		// process, so the listener gets no result.
		AlertDialog result = new AlertDialog.Builder(getActivity()).setTitle(title).setCancelable(true).setView(this.view).setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				process(TextDialog.this.editText, fragmentID);
			}
		}).create();
		if (this.getArguments().getBoolean(EXTRA_SHOWKEYBOARD)) {
			// Asks the window to show the keyboard as soon as the dialog opens.
			result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		this.editText = null;

		super.onDestroy();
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
	 * Any exception, such as a missing activity or view, is logged and ignored so closing still
	 * completes.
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

	/**
	 * Hides the keyboard first, then notifies the listener. dismiss then triggers onDismiss, which
	 * hides the keyboard again.
	 */
	private void process(EditText editText, int fragmentID) {
		removeSoftKeyboard();

		try {
			// A fragment that does not implement the interface throws ClassCastException, which is
			// logged. A missing fragment is skipped silently.
			ITextDialogListener f = (ITextDialogListener) getFragmentManager().findFragmentById(fragmentID);
			if (f != null) {
				f.onTextDialogHandler(this.args, this.args.getString(EXTRA_TAG), this.args.getBundle(EXTRA_BUNDLE), editText.getText().toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error process", e);
		}

		// In its own try block so the dialog closes even when the callback threw.
		try {
			getDialog().dismiss();
		} catch (Exception e) {
			Log.e(TAG, "Error process", e);
		}
	}
}
