/*
 * Shows one saved workout and the actions available on it. The activity only hosts a
 * HistoryFragment in R.id.history_fragment and forwards key presses, back presses and
 * transaction-util requests to it. The fragment reads the workout id from its arguments in
 * onActivityCreated, registers modelUpdateListener on the controller's model and then sends
 * STARTUP. Model notifications are posted to the fragment's handler and routed by updateView.
 * STARTUP_DONE_CHANGE fills the name, date, duration, notes, exercise table and menu, and
 * WORKOUT_DELETED returns the workout id as the result and finishes. Menu actions check
 * isStartupDone, so they do nothing until the model has loaded.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.controllers.HistoryController;
import com.galberio.sappasportlog.events.HistoryViewEvent;
import com.galberio.sappasportlog.models.HistoryModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.FontUtils;
import com.galberio.sappasportlog.utils.HintUnit;
import com.galberio.sappasportlog.utils.HintUtil;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.adapters.ITotalsListAdapter;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.ProgressList;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays nothing itself; each callback looks up the fragment in R.id.history_fragment and lets
 * it act first.
 */
public class HistoryActivity extends CustomFragmentActivity implements
		ITransactionUtilProvider {

	/**
	 * Tag under which the history fragment is placed; onPrevWorkoutClick reuses it, so the
	 * replacing fragment carries the same tag.
	 */
	public static final String TAG_HISTORY_FRAGMENT_CONTAINER = "tag_HistoryActivity_history_fragment_container";
	/**
	 * Key of the workout id in the launching intent and in fragment arguments; readers default to
	 * -1 when it is absent.
	 */
	public static final String EXTRA_WORKOUT_ID = "workoutID";
	/**
	 * Result extra holding the id of the workout that was deleted, set by onWorkoutDeleted before
	 * the activity finishes.
	 */
	public static final String EXTRARESULT_WORKOUTID = "result_workout_id";
	private static final String TAG = HistoryActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentTransaction ft;
		// On recreation the fragment manager restores the existing fragment with its arguments, so
		// a new fragment is only built on first creation.
		if (savedInstanceState == null) {
			ft = getSupportFragmentManager().beginTransaction();
			// All intent extras become the fragment's arguments, which is how EXTRA_WORKOUT_ID
			// reaches onActivityCreated.
			HistoryFragment history = HistoryFragment.newInstance(getIntent()
					.getExtras());
			ft.replace(R.id.history_fragment, history,
					TAG_HISTORY_FRAGMENT_CONTAINER);
			ft.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns null while no fragment is in the container; otherwise the cast requires that
	 * whatever fragment sits there implements ITransactionUtilProvider.
	 */
	@Override
	public TransactionUtil getTransactionUtil() {
		// Extract info
		Fragment fr = getSupportFragmentManager().findFragmentById(
				R.id.history_fragment);
		TransactionUtil ret = null;
		if (fr != null) {
			ret = ((ITransactionUtilProvider) fr).getTransactionUtil();
		}
		return ret;
	}

	/**
	 * The fragment gets the key event first; if it returns false or throws, the exception is
	 * logged and the activity's default key handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		try {
			// Extract info
			Fragment fr = getSupportFragmentManager().findFragmentById(
					R.id.history_fragment);
			if (fr != null && fr instanceof HistoryFragment) {
				HistoryFragment historyFr = (HistoryFragment) fr;
				if (historyFr.onKeyDown(keyCode, event)) {
					return true;
				}
			}
		} catch (Exception exc) {
			Log.e(TAG, "Error onBackPressed", exc);
		}

		// Not handled by the fragment, fall back to the default behavior
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The fragment consumes back only to close an open drawer; otherwise, or after an exception,
	 * the default back behaviour runs.
	 */
	@Override
	public void onBackPressed() {
		try {
			// Extract info
			Fragment fr = getSupportFragmentManager().findFragmentById(
					R.id.history_fragment);
			if (fr != null && fr instanceof HistoryFragment) {
				HistoryFragment historyFr = (HistoryFragment) fr;
				if (historyFr.onBackPressed()) {
					return;
				}
			}
		} catch (Exception exc) {
			ErrorUtil.handleSilentException(exc);
			Log.e(TAG, "Error onBackPressed", exc);
		}

		// Not handled by the fragment, fall back to the default behavior
		super.onBackPressed();
	}

	/**
	 * Builds the launch intent; for example workoutID 42 is stored as int extra "workoutID" = 42,
	 * which the fragment later reads.
	 */
	public static Intent newInstance(Context context, int workoutID) {
		Intent ret = new Intent(context, HistoryActivity.class);
		ret.putExtra(EXTRA_WORKOUT_ID, workoutID);
		return ret;
	}

	/**
	 * Detail fragment for one workout; the controller it drives is assigned in onCreate and must
	 * exist before onCreateView and onActivityCreated run.
	 */
	public static class HistoryFragment extends TrainingHistoryFragment
			implements OneButtonDialogFragment.IOneButtonDialogListener,
			ITransactionUtilProvider {

		private static final String TAG = HistoryFragment.class.getSimpleName();
		private static final String TAG_EXERCISES_LIST = "tag_exercises_list_item";

		private TextView workouNameTextView;
		private Chronometer timeDateView;
		private Chronometer workoutDurationText;
		private TextView notesTextView;
		private ImageView drawerHandler;
		private MultiDirectionSlidingDrawer drawer;
		private Button setMeasureDayButton;
		private ProgressList exercisesList;
		private ExercisesAndResultsAdapter exercisesAdapter;
		/**
		 * Kept so onStartupDoneChange can rebuild the menu by hand and onKeyDown can trigger the
		 * group item; cleared in onDestroy.
		 */
		private Menu mMenu;

		/**
		 * Result stored by onActivityResult and consumed once in onResume, which sets it back to
		 * null.
		 */
		private ActivityResultData activityResultData;

		/**
		 * Stays -1 until onActivityCreated reads the arguments; it is sent with STARTUP and passed
		 * on to NewTrainingActivity.
		 */
		private int workoutID = -1;
		private TransactionUtil transUtil;

		/**
		 * Does not touch views directly: each notification is posted to handler so updateView runs
		 * on the handler's thread, and RunnableSafe logs any exception instead of letting it
		 * escape.
		 */
		private PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
			@Override
			public void onPropertyChange(final int type, final Object data) {
				try {
					handler.post(new RunnableSafe() {
						@Override
						public void runSafe() {
							updateView(type, data);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Error onPropertyChange", e);
					ErrorUtil.handleSilentException(e);
				}
			}
		};
		/**
		 * Bound to the looper of the thread that constructs the fragment; onDestroy drops its
		 * pending posts so no queued updateView runs after the views are nulled.
		 */
		private final Handler handler = new Handler();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Created first because onSaveInstanceState, onResume and getTransactionUtil call it
			// without a null check.
			transUtil = new TransactionUtil(this);

			controller = new HistoryController();

			// Without this flag onCreateOptionsMenu and onOptionsItemSelected would not be called
			// for this fragment.
			setHasOptionsMenu(true);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Lets the transaction util react before the state bundle is written.
			transUtil.onSaveInstanceState();
			outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
			super.onSaveInstanceState(outState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View ret = inflater.inflate(R.layout.history_fragment, container,
					false);

			inflateCommon(ret);

			exercisesList = (ProgressList) ret.findViewById(android.R.id.list);
			exercisesList.setEmptyView(ret.findViewById(R.id.list_empty));
			exercisesList.setEmptyViewProgress(ret
					.findViewById(R.id.list_empty_progress));
			// The list is prepared before any adapter exists; updateExercisesList attaches one
			// once the model has loaded.
			exercisesList.updateView();
			// The tag is what onCreateContextMenu checks, by reference, to know the menu is for
			// this list.
			exercisesList.setTag(TAG_EXERCISES_LIST);
			registerForContextMenu(exercisesList);

			// Bind controls to code
			timeDateView = (Chronometer) ret
					.findViewById(R.id.training_workoutduration);
			timeDateView.setBackgroundDrawable(null);

			drawer = (MultiDirectionSlidingDrawer) ret.findViewById(R.id.drawer);
			setMeasureDayButton = (Button) drawer
					.findViewById(R.id.training_drawer_measuresday_btn);
			// Opens the measures-day flow for the current workout's start date; before the model
			// has a workout the call throws, and the exception is reported and logged.
			setMeasureDayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						onSetMeasureDayClick(controller.getModel()
								.getCurrentWorkout().getStartDate());
					} catch (Exception e) {
						ErrorUtil.handleSilentException(e);
						Log.e(TAG, "Error onClick", e);
					}
				}
			});
			// While the drawer is open the workout name may wrap; the close listener puts it back
			// on a single line.
			drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					onDrawerOpen();
				}
			});
			drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					try {
						workouNameTextView.setSingleLine(true);
					} catch (Exception e) {
						Log.e(TAG, "Error oDrawerClose", e);
					}
				}
			});

			workoutDurationText = (Chronometer) ret
					.findViewById(R.id.training_drawer_workoutdate);
			// The duration chronometer uses the LCD font; its displayed text is also copied into
			// the share message.
			FontUtils.setLCDFont(GymGymApp.getContext(), workoutDurationText);

			notesTextView = (TextView) ret
					.findViewById(R.id.training_notes_edittext);

			drawerHandler = (ImageView) ret.findViewById(R.id.handle);

			workouNameTextView = (TextView) ret
					.findViewById(R.id.training_workoutname);
			workouNameTextView.setBackgroundDrawable(null);

			return ret;
		}

		/**
		 * Replaces this fragment with a new HistoryFragment for the previous workout without
		 * adding to the back stack, so back does not return here. Returns true only when startup
		 * is done and a previous workout exists.
		 */
		private boolean onPrevWorkoutClick() {
			boolean ret = false;
			Log.d(TAG, "prevWorkout()");
			try {
				if (controller.getModel().isStartupDone()) {

					Workout prevWorkout = controller.getModel()
							.getPrevWorkout();
					if (prevWorkout != null) {

						Bundle params = new Bundle();
						params.putInt(HistoryActivity.EXTRA_WORKOUT_ID,
								prevWorkout.getId());
						HistoryFragment history = HistoryFragment
								.newInstance(params);
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						ft.replace(R.id.history_fragment, history,
								TAG_HISTORY_FRAGMENT_CONTAINER);
						ft.commit();
						ret = true;
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error prevWorkout", e);
			}
			return ret;
		}

		private void onDrawerOpen() {
			try {
				workouNameTextView.setSingleLine(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The arguments come from the activity's intent extras or from onPrevWorkoutClick;
			// when the key is missing workoutID stays -1 and -1 is what STARTUP receives.
			Bundle extras = getArguments();
			if (extras != null) {
				workoutID = extras.getInt(EXTRA_WORKOUT_ID, -1);
			}
			enableControls();

			// The listener is registered before STARTUP is sent, so the STARTUP_DONE_CHANGE
			// notification cannot be missed.
			controller.getModel().addListener(modelUpdateListener);

			// The controller receives the saved state under "state" and the id under "workoutID";
			// both may be null or -1.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("state", savedInstanceState);
			params.put("workoutID", workoutID);
			controller.handleMessage(HistoryViewEvent.STARTUP, params);
		}

		@Override
		public void onStart() {
			super.onStart();
			Log.d(TAG, "onStart()");
		}

		@Override
		public void onStop() {
			super.onStop();
			Log.d(TAG, "onStop()");
		}

		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy()");
			// Unregistering and clearing the handler come first so nothing can reach updateView
			// while the fields below are being nulled.
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);

			if (transUtil != null) {
				transUtil.dispose();
				transUtil = null;
			}
			mMenu = null;
			// DESTROY must be sent before the controller reference is dropped on the next line.
			controller.handleMessage(HistoryViewEvent.DESTROY);
			controller = null;
			activityResultData = null;
			exercisesAdapter = null;
			exercisesList = null;
			setMeasureDayButton = null;
			drawer = null;
			notesTextView = null;
			drawerHandler = null;
			workoutDurationText = null;
			timeDateView = null;
			workouNameTextView = null;

			super.onDestroy();
		}

		/**
		 * Only the exercises list gets the inflated menu, titled with the exercise at the pressed
		 * position; other views go straight to the superclass.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			try {
				// If it's the list, add context menu
				if (view.getTag() == TAG_EXERCISES_LIST) {

					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					getActivity().getMenuInflater().inflate(
							R.menu.history_exercise_contextmenu, menu);
					Exercise item = (Exercise) exercisesList
							.getItemAtPosition(info.position);
					menu.setHeaderTitle(item.getName());
				}
				super.onCreateContextMenu(menu, view, menuInfo);
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error creating context menu", e);
			}
		}

		/**
		 * Only the stats item is handled here; anything else, or a missing exercise, falls through
		 * to the superclass.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			try {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
				switch (item.getItemId()) {
				case R.id.history_contextmenu_exercise_stats:
					// The menu position indexes the workout's own exercise list, which matches the
					// adapter because updateExercisesList builds its array from that same list in
					// the same order.
					List<Exercise> exList = controller.getModel()
							.getCurrentWorkout().getExercises();
					Exercise ex = null;
					if (exList != null) {
						ex = exList.get(info.position);
					}
					if (ex != null) {
						viewStatsForExercise(ex);
						return true;
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error selecting exercises activity menu item", e);
			}
			return super.onContextItemSelected(item);
		}

		/**
		 * Opens statistics for a single exercise by passing a one-element id array.
		 */
		private void viewStatsForExercise(Exercise ex) {
			Intent intent = StatsActivity.newInstance(getActivity(),
					new int[] { ex.getId() });
			startActivity(intent);
		}

		/**
		 * Only two model change types are acted on; every other type is ignored.
		 */
		private void updateView(int type, Object data) {
			switch (type) {
			case HistoryModel.STARTUP_DONE_CHANGE:
				onStartupDoneChange();
				break;
			case HistoryModel.WORKOUT_DELETED:
				onWorkoutDeleted();
				break;

			default:
				break;
			}
		}

		/**
		 * Hands the deleted workout's id back to the caller under EXTRARESULT_WORKOUTID with
		 * RESULT_OK, then closes the screen.
		 */
		private void onWorkoutDeleted() {
			Log.d(TAG, "onWorkoutDeleted");
			try {
				Intent ret = new Intent();
				ret.putExtra(EXTRARESULT_WORKOUTID, controller.getModel()
						.getCurrentWorkout().getId());
				getActivity().setResult(Activity.RESULT_OK, ret);
				getActivity().finish();
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onWorkoutDeleted", e);
			}
		}

		@Override
		protected void updateMeasureTotals() {
			Log.d(TAG, "updateMeasureTotals()");
			onMeasureTotalsUpdated(exercisesList, exercisesAdapter);
		}

		/**
		 * The button shows a placeholder when no measures day is linked, otherwise that day's date
		 * with weekday; before onCreateView the button is null and nothing happens.
		 */
		private void onBodyMeasureDayChange() {
			Log.d(TAG, "onBodyMeasureDayChange");
			try {
				if (setMeasureDayButton != null) {
					BodyMeasuresDay bmd = controller.getModel()
							.getBodyMeasureDay();
					if (bmd == null) {
						setMeasureDayButton
								.setText(R.string.training_drawer_set_measuresday);
					} else {
						setMeasureDayButton.setText(TimeUtils
								.formatDateSmartWithWeekday(bmd.getDate()));
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onBodyMeasureDayChange", e);
			}
		}

		/**
		 * Returns null when there is no workout, its exercise list is null or empty, or any step
		 * throws, which leaves the share provider without an intent.
		 */
		private Intent createShareIntent() {
			Intent sendIntent = null;
			try {
				Workout wrk = controller.getModel().getCurrentWorkout();
				if (wrk == null) {
					return null;
				}
				String wrkName = wrk.getName();
				List<Exercise> exercisesList = wrk.getExercises();
				if (exercisesList == null) {
					return null;
				}
				int exCount = exercisesList.size();
				if (exCount == 0) {
					return null;
				}

				// Generate the text to share
				StringBuilder sb = new StringBuilder();

				// For each exercise
				DecimalFormat setFormat = new DecimalFormat("00");
				for (Exercise exercise : exercisesList) {

					// Exercise name
					sb.append("\n").append(exercise.getName()).append(":\n");

					// Results
					List<ExerciseResult> exList = exercise.getResults();
					if (exList != null) {
						int setNr = 1;
						// Each result becomes one line, for example "01 - kg: 100, reps: 5" when
						// one result has a kg set and a reps set.
						for (ExerciseResult res : exList) {
							sb.append(setFormat.format(setNr)).append(" - ");

							// Sets
							Collection<ExerciseSet> sets = res.getSets();
							if (sets != null) {

								// Order sets by predefined comparator
								ArrayList<ExerciseSet> setsList = new ArrayList<ExerciseSet>(
										sets);
								// Sorting a copy by unit name keeps the order the same in every
								// line, for example "kg" before "Reps", regardless of the
								// collection's own order.
								Collections.sort(setsList, setsOrderComparator);
								for (int i = 0; i < setsList.size(); i++) {
									ExerciseSet set = setsList.get(i);

									// Get measure unit
									MeasureUnit measureUnit = set.getMeasure();

									// Unit
									sb.append(measureUnit.getUnit());
									UnitType uType = measureUnit.getUnitType();
									// The unit type is appended in parentheses only when its short
									// description is non-null and non-empty.
									if (uType != null
											&& uType.getShortDesc() != null
											&& !"".equals(uType.getShortDesc())) {
										sb.append("(")
												.append(uType.getShortDesc())
												.append(")");
									}

									// Get set value and format according to
									// unit type (1 is the stopwatch type)
									String setValue = set.getValue()
											.toPlainString();
									if (measureUnit.getSpecialUnitType() != null
											&& measureUnit
													.getSpecialUnitType()
													.getType() == 1) {
										setValue = TimeUtils
												.formatStopWatch(set.getValue()
														.longValue());
									}

									// Value
									sb.append(": ").append(setValue);

									// A separator is added between sets but not after the last
									// one.
									if (i + 1 < setsList.size()) {
										sb.append(", ");
									}
								}
							}
							sb.append("\n");
							setNr++;
						}
					}
				}
				// The date uses the device's long date format, and the duration is whatever text
				// the duration chronometer currently shows.
				DateFormat df = android.text.format.DateFormat
						.getLongDateFormat(getActivity());
				// Missing notes are shown as "-" so the message template always gets a value.
				String wrkNotes = "-";
				if (wrk.getNotes() != null) {
					wrkNotes = wrk.getNotes();
				}
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.training_share_subject, wrkName));
				String text = getString(
						R.string.history_share_message,
						wrkName,
						df.format(wrk.getStartDate()),
						workoutDurationText.getText().toString(),
						wrkNotes, sb.toString());
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "onShareClick()", e);
				sendIntent = null;
			}
			return sendIntent;

		}

		/**
		 * Fills every workout view once the model reports startup is done; enableControls runs
		 * first whatever the state.
		 */
		private void onStartupDoneChange() {
			Log.d(TAG, "onStartupDoneChange()");

			enableControls();

			if (controller.getModel().isStartupDone()) {
				Workout wrk = controller.getModel().getCurrentWorkout();
				if (wrk != null) {

					updateWorkoutName(wrk);
					updateWorkoutDuration(wrk);
					updateWorkoutDate(wrk);
					updateWorkoutNotes(wrk);

				}

				updateExercisesList();

				onBodyMeasureDayChange();

				Workout prevWorkout = controller.getModel().getPrevWorkout();
				// The history hint is offered only when there is a previous workout to move to.
				if (prevWorkout != null) {

					ArrayList<HintUnit> hintUnits = new ArrayList<HintUnit>(
							Arrays.asList(new HintUnit(
									"shared_pref_hint__history_v2",
									R.layout.history_include_hint1,
									0)));
					HintUtil.showHint(getActivity(), hintUnits,
							R.id.history_fragment_hint_container);
				}

				// When the menu can't be invalidated, rebuild it by hand
				boolean updated = ActivityCompat
						.invalidateOptionsMenu(getActivity());
				if (!updated) {
					try {
						// If no menu has been created yet mMenu is null; the exception is caught
						// and logged.
						mMenu.clear();
						onCreateOptionsMenu(mMenu,
								getActivity().getMenuInflater());
					} catch (Exception e) {
						Log.e(TAG, "Error onStartupDoneChange", e);
					}
				}

			}
		}

		/**
		 * Queries the model's startup state; any exception is reported and logged rather than
		 * thrown.
		 */
		private void enableControls() {
			try {
				controller.getModel().isStartupDone();
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error enableControls", e);
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			// Stored even when inflation fails below, so later rebuilds and the menu key use this
			// menu.
			mMenu = menu;
			Log.d(TAG, "onCreateOptionsMenu()");
			try {
				// Before startup, or with no current workout, the plain history menu is used. With
				// a workout, a non-null routine selects history_action_menu or its
				// previous-workout variant, and a null routine selects the with_routine menu or
				// its previous-workout variant.
				if (controller.getModel().isStartupDone()) {

					if (controller.getModel().getCurrentWorkout() != null) {
						if (controller.getModel().getCurrentWorkout()
								.getRoutine() != null) {
							if (controller.getModel().getPrevWorkout() != null) {
								inflater.inflate(
										R.menu.history_action_menu_with_prev,
										menu);
							} else {
								inflater.inflate(
										R.menu.history_action_menu, menu);
							}
						} else {
							if (controller.getModel().getPrevWorkout() != null) {
								inflater.inflate(
										R.menu.history_action_menu_with_routine_with_prev,
										menu);
							} else {
								inflater.inflate(
										R.menu.history_action_menu_with_routine,
										menu);
							}
						}
					} else {
						inflater.inflate(R.menu.history_action_menu, menu);
					}
				} else {
					inflater.inflate(R.menu.history_action_menu, menu);
				}

				MenuItem shareMenuItem = menu
						.findItem(R.id.history_action_menu_share);

				// Get the provider and hold onto it to set/change the share
				// intent.
				ShareActionProvider sap = (ShareActionProvider) MenuItemCompat
						.getActionProvider(shareMenuItem);
				sap.setShareHistoryFileName("share_history.xml");
				// Before the model loads createShareIntent returns null, so the provider holds no
				// intent until the menu is rebuilt after startup.
				sap.setShareIntent(createShareIntent());
			} catch (Exception e1) {
				ErrorUtil.handleSilentException(e1);
				Log.e(TAG, "Error onCreateOptionsMenu", e1);
			}
			super.onCreateOptionsMenu(menu, inflater);
		}

		/**
		 * Each action returns true when it acted; otherwise, and after the share refresh, handling
		 * goes to the superclass.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.d(TAG, "onOptionsItemSelected() " + item.getTitle());
			try {
				switch (item.getItemId()) {
				case R.id.history_menu_createworkout:
					return onCreateWorkoutClick();
				case R.id.history_menu_editworkout:
					return onEditWorkoutClick();
				case R.id.history_action_menu_showtotals:
					return onShowTotals();
				case R.id.history_action_menu_delete:
					return onDeleteWorkoutClick();
				case R.id.history_action_menu_prevworkout:
					return onPrevWorkoutClick();
				case R.id.history_menu_createroutine:
					return onCreateRoutineClick();
				case R.id.training_action_menu_share:
					// Refresh shared intent
					if (controller.getModel().isStartupDone()) {
						ShareActionProvider sap = (ShareActionProvider) MenuItemCompat
								.getActionProvider(item);
						// Regenerates the share text on selection so it reflects the model's
						// current state.
						sap.setShareIntent(createShareIntent());
					}
					break;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error selecting options menu", e);
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Returns true once startup is done even if deletion fails, because a failure is shown as
		 * a toast. Closing the screen happens in onWorkoutDeleted when the model reports
		 * WORKOUT_DELETED.
		 */
		private boolean onDeleteWorkoutClick() {
			boolean ret = false;
			try {
				Log.d(TAG, "onDeleteWorkoutClick");
				boolean startupDone = controller.getModel().isStartupDone();
				if (startupDone) {
					Map<String, Object> params = new HashMap<String, Object>();
					int result = controller.handleMessage(HistoryViewEvent.DELETE_WORKOUT, params);
					if (result != 0) {
						Toast.makeText(getActivity(),
								R.string.allhistory_error_deleting_workout,
								Toast.LENGTH_LONG).show();
					}
					ret = true;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onDeleteWorkoutClick", e);
			}
			return ret;
		}

		/**
		 * Switches the list between results and totals and offers the totals hint; unlike the
		 * other actions it has no try block.
		 */
		private boolean onShowTotals() {
			boolean ret = false;
			Log.d(TAG, "onShowTotals()");
			boolean startupDone = controller.getModel().isStartupDone();
			if (startupDone) {
				ret = true;
				toggleMeasureTotalsMode(exercisesList, exercisesAdapter);

				ArrayList<HintUnit> hintUnits = new ArrayList<HintUnit>(
						Arrays.asList(new HintUnit(
								"shared_pref_hint__training_v2",
								R.layout.training_include_hint1, 0)));
				HintUtil.showHint(getActivity(), hintUnits,
						R.id.history_fragment_hint_container);
			}
			return ret;
		}

		/**
		 * Only the ACTION_DOWN of the menu key counts as handled, for example KEYCODE_BACK returns
		 * false. It returns true even if the menu lacks the group item, so the activity skips its
		 * default handling for that key.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean handled = true;
			try {
				// Check if it's the event we want to process
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						// Trigger default menu event
						if (mMenu != null
								&& mMenu.findItem(R.id.history_action_menu_group1) != null) {
							mMenu.performIdentifierAction(
									R.id.history_action_menu_group1, 1);
						}
						break;
					default:
						handled = false;
						break;
					}
				} else {
					handled = false;
				}
			} catch (Exception exc) {
				ErrorUtil.handleSilentException(exc);
				Log.e(TAG, "Error onKeyDown", exc);
				handled = false;
			}

			return handled;
		}

		/**
		 * The exercise ids are copied into an ArrayList so they can be put as a serializable extra
		 * under "exerciseIDs".
		 */
		private boolean onCreateRoutineClick() {
			boolean ret = false;
			try {
				if (controller.getModel().isStartupDone()) {
					List<Integer> exerciseIDs = controller.getModel()
							.getExerciseIDs();

					Intent ntrain = new Intent(getActivity(),
							NewRoutineActivity.class);
					ntrain.putExtra("exerciseIDs",
							new ArrayList<Integer>(exerciseIDs));
					startActivity(ntrain);
					ret = true;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onCreateRoutineClick", e);
			}
			return ret;
		}

		/**
		 * Opens TrainingActivity on the current workout with the flag true and this activity's
		 * class name, then finishes this activity so it does not stay beneath.
		 */
		private boolean onEditWorkoutClick() {
			boolean ret = false;
			try {
				if (controller.getModel().isStartupDone()) {
					Intent intent = TrainingActivity
							.newInstance(
									getActivity(),
									controller.getModel().getCurrentWorkout()
											.getId(),
									true, getActivity().getClass().getName());
					startActivity(intent);
					getActivity().finish();
					ret = true;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error deleting workout");
			}
			return ret;
		}

		/**
		 * True only when the drawer was open and has been closed; the activity then skips default
		 * back handling.
		 */
		public boolean onBackPressed() {
			boolean ret = false;
			if (drawer != null && drawer.isOpened()) {
				drawer.close();
				ret = true;
			}
			return ret;
		}

		/**
		 * Passes the workoutID taken from the arguments, not the loaded workout's id; when the
		 * workout has a routine, its id is passed as well.
		 */
		private boolean onCreateWorkoutClick() {
			boolean ret = false;
			try {
				if (controller.getModel().isStartupDone()) {

					Workout wrk = controller.getModel().getCurrentWorkout();
					Intent intent;
					// If it has a routine, keep it
					if (wrk.getRoutine() != null) {
						intent = NewTrainingActivity.newInstance(
								getActivity(), workoutID, wrk.getRoutine()
										.getId());
					} else {
						intent = NewTrainingActivity.newInstance(
								getActivity(), workoutID);
					}
					startActivity(intent);
					ret = true;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onCreateWorkoutClick", e);
			}
			return ret;
		}

		/**
		 * The timeDateView chronometer is used here only as a label for the short date; nothing in
		 * this file starts it.
		 */
		private void updateWorkoutDate(Workout workout) {
			try {
				Date wrkDate = workout.getStartDate();
				CharSequence timeDateText = TimeUtils.formatShortDate(wrkDate);
				timeDateView.setText(timeDateText);
			} catch (Exception e) {
				Log.e(TAG, "Error updateWorkoutDate", e);
			}
		}

		/**
		 * Null notes show the placeholder string; any non-null value, even empty, counts as having
		 * notes for the handle icon.
		 */
		private void updateWorkoutNotes(Workout workout) {
			String workoutNotes = null;
			try {
				workoutNotes = workout.getNotes();
				if (notesTextView != null) {
					if (workoutNotes != null) {
						notesTextView.setText(workoutNotes);
					} else {
						notesTextView.setText(R.string.training_no_notes);
					}
				}
				// Both calls set the handle image; setDrawerHandlerIcon runs second, so its choice
				// is the one that remains.
				updateNotesIcon(workoutNotes);
				if (drawerHandler != null) {
					setDrawerHandlerIcon(getActivity(), drawerHandler,
							workoutNotes);
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error updateWorkoutNotes", e);
			}
		}

		private void updateNotesIcon(String workoutNotes) {
			try {
				if (drawerHandler != null) {
					if (workoutNotes != null) {
						drawerHandler
								.setImageResource(R.drawable.training_drawer_handle_selected);
					} else {
						drawerHandler
								.setImageResource(R.drawable.training_drawer_handle);
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error updatesNOtesIcon", e);
			}
		}

		/**
		 * Sets the base so the chronometer displays end minus start. For example a 10:00 to 11:15
		 * workout gives diff 4,500,000 ms and base now minus that, shown as 1:15:00. A negative
		 * span is clamped to 0, and a null end date throws and is logged.
		 */
		private void updateWorkoutDuration(Workout workout) {
			try {
				if (workoutDurationText != null) {
					Date start = workout.getStartDate();
					Date end = workout.getEndDate();
					long diff = end.getTime() - start.getTime();
					diff = Math.max(0, diff);
					workoutDurationText
							.setBase(SystemClock.elapsedRealtime() - diff);
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error updateWorkoutDuration", e);
			}
		}

		private void updateWorkoutName(Workout wrk) {
			/*
			 * With a routine the name is shown formatted, otherwise as plain
			 * text
			 */
			String workoutName = wrk.getName();
			Routine rout = wrk.getRoutine();
			if (rout != null) {
				Spanned displayTextMarkup = Html.fromHtml(getString(
						R.string.training_workout_format, workoutName));
				workouNameTextView.setText(displayTextMarkup);
			} else {
				workouNameTextView.setText(workoutName);
			}

		}

		/**
		 * A new adapter is built on every call, which starts it in results mode because
		 * isTotalMode defaults to false. A null exercise list detaches the adapter so the empty
		 * view shows.
		 */
		private void updateExercisesList() {
			try {
				Workout wrk = controller.getModel().getCurrentWorkout();
				if (wrk != null) {
					List<Exercise> cyclesList = wrk.getExercises();
					if (cyclesList == null) {
						exercisesList.setAdapter(null);
					} else {
						Exercise[] array = new Exercise[cyclesList.size()];
						array = cyclesList.toArray(array);
						exercisesAdapter = new ExercisesAndResultsAdapter(
								getActivity(), array);
						exercisesList.setAdapter(exercisesAdapter);
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error updateExercisesList", e);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// transUtil must be resumed before the stored result is processed below.
			transUtil.onResume();
			try {
				// Results are handled here rather than in onActivityResult; only request 17 with
				// RESULT_OK refreshes the body measure day, and any stored result is then cleared.
				if (activityResultData != null) {
					switch (activityResultData.requestCode) {
					case 17:
						if (activityResultData.resultCode == Activity.RESULT_OK) {
							Map<String, Object> params = new HashMap<String, Object>();
							controller.handleMessage(HistoryViewEvent.REFRESH_BODY_MEASURE_DAY, params);

							onBodyMeasureDayChange();
						}
						break;
					}
					activityResultData = null;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onResume", e);
			}
		}

		@Override
		public TransactionUtil getTransactionUtil() {
			return transUtil;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// Keep the result and process it later, in onResume()
			switch (requestCode) {
			case 17:
				activityResultData = new ActivityResultData(requestCode,
						resultCode, data);
				break;
			}
		}

		/**
		 * The given bundle is used as the arguments as is, so it must carry EXTRA_WORKOUT_ID for a
		 * workout to be loaded.
		 */
		public static HistoryFragment newInstance(Bundle extras) {
			HistoryFragment ret = new HistoryFragment();
			ret.setArguments(extras);
			return ret;
		}

		public static HistoryFragment newInstance(int workoutID) {
			HistoryFragment ret = new HistoryFragment();
			Bundle args = new Bundle();
			args.putInt(HistoryActivity.EXTRA_WORKOUT_ID, workoutID);
			ret.setArguments(args);
			return ret;
		}

		/**
		 * Returns -1 before onActivityCreated has run or when the arguments lack the id.
		 */
		public int getWorkoutID() {
			return workoutID;
		}

		/**
		 * Lets posted model updates fail without throwing out of the handler: any exception from
		 * runSafe is reported and logged.
		 */
		private abstract class RunnableSafe implements Runnable {

			@Override
			public void run() {
				try {
					runSafe();
				} catch (Exception e) {
					ErrorUtil.handleSilentException(e);
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}

			public abstract void runSafe();
		}

		@Override
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle args) {
		}

		/**
		 * Lists each exercise with its result count or total and a table of its sets; exercises
		 * with no results use a separate, simpler layout.
		 */
		public static class ExercisesAndResultsAdapter extends
				ArrayAdapter<Exercise> implements ITotalsListAdapter {
			private static final int VIEW_TYPE_HASRESULTS = 0;
			private static final int VIEW_TYPE_EMPTY = 1;
			private static final int layoutId = R.layout.history_exercise_item;
			private static final int layoutEmptyId = R.layout.history_exercise_item_noexercises;
			private static final int historySetNumberLayoutId = R.layout.history_set_number_item;
			private static final int historyHeaderLayoutId = R.layout.history_set_header_item;
			private static final int historyHeaderSmallLayoutId = R.layout.history_set_header_item_small;
			private static final int historyContentLayoutId = R.layout.history_set_content_item;
			/**
			 * The same array is passed to ArrayAdapter, so getItem and getItemId read the entries
			 * the adapter counts.
			 */
			private final Exercise[] items;
			private final LayoutInflater layout;

			/**
			 * Switched through setTotalMode by the totals logic; it changes the count text and its
			 * style in getView.
			 */
			private boolean isTotalMode;

			@Override
			public long getItemId(int position) {
				return items[position].getId();
			}

			@Override
			public Exercise getItem(int position) {
				return items[position];
			}

			public ExercisesAndResultsAdapter(Context context, Exercise[] array) {
				super(context, layoutId, array);
				items = array;
				layout = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// Because getViewTypeCount is 2, a recycled view always came from the same layout
				// as the one this position needs.
				int viewType = getItemViewType(position);
				boolean isEmpty = (viewType == VIEW_TYPE_EMPTY);
				ViewHelper helper;
				if (v == null) {
					v = layout.inflate(isEmpty ? layoutEmptyId : layoutId, null);
					helper = new ViewHelper(
					(TextView) v.findViewById(android.R.id.text1),
					(TextView) v.findViewById(android.R.id.text2), 
					(ViewGroup) v.findViewById(R.id.history_exercise_item_container), 
					(TextView) v.findViewById(R.id.history_item_notes), 
					v.findViewById(R.id.history_item_notes_container), 
					v.findViewById(R.id.history_item_supersetimage));
					
					v.setTag(helper);
				} else {
					helper = (ViewHelper) v.getTag();
				}
				Exercise item = items[position];
				// In totals mode the text is the total as plain digits, otherwise the number of
				// results, for example "3"; it stays "0" when the value is null.
				String dataText = "0";
				if (item != null) {
					helper.name.setText(item.getName());

					// Amount
					if (isTotalMode) {
						// Show the total
						BigDecimal total = item.getTotal();
						if (total != null) {
							dataText = total.toPlainString();
						}
					} else {
						// Show the series
						List<ExerciseResult> results = item.getResults();
						if (results != null) {
							dataText = String.valueOf(results.size());
						}
					}
					
					// Notes and supersets
					helper.notes.setText(item.getWorkoutNotes());
					// The notes row is hidden when the exercise has no notes; the superset image
					// is optional in the layout, hence the null check.
					helper.notesContainer.setVisibility(item.getWorkoutNotes() == null ? View.GONE : View.VISIBLE);
					if (helper.supersetImage != null) {
						helper.supersetImage.setVisibility(item.isSuperSet() ? View.VISIBLE : View.GONE);
					}
				} else {
					helper.notesContainer.setVisibility(View.GONE);
				}
				
				helper.name.setOnLongClickListener(itemLongClick);

				helper.count.setText(dataText);
				if (isTotalMode) {
					helper.count.setTextAppearance(getContext(), R.style.ListItemText_TotalsModeItem_Dark);
				} else {				
					helper.count.setTextAppearance(getContext(), R.style.HistoryExerciseItemAmountText);
				}

				// Show the exercise sets
				List<ExerciseResult> results = item.getResults();
				// The set table is rebuilt from scratch for each bind, since a recycled view still
				// holds the previous exercise's rows.
				if (!isEmpty) {
					// Add a data row for each exercise result
					helper.itemsContainer.removeAllViews();
					// Collects each distinct measure unit across all sets, using MeasureUnit
					// equality, then sorts them by name so every exercise lists its units in the
					// same order.
					List<MeasureUnit> mUnits = new ArrayList<MeasureUnit>();
					for (ExerciseResult res : results) {
						for (ExerciseSet set : res.getSets()) {
							if (!mUnits.contains(set.getMeasure())) {
								mUnits.add(set.getMeasure());
							}
						}
					}
					Collections.sort(mUnits, measuresOrderComparator);

					// For each set, we create a row => Each measure unit is on
					// each row
					List<TableRow> tableRows = new ArrayList<TableRow>();
					// Columns 0 and 1 hold the unit name and unit type, so result columns start at
					// 2; column 2 is labelled "1", column 3 "2" and so on.
					int setNrInitialTextValue = 2;
					int setNrColumnNumber = setNrInitialTextValue;
					TableRow setNrRow = new TableRow(getContext());
					for (int i = 0; i < results.size(); i++) {
						// Add the set number column
						View cellLayout = createTableCell(
								historySetNumberLayoutId,
								setNrColumnNumber,
								String.valueOf(setNrColumnNumber
										- setNrInitialTextValue + 1),
										false);
						setNrRow.addView(cellLayout);
						setNrColumnNumber++;
					}
					// Row 0 is the set-number row, so the row for the unit at mUnits index k is
					// row k + 1.
					tableRows.add(setNrRow);

					// For each measure unit on each row
					for (MeasureUnit measureUnit : mUnits) {
						// Add a new row
						TableRow tableRow = new TableRow(getContext());

						// Create and add header cells
						View textView = createTableCell(historyHeaderLayoutId, 0,
								measureUnit.getUnit(), false);
						String uTypeDesc = "";
						if (measureUnit.getUnitType() != null) {
							uTypeDesc = measureUnit.getUnitType()
									.getShortDesc();
						}
						View unitTypeDesc = createTableCell(
								historyHeaderSmallLayoutId, 1, uTypeDesc,
								false);
						TextView tv = (TextView) textView;
						// The unit name header is capped at a quarter of the screen width so long
						// names do not push the result columns off screen.
						tv.setMaxWidth(getContext().getResources()
								.getDisplayMetrics().widthPixels / 4);
						tableRow.addView(textView);
						tableRow.addView(unitTypeDesc);

						tableRows.add(tableRow);
					}
					int curColumn = setNrInitialTextValue;
					// Each result occupies one column; its sets go into the rows of their units.
					// For example the second result's kg value lands in column 3 of the kg row.
					for (ExerciseResult exRes : results) {

						// For each set
						for (ExerciseSet set : exRes.getSets()) {

							// Add value view (special type 1 is the stopwatch)
							BigDecimal setVal = set.getValue();
							// A null value gives a blank cell instead of throwing.
							String value = setVal == null ? null : setVal
									.toPlainString();
							if (setVal != null
									&& set.getMeasure().getSpecialUnitType() != null
									&& set.getMeasure().getSpecialUnitType()
											.getType() == 1) {
								value = TimeUtils
										.formatStopWatch(setVal.longValue());
							}

							// Get the table row index corresponding to the measure unit
							TableRow tr = tableRows.get(mUnits.indexOf(set.getMeasure()) + 1);
							// Add the new cell
							View cellLayout = createTableCell(historyContentLayoutId,
									curColumn, value, true);
							tr.addView(cellLayout);
						}

						// Increase column
						curColumn++;
					}

					// Add all rows
					for (TableRow tableRow : tableRows) {
						helper.itemsContainer.addView(tableRow);
					}
				}

				return v;
			}

			/**
			 * Inflates one cell, places it at the given table column with a small right margin and
			 * sets its text.
			 */
			private View createTableCell(int layoutId,
					int setCurrentlyShown, CharSequence text, boolean colorHeader) {
				View cellLayout = layout.inflate(layoutId, null);
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				int rightMargin = (int) getContext().getResources().getDimension(
						R.dimen.paddingLeftSmall);
				layoutParams.rightMargin = rightMargin;
				layoutParams.column = setCurrentlyShown;
				cellLayout.setLayoutParams(layoutParams);
				TextView tv = (TextView) cellLayout
						.findViewById(android.R.id.text1);
				// Only content cells in odd columns get the alternate background, which means the
				// second, fourth and later results, since results start at column 2.
				if (colorHeader && setCurrentlyShown % 2 == 1) {
					// Alternate background for every other content column
					TypedValue value = new TypedValue();
					getContext()
							.getTheme()
							.resolveAttribute(
									R.attr._historySetContentItemAlternate,
									value, true);
					tv.setBackgroundColor(value.data);
				}
				tv.setText(text);
				return cellLayout;
			}

			@Override
			public void setTotalMode(boolean totalsMode) {
				isTotalMode = totalsMode;
			}

			@Override
			public boolean isTotalsMode() {
				return isTotalMode;
			}

			/**
			 * Two pools keep the empty-exercise layout and the results layout from being recycled
			 * into each other.
			 */
			@Override
			public int getViewTypeCount() {
				return 2;
			}

			/**
			 * An exercise whose results are null or empty uses the empty layout.
			 */
			@Override
			public int getItemViewType(int position) {
				Exercise item = getItem(position);
				boolean isEmpty = true;
				List<ExerciseResult> results = item.getResults();
				if (results != null && results.size() != 0) {
					isEmpty = false;
				}
				return !isEmpty ? VIEW_TYPE_HASRESULTS : VIEW_TYPE_EMPTY;
			}

			/**
			 * Shared by every row; a long press on the name asks that view to show the context
			 * menu.
			 */
			private static final View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return v.showContextMenu();
				}
			};

			/**
			 * Holds references to views to be reused.
			 *
			 */
			private static class ViewHelper {
				public final TextView name;
				public final TextView count;
				public final TextView notes;
				public final View notesContainer;
				public final View supersetImage;
				public final ViewGroup itemsContainer;

				/**
				 * Views are looked up once at inflation and kept in the tag, so getView avoids
				 * repeated findViewById calls.
				 */
				private ViewHelper(TextView text1, TextView text2, ViewGroup container, TextView notes, View notesContainer, View supersetImage) {
					this.name = text1;
					this.count = text2;
					this.itemsContainer = container;
					this.notes = notes;
					this.notesContainer = notesContainer;
					this.supersetImage = supersetImage;
				}
			}
		};

		/**
		 * Orders units by name ignoring case, so "kg" sorts before "Reps"; units with equal names
		 * compare as equal.
		 */
		public static final Comparator<MeasureUnit> measuresOrderComparator = new Comparator<MeasureUnit>() {
			@Override
			public int compare(MeasureUnit object1, MeasureUnit object2) {
				int ret = object1.getUnit().compareToIgnoreCase(
						object2.getUnit());

				return ret;
			}
		};

		/**
		 * Uses the same key as measuresOrderComparator, so shared text lists sets in the same unit
		 * order as the on-screen table rows.
		 */
		public static final Comparator<ExerciseSet> setsOrderComparator = new Comparator<ExerciseSet>() {
			@Override
			public int compare(ExerciseSet object1, ExerciseSet object2) {
				int ret = object1.getMeasure().getUnit()
						.compareToIgnoreCase(object2.getMeasure().getUnit());

				return ret;
			}
		};
	}
}
