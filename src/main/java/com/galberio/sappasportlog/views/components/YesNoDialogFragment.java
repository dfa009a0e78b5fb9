package com.galberio.sappasportlog.views.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Yes/No question. The answer goes to the fragment whose id is in "fragmentID", which has to
 * implement IYesNoDialogListener; it gets the whole argument bundle back.
 */
public class YesNoDialogFragment extends DialogFragment {

	/**
	 * The bundle needs "title", "body" and "fragmentID"; any other entries are handed back to the
	 * listener untouched.
	 */
	public static YesNoDialogFragment newInstance(final Bundle args) {
		final YesNoDialogFragment dialog = new YesNoDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final String title = args.getString("title");
		final String body = args.getString("body");
		final int fragmentID = args.getInt("fragmentID");

		return new AlertDialog.Builder(getActivity())
				.setTitle(title).setCancelable(true)
				.setMessage(body)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						IYesNoDialogListener listener = (IYesNoDialogListener) getFragmentManager()
								.findFragmentById(fragmentID);
						if (listener != null) {
							listener.onYesNoDialogResponseYes(dialog, which, args);
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						IYesNoDialogListener listener = (IYesNoDialogListener) getFragmentManager()
								.findFragmentById(fragmentID);
						if (listener != null) {
							listener.onYesNoDialogResponseNo(dialog, which, args);
						}
					}
				}).create();
	}
}
