package com.galberio.sappasportlog.utils;

import android.content.Intent;

/**
 * An activity result kept from onActivityResult until the screen can handle it, e.g. in onResume.
 */
public class ActivityResultData {

	public final int requestCode;
	public final int resultCode;
	/**
	 * May be null, since onActivityResult can be called without data.
	 */
	public final Intent data;

	public ActivityResultData(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
