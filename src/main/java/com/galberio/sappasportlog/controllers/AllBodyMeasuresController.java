package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.AllBodyMeasuresViewEvent;
import com.galberio.sappasportlog.models.AllBodyMeasuresModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.List;
import java.util.Map;

/**
 * Controller for the list of body measure days; loads the days page by page, newest first, each
 * with up to three of its values.
 */
public class AllBodyMeasuresController extends AsyncController {

	private static final String TAG = AllBodyMeasuresController.class.getSimpleName();

	/** Number of days fetched per page */
	private static final int PAGE_SIZE = 20;

	private final AllBodyMeasuresModel model = new AllBodyMeasuresModel();

	/**
	 * Codes of AllBodyMeasuresViewEvent: 1 dispose, 2 startup, 3 load next page, 4 reload the
	 * days, 5 delete a day.
	 */
	@Override
	public synchronized int handleMessage(final int what, final Object data) {
		int result = 0;
		switch (what) {
		case AllBodyMeasuresViewEvent.DISPOSE:
			result = this.onDispose(data);
			break;
		case AllBodyMeasuresViewEvent.STARTUP:
			result = this.onStartup(data);
			break;
		case AllBodyMeasuresViewEvent.LOAD_NEXT_BODYMEASURE_DAYS:
			result = this.onLoadNextDays(data);
			break;
		case AllBodyMeasuresViewEvent.REFRESH_BODY_MEASURE_DAYS:
			result = this.onRefreshDays(data);
			break;
		case AllBodyMeasuresViewEvent.DELETE_DAY:
			result = this.onDeleteDay(data);
			break;
		default:
			break;
		}
		return result;
	}

	private int onStartup(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllBodyMeasuresController.this) {
					// The measures are set before the first page is loaded.
					AllBodyMeasuresController.this.model.setBodyMeasures(AllBodyMeasuresController.this.getHelper().getAllBodyMeasures());
					AllBodyMeasuresController.this.loadNextPage();
					// Startup counts as done only once the first page is in the model.
					AllBodyMeasuresController.this.model.setStartupDone(true);
				}
			}
		});
		return 0;
	}

	private int onLoadNextDays(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllBodyMeasuresController.this) {
					AllBodyMeasuresController.this.loadNextPage();
				}
			}
		});
		return 0;
	}

	/**
	 * Measures and days may have changed in the day screen, so both are loaded again from the
	 * first page.
	 */
	private int onRefreshDays(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllBodyMeasuresController.this) {
					AllBodyMeasuresController.this.model.setBodyMeasures(AllBodyMeasuresController.this.getHelper().getAllBodyMeasures());
					// The page is reset before loadNextPage, whose offset is the number of days in
					// the model.
					AllBodyMeasuresController.this.model.resetPage();
					AllBodyMeasuresController.this.loadNextPage();
				}
			}
		});
		return 0;
	}

	/**
	 * Data: "dayId" (int). Returns 1 when the day is not in the list; otherwise the delete is
	 * posted and reported through the model's DAY_DELETED event.
	 */
	@SuppressWarnings("unchecked")
	private int onDeleteDay(final Object data) {
		// data must be a Map with an Integer under "dayId". Anything else throws here, on the
		// caller's thread.
		final int dayId = (Integer) ((Map<String, Object>) data).get("dayId");
		BodyMeasuresDay found = null;
		// The lookup runs on the caller's thread under the controller lock; only the database
		// delete is posted.
		for (final BodyMeasuresDay day : this.model.getBodyMeasureDays()) {
			if (day.getId() == dayId) {
				found = day;
				break;
			}
		}
		if (found == null) {
			return 1;
		}
		final BodyMeasuresDay day = found;

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllBodyMeasuresController.this) {
					try {
						// The day leaves the list only when the database reports it deleted.
						// Exceptions are logged and the list is left as it was.
						final boolean deleted = AllBodyMeasuresController.this.getHelper().deleteBodyMeasuresDay(day);
						if (deleted) {
							AllBodyMeasuresController.this.model.deleteDay(day);
						}
					} catch (final Exception e) {
						Log.e(TAG, "Error onDeleteDay", e);
						ErrorUtil.handleSilentException(e);
					}
				}
			}
		});
		return 0;
	}

	/**
	 * The offset is the number of days already listed, so deleted rows do not make a page skip
	 * days. A short page is the last one; an empty page or a failed query cancels the fetching.
	 */
	private void loadNextPage() {
		Log.d(TAG, "loadNextPage()");
		// With 40 days listed, the offset is 40 and the query asks for rows 40 to 59.
		final int offset = this.model.getBodyMeasureDays().size();
		final List<BodyMeasuresDay> days = this.getHelper().getAllBodyMeasureDays(offset, PAGE_SIZE);
		List<BodyMeasureValue> values = null;
		// Values are queried only for a non-empty page. For an empty or null page, values stays
		// null.
		if (days != null && days.size() > 0) {
			values = this.getHelper().getBodyMeasureValuesForDays(days);
		}
		if (values == null) {
			this.model.setLastPage(true);
			this.model.setFetchingCanceled();
		} else {
			this.model.setCurrentPage(this.model.getCurrentPage() + 1);
			// A full page of 20 may have more after it; a page of 13 is the last.
			this.model.setLastPage(days.size() < PAGE_SIZE);
			this.model.setBodyMeasureDaysInfo(days, values);
		}
	}

	private int onDispose(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllBodyMeasuresController.this) {
					// Runs on the worker after any messages posted before it.
					AllBodyMeasuresController.this.dispose();
				}
			}
		});
		return 0;
	}

	@Override
	protected synchronized void dispose() {
		Log.d(TAG, "dispose()");
		super.dispose();
		this.model.dispose();
	}

	@Override
	public AllBodyMeasuresModel getModel() {
		return this.model;
	}

	public DatabaseHelper getHelper() {
		return DatabaseManager.getHelper();
	}
}
