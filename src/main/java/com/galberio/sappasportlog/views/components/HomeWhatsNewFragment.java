/*
 * Dialog fragment that shows the raw whatsnew resource as HTML in a WebView, with a title and one
 * neutral button taken from its arguments. Both factories set the arguments; onCreateDialog reads
 * the title and button keys, reads the resource into a string, loads it into the WebView and wraps
 * that in an AlertDialog.
 */
package com.galberio.sappasportlog.views.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.webkit.WebView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.io.InputStream;

public class HomeWhatsNewFragment extends DialogFragment {
	private static final String TAG = HomeWhatsNewFragment.class
			.getSimpleName();

	/*
	 * adds a placeholder entry to the saved state
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString("sfgfdfgd33fg334343cwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	public static HomeWhatsNewFragment newInstance(final String title,
			final String button) {
		final HomeWhatsNewFragment dialog = new HomeWhatsNewFragment();

		final Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("button", button);
		dialog.setArguments(args);
		return dialog;
	}

	public static HomeWhatsNewFragment newInstance(final Bundle args) {
		final HomeWhatsNewFragment dialog = new HomeWhatsNewFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// getArguments must be non-null, so instances come from a factory; a Bundle passed to the
		// second factory needs both keys.
		final String btn = getArguments().getString("button");
		final String title = getArguments().getString("title");
		final String htmlContent;
		String temp = "";
		try {
			final InputStream ins = getResources().openRawResource(
					R.raw.whatsnew);
			final int size = ins.available();
			final byte[] buffer = new byte[size];
			ins.read(buffer);
			ins.close();
			// Bytes are decoded with the platform default charset; on any read failure the content
			// stays the empty string.
			temp = new String(buffer);
		} catch (final Exception e) {
			Log.e(TAG, "Web view ", e);
			ErrorUtil.handleSilentException(e);
		}
		htmlContent = temp;
		final String mime = "text/html";
		final String encoding = "utf-8";
		WebView wv = null;
		try {
			wv = new WebView(getActivity());
			// A null base URL and the utf-8 label hand the string straight to the WebView; if
			// WebView construction throws, wv stays null and the dialog gets no content view.
			wv.loadDataWithBaseURL(null, htmlContent, mime, encoding, null);
		} catch (final Exception e) {
			Log.e(TAG, "Error onCreateDialog", e);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title).setCancelable(true).setView(wv);

		builder.setNeutralButton(btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// nothing to do
			}
		});
		return builder.create();
	}
}
