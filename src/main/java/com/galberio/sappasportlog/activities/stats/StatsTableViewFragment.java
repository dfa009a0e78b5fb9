/*
 * Fragment that lists stats for an exercise's workouts or for a body measure's recorded values,
 * driven by a StatsTableViewController and its model. onCreate makes the controller, and
 * onCreateView inflates the list with a title header. onActivityCreated subscribes to the model
 * and sends STARTUP with the requested ids and the exercises-active preference. Model events go to
 * the fragment's Handler and then to updateView, which routes each event id to a handler that sets
 * the title or replaces the list adapter. The listener is removed in onStop, and onDestroy drops
 * pending posts, sends DESTROY and clears references. A row tap looks up the item by position in
 * the model and opens HistoryActivity or NewBodyMeasuresDayActivity.
 */
package com.galberio.sappasportlog.activities.stats;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.HistoryActivity;
import com.galberio.sappasportlog.activities.NewBodyMeasuresDayActivity;
import com.galberio.sappasportlog.controllers.StatsTableViewController;
import com.galberio.sappasportlog.models.StatsTableViewModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.views.components.ProgressList;
import com.galberio.sappasportlog.views.components.ProgressListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsTableViewFragment extends ProgressListFragment {
	
	public static final String TAG = StatsTableViewFragment.class.getSimpleName();
	private static final String EXTRA_EXERCISE_ID = "exerciseId";
	private static final String EXTRA_BODYMEASURE_ID = "bodyMeasureId";
	private ProgressList listView;
	private TextView titleText;
	private final Handler handler;
	private StatsTableViewController controller;
	
	{
		// new Handler() binds to the looper of the thread that constructs the fragment, so posted
		// updates run on that thread.
		handler = new Handler();
	}
	
	private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
		@Override
		public void onPropertyChange(final int event, final Object obj) {
    		// Model callbacks are reposted instead of touching views directly, and RunnableSafe
    		// turns any exception from updateView into a log entry.
    		handler.post(new RunnableSafe() {
				@Override
				public void runSafe() {
					updateView(event, obj);
				}
			});
		}
	};
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		controller = new StatsTableViewController();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putString("rgdfgdfbv", "dfffgfgfgfggf");
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.stats_fragment_tableview, container, false);
		
		listView = (ProgressList) result.findViewById(android.R.id.list);
		listView.setEmptyView(result.findViewById(R.id.list_empty));
		listView.setEmptyViewProgress(result.findViewById(R.id.list_empty_progress));
		listView.updateView();
		listView.setItemsCanFocus(false);

		
		View listHeader1 = inflater.inflate(R.layout.stats_fragment_tableview_header, null);
		// The title header is added as not selectable. Row clicks come from the adapters with
		// their own positions, not ListView positions that count this header.
		listView.addHeaderView(listHeader1, null, false);
		listView.setHeaderDividersEnabled(false);
		titleText = (TextView) listHeader1.findViewById(R.id.stats_tableview_title);
		
		return result;
	}
	
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.d(TAG, "onActivityCreated()");
		
		try {
			enableControls();
			// A null adapter is set before any data arrives.
			setListAdapter(null);
		} catch (Exception e) {
			Log.e(TAG, "Error onActivityCreated", e);
		}
		
		try {
			controller.getModel().addListener(modelUpdateListener);
			
			Map<String, Object> args = new HashMap<String, Object>();
			// Missing arguments leave the id keys out of the map. Present arguments may still put
			// null for an array that newInstance did not store, because getIntArray returns null
			// for an absent key.
			if (getArguments() != null) {
				args.put("bodyMeasureIds", getArguments().getIntArray(EXTRA_BODYMEASURE_ID));
				args.put("exerciseIds", getArguments().getIntArray(EXTRA_EXERCISE_ID));
			}
			args.put("isExercisesActive", SharedPrefsUtils.isStatsExercisesActive(getActivity()));
			// STARTUP is sent only after the listener is registered, so the model events it
			// triggers reach this fragment.
			controller.handleMessage(StatsTableViewController.STARTUP, args);
		} catch (Exception e) {
			Log.e(TAG, "Error init", e);
		}
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		controller.getModel().addListener(modelUpdateListener);
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		controller.getModel().removeListener(modelUpdateListener);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		try {
			// Passing null removes every pending post, so no updateView runs after the controller
			// and views are cleared below.
			handler.removeCallbacksAndMessages(null);
			
			if (controller != null) {
				controller.getModel().removeListener(modelUpdateListener);

				// The controller gets DESTROY before its reference is dropped, and onDestroy
				// checks for null in case onCreate never set it.
				controller.handleMessage(StatsTableViewController.DESTROY);
				controller = null;
			}

			listView = null;
			titleText = null;
		} catch (Exception e) {
			Log.e(TAG, "Error onDestroy", e);
		}
		super.onDestroy();
	}
	
	private void updateView(int event, Object obj) {
		Log.d(TAG, "updateView(" + event +")");
		switch (event) {
		case StatsTableViewModel.STARTUP_DONE_CHANGE:
			onStartupDoneChange();
			break;
		case StatsTableViewModel.EXERCISE_CHANGE:
			onExerciseChange();
			break;
		case StatsTableViewModel.EXERCISE_RESULTS_CHANGE:
			onExerciseResultsChange();
			break;
		case StatsTableViewModel.NODATA_CHANGE:
			onNoData();
			break;
		case StatsTableViewModel.BODYMEASURE_CHANGE:
			onBodyMeasureChange();
			break;
		case StatsTableViewModel.BODYMEASURE_VALUES_CHANGE:
			onBodyMeasureValuesChange();
			break;
		default:
			break;
		}
	}
	
	private void onBodyMeasureValuesChange() {
		Log.d(TAG, "onBodyMeasureValuesChange");
		try {
			BodyMeasure bm = controller.getModel().getBodyMeasure();
			
			// A missing body measure or missing value list both clear the adapter rather than show
			// an empty one.
			if (bm == null) {
				setListAdapter(null);
			} else {
				List<BodyMeasureValue> values = bm.getValues();
				
				if (values == null) {
					setListAdapter(null);
				} else {
					BodyMeasureValue[] bmvArray = values.toArray(new BodyMeasureValue[values.size()]);
					setListAdapter(new StatsBodyMeasuresAdapter(getActivity(), bmvArray, new StatsBodyMeasuresAdapter.OnClick() {
						@Override
						public void click(int position) {
							onBodyMeasureItemClick(position);
						}
					}));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onBodyMeasureValuesChange", e);
			try {
				setListAdapter(null);
			} catch (Exception e2) {
				Log.e(TAG, "Error2 onBodyMeasureValuesChange", e);
			}
		}
	}

	private void onBodyMeasureChange() {
		Log.d(TAG, "onBodyMeasureChange");
		try {
			titleText.setText(controller.getModel().getBodyMeasure().getName());
		} catch (Exception e) {
			Log.e(TAG, "Error onExerciseChange", e);
		}
	}

	private void onExerciseChange() {
		Log.d(TAG, "onExerciseChange");
		try {
			titleText.setText(controller.getModel().getExercise().getName());
		} catch (Exception e) {
			Log.e(TAG, "Error onExerciseChange", e);
		}
	}
	
	private void onNoData() {
		try {
			// Only a true flag acts. When it is false, whatever adapter is set stays in place.
			boolean noData = controller.getModel().isNoData();
			Log.d(TAG, "onNoData " + noData);
			if (noData) {
				setEmptyAdapter();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onNoData", e);
		}
	}
	
	private void onExerciseResultsChange() {
		Log.d(TAG, "onResultsChange");
		try {
			// A null exercise throws here, and the catch below then clears the adapter.
			List<Workout> workouts = controller.getModel().getExercise().getWorkouts();
			if (workouts == null) {
				setEmptyAdapter();
			} else {
				Workout[] workoutsArray = workouts.toArray(new Workout[workouts.size()]);
				setListAdapter(new StatsExerciseResultsAdapter(getActivity(), workoutsArray, new StatsExerciseResultsAdapter.OnClick() {
					@Override
					public void click(int position) {
						onExerciseItemClick(position);
					}
				}));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onResultsChange", e);
			try {
				setListAdapter(null);
			} catch (Exception e2) {
				Log.e(TAG, "Error2 onResultsChange", e);
			}
		}
	}
	
	private void setEmptyAdapter() {
		// An adapter with zero workouts and a no-op click handler stands in for "no data", unlike
		// the null adapter used on errors.
		setListAdapter(new StatsExerciseResultsAdapter(getActivity(), new Workout[]{}, new StatsExerciseResultsAdapter.OnClick() {
			@Override
			public void click(int position) {
				//Do nothing
			}
		}));
	}

	
	private void onBodyMeasureItemClick(int position) {
		Log.d(TAG, "onBodyMeasureItemClick (" + position + ")");
		try {
			// The position comes from the body-measure adapter's own header click and is resolved
			// against the model's list.
			BodyMeasureValue w = controller.getModel().getBodyMeasureByPos(position);
			if (w != null) {
				// The value's day id is passed, so the day editor opens for the day this value
				// belongs to.
				Intent intent = NewBodyMeasuresDayActivity.newInstance(getActivity(), w.getBodyMeasuresDay().getId());
				startActivity(intent);
			}
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onBodyMeasureItemClick", e);
		}
	}

	private void onExerciseItemClick(int position) {
		Log.d(TAG, "onExerciseItemClick (" + position + ")");
		try {
			Workout w = controller.getModel().getWorkoutByPos(position);
			if (w != null) {
				// The workout id opens its entry in HistoryActivity.
				Intent intent = HistoryActivity.newInstance(getActivity(), w.getId());
				startActivity(intent);
			}
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onExerciseItemClick", e);
		}
	}
	
	private void onStartupDoneChange() {
		Log.d(TAG, "onStartupDoneChange");
		enableControls();
	}

	private void enableControls() {
		try {
			controller.getModel().isStartupDone();
		} catch (Exception e) {
			Log.e(TAG, "Error enableControls", e);
		}
	}
	
	/**
	 * Create a new instance of StatsTableViewFragment that will be initialized
	 * with the given arguments.
	 */
	public static Fragment newInstance(int[] exerciseIds, int[] bodyMeasureIds) {
		StatsTableViewFragment f = new StatsTableViewFragment();

		Bundle args = new Bundle();
		// Null arrays are not stored, so onActivityCreated reads them back as null.
		if (exerciseIds != null) {
			args.putIntArray(EXTRA_EXERCISE_ID, exerciseIds);
		}
		if (bodyMeasureIds != null) {
			args.putIntArray(EXTRA_BODYMEASURE_ID, bodyMeasureIds);
		}
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Subclasses override runSafe, and run catches and logs any exception it throws so a failed
	 * update does not escape the handler. The default runSafe does nothing.
	 */
	private class RunnableSafe implements Runnable {
		@Override
		public void run() {
			try {
				runSafe();
			} catch (Exception e) {
				Log.e(TAG, "Error RunnableSafe", e);
			}
		}
		public void runSafe() {}
	}
	
	
}
