/*
 * Callback pair for a two-choice dialog, each receiving the dialog, the clicked button id and an
 * argument Bundle.
 */
package com.galberio.sappasportlog.views.components;

import android.content.DialogInterface;
import android.os.Bundle;

public interface IYesNoDialogListener {

	public void onYesNoDialogResponseYes(DialogInterface dialog, int which,
			Bundle args);

	public void onYesNoDialogResponseNo(DialogInterface dialog, int which,
			Bundle args);
}
