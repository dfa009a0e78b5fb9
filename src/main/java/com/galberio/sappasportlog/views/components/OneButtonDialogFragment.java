/*
 * Dialog fragment showing a title, a message and one neutral button, built from an argument
 * Bundle. The six-argument factory stores the strings, a flag choosing HTML or plain message and
 * an id, and links a target fragment; a click then calls the target's onOneButtonDialogPress with
 * the same Bundle, so the stored fragmentID reaches the callback.
 */
package com.galberio.sappasportlog.views.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;

public class OneButtonDialogFragment extends DialogFragment {

	public interface IOneButtonDialogListener {
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle args);
	}

	/*
	 * adds a placeholder entry to the saved state
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString("sfgfdfgd33fg334343cwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	public static OneButtonDialogFragment newInstance(final String title,
			final String body, final String button, final String fragmentID,
			final Fragment target) {
		// Delegates with isMessageSpanned false, so the body is shown as plain text.
		return newInstance(title, body, button, fragmentID, target, false);
	}

	public static OneButtonDialogFragment newInstance(final String title,
			final String body, final String button, final String fragmentID,
			final Fragment target, final boolean isMessageSpanned) {
		final OneButtonDialogFragment dialog = new OneButtonDialogFragment();

		final Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("body", body);
		args.putString("button", button);
		args.putBoolean("isMessageSpanned", isMessageSpanned);
		args.putString("fragmentID", fragmentID);
		dialog.setArguments(args);
		// The target is kept with request code 0; it must implement IOneButtonDialogListener or
		// the click fails with a ClassCastException.
		dialog.setTargetFragment(target, 0);
		return dialog;
	}

	/**
	 * No target is set here, so the button only closes the dialog; the Bundle should carry the
	 * title, body and button keys.
	 */
	public static OneButtonDialogFragment newInstance(final Bundle args) {
		final OneButtonDialogFragment dialog = new OneButtonDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String title = getArguments().getString("title");
		final String body = getArguments().getString("body");
		final String btn = getArguments().getString("button");
		final boolean isMessageSpanned = getArguments().getBoolean(
				"isMessageSpanned");
		// This same Bundle object is captured by the listener and handed back on click.
		final Bundle args = getArguments();
		final Fragment targetFragment = getTargetFragment();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title).setCancelable(true)
				.setMessage(isMessageSpanned ? Html.fromHtml(body) : body);

		if (targetFragment != null) {
			builder.setNeutralButton(btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					if (targetFragment != null) {
						((IOneButtonDialogListener) targetFragment)
								.onOneButtonDialogPress(dialog, args);
					}
				}
			});
		} else {
			builder.setNeutralButton(btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					// nothing to do
				}
			});
		}
		return builder.create();
	}
}
