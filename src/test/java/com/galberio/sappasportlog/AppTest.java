package com.galberio.sappasportlog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** What the screen tests share: the controllers work on their own threads, the views on the main one. */
public class AppTest {

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited in vain", condition.call());
	}

	/** Lets the controllers' threads and the main looper settle. */
	public static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen was started", next != null);
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		settle();
		return controller;
	}

	/**
	 * The intent with which the given screen started the given one for a result, once it has; the
	 * screens it started before are passed over.
	 */
	public static Intent startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult next;
			while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
				if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) {
					found[0] = next.intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
