/*
 * Runs a single workout session, either one in progress or a saved one being edited: it lists the
 * workout's exercises, edits the sets of a chosen result, and handles the rest timer, per-set
 * special timers, notes, and completion or discard. The activity applies the orientation
 * preference, adds one TrainingFragment, and passes key, back and rest-timer callbacks to it. The
 * fragment turns each user action into an event plus a parameter map for a TrainingController,
 * reads back an integer code (wherever it is checked, 0 means success), and then redraws the views
 * from the controller's model. Model property changes are posted to a Handler, and the
 * startup-done change triggers the first full render. Results from child activities are stored in
 * onActivityResult and applied once in onResume.
 */
package com.galberio.sappasportlog.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.training.DatePickerFragment;
import com.galberio.sappasportlog.activities.training.ExerciseNotesFragment;
import com.galberio.sappasportlog.activities.training.ExerciseWithSupersetController;
import com.galberio.sappasportlog.activities.training.PrevSetsAdapter;
import com.galberio.sappasportlog.activities.training.SetLinearLayout;
import com.galberio.sappasportlog.activities.training.SetsAdapter;
import com.galberio.sappasportlog.activities.training.SpecialTimeData;
import com.galberio.sappasportlog.activities.training.SpecialTimeDataResult;
import com.galberio.sappasportlog.activities.training.TimerFragment;
import com.galberio.sappasportlog.activities.training.WorkoutUtils;
import com.galberio.sappasportlog.controllers.SettingsBackupRestoreController;
import com.galberio.sappasportlog.controllers.TrainingController;
import com.galberio.sappasportlog.events.HistoryViewEvent;
import com.galberio.sappasportlog.events.TrainingViewEvent;
import com.galberio.sappasportlog.models.HistoryModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.receivers.RestTimerReceiver;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.HintUnit;
import com.galberio.sappasportlog.utils.HintUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.adapters.DragExerciseAdapter;
import com.galberio.sappasportlog.views.adapters.ExercisesAdapter;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.IYesNoDialogListener;
import com.galberio.sappasportlog.views.components.ImeActionListener;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.QuickHistoryFragment;
import com.galberio.sappasportlog.views.components.TextDialog;
import com.galberio.sappasportlog.views.components.TimerManualInputDialog;
import com.galberio.sappasportlog.views.components.YesNoDialogFragment;
import com.galberio.sappasportlog.views.license.LicenseFragmentActivity;
import com.galberio.sappasportlog.views.utils.ListViewUtil;
import com.galberio.sappasportlog.views.utils.NotificationUtils;
import com.galberio.sappasportlog.views.utils.ScreenUtils;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;
import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer.OnDrawerCloseListener;
import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer.OnDrawerOpenListener;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hosts TrainingFragment in R.id.training_fragment and hands it key presses, back presses and
 * rest-timer completion. Apart from orientation and dismissing the rest notification, the fragment
 * handles all the workout logic.
 */
public class TrainingActivity extends LicenseFragmentActivity implements ITransactionUtilProvider {

	/**
	 * Intent extra key for the workout id. It is read as a fragment argument when editing, passed
	 * to the history activities, and put back on the intent that reopens the caller after an edit.
	 */
	public static final String EXTRA_WORKOUT_ID = "workoutID";

	/**
	 * Holds the class name of the activity to restart when an edit finishes; proceedToHome passes
	 * it to Intent.setClassName in edit mode.
	 */
	public static final String EXTRA_CALLER_ACTIVITY = "callerActivity";
	public static final String EXTRA_EDIT_MODE = "editMode";
	/**
	 * Tag under which the fragment is registered, so the fragment manager can match it when the
	 * activity is recreated.
	 */
	private static final String TRAINING_FRAGMENT = "Tag_TrainingFragment";
	private static final String TAG = TrainingActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the portrait and landscape constants are applied. Any other stored value leaves the
		// requested orientation unset, so the system autorotates.
		int orientation = SharedPrefsUtils.getCustomOrientation(this);
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			this.setRequestedOrientation(orientation);
			break;
		default:
			// We don't set any orientation (autorotation)
		}

		setContentView(R.layout.training);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only on first creation. After a recreation the fragment manager
		// restores it on its own, and adding it again here would stack a second TrainingFragment
		// in the same container.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment trainingFragment = TrainingFragment.newInstance(getIntent().getExtras());
			// The activity's intent extras become the fragment's arguments, which is how the
			// workout id, edit flag and caller class reach it. With the no-argument newInstance
			// the extras are null, so the fragment runs in live mode and sends workout id -1 at
			// startup.
			ft.replace(R.id.training_fragment, trainingFragment, TRAINING_FRAGMENT);
			ft.commit();

			// Runs the pending transaction at once so the fragment is attached when onCreate
			// returns and later findFragmentById lookups can see it.
			getSupportFragmentManager().executePendingTransactions();
		}

	}

	/**
	 * When the license purchase is cancelled, the current workout is reset before the base class
	 * reacts. Any failure is only reported silently, so the base handler still runs.
	 */
	@Override
	protected void onLicensePurchaseCancel() {
		Log.d(TAG, "onLicensePurchaseCancel");
		try {
			WorkoutUtils.resetWorkout(getApplicationContext());
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onLicensePurchaseCancel", e);
		}
		super.onLicensePurchaseCancel();
	}

	/**
	 * A touch-down anywhere in the activity removes the rest notification; move and up are
	 * ignored. The event is always passed on to super, including when the removal throws.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				WorkoutUtils.removeRestNotification(TrainingActivity.this);
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error dispatchTouchEvent", e);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Delegates to whichever fragment sits in the container and returns null until one is
	 * attached. The cast requires that fragment to implement ITransactionUtilProvider.
	 */
	@Override
	public TransactionUtil getTransactionUtil() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.training_fragment);
		return (fragment != null) ? ((ITransactionUtilProvider) fragment).getTransactionUtil() : null;
	}

	/**
	 * The fragment sees the key first, and if it consumes it (the hardware menu key) the default
	 * handling is skipped. Exceptions are logged and the key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		try {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.training_fragment);
			if (fragment != null && fragment instanceof TrainingFragment) {
				TrainingFragment tf = (TrainingFragment) fragment;
				consumed = tf.onKeyDown(keyCode, event);
				if (consumed) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onBackPressed", e);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back goes to the fragment first, which closes the drawer, the near-values list or name
	 * editing, or leaves the screen. It returns false only when a quick history or exercise notes
	 * fragment is on screen, so the default back handling pops it.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		boolean consumed = false;
		try {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.training_fragment);
			if (fragment != null && fragment instanceof TrainingFragment) {
				TrainingFragment tf = (TrainingFragment) fragment;
				consumed = tf.onBackPressed();
				if (consumed) {
					return;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onBackPressed", e);
		}
		super.onBackPressed();
	}

	/**
	 * Builds the intent used to open an existing workout, with its id, the edit flag and the
	 * caller activity's class name for the return trip.
	 */
	public static Intent newInstance(Context context, int editableWorkoutId, boolean isEditMode, String callerActivity) {
		Intent intent = new Intent(context, TrainingActivity.class);
		intent.putExtra(TrainingActivity.EXTRA_WORKOUT_ID, editableWorkoutId);
		intent.putExtra(TrainingActivity.EXTRA_EDIT_MODE, isEditMode);
		intent.putExtra(TrainingActivity.EXTRA_CALLER_ACTIVITY, callerActivity);

		return intent;
	}

	/**
	 * Plain intent with no extras: the fragment starts in live mode with no workout id argument.
	 */
	public static Intent newInstance(Context context) {
		return new Intent(context, TrainingActivity.class);
	}

	/**
	 * Called from outside the activity when the rest countdown ends or is cancelled. The fragment
	 * must already be attached, because the result of the lookup is used without a null check.
	 */
	public void onRestTimerOver(boolean isCancelled) {
		TrainingFragment tf = (TrainingFragment) getSupportFragmentManager().findFragmentById(R.id.training_fragment);
		tf.onRestTimerOver(isCancelled);
	}

	/**
	 * Does the per-workout work. It implements the dialog listener interfaces so that dialogs
	 * created with getId() or R.id.training_fragment can call back into it, and it keeps the
	 * controller, created in onCreate, in the base class field.
	 */
	public static class TrainingFragment extends TrainingHistoryFragment implements IYesNoDialogListener,
			OneButtonDialogFragment.IOneButtonDialogListener, ITransactionUtilProvider, TimerManualInputDialog.ITimeManualDialogListener,
			TextDialog.ITextDialogListener, ExerciseNotesFragment.IExerciseNotesDialogListener {
		/**
		 * These tags name the fragments added through transUtil. TAG_CHANGE_WORKOUT_DURATION and
		 * TAG_SPECIAL_TIMER_MANUALINPUT_FRAGMENT also serve as dialog names, which is how
		 * onTimerValueEntered tells apart the two uses of TimerManualInputDialog.
		 */
		private static final String TAG_CHANGE_WORKOUT_DURATION = "tag_TAG_CHANGE_WORKOUT_DATE";
		private static final String TAG_DATE_PICKER = "tag_TrainingFragment_datepickertag";
		private static final String TAG_QUICK_HISTORY_FRAGMENT = "tag_TrainingFragment_quickhistory";
		private static final String TAG_TRAINING_TIMER_FRAGMENT = "tag_TrainingFragment_training_timer_fragment";
		private static final String TAG_EXERCISES_LIST = "tag_TrainingFragment_exercises_list";
		private static final String DIALOG_TYPE_EXERCISEDESC = "DIALOG_TYPE_EXERCISEDESC";
		private static final String TAG_EXERCISEWORKOUTNOTES_FRAGMENT = "tag_DIALOG_TYPE_EXERCISEWORKOUTNOTES";
		private static final String TAG_SPECIAL_TIMER_MANUALINPUT_FRAGMENT = "tag_TAG_SPECIAL_TIMER_MANUALINPUT_FRAGMENT";
		/**
		 * Key under which each yes/no dialog's argument bundle stores its kind.
		 * onYesNoDialogResponseYes reads it back from the extras to decide between forced
		 * completion and discard.
		 */
		private static final String DIALOG_TYPE = "type";
		private static final String DIALOG_TYPE_DISCARD_WORKOUT_CONFIRMATION = "tag_TAG_DISCARD_WORKOUT_CONFIRMATION_DIALOG";
		private static final String DIALOG_TYPE_COMPLETE_EMPTY_EXERCISES = "dialog_type_complete_empty";
		static final String TAG = TrainingFragment.class.getSimpleName();
		/**
		 * Created with the fragment. It runs the posted model updates and the delayed clearing of
		 * previous results, and onDestroy clears it before any views are nulled.
		 */
		private final Handler handler = new Handler();

		/**
		 * Request codes for ExerciseSelectorActivity: one adds several exercises and the other
		 * replaces a single row. onResume also acts on a literal code 17 by refreshing the body
		 * measure day.
		 */
		private static final int REQUEST_CHOOSEEXERCISES = 11;
		private static final int REQUEST_CHOOSEEXERCISES_FORREPLACE = 345;
		private LinearLayout mMainContainer;
		private ScrollView measuresListContainer;
		private LinearLayout measuresList;

		private TextView workoutNameText;
		private RadioGroup setsList;
		private Button measureSaveBtn;
		private DragSortListView exercisesList;
		private Chronometer workoutDateText;
		private View completeBtn;
		private Chronometer workoutDurationText;
		private EditText workoutNameEditText;
		private View trainingNormalMode;
		private View trainingEditMode;
		private View slideIcon;
		private GestureLibrary gesturesLibrary;
		private GestureOverlayView completeGestureView;
		/**
		 * True while the gesture overlay is showing in place of the complete button.
		 * switchFinishSlideMode only acts when the requested state differs from this flag.
		 */
		private boolean isSlideMode;
		private ViewStub nearListContainerStub;
		private FrameLayout nearListContainer;
		private ListView nearList;
		private ViewGroup measureTimerActivationContainer;

		private Menu mMenu;
		private CheckBox timerActivateCheckBox;
		private Button saveTimerValueButton;
		private Button setMeasureDayButton;
		private ImageView drawerHandler;
		private Chronometer workoutDrawerDateText;
		private View datePanel;
		private ArrayAdapter<Exercise> exercisesAdapter;
		/**
		 * Left edge of the edit field that opened the near-values list. finalizeNearListAnimation
		 * applies it as the container's left padding after the animated snapshot is removed.
		 */
		private int mLastNearListViewLeftPos;
		private MultiDirectionSlidingDrawer drawer;
		private ObjectAnimator mMainContainerAnim;
		private TransactionUtil transUtil;
		/**
		 * The most recent onActivityResult, held until onResume processes it and then set to null,
		 * so each result is applied only once.
		 */
		private ActivityResultData activityResultData;
		private TextView timerValue;
		private EditText timerValueEditText;
		private View timerContainer;
		/**
		 * Chooses between reorder mode and listing mode. The mode decides the adapter class, the
		 * drag settings, what an item tap does, and whether a swipe toggles superset or opens
		 * quick history or notes.
		 */
		private boolean isExercisesOrderMode;
		private ExerciseWithSupersetController myDSController;
		private SetsAdapter setsAdapter;
		/**
		 * Pending task that hides the previous result's sets four seconds after a save. It is
		 * cancelled whenever the results area is rebuilt or the fragment is destroyed.
		 */
		private RunnableSafe prevExerciseRunnable;
		/**
		 * True while measuresList shows the model's previous exercise result instead of editable
		 * sets. While it is set, the save button and saveResult store nothing, and a press only
		 * dismisses the view.
		 */
		private boolean mPrevExerciseResultsActive;
		private FrameLayout nearListParent;
		private boolean isEditMode;
		private EditText notesEditText;
		private String workoutNotes;
		/**
		 * Snapshot of the near list used only during the open animation; finalizeNearListAnimation
		 * recycles it.
		 */
		private Bitmap mNearListBitmap;
		private AnimatorSet mNearListAnim;
		private String callerActivity;
		/* Store selected result index for context menu (menu IDs) */
		private int selectedResultContextMenuIndex = -1;
		private ImageView mNearListBitmapImage;
		/**
		 * Saves and restores the exercises list's checked item across state saves and reorders. It
		 * is seeded from the model's selected exercise on a fresh start and applied in
		 * reselectExercise.
		 */
		private ListViewUtil exercisesListUtil;

		/**
		 * Model notifications are not handled inline. Each one is posted to the handler, so
		 * updateView runs later on the handler's thread, and it is wrapped in RunnableSafe so an
		 * exception is reported instead of being thrown.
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
				} catch (Exception e) {
					Log.e(TAG, "Error onPropertyChange", e);
					ErrorUtil.handleSilentException(e);
				}
			}
		};

		public TrainingFragment() {
		}

		/**
		 * Creates the transaction helper, the controller and the list-state helper before any view
		 * exists, then sends CREATE with an empty map. The STARTUP message that loads the workout
		 * comes later, in onActivityCreated.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate()");

			transUtil = new TransactionUtil(this);
			this.controller = new TrainingController();
			exercisesListUtil = new ListViewUtil("list6");

			setHasOptionsMenu(true);

			// Notes typed before a recreation are restored here. onStartupDoneChange then leaves
			// the notes field alone while workoutNotes is non-null, so the restored text is not
			// overwritten by the model's copy.
			if (savedInstanceState != null) {
				workoutNotes = savedInstanceState.getString("workoutNotes");
			}
			// Missing arguments mean live mode, not edit mode.
			isEditMode = getArguments() != null && getArguments().getBoolean(EXTRA_EDIT_MODE, false);

			Map<String, Object> params = new HashMap<String, Object>();
			controller.handleMessage(TrainingViewEvent.CREATE, params);
		}

		/**
		 * Handles back in priority order: close the open drawer, hide the visible near list, leave
		 * name editing, and otherwise defer to an open quick history or notes fragment by
		 * returning false. If none of these apply, it leaves the screen. Every branch that acts
		 * returns true. trainingEditMode must already be set, so this needs the view to exist.
		 */
		public boolean onBackPressed() {
			Log.d(TAG, "onBackPressed()");
			boolean analysed = true;
			if (drawer != null && drawer.isOpened()) {
				drawer.close();
			} else if (nearListContainer != null && nearListContainer.getVisibility() != View.GONE) {
				nearListContainer.setVisibility(View.GONE);
			} else if (trainingEditMode.getVisibility() == View.VISIBLE) {
				workoutNameEditMode(false);
			} else {
				try {
					Fragment f = getFragmentManager().findFragmentByTag(TAG_QUICK_HISTORY_FRAGMENT);
					if (f != null) {
						return false;
					}
				} catch (Exception e) {
					Log.e(TAG, "Error onBackPressed", e);
				}
				try {
					Fragment f = getFragmentManager().findFragmentByTag(TAG_EXERCISEWORKOUTNOTES_FRAGMENT);
					if (f != null) {
						return false;
					}
				} catch (Exception e) {
					Log.e(TAG, "Error onBackPressed", e);
				}

				proceedToHome(false);
			}
			return analysed;
		}

		/**
		 * Passes the given bundle through unchanged as arguments; onCreate and onActivityCreated
		 * read EXTRA_EDIT_MODE, EXTRA_WORKOUT_ID and EXTRA_CALLER_ACTIVITY from it.
		 */
		public static Fragment newInstance(Bundle arguments) {
			TrainingFragment fragment = new TrainingFragment();
			fragment.setArguments(arguments);
			return fragment;
		}

		/**
		 * Inflates the layout and wires every listener. Only views and listeners are set up here;
		 * content comes later, when the model reports that startup is done. Views that may be
		 * absent from a layout, such as the drawer and the notes field, are null-checked.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d(TAG, "onCreateView()");
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.training_fragment, container, false);
			inflateCommon(view);
			
			mMainContainer = (LinearLayout) view.findViewById(R.id.training_maincontainer);
			trainingEditMode = view.findViewById(R.id.training_editmode);
			trainingNormalMode = view.findViewById(R.id.training_normalmode);
			View btn = view.findViewById(R.id.training_workoutname_edit_btn);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveWorkoutName();
				}
			});
			drawerHandler = (ImageView) view.findViewById(R.id.handle);
			workoutDrawerDateText = (Chronometer) view.findViewById(R.id.training_drawer_workoutdate);
			datePanel = view.findViewById(R.id.training_drawer_datepanel);
			workoutNameText = (TextView) view.findViewById(R.id.training_workoutname);
			workoutNameText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					workoutNameEditMode(true);
				}
			});
			workoutNameEditText = (EditText) view.findViewById(R.id.training_workoutname_edit);
			workoutNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view1, int actionId, KeyEvent event) {
					boolean consumed = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						saveWorkoutName();
						consumed = true;
					}
					return consumed;
				}
			});

			// The slide icon plays a nudge animation, and the gesture overlay stays invisible
			// until a touch on the complete button switches to slide mode.
			slideIcon = view.findViewById(R.id.trainig_complete_slide_icon);
			slideIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_nudge));
			completeGestureView = (GestureOverlayView) view.findViewById(R.id.training_complete_gestures);
			completeGestureView.setVisibility(View.INVISIBLE);
			// Matches the stroke against gesturesLibrary, which is loaded in onActivityCreated.
			// Only the best prediction counts, and only with a score above 1.0: a best score of
			// 0.8 does nothing and the overlay stays up until the finger lifts.
			completeGestureView.addOnGesturePerformedListener(new OnGesturePerformedListener() {
				@Override
				public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
					ArrayList<Prediction> predictions = gesturesLibrary.recognize(gesture);

					if (predictions.size() > 0) {
						Prediction prediction = predictions.get(0);
						// We want at least some confidence in the result
						if (prediction.score > 1.0) {
							switchFinishSlideMode(false);
							completeTraining();
						}
					}
				}
			});
			// Lifting the finger or touching outside leaves slide mode and plays the slide-out
			// animation. The listener returns false so the overlay still receives the touch and
			// can finish recognizing the gesture.
			completeGestureView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_UP:
						switchFinishSlideMode(false);
						completeGestureView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down));
						break;
					}
					return false;
				}
			});

			workoutDateText = (Chronometer) view.findViewById(R.id.training_workoutdate);
			workoutDateText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onWorkoutDateClick();
				}
			});

			// The start-date chronometer is made visible only when editing, since only a saved
			// workout's date can be changed.
			if (isEditMode) {
				workoutDateText.setVisibility(View.VISIBLE);
			}
			workoutDurationText = (Chronometer) view.findViewById(R.id.training_workoutduration);
			workoutDurationText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onWorkoutDurationClick();
				}
			});

			measuresListContainer = (ScrollView) view.findViewById(R.id.training_results_list_container);
			measuresList = (LinearLayout) view.findViewById(R.id.training_results_list);
			// A tap on the results area ends the previous-result display early, the same way the
			// four-second timeout does.
			measuresList.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clearPrevResultsAndContinue();
				}
			});
			setsList = (RadioGroup) view.findViewById(R.id.training_sets);
			exercisesList = ((DragSortListView) view.findViewById(R.id.training_exercises_list));
			exercisesList.setTag(TAG_EXERCISES_LIST); // For knowing which list
														// in
														// context menu
			exercisesList.setEmptyView(view.findViewById(R.id.list_empty));
			// A long press on a row opens the exercise context menu built in onCreateContextMenu.
			registerForContextMenu(exercisesList);

			exercisesList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectExercise(position);
				}
			});

			// A drop at the same position changes nothing. Otherwise the controller swaps the
			// exercises and the adapter redraws from the reordered model list.
			exercisesList.setDropListener(new DragSortListView.DropListener() {
				@Override
				public void drop(final int from, final int to) {
					if (from != to) {
						try {
							exercisesOrderChanged(from, to);
							exercisesAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							Log.e(TAG, "Error drop", e);
						}

					}
				}
			});

			// A swipe does not delete anything here; onExerciseSwipe decides what it means from
			// the mode and the direction flag.
			exercisesList.setRemoveListener(new DragSortListView.RemoveListener() {
				@Override
				public void remove(int which, boolean set) {
					onExerciseSwipe(which, set);
				}
			});

			// The controller handles both touch and the floating drag view. Its drag-init mode set
			// here is later overridden by setExercisesListOrderMode to match the current mode.
			myDSController = new ExerciseWithSupersetController(exercisesList);
			myDSController.setDragInitMode(1);
			exercisesList.setOnTouchListener(myDSController);
			exercisesList.setFloatViewManager(myDSController);
			exercisesList.setChangeAlpha(false);
			ViewUtils.addDefaultListFooterDark(inflater, exercisesList);
			setExercisesListOrderMode();

			// Some layouts have no drawer, so the measure-day button and the drawer listeners are
			// wired only when it exists, and later uses check drawer for null.
			drawer = (MultiDirectionSlidingDrawer) view.findViewById(R.id.drawer);
			if (drawer != null) {
				setMeasureDayButton = (Button) drawer.findViewById(R.id.training_drawer_measuresday_btn);
				setMeasureDayButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							onSetMeasureDayClick(controller.getModel().getCurrentWorkout().getStartDate());
						} catch (Exception e) {
							Log.e(TAG, "Error onClick", e);
						}
					}
				});
				drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

					@Override
					public void onDrawerOpened() {
						onDrawerOpen();
					}
				});
				// Closing the drawer collapses the name back to one line and saves the notes
				// edited inside it.
				drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

					@Override
					public void onDrawerClosed() {
						try {
							workoutNameText.setSingleLine(true);
							saveNotes();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			// Inflated with measuresList as parent only to get layout params, not attached.
			// updateExerciseResultDetails appends it after the set rows on every rebuild, and
			// removeAllMeasureLists detaches it again.
			measureTimerActivationContainer = (ViewGroup) inflater.inflate(R.layout.training_include_results_timeractivation_container, measuresList, false);
			measureSaveBtn = (Button) view.findViewById(R.id.training_results_savebtn);
			measureSaveBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveOrEdit(true);
				}
			});
			completeBtn = view.findViewById(R.id.training_results_completebtn);
			// Each touch on the button is copied into the gesture overlay, so a swipe that starts
			// on the button is recognized as the completion gesture. The listener returns false so
			// the button keeps its normal handling.
			completeBtn.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					completeBtnStartDrag(event);
					return false;
				}
			});
			// Stays hidden until enableControls, which shows it only outside edit mode.
			completeBtn.setVisibility(View.GONE);
			notesEditText = (EditText) view.findViewById(R.id.training_notes_edittext);
			// The notes field may be missing from the layout; when it exists it starts with notes
			// restored from saved state.
			if (notesEditText != null) {
				notesEditText.setText(workoutNotes);
				updateNotesIcon(workoutNotes);
			}
			// A tap opens the rest-time editor only when it is not already open. Closing goes
			// through editTimerValue.
			timerContainer = measureTimerActivationContainer.findViewById(R.id.training_timer_container);
			timerContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (timerValueEditText.getVisibility() != View.VISIBLE) {
						toggleTimerEditBox();
					}
				}
			});
			saveTimerValueButton = (Button) measureTimerActivationContainer.findViewById(R.id.training_timer_container_ok);
			saveTimerValueButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editTimerValue();
				}
			});
			timerValue = (TextView) measureTimerActivationContainer.findViewById(R.id.training_timer_container_value);
			timerValueEditText = (EditText) measureTimerActivationContainer.findViewById(R.id.training_timer_container_edittext);
			timerValueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean consumed = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						editTimerValue();
						consumed = true;
					}
					return consumed;
				}
			});
			timerActivateCheckBox = (CheckBox) measureTimerActivationContainer.findViewById(R.id.training_timer_activate_btn);
			return view;
		}

		private void onWorkoutDateClick() {
			Log.d(TAG, "onWorkoutDateClick");
			showChangeWorkoutDateDialog();
		}

		private void onWorkoutDurationClick() {
			Log.d(TAG, "onElapsedTimeClick");
			showChangeWorkoutDurationDialog();
		}

		/**
		 * Reorder mode uses a horizontal drag factor of 1, no long press and no choice mode, and
		 * sorting is on. Listing mode uses factor 4, long press for the context menu and single
		 * choice to mark the selected exercise, and sorting is off. Remove stays on in both modes
		 * because the swipe drives superset toggling, quick history or notes.
		 */
		private void setExercisesListOrderMode() {
			Log.d(TAG, "setExercisesListOrderMode()");
			if (isExercisesOrderMode) {
				exercisesList.setHorizDragFactor(1);
				exercisesList.setLongClickable(false);
				exercisesList.setChoiceMode(ListView.CHOICE_MODE_NONE);
				myDSController.setDragInitMode(0);
				myDSController.setSortEnabled(true);
				myDSController.setRemoveEnabled(true);
				myDSController.setFixedRemoveDistance(true);
			} else {
				exercisesList.setHorizDragFactor(4);
				exercisesList.setLongClickable(true);
				exercisesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				myDSController.setDragInitMode(1);
				myDSController.setSortEnabled(false);
				myDSController.setRemoveEnabled(true);
				myDSController.setFixedRemoveDistance(false);
			}
		}

		/**
		 * Opens a date picker prefilled with the workout's start day; it does nothing when there
		 * is no workout or no start date. The picked date returns through onWorkoutDatePicked.
		 */
		private void showChangeWorkoutDateDialog() {
			Log.d(TAG, "showChangeWorkoutDateDialog()");
			try {
				Workout workout = controller.getModel().getCurrentWorkout();
				if (workout != null) {
					Date date = workout.getStartDate();
					if (date != null) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						Fragment f = DatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						transUtil.add(f, TAG_DATE_PICKER);
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error showChangeWorkoutDateDialog", e);
			}
		}

		/**
		 * Offers the current duration for manual change. The end is the saved end date, or now
		 * while the workout is running, and the result returns through onTimerValueEntered under
		 * TAG_CHANGE_WORKOUT_DURATION.
		 */
		private void showChangeWorkoutDurationDialog() {
			Log.d(TAG, "showChangeWorkoutDurationDialog()");
			Workout workout = controller.getModel().getCurrentWorkout();
			if (workout != null) {
				Date startDate = workout.getStartDate();
				if (startDate != null) {
					Date endDate = workout.getEndDate();
					if (endDate == null) {
						endDate = new Date();
					}
					// Math.abs turns an end date that is earlier than the start into a positive
					// duration.
					long timerval = Math.abs(endDate.getTime() - startDate.getTime());
					Calendar timerCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					timerCalendar.setTimeInMillis(timerval);
					// Splits milliseconds into whole units. For 3,725,000 ms: seconds 3725 % 60 =
					// 5, minutes 62 % 60 = 2, hours 1, giving "1", "2", "5". Hours are not
					// wrapped, so 30 hours shows as 30.
					long seconds = (timerval / 1000) % 60;
					long minutes = (timerval / (60 * 1000)) % 60;
					long hours = timerval / (60 * 60 * 1000);
					Bundle data = new Bundle();
					DialogFragment f = TimerManualInputDialog.newInstance(String.valueOf(hours), String.valueOf(minutes), String.valueOf(seconds), getId(), data, TAG_CHANGE_WORKOUT_DURATION);
					transUtil.add(f, TAG_CHANGE_WORKOUT_DURATION);
				}
			}
		}

		/**
		 * Empty text returns false and sends nothing. Otherwise the raw text goes to CHANGE_TIMER,
		 * and only a 0 reply closes the editor and redraws the rest-time label. A rejected value
		 * leaves the editor open but still returns true.
		 */
		private boolean editTimerValue() {
			String sdelimiter = timerValueEditText.getText().toString();
			Log.d(TAG, "editTimerValue " + sdelimiter);
			boolean result = true;
			if (sdelimiter == null || "".equals(sdelimiter)) {
				result = false;
			} else {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("timer", sdelimiter);
				int interm = controller.handleMessage(TrainingViewEvent.CHANGE_TIMER, data);
				if (interm == 0) {
					toggleTimerEditBox();
					updateExerciseRestTime();
				}
			}
			return result;
		}

		/**
		 * Which way it toggles depends on whether the label is visible. Opening shows the field
		 * and OK button, focuses the field and forces the keyboard; closing reverses this and
		 * hides the keyboard.
		 */
		private void toggleTimerEditBox() {
			Log.d(TAG, "toggleTimerEditBox()");
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (timerValue.getVisibility() == View.VISIBLE) {
				timerValueEditText.setVisibility(View.VISIBLE);
				saveTimerValueButton.setVisibility(View.VISIBLE);
				timerValue.setVisibility(View.GONE);
				timerValueEditText.requestFocus();
				imm.showSoftInput(timerValueEditText, InputMethodManager.SHOW_FORCED);
			} else {
				timerValueEditText.setVisibility(View.GONE);
				saveTimerValueButton.setVisibility(View.GONE);
				timerValue.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(timerValueEditText.getWindowToken(), 0);
			}
		}

		/**
		 * The checkbox state is stored in preferences so the next session starts with it.
		 * INVISIBLE rather than GONE keeps the timer container's space in the layout.
		 */
		private void timerActivateChecked(boolean checked) {
			Log.d(TAG, "timerActivateChecked " + checked);
			SharedPrefsUtils.setRestTimerButtonActive(getActivity(), checked);
			if (checked) {
				timerContainer.setVisibility(View.VISIBLE);
			} else {
				timerContainer.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * On success workoutNotes is cleared, so from then on the notes shown come from the model
		 * rather than from restored text. A nonzero reply keeps the typed text and shows a retry
		 * toast.
		 */
		private void saveNotes() {
			Log.d(TAG, "saveNotes()");
			Map<String, Object> data = new ConcurrentHashMap<String, Object>();
			data.put("notes", notesEditText.getText().toString());
			int interm = controller.handleMessage(TrainingViewEvent.SAVE_NOTES, data);
			if (interm != 0) {
				Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
			} else {
				workoutNotes = null;
				onNotesSaved();
			}
		}

		/**
		 * Swaps the name display for the editor. Entering copies the displayed text. Leaving
		 * rebuilds the formatted title from the workout's name; if that fails, for example with no
		 * workout, the error is swallowed and the old text stays.
		 */
		private void workoutNameEditMode(boolean mode) {
			Log.d(TAG, "workoutNameEditMode(" + mode + ")");
			final Workout workout = controller.getModel().getCurrentWorkout();
			try {
				trainingNormalMode.setVisibility(mode ? View.GONE : View.VISIBLE);
				trainingEditMode.setVisibility(mode ? View.VISIBLE : View.GONE);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mode) {
					// The text copied here is the displayed text, which may be the formatted title
					// rather than the bare name.
					workoutNameEditText.setText(workoutNameText.getText().toString());
					workoutNameEditText.requestFocus();
					imm.showSoftInput(workoutNameEditText, InputMethodManager.SHOW_FORCED);
				} else {
					String text = null;
					try {
						text = workout.getName();
						Spanned title = Html.fromHtml(getString(R.string.training_workout_format, text));
						workoutNameText.setText(title);
						workoutNameEditText.setText(text);
					} catch (Exception e) {
					}
					imm.hideSoftInputFromWindow(workoutNameEditText.getWindowToken(), 0);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error workoutNameEditMode", e);
				ErrorUtil.handleSilentException(e);
			}

		}

		/**
		 * A 0 reply leaves edit mode and refreshes the ongoing-workout notification with the new
		 * name. Code 1 shows the name-specific error. Any other code is reported silently with a
		 * generic toast and the editor stays open.
		 */
		private void saveWorkoutName() {
			Log.d(TAG, "saveWorkoutName()");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("name", workoutNameEditText.getText().toString());
			int interm = controller.handleMessage(TrainingViewEvent.SAVE_WORKOUT_NAME, data);
			if (interm == 0) {
				workoutNameEditMode(false);
				onWorkoutNameUpdated();
			} else {
				if (interm == 1) {
					Toast.makeText(getActivity(), R.string.history_error_save_workout_name, Toast.LENGTH_LONG).show();
				} else {
					ErrorUtil.generateSilentException("Error saving workout name");
					Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Enters slide mode and passes this touch to the overlay after shifting it from button
		 * coordinates by the button's left and top. A touch at (10, 5) on a button at left 200,
		 * top 900 becomes (210, 905). This assumes the button and the overlay share an origin.
		 */
		private void completeBtnStartDrag(MotionEvent evt) {
			try {
				switchFinishSlideMode(true);
				// A copy is dispatched and recycled so the original event, which is still being
				// delivered to the button, is not changed.
				MotionEvent copy = MotionEvent.obtain(evt);
				float newX = copy.getX() + completeBtn.getLeft();
				float newY = copy.getY() + completeBtn.getTop();
				copy.setLocation(newX, newY);
				completeGestureView.dispatchTouchEvent(copy);
				copy.recycle();
			} catch (Exception e) {
				Log.d(TAG, "Some error in dragging", e);
			}
		}

		/**
		 * Builds a plain-text share intent naming the workout and listing its exercises. It
		 * returns null when there is no workout or no exercises, and also on any exception.
		 */
		private Intent createShareIntent() {
			Intent shareIntent = null;
			try {
				Log.d(TAG, "shareClick()");
				Workout workout = controller.getModel().getCurrentWorkout();
				if (workout == null) {
					return null;
				}
				String m = workout.getName();
				List<Exercise> exercises = workout.getExercises();
				if (exercises == null || exercises.size() == 0) {
					return null;
				}
				String ex = "";
				// Joins names as "A, B and C". For three names: i=0 adds ", "; at i=1, i+2 equals
				// len, so it adds " and "; i=2 adds nothing. Two names give "A and B", one name
				// gives "A".
				int i = 0;
				int len = exercises.size();
				for (Exercise exercise : exercises) {
					ex += exercise.getName();
					if (i + 2 == len && len > 1) {
						ex += " " + getString(R.string.training_share_message_and) + " ";
					} else if (i + 1 < len && len > 1) {
						ex += ", ";
					}
					i++;
				}

				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getActivity().getString(R.string.training_share_subject, m));
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getActivity().getString(R.string.training_share_message, m, ex));
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onShareClick", e);
				shareIntent = null;
			}
			return shareIntent;
		}

		/**
		 * isTimeOver is true from the save button and false from the keyboard action; it only
		 * decides whether validation toasts appear. Nothing happens while the button is disabled,
		 * which is until startup completes.
		 */
		private void saveOrEdit(boolean isTimeOver) {
			Log.d(TAG, "saveOrEdit(" + isTimeOver + ")");
			try {
				if (measureSaveBtn.isEnabled()) {
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(measureSaveBtn.getWindowToken(), 0);
					} catch (Exception e) {
						Log.e(TAG, "Error onClick", e);
					}
					// While a previous result is on display, the first press only dismisses it;
					// the next press saves.
					if (mPrevExerciseResultsActive) {
						Log.i(TAG, "Showing previous exercise results, cannot save results");
						clearPrevResultsAndContinue();
					} else {
						// The mock result is the unsaved "new" tab, so saving it creates a result,
						// while any other selected result is edited in place.
						if (getController().getModel().isMockSelected()) {
							saveResult(isTimeOver);
						} else {
							editResult();
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error saveOrEdit", e);
			}
		}

		private TrainingController getController() {
			return (TrainingController) this.controller;
		}

		/**
		 * The button is disabled during the request to block double completion. Code 0 finishes
		 * the workout. Code 2 means an exercise with no results, which needs a confirmation before
		 * a forced completion. Any other code just re-enables the button.
		 */
		private void completeTraining() {
			Log.d(TAG, "completeTraining()");
			try {
				completeBtn.setEnabled(false);
				int interm = controller.handleMessage(TrainingViewEvent.COMPLETE_TRAINING);
				if (interm == 0) {
					finalizeWorkoutCompletion();
				} else if (interm == 2) {
					Bundle dialogArguments = new Bundle();
					dialogArguments.putString("title", getString(R.string.training_dialog_confirmcomplete_empty));
					dialogArguments.putString("body", getString(R.string.training_dialog_confirmcomplete_empty_msg, getController().getModel().getEmptyExercise().getName()));
					dialogArguments.putString(DIALOG_TYPE, DIALOG_TYPE_COMPLETE_EMPTY_EXERCISES);
					dialogArguments.putInt("fragmentID", R.id.training_fragment);
					YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(dialogArguments);
					transUtil.add(yesNoDialogFragment, DIALOG_TYPE_COMPLETE_EMPTY_EXERCISES);
					completeBtn.setEnabled(true);
				} else {
					completeBtn.setEnabled(true);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error completeTraining", e);
			}
		}

		/**
		 * Makes the tapped tab the model's selected result, then redraws the tab bar, the set
		 * editors and the save button label.
		 */
		private void onResultSelected(ExerciseResult result) {
			Log.d(TAG, "selectResult()");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("result", result);
			controller.handleMessage(TrainingViewEvent.SELECT_EXERCISE_RESULT, data);
			onExerciseResultsChange();
		}

		/**
		 * In reorder mode a tap only returns to listing mode. Otherwise any totals view is closed,
		 * the row is checked, and the exercise at that position becomes the selected one.
		 */
		private void selectExercise(int position) {
			Log.d(TAG, "selectExercise(" + position + ")");
			if (isExercisesOrderMode) {
				switchToListingExercisesMode();
			} else {
				if (getMeasureTotalsMode(exercisesAdapter)) {
					this.toggleMeasureTotalsMode(exercisesList, exercisesAdapter);
				}
				exercisesList.setItemChecked(position, true);
				Exercise exercise = getController().getModel().getExerciseByPosition(position);
				if (exercise != null) {
					selectExercise(exercise);
				}
			}
		}

		/**
		 * Opens the quick history overlay for the exercise at the swiped position within the
		 * current workout. It is added to R.id.training_quickhistory_container, where back
		 * handling looks for it by tag.
		 */
		private void showExerciseQuickHistory(int exercisePos) {
			Log.d(TAG, "showExerciseQuickHistory(" + exercisePos + ")");
			try {
				Exercise exercise = getController().getModel().getExerciseByPosition(exercisePos);
				Workout workout = getController().getModel().getCurrentWorkout();
				Log.d(TAG, "showExerciseQuickHistory exercise = " + exercise.getId() + ", workout = " + workout.getId());
				Fragment f = QuickHistoryFragment.newInstance(exercise.getId(), workout.getId());
				transUtil.add(f, R.id.training_quickhistory_container, TAG_QUICK_HISTORY_FRAGMENT, true);
			} catch (Exception e) {
				Log.e(TAG, "Error showExerciseQuickHistory", e);
			}
		}

		/**
		 * Leaves reorder mode: restores the listing drag settings, rebuilds the list with
		 * ExercisesAdapter, re-checks the selected row and widens the results panel again.
		 */
		private void switchToListingExercisesMode() {
			Log.d(TAG, "switchToListingExercisesMode()");
			try {
				isExercisesOrderMode = false;
				setExercisesListOrderMode();
				updateExercisesList();
				udpateExercisesListSelection();
				animateMainPanel(false);

			} catch (Exception e) {
				Log.e(TAG, "Error switchToListingExercisesMode", e);
			}
		}

		/**
		 * With no selected exercise (-1), the first row is checked instead; an empty list is left
		 * alone.
		 */
		private void udpateExercisesListSelection() {
			int selpos = getController().getModel().getSelectedExercisePos();
			if (selpos == -1) {
				selpos = 0;
			}
			if (exercisesAdapter != null && exercisesAdapter.getCount() > 0) {
				exercisesList.setItemChecked(selpos, true);
				scrollExercisesListToSelection();
			}
		}

		/**
		 * The selection goes through the controller, and only a 0 reply redraws the results bar,
		 * rest time and set editors. A failure keeps the old selection on screen and shows the
		 * generic toast.
		 */
		private void selectExercise(Exercise exercise) {
			Log.d(TAG, "selectExercise()");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("exercise", exercise);
			int interm = controller.handleMessage(TrainingViewEvent.SELECT_EXERCISE, data);
			if (interm == 0) {
				onSelectedExerciseChange();
			} else {
				showDefaultErrorToast();
			}
		}

		/**
		 * Sends the editors' values as a new result. A rest-time edit still open is committed
		 * first. On success it shows the previous result for four seconds, starts the rest timer
		 * if the checkbox is on, and in live mode moves on to a chained superset exercise.
		 */
		private void saveResult(boolean isTimeOver) {
			Log.d(TAG, "saveResult(" + isTimeOver + ")");
			if (setsAdapter != null && !mPrevExerciseResultsActive) {
				// A hidden label means the rest-time editor is open, so its value is committed
				// before saving.
				if (timerValue.getVisibility() != View.VISIBLE) {
					editTimerValue();
				}
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("setsData", this.setsAdapter.getMeasuresData());
				int interm = controller.handleMessage(TrainingViewEvent.SAVE_RESULT, data);
				handleSaveOrEditError(interm, isTimeOver);
				if (interm == 0) {
					onExerciseResultsChange();
					onPreviousExerciseResultsChange();
					if (!isEditMode) {
						showRestTimerPanelDependingOnCheckboxState();
						// onPreviousExerciseResultsChange may have just set the flag. In that case
						// the superset move waits until clearPrevResultsAndContinue runs after the
						// timeout or a tap.
						if (!mPrevExerciseResultsActive) {
							switchToNextExerciseIfSuperset();
						}
					}
				}
			}
		}

		/**
		 * A next row flagged as superset is chained to the current one, so selection moves to it
		 * after a save. At the last row, or with nothing checked, it does nothing.
		 */
		private void switchToNextExerciseIfSuperset() {
			Log.d(TAG, "switchToNextExerciseIfSuperset");
			try {
				int selectedPos = exercisesList.getCheckedItemPosition();
				if (selectedPos != ListView.INVALID_POSITION) {
					Exercise nextExercise = getController().getModel().getExerciseByPosition(selectedPos + 1);
					if (nextExercise == null) {
						return;
					}
					boolean isSuperSetNext = nextExercise.isSuperSet();
					if (isSuperSetNext) {
						selectExercise(selectedPos + 1);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error switchToNextExerciseIfSuperset", e);
			}
		}

		/**
		 * Starts the rest countdown only when the timer checkbox is ticked.
		 */
		private void showRestTimerPanelDependingOnCheckboxState() {
			Log.d(TAG, "showRestTimerPanelDependingOnCheckboxState()");
			try {
				boolean active = timerActivateCheckBox.isChecked();
				if (active) {
					showRestTimerPanel();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error showRestTimerPanel", e);
			}
		}

		/**
		 * Restarts the rest countdown from the selected exercise's rest time. Two clocks are used:
		 * the timer fragment and the controller get an elapsedRealtime deadline, while the alarm
		 * gets a wall-clock deadline. For 90 s, both deadlines are 90,000 ms ahead on their own
		 * clocks.
		 */
		private void showRestTimerPanel() {
			try {
				// Any running countdown fragment is removed first, so at most one timer shows.
				transUtil.remove(TAG_TRAINING_TIMER_FRAGMENT);
				int restSeconds = getRestTime();
				// elapsedRealtime keeps counting in deep sleep and does not jump when the clock is
				// changed, so the timer fragment measures from the same base.
				long timestamp = 1000L * restSeconds + SystemClock.elapsedRealtime();
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("time", timestamp);
				controller.handleMessage(TrainingViewEvent.SHOW_REST_TIMER, data);
				Fragment timerFragment = TimerFragment.newInstance(timestamp);
				transUtil.replace(timerFragment, R.id.training_timer_fragment_container, TAG_TRAINING_TIMER_FRAGMENT);
				// RTC_WAKEUP needs a wall-clock time, so the alarm deadline is computed from
				// Calendar rather than from elapsedRealtime.
				Calendar endTime = Calendar.getInstance();
				endTime.add(Calendar.SECOND, restSeconds);
				long epochMillis = endTime.getTimeInMillis();
				startRestTimerAlarm(epochMillis, (long) restSeconds * 1000);
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error showRestTimerPanel", e);
			}
		}

		/**
		 * Opens the previous workout in a history screen: AllHistoryActivity on extra-large
		 * screens, HistoryActivity otherwise. It returns false when there is no previous workout,
		 * so the menu item falls through.
		 */
		public boolean onPrevWorkout() {
			boolean result = false;
			Log.d(TAG, "prevWorkout()");
			try {
				Workout prevWorkout = controller.getModel().getPrevWorkout();
				if (prevWorkout != null) {
					boolean isDouble = ScreenUtils.isExtraLarge(getActivity());
					if (isDouble) {
						Intent intent = new Intent(getActivity(), AllHistoryActivity.class);
						intent.putExtra(EXTRA_WORKOUT_ID, prevWorkout.getId());
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), HistoryActivity.class);
						intent.putExtra(EXTRA_WORKOUT_ID, prevWorkout.getId());
						startActivity(intent);
					}
					result = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error prevWorkout", e);
			}
			return result;
		}

		/*
		 * Calling this again will override previous timer
		 */
		private void startRestTimerAlarm(long epochMillis, long totalTimeMillis) {
			// The PendingIntent always uses request code 0 and the same receiver with
			// FLAG_UPDATE_CURRENT, so it matches the earlier one and am.set replaces the pending
			// alarm. The total rest length in ms travels as "time".
			Log.d(TAG, "startRestTimerAlarm(" + epochMillis + ", " + totalTimeMillis + ")");
			Context context = getActivity();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, RestTimerReceiver.class);
			intent.putExtra("time", totalTimeMillis);
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, epochMillis, alarmPendingIntent);
		}

		/**
		 * Shows a toast only for code 2 (measures missing) or 3 (delimiter missing), and only when
		 * isTimeOver is true. Saves started from the keyboard fail without a message, and 0, 1 and
		 * any other code show nothing.
		 */
		private void handleSaveOrEditError(int interm, boolean isTimeOver) {
			Log.d(TAG, "handleSaveOrEditError(" + interm + ", " + isTimeOver + ")");
			if (interm != 1) {
				if (interm == 2) {
					if (isTimeOver) {
						Toast.makeText(getActivity(), R.string.training_error_enter_all_measures, Toast.LENGTH_LONG).show();
					}
				} else if (interm == 3 && isTimeOver) {
					Toast.makeText(getActivity(), R.string.training_error_enter_delimiter, Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Sends the edited sets for the existing selected result. Validation toasts always show
		 * here, and the views are redrawn whatever the reply. It returns 1 when there is no sets
		 * adapter and -1 on an exception.
		 */
		private int editResult() {
			Log.d(TAG, "editResult()");
			int interm = 1;
			try {
				if (setsAdapter != null) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("setsData", this.setsAdapter.getMeasuresData());
					interm = controller.handleMessage(TrainingViewEvent.EDIT_RESULT, data);
					handleSaveOrEditError(interm, true);
					onExerciseResultsChange();
				}
			} catch (Exception e) {
				interm = -1;
				Log.e(TAG, "Error editResult", e);
			}
			return interm;
		}

		/**
		 * Runs after the views exist. It loads gestures, restores name editing, configures the
		 * timer checkbox, seeds the list selection, registers for model changes, and finally sends
		 * STARTUP. The model reports STARTUP_DONE_CHANGE through the listener, and
		 * onStartupDoneChange draws the content then.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.d(TAG, "onActivityCreated()");

			// A gesture file that fails to load closes the activity, because completion depends on
			// gesture recognition.
			gesturesLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
			if (!gesturesLibrary.load()) {
				getActivity().finish();
			}
			nearListContainerStub = (ViewStub) getActivity().findViewById(R.id.training_nearlist_container);

			boolean editMode = false;
			if (savedInstanceState != null) {
				editMode = savedInstanceState.getBoolean("workoutNameEditMode", false);
			}
			workoutNameEditMode(editMode);
			// The stored state is applied before the listener is attached, so restoring it does
			// not pop up the rest-timer hint.
			timerActivateCheckBox.setChecked(SharedPrefsUtils.isRestTimerButtonActive(getActivity()));
			timerActivateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onTimerCheckboxStateChange(isChecked);
				}
			});
			timerActivateCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onTimerCheckboxLongPressed();
				}
			});

			// Makes the timer container visibility match the restored checkbox, because setChecked
			// above ran before any listener existed.
			timerActivateChecked(timerActivateCheckBox.isChecked());
			exercisesListUtil.loadState(savedInstanceState);
			if (savedInstanceState == null) {
				// On a fresh start the model's selected exercise id is stored as the checked id,
				// so reselectExercise restores it. -1 means none.
				int workoutExerciseId = getController().getModel().getWorkoutSpecialData().getSelectedExerciseId();
				if (workoutExerciseId != -1) {
					exercisesListUtil.setSavedCheckedItemIds(new long[] { workoutExerciseId });
				}
			}
			enableControls();
			controller.getModel().addListener(modelUpdateListener);
			setHasOptionsMenu(true);

			// In edit mode the caller class is kept for the return trip, and the rest timer UI is
			// hidden. In live mode the drawer's date panel is hidden instead.
			if (isEditMode) {
				callerActivity = getArguments() != null ? getArguments().getString(TrainingActivity.EXTRA_CALLER_ACTIVITY) : null;
				timerContainer.setVisibility(View.INVISIBLE);
				timerActivateCheckBox.setVisibility(View.GONE);

			} else if (datePanel != null) {
				datePanel.setVisibility(View.GONE);
			}
			if (!isEditMode) {
				// Keep-screen-on applies only to a live workout and only when the preference asks
				// for it.
				boolean keepScreenOn = SharedPrefsUtils.isKeepScreenOn(getActivity());
				if (keepScreenOn) {
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			// STARTUP carries the saved state, whether values come from the previous set (the
			// autovalues preference equals 1), the workout id (-1 without arguments) and the edit
			// flag.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("state", savedInstanceState);
			data.put("valuesFromPrevSet", SharedPrefsUtils.getAutovalues(getActivity()) == 1);
			data.put("workoutID", getArguments() != null ? getArguments().getInt(EXTRA_WORKOUT_ID) : -1);
			data.put("editMode", isEditMode);
			controller.handleMessage(HistoryViewEvent.STARTUP, data);
		}

		/**
		 * Turning the checkbox on also shows the rest-timer hint; turning it off only hides the
		 * timer container.
		 */
		private void onTimerCheckboxStateChange(boolean isChecked) {
			Log.d(TAG, "onTimerCheckboxStateChange");
			timerActivateChecked(isChecked);
			if (isChecked) {
				showRestTimerHint();
			}
		}

		/**
		 * A long press starts a rest countdown at once, whatever the checkbox state, and consumes
		 * the press.
		 */
		private boolean onTimerCheckboxLongPressed() {
			Log.d(TAG, "onTimerCheckboxLongPressed");
			showRestTimerPanel();
			return true;
		}

		/**
		 * The rest-timer hint is shown only in portrait orientation.
		 */
		private void showRestTimerHint() {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				HintUtil.showHint(getActivity(), new ArrayList<HintUnit>(Arrays.asList(new HintUnit("shared_pref_hint__training_resttimer_v2", R.layout.training_include_hint3, 0))), R.id.training_hint_container);
			}
		}

		private void showSpecialTimeUnitHint() {
			HintUtil.showHint(getActivity(), new ArrayList<HintUnit>(Arrays.asList(new HintUnit("shared_pref_hint__training_specialtime_v2", R.layout.training_include_hint4, 1))), R.id.training_hint_container);
		}

		/**
		 * Besides the base state it saves the list selection, the notes text (from the field if
		 * present, otherwise the cached copy) and whether name editing was open. Errors while
		 * saving these are logged so the base state is still written.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			Log.d(TAG, "onSaveInstanceState()");
			outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
			transUtil.onSaveInstanceState();
			super.onSaveInstanceState(outState);
			try {
				// Restored in onActivityCreated through exercisesListUtil.loadState.
				exercisesListUtil.saveState(exercisesList, outState);
				if (notesEditText != null) {
					outState.putString("workoutNotes", notesEditText.getText().toString());
				} else {
					outState.putString("workoutNotes", workoutNotes);
				}
				outState.putBoolean("workoutNameEditMode", trainingEditMode.getVisibility() == View.VISIBLE);
			} catch (Exception e) {
				Log.e(TAG, "Error onSaveInstanceState", e);
			}
		}

		@Override
		public void onStart() {
			Log.d(TAG, "onStart()");
			super.onStart();
		}

		@Override
		public void onStop() {
			Log.d(TAG, "onStop()");
			super.onStop();
		}

		/**
		 * Builds one of two menus. For the exercises list, recognized by its tag, the header shows
		 * the exercise name. For a result tab (a SetLinearLayout), the tag holds the result's
		 * index in the exercise's results, so the header shows tag + 1. A tab tagged 1 is titled
		 * "Result 2".
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			try {
				Log.d(TAG, "onCreateContextMenu()");
				if (TAG_EXERCISES_LIST.equals(v.getTag())) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					getActivity().getMenuInflater().inflate(R.menu.training_exercise_contextmenu, menu);
					ListView listview = (ListView) v;
					menu.setHeaderTitle(((Exercise) listview.getItemAtPosition(info.position)).getName());
				} else if (v instanceof SetLinearLayout) {
					// Kept for onContextItemSelected, because result tabs are not AdapterView rows
					// and their menu info carries no position.
					selectedResultContextMenuIndex = (Integer) v.getTag();
					getActivity().getMenuInflater().inflate(R.menu.training_result_contextmenu, menu);
					menu.setHeaderTitle(getString(R.string.training_menu_result_title, String.valueOf(selectedResultContextMenuIndex + 1)));
				}
				super.onCreateContextMenu(menu, v, menuInfo);
			} catch (Exception e) {
				Log.e(TAG, "Error creating context menu", e);
			}
		}

		/**
		 * Exercise items look up the exercise by the menu's list position, straight from the
		 * workout's exercise list. Result delete uses the stored tab index and resets it to -1
		 * afterwards. Anything not handled, or any exception, falls through to super.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			boolean consumed = false;
			try {
				Log.d(TAG, "onContextItemSelected()");
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				Exercise exercise;
				switch (item.getItemId()) {
				case R.id.training_contextmenu_exercise_replace:
					// The same position lookup is repeated for each exercise item, so the list and
					// the model must be in the same order.
					exercise = controller.getModel().getCurrentWorkout().getExercises().get(info.position);
					if (exercise != null) {
						onReplaceExercise(info.position);
						consumed = true;
					}
					break;
				case R.id.training_contextmenu_exercise_desc:
					exercise = controller.getModel().getCurrentWorkout().getExercises().get(info.position);
					if (exercise != null) {
						showDescriptionForExercise(exercise);
						consumed = true;
					}
					break;
				case R.id.training_contextmenu_exercise_stats:
					exercise = controller.getModel().getCurrentWorkout().getExercises().get(info.position);
					if (exercise != null) {
						viewStatsForExercise(exercise);
						consumed = true;
					}
					break;
				case R.id.training_contextmenu_exercise_delete:
					exercise = controller.getModel().getCurrentWorkout().getExercises().get(info.position);
					if (exercise != null) {
						deleteExercise(info.position, exercise);
						consumed = true;
					}
					break;
				case R.id.training_contextmenu_exercise_edit:
					exercise = controller.getModel().getCurrentWorkout().getExercises().get(info.position);
					if (exercise != null) {
						editExercise(exercise);
						consumed = true;
					}
					break;

				case R.id.training_contextmenu_result_delete:
					if (selectedResultContextMenuIndex == -1) { // Not clicked
																// in result
						return false;
					}
					// Tag 0 is the first saved result, because the tab bar gives the mock tab tag
					// -1.
					ExerciseResult selResult = getController().getModel().getSelectedExercise().getResults().get(selectedResultContextMenuIndex);
					if (selResult == null) { // Not found in result
						return false;
					}
					selectedResultContextMenuIndex = -1; // Init value for next
															// menu
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("result", selResult);
					controller.handleMessage(TrainingViewEvent.DELETE_RESULT, data);
					onExerciseResultsChange();
					consumed = true;
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error selecting context menu");
			}

			if (!consumed) {
				consumed = super.onContextItemSelected(item);
			}
			return consumed;
		}

		/**
		 * Reuses the selector in single-choice mode; the row position travels in the extras and
		 * returns in onResume.
		 */
		private void onReplaceExercise(int pos) {
			Log.d(TAG, "onReplaceExercise");
			showAddExerciseDialog(false, REQUEST_CHOOSEEXERCISES_FORREPLACE, pos);
		}

		/**
		 * Opens the exercise editor with this activity's class name and extras, so the editor can
		 * restart training with the same arguments. This activity finishes straight away.
		 */
		private void editExercise(Exercise exercise) {
			Log.d(TAG, "editExercise");
			try {
				Intent intent = NewExerciseActivity.newInstance(getActivity(), exercise.getId(), TrainingActivity.class.getName(), getActivity().getIntent().getExtras());
				startActivity(intent);
				getActivity().finish();
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error editExercise", e);
			}
		}

		/**
		 * Shows the description in a TextDialog. The exercise id goes in the bundle so
		 * onTextDialogHandler knows which exercise to update.
		 */
		private void showDescriptionForExercise(Exercise exercise) {
			Log.d(TAG, "showDescriptionForExercise");
			try {
				Bundle data = new Bundle();
				data.putInt("id", exercise.getId());
				Fragment f = TextDialog.newInstance(exercise.getName(), null, exercise.getDescription(), DIALOG_TYPE_EXERCISEDESC, data, getId(), false);
				transUtil.add(f, DIALOG_TYPE_EXERCISEDESC);
			} catch (Exception e) {
				Log.e(TAG, "Error showDescriptionForExercise", e);
			}
		}

		/**
		 * Before startup completes nothing happens, but it still returns true so the menu item
		 * counts as handled. Once ready it rebuilds the list with the drag adapter, shows the
		 * reorder hint and shrinks the results panel.
		 */
		private boolean switchToOrderingExercisesMode() {
			Log.d(TAG, "switchToOrderingExercisesMode()");
			boolean consumed = true;
			boolean wasReady = controller.getModel().isStartupDone();
			if (wasReady) {
				isExercisesOrderMode = true;
				setExercisesListOrderMode();
				updateExercisesList();
				HintUtil.showHint(getActivity(), new ArrayList<HintUnit>(Arrays.asList(new HintUnit("shared_pref_hint__training_v2", R.layout.training_include_hint5, 0))), R.id.training_hint_container);
				animateMainPanel(true);
			}
			return consumed;
		}

		/**
		 * Animates the container's weightSum from its current value to 0.47 (reorder mode) or 1.0
		 * (listing). requestLayout on each frame is needed because changing weightSum does not
		 * trigger a layout by itself.
		 */
		private void animateMainPanel(boolean isHideResultsModel) {
			Log.d(TAG, "animateMainPanel[expand = " + isHideResultsModel + "]");
			if (mMainContainer != null) {
				// Kept in a field so onDestroy can cancel an animation still running.
				mMainContainerAnim = ObjectAnimator.ofFloat(mMainContainer, "weightSum", mMainContainer.getWeightSum(), isHideResultsModel ? 0.47f : 1.0f);
				mMainContainerAnim.setDuration(200);
				mMainContainerAnim.addUpdateListener(new AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						try {
							mMainContainer.requestLayout();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				mMainContainerAnim.start();
			}
		}

		/**
		 * Which menu is inflated depends on startup state, edit mode and whether a previous
		 * workout exists. mMenu is kept for the hardware menu key and for the manual rebuild in
		 * onStartupDoneChange. Before startup createShareIntent returns null.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			mMenu = menu;
			Log.d(TAG, "onCreateOptionsMenu()");
			try {
				if (controller.getModel().isStartupDone()) {
					if (!isEditMode) {
						if (controller.getModel().getPrevWorkout() != null) {
							inflater.inflate(R.menu.training_action_menu_with_prev, menu);
						} else {
							inflater.inflate(R.menu.training_action_menu, menu);
						}
					} else {
						inflater.inflate(R.menu.training_action_editmode_menu, menu);
					}
				} else {
					if (!isEditMode) {
						inflater.inflate(R.menu.training_action_menu, menu);
					} else {
						inflater.inflate(R.menu.training_action_editmode_menu, menu);
					}
				}

				// The share provider records chosen targets in this history file, and the intent
				// reflects the current exercises.
				MenuItem item = menu.findItem(R.id.training_action_menu_share);
				ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
				// Note that we use a share history file.
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onCreateOptionsMenu", e);
			}
			super.onCreateOptionsMenu(menu, inflater);
		}

		/**
		 * Any menu choice first leaves reorder mode. Items whose handlers return a value stop
		 * there; share refreshes the intent and, like unknown items, falls through to super.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.d(TAG, "onOptionsItemSelected()");
			// Leaving reorder mode first means every action below runs with the listing adapter in
			// place.
			if (isExercisesOrderMode) {
				switchToListingExercisesMode();
			}
			try {
				switch (item.getItemId()) {
				case R.id.training_action_menu_discard_workout:
					return discardWorkout();
				case R.id.training_action_menu_addexercise:
					return onAddExerciseClicked();
				case R.id.training_action_menu_showtotals:
					return onShowTotals();
				case R.id.training_action_menu_finish:
					return onFinish();
				case R.id.training_action_menu_prevworkout:
					return onPrevWorkout();
				case R.id.training_action_menu_changeorder:
					return switchToOrderingExercisesMode();
				case R.id.training_action_menu_share:
					if (controller.getModel().isStartupDone()) {
						ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
						shareActionProvider.setShareIntent(createShareIntent());
					}
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onOptionsItemSelected", e);
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * The menu path to completion. It always reports the item as handled, whatever
		 * completeTraining decides.
		 */
		private boolean onFinish() {
			Log.d(TAG, "onFinish()");
			completeTraining();
			return true;
		}

		/**
		 * Totals can be toggled only after startup and outside reorder mode; the hint is shown
		 * with each toggle.
		 */
		private boolean onShowTotals() {
			boolean consumed = false;
			Log.d(TAG, "onShowTotals()");
			boolean wasReady = controller.getModel().isStartupDone();
			if (wasReady && !isExercisesOrderMode) {
				consumed = true;
				this.toggleMeasureTotalsMode(exercisesList, exercisesAdapter);
				HintUtil.showHint(getActivity(), new ArrayList<HintUnit>(Arrays.asList(new HintUnit("shared_pref_hint__training_v2", R.layout.training_include_hint1, 0))), R.id.training_hint_container);
			}
			return consumed;
		}

		/**
		 * Only a key-down of the menu key is handled: it opens the action menu group if that item
		 * exists. The key counts as consumed even when the group is missing, so the activity does
		 * not open its default menu.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean consumed = false;
			try {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						if (mMenu != null && mMenu.findItem(R.id.training_action_menu_group1) != null) {
							mMenu.performIdentifierAction(R.id.training_action_menu_group1, 1);
						}
						consumed = true;
						break;
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onKeyDown", e);
				consumed = false;
			}
			return consumed;
		}

		/**
		 * Opens the multi-select exercise picker only after startup; it returns false before that.
		 */
		private boolean onAddExerciseClicked() {
			Log.d(TAG, "onAddExerciseClicked()");
			boolean consumed = false;
			boolean wasReady = controller.getModel().isStartupDone();
			if (wasReady) {
				consumed = showAddExerciseDialog(true, REQUEST_CHOOSEEXERCISES, -1);
			}
			return consumed;
		}

		/**
		 * Opens the stats screen for this one exercise id.
		 */
		private void viewStatsForExercise(Exercise exercise) {
			Log.d(TAG, "viewStatsForExercise()");
			Intent intent = StatsActivity.newInstance(getActivity(), new int[] { exercise.getId() });
			startActivity(intent);
		}

		/**
		 * Only shows the confirmation dialog. The discard itself happens in
		 * onYesNoDialogResponseYes, and the return value is false only if building the dialog
		 * throws.
		 */
		private boolean discardWorkout() {
			Log.d(TAG, "discardWorkout()");
			boolean result = true;
			try {
				Bundle dialogArguments = new Bundle();
				dialogArguments.putString("title", getString(R.string.training_dialog_confirm_discard_workout_title));
				dialogArguments.putString("body", getString(R.string.training_dialog_confirm_discard_workout_body));
				dialogArguments.putString(DIALOG_TYPE, DIALOG_TYPE_DISCARD_WORKOUT_CONFIRMATION);
				dialogArguments.putInt("fragmentID", R.id.training_fragment);
				YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(dialogArguments);
				transUtil.add(yesNoDialogFragment, DIALOG_TYPE_DISCARD_WORKOUT_CONFIRMATION);
			} catch (Exception e) {
				result = false;
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error discard workout", e);
			}
			return result;
		}

		/**
		 * Tears down in dependency order. The model listener and posted callbacks go first, so no
		 * queued updateView runs against nulled views. Chronometers and animations stop next. The
		 * near-list snapshot is finalized and the measure rows removed while their views still
		 * exist, and then the fields are cleared. DESTROY goes to the controller last.
		 */
		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy()");
			// Must come before the views are nulled, because the model could still post
			// STARTUP_DONE_CHANGE.
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);
			try {
				workoutDateText.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mMainContainerAnim != null) {
				try {
					mMainContainerAnim.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mMainContainerAnim = null;
			}
			try {
				workoutDurationText.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(exercisesListUtil != null) {
				exercisesListUtil.dispose();
				exercisesListUtil = null;
			}

			// Runs while nearListContainer and nearListParent are still set, so the snapshot image
			// is removed and the real list shown again.
			finalizeNearListAnimation();
			if (transUtil != null) {
				transUtil.dispose();
				transUtil = null;
			}
			// Needs measuresList, so it runs before that field is nulled.
			removeAllMeasureLists(); 
			measuresList = null;
			mMainContainer = null;
			mMenu = null;
			workoutDurationText = null;
			myDSController = null;
			exercisesAdapter = null;
			nearListContainerStub = null;
			setMeasureDayButton = null;
			activityResultData = null;
			exercisesList = null;
			measuresListContainer = null;
			nearListParent = null;
			datePanel = null;
			measureTimerActivationContainer = null;
			saveTimerValueButton = null;
			drawerHandler = null;
			timerActivateCheckBox = null;
			timerContainer = null;
			timerValueEditText = null;
			workoutDrawerDateText = null;
			notesEditText = null;
			drawer = null;
			timerValue = null;
			callerActivity = null;
			slideIcon = null;
			gesturesLibrary = null;
			completeGestureView = null;
			measureSaveBtn = null;
			completeBtn = null;
			setsList = null;
			measureSaveBtn = null;
			workoutDateText = null;
			workoutNameEditText = null;
			workoutNameText = null;
			trainingNormalMode = null;
			trainingEditMode = null;
			closeNearList();
			nearListContainer = null;
			nearList = null;
			if (prevExerciseRunnable != null) {
				handler.removeCallbacks(prevExerciseRunnable);
			}
			prevExerciseRunnable = null;

			// After this the controller field is null, and any later call into methods that use it
			// would throw.
			controller.handleMessage(HistoryViewEvent.DESTROY);
			controller = null;

			super.onDestroy();
		}

		/**
		 * The base class calls this when totals change; the list and adapter are passed because
		 * the base class does not hold them.
		 */
		@Override
		protected void updateMeasureTotals() {
			Log.d(TAG, "updateMeasureTotals()");
			onMeasureTotalsUpdated(exercisesList, exercisesAdapter);
		}

		/**
		 * Only STARTUP_DONE_CHANGE is acted on; other property codes are ignored here.
		 */
		private void updateView(int postcode, Object data) {
			Log.d(TAG, "updateView(" + postcode + ")");
			switch (postcode) {
			case HistoryModel.STARTUP_DONE_CHANGE:
				onStartupDoneChange();
				break;
			}
		}

		/**
		 * Shows the linked body measures day on the drawer button, or the default label when none
		 * is set. It does nothing when there is no drawer.
		 */
		private void onBodyMeasureDayChange() {
			Log.d(TAG, "onBodyMeasureDayChange");
			try {
				if (setMeasureDayButton != null) {
					BodyMeasuresDay measureDay = controller.getModel().getBodyMeasureDay();
					if (measureDay == null) {
						setMeasureDayButton.setText(R.string.training_drawer_set_measuresday);
					} else {
						setMeasureDayButton.setText(TimeUtils.formatDateSmartWithWeekday(measureDay.getDate()));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onBodyMeasureDayChange", e);
			}

		}

		/**
		 * Reloads the notes field and drawer icon from the model after a save.
		 */
		private void onNotesSaved() {
			Log.d(TAG, "onNotesSaved()");
			try {
				updateWorkoutNotes(controller.getModel().getCurrentWorkout());
			} catch (Exception e) {
				Log.e(TAG, "Error onNotesSaved", e);
			}
		}

		/**
		 * Makes the restored checked row drive the model's selection. exercisesListUtil.apply
		 * overrides the default check on row 0 set by updateExercisesList, and the checked row is
		 * then selected and scrolled into view. With nothing checked, no selection is made.
		 */
		private void reselectExercise() {
			Log.d(TAG, "reselectExercise()");

			// Applies the state loaded from the bundle, or the exercise id seeded in
			// onActivityCreated.
			exercisesListUtil.apply(exercisesList);

			int pos = exercisesList.getCheckedItemPosition();
			if (pos != ListView.INVALID_POSITION) {
				selectExercise(pos);
				scrollExercisesListToSelection();
			}
		}

		/**
		 * Puts the checked row 60 pixels below the list's top edge; with nothing checked the list
		 * stays where it is.
		 */
		private void scrollExercisesListToSelection() {
			int selposition = exercisesList.getCheckedItemPosition();
			if (selposition != ListView.INVALID_POSITION)
				exercisesList.setSelectionFromTop(selposition, 60);
		}

		/**
		 * The ongoing-workout notification exists only for live workouts, so edits do not touch
		 * it.
		 */
		private void onWorkoutNameUpdated() {
			Log.d(TAG, "onWorkoutNameUpdated()");
			Workout workout = controller.getModel().getCurrentWorkout();
			if (workout != null && !getController().getModel().isEditMode()) {
				NotificationUtils.createOngoingWorkoutNotif(getActivity(), workout, false);
			}
		}

		/**
		 * Draws everything once the model has loaded: controls, name, duration, date, notes
		 * (unless restored text is pending), list, selection, body measure day and any running
		 * rest timer. It then rebuilds the menu so items that depend on startup appear.
		 */
		private void onStartupDoneChange() {
			Log.d(TAG, "onStartupDoneChange()");
			enableControls();
			if (controller.getModel().isStartupDone()) {
				Workout workout = controller.getModel().getCurrentWorkout();
				if (workout != null) {
					updateWorkoutName(workout);
					updateWorkoutDuration(workout);
					updateWorkoutDate();
					// workoutNotes is non-null only when unsaved text was restored from the
					// bundle; that text is kept instead of the model's.
					if (workoutNotes == null) {
						updateWorkoutNotes(workout);
					}
					updateExercisesList();
					reselectExercise();
					onBodyMeasureDayChange();
					resumeRestTimerPanel();

					if (getController().getModel().getPrevWorkout() != null) {
						HintUtil.showHint(getActivity(), new ArrayList<HintUnit>(Arrays.asList(new HintUnit("shared_pref_hint__trainingquickhistory_v3", R.layout.training_include_hint2, 4))), R.id.training_hint_container);
					}

					// ActivityCompat.invalidateOptionsMenu returns false on platforms without
					// action-bar invalidation. In that case the stored menu is cleared and
					// inflated again by hand.
					boolean invalidated = ActivityCompat.invalidateOptionsMenu(getActivity());
					if (!invalidated) {
						try {
							if (mMenu != null) {
								mMenu.clear();
								onCreateOptionsMenu(mMenu, getActivity().getMenuInflater());
							}
						} catch(Exception e) {
							Log.e(TAG, "Error onStartupDoneChange", e);
						}
						
					}
				}
			}
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			Log.d(TAG, "onPrepareOptionsMenu()");
			super.onPrepareOptionsMenu(menu);
		}

		/**
		 * Recreates the rest countdown after a restart from the deadline the model kept. -1 means
		 * no countdown is running. A fragment still present under the tag, for example one
		 * restored by the fragment manager, is reused rather than stacked.
		 */
		private void resumeRestTimerPanel() {
			try {
				long timestamp = getController().getModel().getWorkoutSpecialData().getRestTime();
				// The stored value is the elapsedRealtime deadline sent with SHOW_REST_TIMER, so
				// it stays valid across fragment recreation within the same boot.
				if (timestamp == -1) {
					Log.d(TAG, "resumeRestTimerPanel(), time is over");
					// We don't recreate it
				} else {
					Log.d(TAG, "resumeRestTimerPanel(), time " + timestamp);
					Fragment fragment = getFragmentManager().findFragmentByTag(TAG_TRAINING_TIMER_FRAGMENT);
					if (fragment == null) { // No timer fragment, recreate it
						Fragment f = TimerFragment.newInstance(timestamp);
						transUtil.replace(f, R.id.training_timer_fragment_container, TAG_TRAINING_TIMER_FRAGMENT);
						Log.d(TAG, "resumeRestTimerPanel(), timer recreated");
					} else {// We already have a time fragment
						Log.d(TAG, "resumeRestTimerPanel(), timer was already there, no need to recreate");
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error resumeRestTimerPanel", e);
			}
		}

		/**
		 * Interactive controls stay disabled until startup completes, which keeps saves and
		 * completion from reaching a model with no workout. The complete button is hidden in edit
		 * mode.
		 */
		private void enableControls() {
			Log.d(TAG, "enableControls()");
			try {
				boolean isEnabled = controller.getModel().isStartupDone();
				completeBtn.setVisibility(getController().getModel().isEditMode() ? View.GONE : View.VISIBLE);
				trainingNormalMode.setEnabled(isEnabled);
				completeBtn.setEnabled(isEnabled);
				measureSaveBtn.setEnabled(isEnabled);
				workoutNameText.setEnabled(isEnabled);
				if (drawer != null) {
					drawer.setEnabled(isEnabled);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error enableControls", e);
			}
		}

		/**
		 * Removes the exercise by id through the controller. Code 0 toasts and selects the first
		 * row. Codes 1 and 2 have their own messages, and any other code gives the generic error.
		 */
		private void deleteExercise(int exercisePos, Exercise exercise) {
			Log.d(TAG, "deleteExercise(" + exercisePos + ")");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("exerciseID", exercise.getId());
			int interm = controller.handleMessage(TrainingViewEvent.DELETE_EXERCISE, data);
			if (interm == 0) {
				onExerciseDeleted(exercise);
			} else {
				if (interm == 1) {
					Toast.makeText(getActivity(), R.string.training_error_removing_exercise_msg, Toast.LENGTH_SHORT).show();
				} else if (interm == 2) {
					Toast.makeText(getActivity(), R.string.training_error_deleteall_exercises_msg, Toast.LENGTH_SHORT).show();
				} else {
					showDefaultErrorToast();
				}
			}
		}

		/**
		 * Reports a silent exception for tracking and shows the generic retry toast.
		 */
		private void showDefaultErrorToast() {
			ErrorUtil.generateSilentException("Showing default error");
			Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Redraws the list and, once the new rows are laid out, scrolls to the last one, where the
		 * additions appear. The toast shows how many ids were chosen.
		 */
		private void onExerciseAdd(int[] ids) {
			try {
				Log.d(TAG, "onExerciseAdd(" + ids.length + ")");
				if (exercisesAdapter != null) {
					exercisesAdapter.notifyDataSetChanged();
					// Posted so the scroll runs after the adapter change has been laid out;
					// scrolling earlier would use the old count.
					exercisesList.post(new Runnable() {
						public void run() {
							try {
								exercisesList.smoothScrollToPosition(exercisesAdapter.getCount() - 1);
							} catch (Exception e) {
								Log.e(TAG, "Error onExerciseAdd 2", e);
							}
						}
					});
					Toast.makeText(getActivity(), this.getString(R.string.training_added_exercise_msg, String.valueOf(ids.length)), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onExerciseAdd 3", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * After a delete the first row becomes selected, because the deleted row may have been the
		 * selected one.
		 */
		private void onExerciseDeleted(Exercise exercise) {
			Log.d(TAG, "onExerciseDeleted()");
			Toast.makeText(getActivity(), this.getString(R.string.training_deleted_exercise_msg, exercise.getName()), Toast.LENGTH_SHORT).show();
			exercisesAdapter.notifyDataSetChanged();
			selectExercise(0);
			scrollExercisesListToSelection();
		}

		/**
		 * Replaces the editors with read-only rows of the model's previous result and hides the
		 * timer container. Four seconds later, or on a tap, clearPrevResultsAndContinue restores
		 * the editors. A null result or an empty set list leaves the current view unchanged.
		 */
		private void onPreviousExerciseResultsChange() {
			Log.d(TAG, "onPreviousExerciseResultsChange()");
			ExerciseResult latestResult = getController().getModel().getPreviousExerciseResult();
			if (latestResult != null) {
				Collection<ExerciseSet> nullableSets = latestResult.getSets();
				if (nullableSets != null && nullableSets.size() > 0) {
					removeAllMeasureLists();
					ExerciseSet[] sets = nullableSets.toArray(new ExerciseSet[0]);
					PrevSetsAdapter setsAdapter = new PrevSetsAdapter(getActivity(), sets);

					int count = setsAdapter.getCount();
					for (int i = 0; i < count; i++) {
						View child = setsAdapter.getView(i, null, measuresList);
						measuresList.addView(child);
					}

					measuresListContainer.scrollTo(0, 0);
					// Any earlier pending clear is cancelled so only the newest one fires.
					handler.removeCallbacks(prevExerciseRunnable);
					prevExerciseRunnable = new RunnableSafe() {
						@Override
						public void runSafe() {
							clearPrevResultsAndContinue();
						}
					};

					mPrevExerciseResultsActive = true;
					measureTimerActivationContainer.setVisibility(View.INVISIBLE);
					// 4000 ms is how long the previous sets stay visible before the editors
					// return.
					handler.postDelayed(prevExerciseRunnable, 4000);
				}
			}
		}

		/**
		 * Passes the ids already in the workout to the selector. For a replace, the row position
		 * goes in the extras, which the selector returns under OUTPUT_EXTRAS. It returns true once
		 * the activity is started and false on an exception.
		 */
		private boolean showAddExerciseDialog(boolean isMultiple, int requestCode, int position) {
			Log.d(TAG, "showAddExerciseDialog()");
			boolean result = false;
			try {
				result = true;
				List<Exercise> workoutExercises = getController().getModel().getCurrentWorkout().getExercises();
				int[] exercises = new int[workoutExercises.size()];
				int i = 0;
				for (Exercise exercise : workoutExercises) {
					exercises[i++] = exercise.getId();
				}
				Bundle extras = null;
				// -1 marks an add, which needs no position.
				if (position != -1) {
					extras = new Bundle();
					extras.putInt("position", position);
				}
				Intent myIntent = ExerciseSelectorActivity.newInstance(getActivity(), exercises, true, isMultiple, extras);
				startActivityForResult(myIntent, requestCode);
			} catch (Exception e) {
				Log.e(TAG, "Error showAddExerciseDialog", e);
				ErrorUtil.handleSilentException(e);
				result = false;
			}
			return result;
		}

		/**
		 * Redraws the tab bar and set editors for the current selection; a failure there is logged
		 * and the list refresh still runs.
		 */
		private void onExerciseResultsChange() {
			Log.d(TAG, "onSelectedResultChange()");
			try {
				updateExerciseResultsBar();
				updateExerciseResultDetails();
			} catch (Exception e) {
				Log.e(TAG, "Error onSelectedResultChange", e);
			}

			if (exercisesAdapter != null) {
				exercisesAdapter.notifyDataSetChanged();
			}

			// The save button reads "save" on the mock (new) tab and "edit" on a saved result,
			// matching the branch in saveOrEdit.
			boolean ismock = getController().getModel().isMockSelected();
			if (ismock) {
				measureSaveBtn.setText(R.string.training_save_results);
			} else {
				measureSaveBtn.setText(R.string.training_edit_results);
			}
		}

		/**
		 * Only edit mode shows a start date, so live mode leaves the date text alone.
		 */
		private void updateWorkoutDate() {
			Log.d(TAG, "updateWorkoutDate()");
			try {
				Workout workout = controller.getModel().getCurrentWorkout();
				if (isEditMode) {
					Date startDate = workout.getStartDate();
					workoutDateText.setText(TimeUtils.formatShortDate(startDate));
				}
			} catch (Exception e) {
				Log.e(TAG, "Error updateWorkoutDate", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * Puts the model's notes into the field when it exists and refreshes the drawer icon for
		 * empty or filled notes.
		 */
		private void updateWorkoutNotes(Workout workout) {
			Log.d(TAG, "updateWorkoutNotes()");
			try {
				String notes = workout.getNotes();
				if (notesEditText != null) {
					notesEditText.setText(notes);
				}
				updateNotesIcon(notes);
			} catch (Exception e) {
				Log.e(TAG, "Error updateWorkoutNotes", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * The drawer handle icon reflects whether notes exist; it is skipped when there is no
		 * drawer.
		 */
		private void updateNotesIcon(String notes) {
			Log.d(TAG, "updateNotesIcon()");
			try {
				if (drawerHandler != null) {
					setDrawerHandlerIcon(getActivity(), drawerHandler, notes);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error updatesNOtesIcon", e);
				ErrorUtil.handleSilentException(e);
			}
		}
		
		/**
		 * Edit mode shows the fixed span from start to end. Live mode starts a ticking chronometer
		 * from the start date.
		 */
		private void updateWorkoutDuration(Workout workout) {
			Log.d(TAG, "updateWorkoutDuration()");
			Date startDate = workout.getStartDate();
			if (isEditMode) {
				Date endDate = workout.getEndDate();
				showWorkoutDuration(startDate, endDate);
			} else {
				startDateTimer(startDate);
			}

		}

		/**
		 * A Chronometer shows elapsedRealtime minus its base, so setting the base diff ms in the
		 * past displays diff. It is not started, so the value stays fixed. For 45 minutes the base
		 * is now - 2,700,000 and the display reads 45:00. A negative span is clamped to 0, and
		 * endDate must not be null.
		 */
		private void showWorkoutDuration(Date startDate, Date endDate) {
			Log.d(TAG, "showWorkoutDuration()");
			long diff = endDate.getTime() - startDate.getTime();
			diff = Math.max(0, diff);
			// The drawer chronometer, if present, gets the same base so both show the same
			// duration.
			long base = SystemClock.elapsedRealtime() - diff;
			workoutDurationText.setBase(base);
			if (workoutDrawerDateText != null) {
				workoutDrawerDateText.setBase(base);
			}
		}

		/**
		 * Lets the activity and dialogs reuse this fragment's transaction helper.
		 */
		@Override
		public TransactionUtil getTransactionUtil() {
			return transUtil;
		}

		/**
		 * Workouts from a routine show the formatted HTML title; free workouts show the bare name.
		 */
		private void updateWorkoutName(Workout workout) {
			Log.d(TAG, "updateWorkoutName()");
			String workoutName = workout.getName();
			Routine routine = workout.getRoutine();
			if (routine != null) {
				Spanned title = Html.fromHtml(this.getString(R.string.training_workout_format, workoutName));
				workoutNameText.setText(title);
			} else {
				workoutNameText.setText(workoutName);
			}
		}

		/**
		 * Builds a new adapter on every call, DragExerciseAdapter in reorder mode and
		 * ExercisesAdapter otherwise. A null exercise list clears the adapter. The first row is
		 * checked by default, and reselectExercise may move the check afterwards.
		 */
		private void updateExercisesList() {
			Log.d(TAG, "updateExercisesList()");
			try {
				Workout workout = getController().getModel().getCurrentWorkout();
				List<Exercise> listItems = workout.getExercises();
				if (listItems == null) {
					exercisesList.setAdapter(null);
				} else {
					if (isExercisesOrderMode) {
						exercisesAdapter = new DragExerciseAdapter(getActivity(), listItems, R.layout.training_sortlist_item);
					} else {
						exercisesAdapter = new ExercisesAdapter(getActivity(), listItems);
					}
					exercisesList.setAdapter(exercisesAdapter);
					// Checking row 0 gives the single-choice list a visible selection before any
					// restore.
					if (listItems.size() > 0) {
						exercisesList.setItemChecked(0, true);
					}
					// Rows fade in over 200 ms while sliding in from 10% of their width to the
					// left, each row starting 0.2 of the animation length after the previous one.
					AnimationSet set = new AnimationSet(true);

					Animation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(200);
					set.addAnimation(animation);

					animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(200);

					set.addAnimation(animation);

					LayoutAnimationController controllerexercise = new LayoutAnimationController(set, 0.2f);
					exercisesList.setLayoutAnimation(controllerexercise);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error updateExercisesList", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * In reorder mode a swipe sets or clears the row's superset link according to the
		 * direction flag. In listing mode one direction opens quick history and the other opens
		 * the exercise's notes editor. The list is refreshed after each swipe so the swiped row is
		 * drawn again.
		 */
		private void onExerciseSwipe(final int which, final boolean set) {
			Log.d(TAG, "onExerciseSwipe id = " + which + ", right = " + set + ")");
			if (isExercisesOrderMode) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("position", which);
				data.put("set", set);
				controller.handleMessage(TrainingViewEvent.CHANGE_SUPERSET_STATE, data);
				exercisesAdapter.notifyDataSetChanged();
			} else {
				if (set) {
					try {
						showExerciseQuickHistory(which);
					} catch (Exception e) {
						Log.e(TAG, "Error onExerciseSwipe", e);
					}
				} else {
					try {
						Exercise exercise = getController().getModel().getExerciseByPosition(which);
						Bundle data = new Bundle();
						data.putInt("id", exercise.getId());
						Fragment f = ExerciseNotesFragment.newInstance(exercise.getName(), exercise.getWorkoutNotes(), TAG_EXERCISEWORKOUTNOTES_FRAGMENT, data, getId(), !isEditMode);
						transUtil.add(f, R.id.training_quickhistory_container, TAG_EXERCISEWORKOUTNOTES_FRAGMENT, true);
					} catch (Exception e) {
						Log.e(TAG, "Error onExerciseSwipe", e);
					}
				}
				exercisesAdapter.notifyDataSetChanged();
			}

		}

		/**
		 * The list's checked state is recorded before the controller swaps, so exercisesListUtil
		 * holds the selection before the move. A nonzero reply is reported with a retry toast.
		 */
		private void exercisesOrderChanged(int from, int to) {
			Log.d(TAG, "exercisesOrderChanged(" + from + ", " + to + ")");
			try {
				// Must run before SWAP_ACTIVE_EXERCISES changes the order.
				exercisesListUtil.remember(exercisesList);
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("from", from);
				data.put("to", to);
				int result = controller.handleMessage(TrainingViewEvent.SWAP_ACTIVE_EXERCISES, data);
				if (result != 0) {
					ErrorUtil.generateSilentException("Error swapping exercises");
					Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error exercisesOrderChanged", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * Redraws the three parts that depend on the selected exercise: tabs, rest time and set
		 * editors.
		 */
		private void onSelectedExerciseChange() {
			Log.d(TAG, "onSelectedExerciseUpdated()");

			updateExerciseResultsBar();
			updateExerciseRestTime();
			updateExerciseResultDetails();
		}

		/**
		 * The label uses the string template and the edit field gets the bare number, so opening
		 * the editor starts from the current value.
		 */
		private void updateExerciseRestTime() {
			Log.d(TAG, "updateExerciseRestTime()");
			int restTime = getRestTime();
			this.timerValue.setText(getString(R.string.training_timer_resttime_template, String.valueOf(restTime)));
			this.timerValueEditText.setText(String.valueOf(restTime));
		}

		/**
		 * Uses the selected exercise's own rest time when it has one, and otherwise the default
		 * from preferences. It also falls back to the default when no exercise is selected.
		 */
		private int getRestTime() {
			int restTime;
			if (getController().getModel().getSelectedExercise() == null) {
				restTime = SharedPrefsUtils.getDefaultRestTime(getActivity());
			} else {
				Integer exerciseRestTime = getController().getModel().getSelectedExercise().getRestTime();
				if (exerciseRestTime == null) {
					restTime = SharedPrefsUtils.getDefaultRestTime(getActivity());
				} else {
					restTime = exerciseRestTime;
				}
			}
			return restTime;
		}

		/*
		 * This cleans any previous results removal timer. Doesn't reclaim any
		 * new timer
		 */
		private void updateExerciseResultDetails() {
			// Rebuilding the editors ends any previous-result display and cancels its pending
			// timeout.
			Log.d(TAG, "updateExerciseResultDetails()");
			mPrevExerciseResultsActive = false;
			handler.removeCallbacks(prevExerciseRunnable);
			measureTimerActivationContainer.setVisibility(View.VISIBLE);
			removeAllMeasureLists();
			ExerciseResult selectedResult = getController().getModel().getSelectedResult();
			if (selectedResult != null) {
				Collection<ExerciseSet> nullableSets = selectedResult.getSets();
				if (nullableSets != null) {
					ExerciseSet[] sets = nullableSets.toArray(new ExerciseSet[0]);
					// The adapter's callbacks bring editor events back here: the keyboard action
					// saves without validation toasts, a field can open the near-values list, and
					// special-timer buttons go to onSpecialTimerButtonAction.
					setsAdapter = new SetsAdapter(getActivity(), sets, new ImeActionListener() {
						@Override
						public void onImeAction(int actionId, long duration) {
							saveOrEdit(false);
						}
					}, new SetsAdapter.OnNearestValuesList() {
						@Override
						public void showList(final Rect parentPosition, final String text, final EditText widget) {
							showNearestValuesList(parentPosition, text, widget);
						}
					}, new SetsAdapter.OnSpecialTimerButtonAction() {
						@Override
						public void onButtonAction(final int actionId, final int exerciseId, final int resultId, final int setPosition) {
							onSpecialTimerButtonAction(actionId, exerciseId, resultId, setPosition);
						}
					});
					// The special timing state of the selected result lets the set rows draw their
					// timer buttons and values.
					SpecialTimeDataResult specialTimeUnitData = getController().getModel().getSelectedResultSpecialTimeData();
					setsAdapter.setSpecialData(specialTimeUnitData);
					measuresListContainer.scrollTo(0, 0);
					int count = setsAdapter.getCount();
					for (int i = 0; i < count; i++) {
						View child = setsAdapter.getView(i, null, measuresList);
						measuresList.addView(child);
					}
					// The timer container is always appended after the set rows, which is why it
					// is only inflated once, in onCreateView.
					measuresList.addView(measureTimerActivationContainer);

					if (specialTimeUnitData != null && specialTimeUnitData.getSets().size() > 0) {
						showSpecialTimeUnitHint();
					}
				}
			}
		}

		
		/**
		 * Changes the set's SpecialTimeData in place; the sets adapter reads it from there. Action
		 * 1 cycles start, stop and resume, action 3 resets, and action 4 stops a running timer and
		 * opens manual entry. Any other id is logged.
		 */
		private void onSpecialTimerButtonAction(final int actionId, final int exerciseId, final int resultId, final int setPosition) {
			Log.d(TAG, "onSpecialTimerButtonAction(actionId = " + actionId
					+ ", exerciseId = " + exerciseId 
					+ ", resultId = " + resultId
					+ ", setPosition = " + setPosition
					+ ")");
			SpecialTimeData specialTimeData = getController().getModel().getSpecialTimeData(exerciseId, resultId, setPosition);
			switch(actionId) {
			// Resuming keeps the elapsed time by moving the start back. If start was 10,000 and
			// end 70,000 (60 s elapsed), resuming at 100,000 sets start to 40,000, and the timer
			// continues from 60 s.
			case 1:
				if (specialTimeData.getStartTS() == -1) {
					// Start not pressed yet or pressed reset
					specialTimeData.setEndTS(-1);
					specialTimeData.setStartTS(new Date().getTime());
				} else if (specialTimeData.getStartTS() > 0 && specialTimeData.getEndTS() == -1) {
					// Running, stop it now
					specialTimeData.setEndTS(new Date().getTime());
				} else if (specialTimeData.getStartTS() > 0 && specialTimeData.getEndTS() > 0) {
					// Stopped, resume keeping the same elapsed time
					specialTimeData.setStartTS(new Date().getTime() - (specialTimeData.getEndTS() - specialTimeData.getStartTS()));
					specialTimeData.setEndTS(-1);
				}
				break;
			// -1 in both timestamps is the reset state, which the next action 1 treats as a fresh
			// start.
			case 3:
				specialTimeData.setStartTS(-1);
				specialTimeData.setEndTS(-1);
				break;
			// The end is fixed first so the dialog below shows a stable elapsed value rather than
			// a negative span against the -1 end.
			case 4:
				// Init stop time if needed
				if (specialTimeData.getStartTS() > 0 && specialTimeData.getEndTS() == -1) {
					specialTimeData.setEndTS(new Date().getTime());
				}
				showManualSpecialTimerDialog(exerciseId, resultId, setPosition, specialTimeData);
				break;
			default:
				Log.w(TAG, "Special timer action not recognized " + actionId);
			}
		}
		
		/**
		 * Opens manual entry prefilled with the set's elapsed time, split as in the duration
		 * dialog. The ids in the bundle let onTimerValueEntered find the same SpecialTimeData
		 * again.
		 */
		private void showManualSpecialTimerDialog(int exerciseId, int resultId, int setPosition, SpecialTimeData specialTimeData) {
			Log.d(TAG, "showManualSpecialTimerDialog(exerciseId=" + exerciseId
					+ ", resultId=" + resultId
					+ ", setPosition=" + setPosition
					+ ")");
			// After a reset both timestamps are -1, giving 0 and a dialog of "0", "0", "0".
			long timerval = specialTimeData.getEndTS() - specialTimeData.getStartTS();
			Calendar timerCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			timerCalendar.setTimeInMillis(timerval);
			long seconds = (timerval / 1000) % 60;
			long minutes = (timerval / (60 * 1000)) % 60;
			long hours = timerval / (60 * 60 * 1000);
			Bundle data = new Bundle();
			data.putInt("exerciseId", exerciseId);
			data.putInt("resultId", resultId);
			data.putInt("setPosition", setPosition);
			DialogFragment f = TimerManualInputDialog.newInstance(
					String.valueOf(hours), String.valueOf(minutes), String.valueOf(seconds), getId(), data, TAG_SPECIAL_TIMER_MANUALINPUT_FRAGMENT);
			// Shown straight through the fragment manager instead of transUtil, under a tag that
			// onTimerValueEntered matches as the dialog name.
			f.show(getFragmentManager(), TAG_SPECIAL_TIMER_MANUALINPUT_FRAGMENT);
		}
			
		/**
		 * Disposes the current sets adapter and removes every row, including the attached timer
		 * container. removeAllViewsInLayout does not request a layout by itself.
		 */
		private void removeAllMeasureLists() {
			if (setsAdapter != null) {
				setsAdapter.dispose();
			}
			measuresList.removeAllViewsInLayout();
		}

		/**
		 * Shows a list of 101 values around the field's number and writes the tapped one back into
		 * the field. text must parse as a BigDecimal. On newer platforms the list grows out of the
		 * field with an animation.
		 */
		private void showNearestValuesList(final Rect controlRect, final String text, final EditText editText) {
			Log.d(TAG, new StringBuilder().append("shoeNearestValuesList(").append(text).append(")").toString());
			finalizeNearListAnimation();
			mLastNearListViewLeftPos = controlRect.left;
			BigDecimal value = new BigDecimal(text);
			BigDecimal useStep = new BigDecimal("1");

			// The integer part's digit count sets the step for whole numbers.
			long prevfactor = value.longValue();
			// With decimals the step is 0.5 shifted left by scale - 1: "2.5" gives 0.5, and "2.25"
			// gives 0.05. Whole numbers step by 1, times 10 for each digit beyond three: 80 gives
			// 1, 1234 gives 10, 12345 gives 100.
			int scale = value.scale();
			if (scale > 0) {
				useStep = new BigDecimal("0.5");
				useStep = useStep.movePointLeft(scale - 1);
			} else {
				useStep = useStep.movePointRight(Math.max(0, String.valueOf(Math.abs(prevfactor)).length() - 3));
			}
			Log.d(TAG, new StringBuilder()
					.append("showNearestValuesList value ")
					.append(value.doubleValue())
					.append(", text = ").append(text)
					.append(", scale = ").append(scale)
					.append(", precision = ").append(value.precision())
					.append(", step = ").append(useStep)
					.toString()
			);

			// Index 50 holds the value itself, with 50 steps on each side. "80" spans 30 to 130,
			// and "2.5" spans -22.5 to 27.5, so negative values can appear.
			final int steps = 101;
			final String[] dataprovider = new String[steps];
			// i - 50 runs from -50 to 50; toPlainString avoids exponent notation in the list.
			for (int i = 0; i < dataprovider.length; i++) {
				BigDecimal factor = new BigDecimal(i - (steps / 2));
				factor = factor.multiply(useStep);
				dataprovider[i] = factor.add(value).toPlainString();
			}
			// Closes any open list before the container is reused, inflating it on first use.
			closeNearList();
			inflateNearListContainer();
			nearListContainer.setPadding(0, 0, 0, 0);
			nearListContainer.setVisibility(View.VISIBLE);
			nearList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
					try {
						Log.d(TAG, "showNearestvaluesList click pos = " + pos + ", id = " + id);
						editText.setText(dataprovider[pos]);
					} catch (Exception e) {
						Log.e(TAG, "Error on item nearlist click ", e);
					}
					TrainingFragment.this.closeNearList();
				}
			});
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.training_measure_nearlist_item, android.R.id.text1, dataprovider);
			nearList.setAdapter(adapter);
			// The middle row (50) is scrolled to half the list height so the current value appears
			// centered.
			int pos = dataprovider.length / 2;
			try {
				int y = nearList.getHeight() / 2;
				nearList.setSelectionFromTop(pos, y);
			} catch (Exception e) {
				Log.e(TAG, "Error showNearestValuesList", e);
			}
			nearList.invalidate();
			nearList.forceLayout();

			// Before Honeycomb there is no animation: the container is padded to the field's left
			// edge and the centering scroll is repeated after layout, when the list has its real
			// height.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				nearListContainer.setPadding(controlRect.left, 0, 0, 0);
				final int lastPos = pos;
				nearList.post(new Runnable() {
					public void run() {
						try {
							// Scroll to the selected list element
							int y = nearList.getHeight() / 2;
							nearList.setSelectionFromTop(lastPos, y);
						} catch (Exception e) {
							Log.e(TAG, "Error setSelectionFromTop", e);
						}
					}
				});

			} else {
				// Hidden until the posted animation runs, so the unpositioned list never shows;
				// the post waits for layout so sizes are known.
				nearListContainer.setVisibility(View.INVISIBLE);
				final int lastPos = pos;
				nearList.post(new Runnable() {
					public void run() {
						try {
							animateNearList(controlRect, editText, lastPos);
						} catch (Exception e) {
							Log.e(TAG, "Error animating near list", e);
						}
					}
				});
			}
		}

		/**
		 * Animates a snapshot of the list from the field's rectangle to full size while the real
		 * list stays invisible underneath. When the animation ends or is cancelled,
		 * finalizeNearListAnimation removes the snapshot and shows the list.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void animateNearList(final Rect controlRect, final EditText editText, int lastPos) {
			try {
				// Scroll to the selected list element
				int y = nearList.getHeight() / 2;
				nearList.setSelectionFromTop(lastPos, y);
			} catch (Exception e) {
				Log.e(TAG, "Error setSelectionFromTop", e);
			}

			// Clears any earlier snapshot before a new one is made.
			finalizeNearListAnimation();
			// Create the parent bitmap
			nearListParent.setDrawingCacheEnabled(true);
			Bitmap image = nearListParent.getDrawingCache();
			mNearListBitmap = Bitmap.createBitmap(image);
			nearListParent.setDrawingCacheEnabled(false);
			mNearListBitmapImage = new ImageView(getActivity());
			mNearListBitmapImage.setPadding(0, 0, 0, 0);
			mNearListBitmapImage.setImageBitmap(mNearListBitmap);
			int w = nearListParent.getWidth();
			int h = nearListParent.getHeight();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
			mNearListBitmapImage.setLayoutParams(params);
			nearListContainer.addView(mNearListBitmapImage);
			nearListContainer.setVisibility(View.VISIBLE);
			nearListParent.setVisibility(View.INVISIBLE);
			// Field coordinates are converted into the container's window-relative space.
			int[] loc = new int[2];
			nearListContainer.getLocationInWindow(loc);
			int x = controlRect.left - loc[0];
			int y = controlRect.top - loc[1];
			// The starting scale is controlRect.right and bottom divided by the list's size: with
			// right 100 and width 400, scaleX starts at 0.25.
			float animScaleX = (float) controlRect.right / (float) w;
			float animScaleY = (float) controlRect.bottom / (float) h;

			// Scaling is about the view's center, so the start position is shifted by half the
			// size removed. With w 400 and scale 0.25 the shift is 150, and x starts at x - 150.
			float xdiff = x - (w * (1 - animScaleX) / 2);
			float ydiff = y - (h * (1 - animScaleY) / 2);
			mNearListAnim = new AnimatorSet();
			mNearListAnim.playTogether(ObjectAnimator.ofFloat(mNearListBitmapImage, "scaleX", animScaleX, 1.0f), ObjectAnimator.ofFloat(mNearListBitmapImage, "scaleY", animScaleY, 1.0f),
					ObjectAnimator.ofFloat(mNearListBitmapImage, "x", xdiff, controlRect.left), ObjectAnimator.ofFloat(mNearListBitmapImage, "y", ydiff, 0));
			mNearListAnim.setInterpolator(AnimationUtils.loadInterpolator(TrainingFragment.this.getActivity(), android.R.anim.decelerate_interpolator));
			// Both end and cancel finalize, so the real list is restored however the animation
			// stops.
			mNearListAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					finalizeNearListAnimation();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					finalizeNearListAnimation();
				}
			});
			mNearListAnim.setDuration(100).start();
		}

		/**
		 * Can be called repeatedly: it recycles the snapshot, shows the real list, removes the
		 * snapshot view and restores the padding. Listeners are removed before cancel, so the
		 * cancel callback does not call back into this method.
		 */
		private void finalizeNearListAnimation() {
			Log.d(TAG, "finishing near list animation");
			try {
				if (mNearListBitmap != null) {
					mNearListBitmap.recycle();
				}
				if (nearListParent != null) {
					nearListParent.setVisibility(View.VISIBLE);
				}
				if (nearListContainer != null && mNearListBitmapImage != null) {
					nearListContainer.removeView(mNearListBitmapImage);
				}
				if (nearListContainer != null) {
					nearListContainer.setPadding(mLastNearListViewLeftPos, 0, 0, 0);
				}
				// removeAllListeners must come before cancel, because cancel would otherwise fire
				// onAnimationCancel and call finalize again.
				if (mNearListAnim != null) {
					mNearListAnim.removeAllListeners();
					if (mNearListAnim.isRunning()) {
						mNearListAnim.cancel();
					}
					mNearListAnim = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}

		/**
		 * A ViewStub can be inflated only once, so the container is created on first use and
		 * reused afterwards. A tap outside the list closes it.
		 */
		private void inflateNearListContainer() {
			Log.d(TAG, "inflateNearListContainer()");
			if (nearListContainer == null) {
				nearListContainer = (FrameLayout) nearListContainerStub.inflate();
				nearListContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TrainingFragment.this.closeNearList();
					}
				});
				nearListParent = (FrameLayout) nearListContainer.findViewById(R.id.training_measure_nearlist_parent);
				nearList = (ListView) nearListContainer.findViewById(R.id.training_measure_nearlist_list);
			}
		}

		/**
		 * Only hides the container; the list and adapter stay for the next showNearestValuesList.
		 */
		private void closeNearList() {
			Log.d(TAG, "closeNearList()");
			if (nearListContainer != null) {
				nearListContainer.setVisibility(View.GONE);
			}
		}

		/*
		 * Rebuilds the result tabs of the selected exercise: the "new" tab
		 * first, then the saved results
		 */
		private void updateExerciseResultsBar() {
			// Clears the old tabs and hides the bar, which stays hidden unless the selected
			// exercise has at least one saved result. The mock tab is placed first and the other
			// tabs are inserted at position 1, so with results r1, r2, r3 the bar reads new, 3, 2,
			// 1.
			Log.d(TAG, "updateExerciseResultsBar()");
			Exercise exercise = getController().getModel().getSelectedExercise();
			// The old tab count, read before clearing, decides below whether a new result arrived.
			int lastchild = setsList.getChildCount();
			while (setsList.getChildCount() > 0) {
				View child = setsList.getChildAt(0);
				unregisterForContextMenu(child);
				child.setOnLongClickListener(null);
				child.setOnClickListener(null);
				setsList.removeViewAt(0);
			}
			setsList.setVisibility(View.GONE);
			if (exercise != null) {
				List<ExerciseResult> nullableResults = exercise.getResults();
				ExerciseResult selectedResult = getController().getModel().getSelectedResult();
				if (nullableResults != null) {

					// The mock result backs the "new" tab and is prepended to a copy, so the
					// exercise's own results list is not modified.
					ExerciseResult mockResult = getController().getModel().getMockResult();
					List<ExerciseResult> prevResults = new ArrayList<ExerciseResult>(nullableResults);
					int count = prevResults.size();
					if (count > 0) {
						setsList.setVisibility(View.VISIBLE);
						// The mock is added only when saved results exist; an exercise with none
						// shows no tab bar.
						prevResults.add(0, mockResult);
						if (selectedResult == null) {
							selectedResult = mockResult;
						}
						LayoutInflater inflater = LayoutInflater.from(getActivity());
						boolean isfirst = true;
						int index = 0;
						for (final ExerciseResult result : prevResults) {
							LinearLayout setItem = (LinearLayout) inflater.inflate(R.layout.training_set_tab_indicator, setsList, false);
							setItem.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									onResultSelected(result);
								}
							});
							setItem.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									view.showContextMenu();
									return true;
								}
							});
							// Tabs are compared by reference with the model's selection; with no
							// selection the mock tab counts as selected.
							boolean selected = (result == selectedResult);
							setItem.setSelected(selected);

							String title;
							// Id -1 marks the mock result. It gets no context menu, because there
							// is nothing saved to delete.
							if (result.getId() == -1) {
								title = getString(R.string.training_sets_item_new);
							} else {
								title = String.valueOf(index);
								registerForContextMenu(setItem);
							}
							((TextView) setItem.findViewById(android.R.id.title)).setText(title);
							// Tags are offset by one so saved results map to indexes in
							// getResults: the mock gets -1, and result "1" gets 0.
							setItem.setTag(Integer.valueOf(index - 1));
							// Only the first tab goes at the end; each later one is inserted right
							// after the mock, which reverses the order of saved results.
							if (isfirst) {
								isfirst = false;
								setsList.addView(setItem);
							} else {
								setsList.addView(setItem, 1);
							}
							index++;
						}

						try {
							// The newest tab animates when exactly one result was added (old count
							// + 1 = new count) or when the first result makes the bar appear.
							// Going from 3 tabs to 4 animates; reselecting with the same count
							// does not.
							if ((lastchild + 1 == index) || (index == 2 && lastchild == 0)) {
								if (setsList.getChildCount() >= 2) {
									View newAddedChild = setsList.getChildAt(1);
									newAddedChild.startAnimation(AnimationUtils.loadAnimation(TrainingFragment.this.getActivity(), R.anim.training_result_anim));
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "Error animating result set icon", e);
							ErrorUtil.handleSilentException(e);
						}
					}
				}
			}
		}

		/**
		 * Stops both chronometers, tells the controller about the pause and pauses the sets
		 * adapter. Each chronometer stop is guarded so a failure does not skip the rest.
		 */
		@Override
		public void onPause() {
			Log.d(TAG, "onPause()");
			try {
				workoutDateText.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				workoutDurationText.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The controller is notified before super.onPause.
			controller.handleMessage(TrainingViewEvent.PAUSE);
			if (setsAdapter != null) {
				setsAdapter.onPause();
			}
			super.onPause();
		}

		/**
		 * Restarts the live duration chronometer, resumes the sets adapter and applies a stored
		 * activity result. The result is cleared afterwards even when its code is not recognized.
		 */
		@Override
		public void onResume() {
			Log.d(TAG, "onResume()");
			super.onResume();
			transUtil.onResume();
			try {
				if (!isEditMode && controller.getModel() != null) {
					if (controller.getModel().getCurrentWorkout() != null && controller.getModel().getCurrentWorkout().getStartDate() != null) {
						startDateTimer(controller.getModel().getCurrentWorkout().getStartDate());
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				e.printStackTrace();
			}
			if (setsAdapter != null) {
				setsAdapter.onResume();
			}
			try {
				// Results are applied here rather than in onActivityResult; the stored copy is set
				// to null at the end so it runs only once.
				if (activityResultData != null) {
					switch (activityResultData.requestCode) {
					case REQUEST_CHOOSEEXERCISES_FORREPLACE:
						if (activityResultData.resultCode == Activity.RESULT_OK) {
							// The selector returns chosen ids and the extras under these keys; a
							// replace without its extras is ignored.
							int[] selected = activityResultData.data.getIntArrayExtra("ExerciseSelectorActivity.OUTPUT_EXERCISE_IDS");
							Bundle extras = activityResultData.data.getBundleExtra("ExerciseSelectorActivity.OUTPUT_EXTRAS");
							if(extras != null) {
								onExercisesChosenForReplacement(selected, extras.getInt("position"));
							}
						} 
						break;
					case REQUEST_CHOOSEEXERCISES:
						if (activityResultData.resultCode == Activity.RESULT_OK) {
							int[] selected = activityResultData.data.getIntArrayExtra("ExerciseSelectorActivity.OUTPUT_EXERCISE_IDS");
							onExercisesChosen(selected);
						}
						break;
					// Request code 17 refreshes the body measure day from storage and updates the
					// drawer button.
					case 17:
						if (activityResultData.resultCode == Activity.RESULT_OK) {
							Map<String, Object> data = new HashMap<String, Object>();
							controller.handleMessage(HistoryViewEvent.REFRESH_BODY_MEASURE_DAY, data);
							onBodyMeasureDayChange();
						}

						break;
					}
					activityResultData = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onResume", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * Replaces the row at position with the single chosen exercise. Any other count shows the
		 * one-at-a-time toast. On success the row is redrawn and reselected.
		 */
		private void onExercisesChosenForReplacement(int[] checkedIds, int position) {
			Log.d(TAG, "onExercisesChosenForReplacement(checkedIds = " + checkedIds + ", position = " + position);
			try {
				// A null or multi-item selection cannot map to a single row.
				if(checkedIds == null || checkedIds.length != 1) {
					Log.d(TAG, "onExercisesChosenForReplacement: only can replace one exercise a a time");
					Toast.makeText(getActivity(), R.string.training_replace_exercise_error_oneatatime, Toast.LENGTH_LONG).show();
					return;
				}
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("exerciseId", checkedIds[0]);
				data.put("position", position);
				int interm = controller.handleMessage(TrainingViewEvent.REPLACE_EXERCISE, data);
				if (interm != 0) {
					showDefaultErrorToast();
				} else {
					if (exercisesAdapter != null) {
						exercisesAdapter.notifyDataSetChanged();
						selectExercise(position);
						Toast.makeText(getActivity(), this.getString(R.string.training_added_exercise_msg, String.valueOf(1)), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "onExercisesChosen", e);
				ErrorUtil.handleSilentException(e);
			}
		}
		
		/**
		 * The controller's reply is not checked; the list is refreshed and the count toasted in
		 * either case.
		 */
		private void onExercisesChosen(int[] checkedIds) {
			Log.d(TAG, "onExercisesChosen(" + checkedIds + ")");
			try {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("exerciseIds", checkedIds);
				controller.handleMessage(TrainingViewEvent.ADD_EXERCISE, data);
				onExerciseAdd(checkedIds);
			} catch (Exception e) {
				Log.e(TAG, "onExercisesChosen", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * Sets the base so the chronometer shows the time since the workout started. For a start
		 * 10 minutes ago the base is elapsedRealtime - 600,000 and it reads 10:00. A start in the
		 * future is clamped to 0. It stops before rebasing so the restart is clean.
		 */
		private void startDateTimer(Date workoutDate) {
			Log.d(TAG, "startDateTimer()");
			long startTime = workoutDate.getTime();
			Date now = new Date();
			long diff = now.getTime() - startTime;
			diff = Math.max(0, diff);
			workoutDurationText.stop();
			workoutDurationText.setBase(SystemClock.elapsedRealtime() - diff);
			workoutDurationText.start();
		}

		/**
		 * Declining either confirmation leaves everything as it was.
		 */
		@Override
		public void onYesNoDialogResponseNo(DialogInterface dialog, int which, Bundle extras) {
		}

		/**
		 * extras must carry DIALOG_TYPE from the dialog's arguments. Confirming the empty-exercise
		 * dialog retries completion with "forced" set. Confirming discard deletes the workout
		 * through the controller, resets the workout state and leaves, or shows an error toast on
		 * failure.
		 */
		@Override
		public void onYesNoDialogResponseYes(DialogInterface dialog, int which, Bundle extras) {
			Log.d(TAG, "onYesNoDialogResponseYes()");
			String type = extras.getString(DIALOG_TYPE);
			if (type.equals(DIALOG_TYPE_COMPLETE_EMPTY_EXERCISES)) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("forced", true);
				int interm = controller.handleMessage(TrainingViewEvent.COMPLETE_TRAINING, data);
				if (interm == 0) {
					finalizeWorkoutCompletion();
				}
			} else if (type.equals(DIALOG_TYPE_DISCARD_WORKOUT_CONFIRMATION)) {
				int interm = controller.handleMessage(TrainingViewEvent.DISCARD_WORKOUT);
				if (interm == 0) {
					WorkoutUtils.resetWorkout(getActivity().getApplication());
					proceedToHome(false);
				} else {
					Toast.makeText(getActivity(), R.string.training_error_discarding_workout_msg, Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * In live mode it goes to the home screen with the completion flag and an optional
		 * database copy path, clearing the task above it. In edit mode it restarts the caller
		 * activity with the workout id. The activity finishes in both cases.
		 */
		private void proceedToHome(boolean completed) {
			Log.d(TAG, "proceedToHome()");
			try {
				if (!getController().getModel().isEditMode()) {
					String backuppath = null;
					// The database is copied only when cloud backup is enabled, and the copy's
					// path is passed to the home screen.
					if (SharedPrefsUtils.isCloudBackupEnabled(getActivity())) {
						File backup = SettingsBackupRestoreController.cloneDatabase(getActivity());
						backuppath = backup.getAbsolutePath();
					}
					Intent intent = HomeActivity.newInstance(getActivity(), completed, backuppath);

					// CLEAR_TOP removes the activities above an existing home instance instead of
					// stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
				} else {
					// callerActivity comes from the arguments in onActivityCreated, so edit
					// sessions must be started with EXTRA_CALLER_ACTIVITY.
					Intent intent = new Intent();
					intent.setClassName(getActivity().getApplicationContext().getPackageName(), callerActivity);
					

					intent.putExtra(EXTRA_WORKOUT_ID, controller.getModel().getCurrentWorkout().getId());
					startActivity(intent);
					
					Toast.makeText(getActivity(), R.string.training_msg_edit_successfully, Toast.LENGTH_LONG).show();
				}
				getActivity().finish();
			} catch (Exception e) {
				Log.e(TAG, "Error proceedToHome", e);
				ErrorUtil.handleSilentException(e);
			}
		}

		/**
		 * Resets the stored workout state before leaving so the next session starts fresh; the
		 * toast uses the application context.
		 */
		private void finalizeWorkoutCompletion() {
			Log.d(TAG, "finalizeWorkoutCompletion()");
			WorkoutUtils.resetWorkout(getActivity().getApplicationContext());
			Toast.makeText(getActivity().getApplicationContext(), R.string.training_msg_complete, Toast.LENGTH_LONG).show();
			proceedToHome(true);
		}

		/**
		 * Only stores the result; onResume applies it once the views and controller are ready. A
		 * later result replaces an earlier one that was not processed yet.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(TAG, "onActivityResult()");
			super.onActivityResult(requestCode, resultCode, data);
			activityResultData = new ActivityResultData(requestCode, resultCode, data);
		}

		/**
		 * Switches between the complete button and the gesture overlay, and does nothing if the
		 * requested mode is already on. Entering plays the slide-up animation on the overlay.
		 */
		private void switchFinishSlideMode(boolean setSlideMode) {
			if (isSlideMode != setSlideMode) {
				try {
					if (!setSlideMode) {
						completeBtn.setVisibility(View.VISIBLE);
						completeGestureView.setVisibility(View.INVISIBLE);
					} else {
						completeGestureView.setVisibility(View.VISIBLE);
						completeBtn.setVisibility(View.INVISIBLE);
						completeGestureView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up));
					}
					isSlideMode = setSlideMode;
				} catch (Exception e) {
					ErrorUtil.handleSilentException(e);
					e.printStackTrace();
				}
			}
		}

		/**
		 * The one-button dialog needs no follow-up here.
		 */
		@Override
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle extras) {
		}

		/**
		 * Sets the workout date through the controller. Code 1 shows the date-specific error, any
		 * other nonzero code the generic one, and 0 redraws the date.
		 */
		public void onWorkoutDatePicked(int year, int month, int day) {
			try {
				Log.d(TAG, "onWorkoutDatePicked()");
				Map<String, Object> data = new HashMap<String, Object>();
				// Calendar months are zero-based, as returned by the picker, and the time defaults
				// to local midnight of that day.
				data.put("date", new GregorianCalendar(year, month, day).getTime());
				int interm = controller.handleMessage(TrainingViewEvent.CHANGE_WORKOUT_DATE, data);
				if (interm == 1) {
					Toast.makeText(getActivity(), R.string.training_drawer_changedate_error, Toast.LENGTH_SHORT).show();
				} else if (interm != 0) {
					showDefaultErrorToast();
				} else {
					updateWorkoutDate();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onWorkoutDatePicked", e);
				ErrorUtil.handleSilentException(e);
			}

		}

		/**
		 * The drawer shows the full name on several lines while open; closing restores one line.
		 */
		private void onDrawerOpen() {
			Log.d(TAG, "onDrawerOpen()");
			try {
				workoutNameText.setSingleLine(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Two dialogs end here. For a special timer the set's end becomes now and its start moves
		 * back by the entered total: 0 h 1 m 30 s gives start = now - 90,000. For the workout
		 * duration the parts go to the controller and the chronometer is redrawn. Parts that do
		 * not parse count as 0.
		 */
		@Override
		public void onTimerValueEntered(String dialogName, Bundle data, String hours, String minutes, String seconds) {
			Log.d(TAG, new StringBuilder().append("onTimerValueEntered(tag = ").append(dialogName).append(", ").append("hours = ").append(hours).append(", ").append("minutes = ").append(minutes)
					.append(", ").append("seconds = ").append(seconds).append(")").toString());
			try {
				if (TAG_SPECIAL_TIMER_MANUALINPUT_FRAGMENT.equals(dialogName)) {
					int exerciseId = data.getInt("exerciseId");
					int resultId = data.getInt("resultId");
					int setPosition = data.getInt("setPosition");
					SpecialTimeData specialData = getController().getModel().getSpecialTimeData(exerciseId, resultId, setPosition);
					if(specialData != null) {
						long longhours = 0;
						try {
							longhours = Long.parseLong(hours);
						} catch(Exception e) {}
						long longminutes = 0;
						try {
							longminutes = Long.parseLong(minutes);
						} catch(Exception e) {}
						long longseconds = 0;
						try {
							longseconds = Long.parseLong(seconds);
						} catch(Exception e) {}
						// Anchoring the end at now means the entered value becomes the set's
						// elapsed time.
						long totaltime = System.currentTimeMillis();
						specialData.setEndTS(totaltime);
						totaltime = totaltime - longhours * 60 * 60 * 1000 - longminutes * 60 * 1000 - longseconds * 1000;
						specialData.setStartTS(totaltime);
						if(setsAdapter != null) {
							setsAdapter.updateData();
						}
					}
				} else if(TAG_CHANGE_WORKOUT_DURATION.equals(dialogName)) { 
					// The duration parts are sent separately; the controller works out the dates.
					long longhours = 0;
					try {
						longhours = Long.parseLong(hours);
					} catch(Exception e) {}
					long longminutes = 0;
					try {
						longminutes = Long.parseLong(minutes);
					} catch(Exception e) {}
					long longseconds = 0;
					try {
						longseconds = Long.parseLong(seconds);
					} catch(Exception e) {}
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("hours", longhours);
					params.put("minutes", longminutes);
					params.put("seconds", longseconds);
					controller.handleMessage(TrainingViewEvent.CHANGE_WORKOUT_DURATION, params);
					updateWorkoutDuration(controller.getModel().getCurrentWorkout());
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onTimerValueEntered", e);
			}
		}

		/**
		 * Removes the countdown fragment and tells the controller the timer stopped. The flag is
		 * passed under "isCancelled".
		 */
		public void onRestTimerOver(boolean complete) {
			Log.d(TAG, "onRestTimerOver(" + complete + ")");
			try {
				transUtil.remove(TAG_TRAINING_TIMER_FRAGMENT);
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("isCancelled", complete);
				getController().handleMessage(TrainingViewEvent.STOP_REST_TIMER, data);
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error complete " + complete);
			}

		}

		/**
		 * Only the exercise description dialog is handled: the new text is saved for the exercise
		 * id carried in its bundle.
		 */
		@Override
		public void onTextDialogHandler(Bundle parameters, String tag, Bundle data, String newValue) {
			Log.d(TAG, "onTextDialogHandler (tag " + tag + ", value " + newValue + ")");
			try {
				if (DIALOG_TYPE_EXERCISEDESC.equals(tag)) {
					Map<String, Object> messageData = new HashMap<String, Object>();
					messageData.put("desc", newValue);
					messageData.put("id", data.getInt("id"));
					controller.handleMessage(TrainingViewEvent.SAVE_EXERCISE_DESCRIPTION, messageData);
				} 
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onTextDialogHandler", e);
			}
		}

		/**
		 * Saves per-workout notes for the exercise id from the notes fragment's bundle and redraws
		 * the list so the row can show the notes.
		 */
		@Override
		public void onExerciseNotesEdit(Bundle parameters, String tag, Bundle data, String newValue) {
			Log.d(TAG, "onTextDialogHandler (tag " + tag + ", value " + newValue + ")");
			try {
				if (TAG_EXERCISEWORKOUTNOTES_FRAGMENT.equals(tag)) {
					Map<String, Object> messageData = new HashMap<String, Object>();
					messageData.put("notes", newValue);
					messageData.put("id", data.getInt("id"));
					controller.handleMessage(TrainingViewEvent.SAVE_EXERCISE_WORKOUTNOTES, messageData);
					if (exercisesAdapter != null) {
						exercisesAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onExerciseNotesEdit", e);
			}
		}

		/**
		 * Acts only while a previous result is showing. It rebuilds the editors, which also
		 * cancels the pending timeout, and in live mode makes the superset move that saveResult
		 * held back.
		 */
		private void clearPrevResultsAndContinue() {
			Log.d(TAG, "clearPrevResultsAndContinue");
			if(mPrevExerciseResultsActive) {
				updateExerciseResultDetails();
				if(!isEditMode) {
					switchToNextExerciseIfSuperset();
				}
			}
		}

		/**
		 * Base for posted tasks: subclasses override runSafe, and run reports any exception
		 * silently instead of letting it escape on the handler's thread.
		 */
		private class RunnableSafe implements Runnable {
			@Override
			public void run() {
				try {
					runSafe();
				} catch (Exception e) {
					ErrorUtil.handleSilentException(e);
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}

			/**
			 * Does nothing by default; every use in this class overrides it.
			 */
			public void runSafe() {
			}
		}

	}
}
