package com.galberio.sappasportlog.persistence;

import com.galberio.sappasportlog.apps.GymGymApp;

/**
 * Holds the one DatabaseHelper of the process. The helper is opened on first use; reset() closes
 * it, so that the database file can be copied or replaced, and the next getHelper() opens it again.
 */
public class DatabaseManager {

	private static DatabaseHelper helper;

	public static synchronized DatabaseHelper getHelper() {
		// Both methods lock the class, so two first calls cannot build two helpers.
		if (helper == null) {
			helper = new DatabaseHelper(GymGymApp.getContext());
		}
		return helper;
	}

	public static synchronized void reset() {
		if (helper != null) {
			helper.dispose();
			helper.close();
			// Cleared so the next getHelper builds a new helper rather than returning the closed
			// one.
			helper = null;
		}
	}
}
