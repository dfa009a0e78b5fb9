/*
 * Hosts the app's home screen: the activity places one HomeFragment in its container and forwards
 * activity results and transaction-util requests to it. The fragment wires the menu buttons and
 * stat tiles, sends view events to a HomeController, and listens to its HomeModel. Each model
 * change is posted to a Handler and dispatched by updateView to a method that redraws one tile.
 * Controls stay disabled until the model reports startup done, which also triggers the what's-new
 * dialog, an optional cloud backup requested through intent extras, and a hint. Activity results
 * are stored on delivery and handed to the cloud backup controller in onResume, and onDestroy
 * detaches the model and cloud listeners before dropping view references.
 */
package com.galberio.sappasportlog.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.CloudBackupController;
import com.galberio.sappasportlog.controllers.HomeController;
import com.galberio.sappasportlog.events.HomeViewEvent;
import com.galberio.sappasportlog.models.HomeModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Goals;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.services.CloudBackupService;
import com.galberio.sappasportlog.services.CloudBackupServiceListener;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.HintUnit;
import com.galberio.sappasportlog.utils.HintUtil;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.HomeWhatsNewFragment;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.TextDialog;
import com.galberio.sappasportlog.views.utils.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends CustomFragmentActivity
		implements ITransactionUtilProvider {

	/**
	 * Fragment tag for the single HomeFragment placed in R.id.home_fragment.
	 */
	private static final String HOME_FRAGMENT = "tag_HomeFragment";
	private static final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Extra keys read back by HomeFragment from its arguments, which are the launching intent's
	 * extras.
	 */
	private static final String EXTRA_ISMAKEBACKUP = "com.galberio.sappasportlog.EXTRA_ISMAKEBACKUP";
	private static final String EXTRA_BACKUPFILEPATH = "com.galberio.sappasportlog.EXTRA_BACKUPFILEPATH";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		setContentView(R.layout.home);

		// Only on a fresh start: after recreation the fragment manager restores the existing
		// HomeFragment, and adding it again would stack a second copy in the same container.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// The intent extras become the fragment's arguments, so a backup request made through
			// newInstance(ctx, true, path) reaches HomeFragment.onActivityCreated.
			Fragment f = HomeFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.home_fragment, f, HOME_FRAGMENT);
			ft.commit();
			// Runs the commit at once instead of on a later loop pass, so findFragmentById works
			// as soon as onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arrive here at the activity level; the fragment in the container stores them and
		// acts on them in its own onResume. The cast relies on this container only ever holding a
		// HomeFragment.
		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.home_fragment);
		if (f != null) {
			((HomeFragment) f).onCustomActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Builds an intent that asks the home screen to run a cloud backup of backupFilePath once
	 * startup completes. CLEAR_TOP finishes any activities above an existing HomeActivity in the
	 * task instead of stacking a new one.
	 */
	public static Intent newInstance(Context ctx, boolean isMakeBackup,
			String backupFilePath) {
		Intent intent = new Intent(ctx, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_ISMAKEBACKUP, isMakeBackup);
		intent.putExtra(EXTRA_BACKUPFILEPATH, backupFilePath);
		return intent;
	}

	/**
	 * Plain launch with no backup extras; the fragment then reads isMakeBackup as false because
	 * Bundle.getBoolean defaults to false.
	 */
	public static Intent newInstance(Context ctx) {
		Intent intent = new Intent(ctx, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public TransactionUtil getTransactionUtil() {
		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.home_fragment);
		// Returns null while no fragment is in the container, for example before onCreate has
		// committed it.
		return f != null ? ((ITransactionUtilProvider) f).getTransactionUtil()
				: null;
	}

	/**
	 * Holds all home-screen logic. Life-cycle order matters: onCreate builds the controller,
	 * onCreateView binds views, onActivityCreated registers listeners and sends STARTUP, onStart
	 * sends RESUME, and onDestroy undoes the registrations.
	 */
	public static class HomeFragment extends Fragment
			implements OneButtonDialogFragment.IOneButtonDialogListener,
			ITransactionUtilProvider, TextDialog.ITextDialogListener {

		private static final String TAG = HomeFragment.class.getSimpleName();

		private static final String TAG_DIALOG_ERROR = "tag_dialog_error";
		private static final String DIALOG_WHATSNEW = "whatsnew_dialog";

		private static final String DIALOG_TYPE_GOALS = "tag_DIALOG_TYPE_GOALS";

		/**
		 * Adds dialogs such as the goals editor and what's-new notice; it is told of
		 * onSaveInstanceState, onResume and disposal so it can track when fragment transactions
		 * are allowed.
		 */
		private TransactionUtil transUtil;

		/**
		 * True only when the fragment was created without saved state; it keeps a backup request
		 * from running again after recreation.
		 */
		private boolean mJustStarted;
		/**
		 * Consumed once by makeBackup, which clears it on both paths.
		 */
		private boolean isMakeBackup;
		private String mBackupFilePath;

		private CloudBackupController cloudBackupController;

		private CheckBox newTrainingButton;

		private TextView favExerciseStat;
		private TextView totalWorkoutsStat;
		private TextView workoutsPerWeeStat;
		private TextView latestWorkoutStat;
		private TextView latestWorkoutStat2;
		private TextView favRoutineStat;
		private TextView totalTimeSpentText;
		private TextView totalSetsText;
		private TextView latestBodyMeasureDayStat;
		private TextView latestBodyMeasureDayStat2;
		private TextView goalsStat;

		private Button statsButton;
		private Button exercisesButton;
		private Button routinesButton;
		private Button bodyMeasuresButton;

		private View pendingBar;

		private HomeController controller;

		/**
		 * Latest result delivered through onCustomActivityResult, held until onResume because the
		 * cloud backup controller needs the fragment resumed to act on it.
		 */
		private ActivityResultData activityResultData;

		private HorizontalScrollView menuBarScroller;

		/**
		 * Makes the menu scroll hint play once per fragment instance even if the layout listener
		 * is attached again.
		 */
		private boolean hasScrollMenuAnimated;

		/**
		 * Model events may be raised off the main thread, so each one is posted to handler and
		 * applied on the Looper that created the fragment. RunnableSafe keeps a failing update
		 * from throwing on that thread.
		 */
		private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {

			@Override
			public void onPropertyChange(final int event, final Object data) {
				try {
					handler.post(new RunnableSafe() {
						@Override
						public void runSafe() {
							updateView(event, data);
						}
					});

				}
				catch (Exception e) {
					Log.e(TAG, "Error onPropertyChange", e);
					ErrorUtil.handleSilentException(e);
				}
			}
		};

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
			transUtil.onSaveInstanceState();
			super.onSaveInstanceState(outState);
		}

		public static Fragment newInstance(Bundle extras) {
			Fragment f = new HomeFragment();
			f.setArguments(extras);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate");
			// Checked later in onActivityCreated: a recreated fragment sees false here and so
			// skips the backup request in its arguments.
			mJustStarted = savedInstanceState == null;
			controller = new HomeController();
			transUtil = new TransactionUtil(this);
			// Needed for onCreateOptionsMenu to be called, which adds the settings action.
			setHasOptionsMenu(true);
			Log.d(TAG, "onCreate");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.d(TAG, "onCreateView");
			View home = inflater.inflate(R.layout.home_fragment, container,
					false);

			// BUTTONS
			CheckBox chk = (CheckBox) home
					.findViewById(R.id.home_btn_new_training);
			newTrainingButton = chk;
			newTrainingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A CheckBox toggles itself before its click listener runs; flipping it back
					// leaves the checked state under the control of onUnfinishedWorkoutChange
					// alone.
					CheckBox v2 = ((CheckBox) v);
					v2.setChecked(!v2.isChecked());
					onNewTrainingClicked();
				}
			});

			Button btn = (Button) home
					.findViewById(R.id.home_btn_trainings_history);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTrainingHistoryClicked();
				}
			});
			menuButtons.add(btn);

			btn = (Button) home
					.findViewById(R.id.home_btn_exercisetypes);
			exercisesButton = btn;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onExercisesClicked();
				}
			});
			menuButtons.add(btn);

			btn = (Button) home.findViewById(R.id.home_btn_stats);
			statsButton = btn;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStatsClicked();
				}
			});
			menuButtons.add(btn);

			btn = (Button) home.findViewById(R.id.home_btn_bodymeasures);
			bodyMeasuresButton = btn;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBodyMeasuresClicked();
				}
			});
			menuButtons.add(btn);

			btn = (Button) home.findViewById(R.id.home_btn_routines);
			routinesButton = btn;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRoutinesClicked();
				}
			});
			menuButtons.add(btn);

			View latestWorkoutBtn = home
					.findViewById(R.id.home_stat_latestworkout_btn);
			latestWorkoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLatestWorkout();
				}
			});

			View latestBodyMeasureDayBtn = home
					.findViewById(R.id.home_stat_latestbodymeasureday_btn);
			latestBodyMeasureDayBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLatestBodyMeasureDay();
				}
			});

			View goalsBtn = home.findViewById(R.id.home_stat_goals_btn);
			goalsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGoalsClick();
				}
			});

			View favBtn = home
					.findViewById(R.id.home_stat_favoriteexercise_btn);
			favBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFavExercise();
				}
			});

			View favRoutineBtn = home
					.findViewById(R.id.home_stat_favoriteroutine_btn);
			favRoutineBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFavRoutine();
				}
			});

			menuBarScroller = (HorizontalScrollView) home.findViewById(R.id.home_menu_scroller);
			// The layout listener is attached here and runs once the scroller has been measured,
			// since child widths are zero before the first layout pass.
			try {
				ViewTreeObserver vto = menuBarScroller.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						try {
							// Removed first so the animation runs on the first layout only and not
							// on every later relayout.
							menuBarScroller.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							if (!hasScrollMenuAnimated) {
								hasScrollMenuAnimated = true;

								// Jumps to the far right and then animates scrollX back to 0 over
								// one second, showing the user that the menu scrolls. Example: a
								// first child 600 px wide gives scrollTo(3000, 0), which
								// HorizontalScrollView clamps to its maximum scroll.
								menuBarScroller
										.scrollTo(menuBarScroller.getChildAt(0).getWidth() * 5, 0);

								ObjectAnimator oa = ObjectAnimator.ofInt(menuBarScroller,
										"scrollX", 0);
								oa.setStartDelay(0);
								oa.setDuration(1000l);
								oa.start();

							}
						}
						catch (Exception e) {
							Log.e(TAG, "Error onGlobalLayout", e);
						}
					}
				});

			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onResume", e);
			}

			// STATUS BAR
			pendingBar = home.findViewById(R.id.home_pending_bar_container);

			favExerciseStat = (TextView) home
					.findViewById(R.id.home_stat_favoriteexercise);
			favRoutineStat = (TextView) home
					.findViewById(R.id.home_stat_favoriteroutine);
			totalWorkoutsStat = (TextView) home
					.findViewById(R.id.home_stat_totalworkouts);
			totalSetsText = (TextView) home
					.findViewById(R.id.home_stat_totalsets);
			totalTimeSpentText = (TextView) home
					.findViewById(R.id.home_stat_totaltimespent);
			workoutsPerWeeStat = (TextView) home
					.findViewById(R.id.home_stat_workoutsperweek);
			latestWorkoutStat = (TextView) home
					.findViewById(R.id.home_stat_latestworkout);
			latestWorkoutStat2 = (TextView) home
					.findViewById(R.id.home_stat_latestworkout2);
			// Second lines stay hidden until onLatestWorkoutChange or onLatestBodyMeasureDayChange
			// has a value to show.
			latestWorkoutStat2.setVisibility(View.GONE);
			goalsStat = (TextView) home
					.findViewById(R.id.home_stat_goals);
			latestBodyMeasureDayStat = (TextView) home
					.findViewById(R.id.home_stat_latestbodymeasureday);
			latestBodyMeasureDayStat2 = (TextView) home
					.findViewById(R.id.home_stat_latestbodymeasureday2);
			latestBodyMeasureDayStat2.setVisibility(View.GONE);

			return home;
		}

		/**
		 * Opens a text dialog prefilled with the current goal notes (empty when no Goals exist).
		 * The edited text comes back through onTextDialogHandler, which matches it by
		 * DIALOG_TYPE_GOALS.
		 */
		private void onGoalsClick() {
			Log.d(TAG, "onGoalsClick");
			String goals = null;

			try {
				Goals g = controller.getModel().getGoals();
				goals = g != null ? g.getNotes() : null;
				Bundle userData = new Bundle();
				Fragment f = TextDialog.newInstance(
						getString(R.string.home_goals_dialog_title),
						null, goals,
						DIALOG_TYPE_GOALS, userData, getId(), false);
				transUtil.add(f, DIALOG_TYPE_GOALS);

			}
			catch (Exception e) {
				Log.e(TAG, "Error onExerciseSwipe", e);
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			Log.d(TAG, "onCreateOptionsMenu()");
			inflater.inflate(R.menu.home_action_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.d(TAG, "onOptionsItemSelected() " + item.getTitle());
			boolean result = true;
			// Only the settings action is handled here; other items fall through to the default
			// handling and its result.
			switch (item.getItemId()) {
			case R.id.home_action_menu_settings:
				onSettingsClicked();
				break;

			default:
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		/**
		 * Called through cloudResponse when an upload needs the user to act; the controller is
		 * given the activity so it can launch userRecoverableIntent, whose result later returns
		 * via onCustomActivityResult.
		 */
		private void onUploadAuthError(Intent userRecoverableIntent) {
			Log.d(TAG, "onUploadAuthError");
			try {
				cloudBackupController.handleUploadError(getActivity(),
						userRecoverableIntent);
			}
			catch (Exception e) {
				Log.e(TAG, "Error onAuthError", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		private void openLatestBodyMeasureDay() {
			Log.d(TAG, "openLatestBodyMeasureDay");
			// Does nothing while the model has no body-measure day yet; otherwise opens that day
			// in the editor in edit mode.
			BodyMeasuresDay bmd = controller
					.getModel().getLatestBodyMeasureDay();
			if (bmd != null) {
				Intent i = new Intent(getActivity(),
						NewBodyMeasuresDayActivity.class);
				i.putExtra("editMode", true);
				i.putExtra("bodyMeasureDayId",
						bmd.getId());
				startActivity(i);
			}
		}

		private void onBodyMeasuresClicked() {
			int error = controller
					.handleMessage(HomeViewEvent.OPEN_BODYMEASURES);
			// The controller returns 0 when the screen may open; any other value leaves the user
			// on the home screen.
			if (error == 0) {
				Intent i = new Intent(getActivity(), AllBodyMeasuresActivity.class);
				startActivity(i);
			}
		}

		private void openFavRoutine() {
			try {
				Routine fr = controller.getModel().getFavoriteRoutine();
				if (fr != null) {
					Intent i = new Intent(getActivity(),
							NewRoutineActivity.class);
					i.putExtra("isEditMode", true);
					i.putExtra("routineID", fr.getId());
					startActivity(i);
				}
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error openFavRotuine", e);
			}
		}

		private void onRoutinesClicked() {
			int error = controller
					.handleMessage(HomeViewEvent.OPEN_ROUTINES);
			// Even when the controller allows it, routines cannot be edited while a workout is
			// unfinished; the user gets a toast instead.
			if (error == 0) {
				Workout unfinished = controller.getModel().getUnfinishedWorkout();
				if (unfinished != null) {
					Toast.makeText(getActivity(),
							R.string.home_error_cannot_edit_exercises,
							Toast.LENGTH_LONG).show();
				}
				else {
					Intent i = new Intent(getActivity(), RoutinesActivity.class);
					startActivity(i);
				}
			}
		}

		private void openFavExercise() {
			Exercise fe = controller.getModel().getFavoriteExercise();
			if (fe != null) {
				// Opens statistics filtered to the favourite exercise's id alone.
				Intent i = StatsActivity.newInstance(getActivity(),
						new int[] { fe.getId() });
				startActivity(i);
			}
		}

		private void openLatestWorkout() {
			Workout lw = controller.getModel().getLatestWorkout();
			if (lw != null) {
				// Extra-large screens open the full history list with the workout id, while other
				// screens open the single-workout history view.
				boolean isXLScreen = ScreenUtils.isExtraLarge(getActivity());
				if (isXLScreen) {
					Intent i = new Intent(getActivity(), AllHistoryActivity.class);
					i.putExtra("workoutID", lw.getId());
					startActivity(i);
				}
				else {
					Intent i = new Intent(getActivity(), HistoryActivity.class);
					i.putExtra("workoutID", lw.getId());
					startActivity(i);
				}
			}
		}

		private void onSettingsClicked() {
			try {
				// Settings are reachable only after startup; the home activity finishes itself,
				// and its class name is passed to SettingsActivity.
				if (controller.getModel().isStartupDone()) {
					Intent i = SettingsActivity.newInstance(getActivity(),
							HomeActivity.class.getName(),
							null);
					startActivity(i);
					getActivity().finish();
				}
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onSettingsClicked", e);
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.d(TAG, "onActivityCreated()");

			// The cloud controller and service listener must exist before STARTUP is sent, since
			// startup completion may start a backup through them.
			cloudBackupController = new CloudBackupController(getActivity(),
					null);
			CloudBackupService.register(cloudResponse);

			// Views were bound in onCreateView, which runs before this, so controls are set from
			// the model's startup flag; until startup completes they are disabled and the pending
			// bar shows.
			enableControls();

			Bundle args = getArguments();
			if (args != null) {
				// A backup runs only on a fresh start whose launch intent asked for it; for
				// example a recreated fragment gets false even when the extra is true.
				isMakeBackup = mJustStarted
						&& args.getBoolean(EXTRA_ISMAKEBACKUP);
				mBackupFilePath = args.getString(EXTRA_BACKUPFILEPATH);
			}

			// The listener is attached before STARTUP is sent so no change event raised by startup
			// is missed.
			controller.getModel().addListener(modelUpdateListener);

			Map<String, Object> args2 = new HashMap<String, Object>();
			controller.handleMessage(HomeViewEvent.STARTUP, args2);
		}

		/**
		 * Called by HomeActivity.onActivityResult; only the newest result is kept, replacing any
		 * unprocessed one.
		 */
		public void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(TAG, "onCustomActivityResult(), requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
			activityResultData = new ActivityResultData(requestCode, resultCode, data);
		}

		/**
		 * Re-read on every call, so it also re-enables the new-training button that
		 * onNewTrainingClicked disabled, once onResume runs.
		 */
		private void enableControls() {
			boolean isStartupDone = controller.getModel().isStartupDone();

			exercisesButton.setEnabled(isStartupDone);
			newTrainingButton.setEnabled(isStartupDone);
			bodyMeasuresButton.setEnabled(isStartupDone);
			statsButton.setEnabled(isStartupDone);
			routinesButton.setEnabled(isStartupDone);

			pendingBar.setVisibility(isStartupDone ? View.GONE : View.VISIBLE);
		}

		private void onNewTrainingClicked() {
			int error = controller
					.handleMessage(HomeViewEvent.OPEN_START_TRAINING);
			if (error == 0) {
				// Disabled so a second tap cannot launch the training screen twice; enableControls
				// in onResume turns it back on.
				newTrainingButton.setEnabled(false);
				Workout uw = controller.getModel().getUnfinishedWorkout();
				// An unfinished workout is resumed in TrainingActivity; otherwise a new one is set
				// up in NewTrainingActivity.
				if (uw != null) {
					continueTraining();
				}
				else {
					startNewTraining();
				}
			}
		}

		private void continueTraining() {
			Intent intent = TrainingActivity.newInstance(getActivity());
			startActivity(intent);
		}

		private void startNewTraining() {
			Intent intent = NewTrainingActivity.newInstance(getActivity());
			startActivity(intent);
		}

		private void onExercisesClicked() {
			int error = controller
					.handleMessage(HomeViewEvent.OPEN_EXERCISES);
			if (error == 0) {
				Intent i = new Intent(getActivity(), ExercisesActivity.class);
				startActivity(i);
			}
		}

		private void onTrainingHistoryClicked() {
			int error = controller
					.handleMessage(HomeViewEvent.OPEN_HISTORY);
			if (error == 0) {
				Intent i = new Intent(getActivity(), AllHistoryActivity.class);
				startActivity(i);
			}
		}

		private void onStatsClicked() {
			int error = controller
					.handleMessage(HomeViewEvent.OPEN_STATS);
			if (error == 0) {
				Intent i = StatsActivity.newInstance(getActivity());
				startActivity(i);
			}
		}

		/**
		 * Each handler reads the current value from the model rather than from data; events not
		 * listed are ignored.
		 */
		private void updateView(int what, Object data) {
			switch (what) {
			case HomeModel.FAVORITE_EXERCISE_CHANGE:
				onFavExerciseChange();
				break;
			case HomeModel.TOTAL_WORKOUTS_CHANGE:
				onTotalWorkoutsChange();
				break;
			case HomeModel.WORKOUTS_PER_WEEK_CHANGE:
				onWorkoutsPerWeekChange();
				break;
			case HomeModel.STARTUP_DONE_CHANGE:
				onStartupDone();
				break;
			case HomeModel.UNFINISHED_WORKOUT_CHANGE:
				onUnfinishedWorkoutChange();
				break;
			case HomeModel.LATEST_WORKOUT_CHANGE:
				onLatestWorkoutChange();
				break;
			case HomeModel.FAVORITE_ROUTINE_CHANGE:
				onFavRoutineChange();
				break;
			case HomeModel.LATEST_BODY_MEASURE_DAY_CHANGE:
				onLatestBodyMeasureDayChange();
				break;
			case HomeModel.GOALS_CHANGE:
				onGoalsChange();
				break;
			case HomeModel.TOTAL_SETS_CHANGE:
				onTotalSetsChange();
				break;
			case HomeModel.TOTAL_TIME_SPENT:
				onTotalTimeSpent();
				break;
			default:
			}
		}

		private void onTotalTimeSpent() {
			Log.d(TAG, "onTotalTimeSpent");
			try {
				long currentTimeSpent = controller.getModel().getTotalTimeSpent();
				// The model's total time is passed to TimeUtils for formatting.
				totalTimeSpentText.setText(TimeUtils.formatTotalTimeSpent(getActivity(), currentTimeSpent));


			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onTotalTimeSpent", e);
			}
		}

		private void onTotalSetsChange() {
			Log.d(TAG, "onTotalSetsChange");
			try {
				long n = controller.getModel().getTotalSets();
				totalSetsText.setText(String.valueOf(n));
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onTotalSetsChange", e);
			}
		}

		private void onGoalsChange() {
			Log.d(TAG, "onGoalsChange");
			try {
				Goals g = controller.getModel().getGoals();
				// A Goals record without notes is shown the same as no record at all, using the
				// HTML-formatted empty message.
				if (g != null && g.getNotes() != null) {
					goalsStat.setText(g.getNotes());
				}
				else {
					goalsStat.setText(Html.fromHtml(getString(R.string.home_stats_goals_empty)));
				}
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onGoalsChange", e);
			}
		}

		private void onLatestBodyMeasureDayChange() {
			Log.d(TAG, "onLatestBodyMeasureDayChange");
			BodyMeasuresDay bmd = controller.getModel()
					.getLatestBodyMeasureDay();
			if (bmd != null) {
				StringBuilder sb = new StringBuilder();
				List<BodyMeasureValue> bmvs = bmd.getBodyMeasureValues();
				if (bmvs != null) {
					int size = bmvs.size();
					// Entries lacking a measure or a value are skipped; a comma follows each shown
					// entry that is not the list's last element.
					for (int i = 0; i < size; i++) {
						BodyMeasureValue bmv = bmvs.get(i);
						if (bmv.getBodyMeasure() != null && bmv.getValue() != null) {
							sb.append(String.format(
									getString(R.string.bodymeasures_measures_format),
									bmv.getBodyMeasure().getName(),
									bmv.getValue().toPlainString()));
							if (i + 1 < size) {
								sb.append(", ");
							}
						}
					}
				}

				latestBodyMeasureDayStat2.setVisibility(View.VISIBLE);
				latestBodyMeasureDayStat2.setText(Html.fromHtml(sb.toString()));
				// The date goes in the first line and the measure list in the second, which is
				// shown only when a day exists.
				latestBodyMeasureDayStat.setText(TimeUtils
						.formatLongDateWithWeekDay(bmd.getDate()));
			}
			else {
				latestBodyMeasureDayStat.setText("-");
				latestBodyMeasureDayStat2.setVisibility(View.GONE);
			}
		}

		private void onFavRoutineChange() {
			try {
				Routine fr = controller.getModel().getFavoriteRoutine();
				if (fr != null) {
					favRoutineStat.setText(fr.getName());
				}
				else {
					favRoutineStat.setText("-");
				}
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onFavRoutineChange", e);
			}
		}

		private void onLatestWorkoutChange() {
			try {
				Workout lw = controller.getModel().getLatestWorkout();
				if (lw != null) {
					String n = lw.getName();
					latestWorkoutStat.setText(TimeUtils
							.formatLongDateWithWeekDay(lw.getStartDate()));
					latestWorkoutStat2.setText(n);
					latestWorkoutStat2.setVisibility(View.VISIBLE);
				}
				else {
					latestWorkoutStat.setText("-");
					latestWorkoutStat2.setVisibility(View.GONE);
				}
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onLatestWorkoutChange", e);
			}
		}

		private void onWorkoutsPerWeekChange() {
			float wpw = controller.getModel().getWorkoutsPerWeek();
			// -1 and NaN leave the previous text untouched. Otherwise one decimal is always shown:
			// 3 becomes "3.0" and 12.47 becomes "12.5".
			if (wpw != -1 && !Float.isNaN(wpw)) {
				DecimalFormat df = new DecimalFormat("#0.0");
				workoutsPerWeeStat.setText(df.format(wpw));
			}
		}

		private void onFavExerciseChange() {
			Exercise fe = controller.getModel().getFavoriteExercise();
			if (fe != null) {
				favExerciseStat.setText(fe.getName());
			}
			else {
				favExerciseStat.setText("-");
			}
		}

		private void onTotalWorkoutsChange() {
			int tw = controller.getModel().getTotalWorkouts();
			totalWorkoutsStat.setText(String.valueOf(tw));
		}

		/**
		 * Runs on every startup-flag change; the extra steps run only when the flag is true.
		 */
		private void onStartupDone() {

			enableControls();

			boolean isStartupDone = controller.getModel().isStartupDone();
			if (isStartupDone) {
				Log.d(TAG, "Startup done true");

				boolean isShowWhatsNew = false;
				// The what's-new dialog is shown only after an upgrade, never on a first install.
				isShowWhatsNew = controller.getModel().isVersionUpgraded()
						&& !controller.getModel().isCleanInstall();
				if (isShowWhatsNew) {
					Fragment f = HomeWhatsNewFragment.newInstance(getString(R.string.home_whatsnew_message_title),
							getString(R.string.general_ok));
					transUtil.add(f, DIALOG_WHATSNEW);
				}

				// Placed after startup because the backup needs the model ready; it runs at most
				// once, as makeBackup clears isMakeBackup.
				makeBackup();

				//Now Show Hints
				HintUtil.showHint(getActivity(),
						new ArrayList<HintUnit>(Arrays
								.asList(new HintUnit(
										"shared_pref_hint__settings_v2",
										R.layout.home_include_hint1,
										10))),
								R.id.home_hint_container);
			}
		}

		/**
		 * Needs both a file path and the request flag; the flag is cleared on every path so a
		 * repeated STARTUP_DONE_CHANGE cannot start a second backup. The controller decides
		 * whether a backup is due at all.
		 */
		private void makeBackup() {
			if (mBackupFilePath != null && isMakeBackup) {
				Log.d(TAG, "makeBackup");
				isMakeBackup = false;

				//Check if backup is required
				boolean isBackupRequired = cloudBackupController.backupRequired(getActivity());
				if (isBackupRequired) {
					cloudBackupController.makeBackup(getActivity(), mBackupFilePath);
				}
			}
			else {
				isMakeBackup = false;
				Log.d(TAG, "Backup not required, already performed");
			}
		}

		private void onUnfinishedWorkoutChange() {
			Workout uw = controller.getModel().getUnfinishedWorkout();
			// Text and checked state both follow the unfinished workout: present gives "continue"
			// and checked, absent gives "new" and unchecked.
			newTrainingButton
					.setText(uw != null ? R.string.home_btn_continue_training
							: R.string.home_btn_new_training);
			if (uw != null) {
				newTrainingButton.setChecked(true);
			}
			else {
				newTrainingButton.setChecked(false);
			}
		}

		@Override
		public void onStart() {
			Log.d(TAG, "onStart");
			super.onStart();

			// Sent with every start so the controller gets the installed version code, or -1 when
			// the lookup throws, together with the activity context.
			int n;
			try {
				n = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0).versionCode;

			}
			catch (Exception e) {
				n = -1;
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "onStart", e);
			}
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("version", n);
			args.put("context", getActivity());
			controller.handleMessage(HomeViewEvent.RESUME,
					args);
		}

		@Override
		public void onResume() {
			super.onResume();
			Log.d(TAG, "onResume");

			// Lets the transaction helper know transactions are allowed again before any pending
			// dialog work.
			transUtil.onResume();
			enableControls();

			try {
				// Results are handled here instead of on delivery because onActivityResult runs
				// before onResume; clearing the field stops the same result from being handled on
				// the next resume.
				if (activityResultData != null) {
					int requestCode = activityResultData.requestCode;

					cloudBackupController.onActivityResult(getActivity(), activityResultData);

					activityResultData = null;

				}
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onResume", e);
			}
		}

		@Override
		public void onStop() {
			Log.d(TAG, "onStop");
			super.onStop();
		}

		/**
		 * Created with the fragment, so it posts to the Looper of the thread that built the
		 * fragment; modelUpdateListener only uses it when an event fires.
		 */
		private final Handler handler = new Handler();

		private List<View> menuButtons = new ArrayList<View>();

		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy");
			// Listener removal and clearing queued posts come first, so no updateView call can
			// reach the views nulled below.
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);

			if (cloudBackupController != null) {
				cloudBackupController.onDestroy();
				cloudBackupController = null;
			}

			if (transUtil != null) {
				transUtil.dispose();
			}
			activityResultData = null;

			if (menuBarScroller != null) {
				try {
					// View.getHandler returns null once the view is detached, in which case the
					// resulting exception is swallowed.
					menuBarScroller.getHandler()
							.removeCallbacksAndMessages(null);
				}
				catch (Exception e) {
				}
				menuBarScroller = null;
			}

			// Pairs with the register call in onActivityCreated.
			CloudBackupService.unregister(cloudResponse);

			latestWorkoutStat2 = null;
			menuButtons = null;
			latestBodyMeasureDayStat2 = null;
			goalsStat = null;
			latestBodyMeasureDayStat = null;
			totalSetsText = null;
			bodyMeasuresButton = null;
			totalTimeSpentText = null;
			routinesButton = null;
			newTrainingButton = null;
			favRoutineStat = null;
			latestWorkoutStat = null;
			workoutsPerWeeStat = null;
			totalWorkoutsStat = null;
			statsButton = null;
			favExerciseStat = null;
			pendingBar = null;
			exercisesButton = null;

			// The controller is told to dispose before its reference is dropped.
			controller.handleMessage(HomeViewEvent.DISPOSE);
			controller = null;
			super.onDestroy();
		}

		@Override
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle args) {

		}

		@Override
		public TransactionUtil getTransactionUtil() {
			return transUtil;
		}

		@Override
		public void onTextDialogHandler(Bundle userData,
				String dialogTag, Bundle dialogUserData, String value) {
			Log.d(TAG, "onTextDialogHandler (tag " + dialogTag + ", value "
					+ value + ")");
			try {
				// Only the goals dialog is handled; its text is saved through the controller under
				// the "notes" key, and the tile refreshes when the model raises GOALS_CHANGE.
				if (DIALOG_TYPE_GOALS.equals(dialogTag)) {
					Map<String, Object> data = new HashMap<>();
					data.put("notes", value);
					controller
							.handleMessage(HomeViewEvent.SAVE_GOALS, data);
				}
			}
			catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onTextDialogHandler", e);
			}
		}

		/**
		 * Wraps each posted view update so an exception is reported and logged instead of escaping
		 * on the main thread.
		 */
		private abstract class RunnableSafe implements Runnable {
			@Override
			public void run() {
				try {
					if (handler != null) {
						runSafe();
					}
				}
				catch (Exception e) {
					ErrorUtil.handleSilentException(e);
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}

			public abstract void runSafe();
		}

		/**
		 * Registered with CloudBackupService for the fragment's lifetime; only upload auth errors
		 * lead to action, and all other callbacks are empty.
		 */
		private final CloudBackupServiceListener cloudResponse = new CloudBackupServiceListener() {

			@Override
			public void onUploadSucceeded() {

			}

			@Override
			public void onUploadFailed(String message) {

			}

			@Override
			public void onUploadAuthError(final Intent userRecoverableIntent) {
				HomeFragment.this.onUploadAuthError(userRecoverableIntent);
			}

			@Override
			public void onBackupStarted() {

			}

			@Override
			public void onDownloadStarted() {

			}

			@Override
			public void onDownloadSuccess(boolean isWarnNotLatestBackupFetched,
					boolean isWarnTryWithoutDate) {

			}

			@Override
			public void onDownloadError(String error,
					boolean isWarnNotLatestBackupFetched,
					boolean isWarnTryWithoutDate) {

			}

			@Override
			public void onDownloadAuthError(Intent userRecoverableIntent) {

			}
		};
	}
}
