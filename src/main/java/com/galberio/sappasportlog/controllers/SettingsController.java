/*
 * Holds a SettingsModel and handles one event, DISPOSE, which posts a Runnable that locks the
 * controller and disposes it; every other event returns 0 and does nothing.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.SettingsViewEvent;
import com.galberio.sappasportlog.models.SettingsModel;

public class SettingsController extends AsyncController {

	private static final String TAG = SettingsController.class.getSimpleName();

	private final SettingsModel model = new SettingsModel();

	@Override
	public synchronized int handleMessage(final int event, final Object data) {
		int result = 0;
		switch (event) {
		case SettingsViewEvent.DISPOSE:
			result = this.onDispose(data);
			break;
		default:
			break;
		}
		return result;
	}


	private int onDispose(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (SettingsController.this) {
					SettingsController.this.dispose();
				}
			}
		});
		return 0;
	}

	@Override
	public SettingsModel getModel() {
		return this.model;
	}

	@Override
	protected synchronized void dispose() {
		Log.d(SettingsController.TAG, "dispose()");
		super.dispose();
		this.model.dispose();
	}
}
