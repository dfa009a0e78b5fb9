/*
 * Runs the screen for starting a new workout. The user either ticks exercises on a free tab or
 * picks one routine on a routine tab, then the app creates the workout and opens the training
 * screen. The activity only hosts one fragment. The fragment sends user actions to
 * NewTrainingController.handleMessage as string-keyed argument maps and listens to the
 * controller's model. Model changes are posted to a handler and sent through updateView(event,
 * data) to refresh lists, selection, the workout name and the create button. Results from launched
 * activities are stored when they arrive and acted on in onResume. onDestroy detaches the
 * listener, disposes the controller and clears view references.
 */
package com.galberio.sappasportlog.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.controllers.NewTrainingController;
import com.galberio.sappasportlog.events.NewTrainingViewEvent;
import com.galberio.sappasportlog.models.NewTrainingModel;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.HintUnit;
import com.galberio.sappasportlog.utils.HintUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsCheckboxAdapter;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.HorizontalPager;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.ProgressList;
import com.galberio.sappasportlog.views.components.ValueDialog;
import com.galberio.sappasportlog.views.utils.ExpandableListViewUtil;
import com.galberio.sappasportlog.views.utils.ListViewUtil;
import com.galberio.sappasportlog.views.utils.NotificationUtils;
import com.galberio.sappasportlog.views.utils.TabHostDecorator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewTrainingActivity extends CustomFragmentActivity implements ITransactionUtilProvider {

	/**
	 * Extra keys read by the fragment in onActivityCreated. A missing key reads as -1, which means
	 * there is nothing to copy.
	 */
	public static final String EXTRA_COPY_WORKOUT_ID = "copyWorkoutID";
	public static final String EXTRA_COPY_ROUTINE_ID = "copyRoutineID";

	/**
	 * Tag under which the single fragment is added to the newtraining_fragment container.
	 */
	private static final String NEWTRAINING_FRAGMENT = "tag_NewTrainingFragment";

	public static Intent newInstance(Context context) {
		return new Intent(context, NewTrainingActivity.class);
	}

	/**
	 * Carries the id of a workout to copy. The fragment reads it into copyWorkoutID.
	 */
	public static Intent newInstance(Context context, int workoutID) {
		Intent intent = new Intent(context, NewTrainingActivity.class);
		intent.putExtra(EXTRA_COPY_WORKOUT_ID, workoutID);
		return intent;
	}

	/**
	 * Carries the id of a routine to copy. The fragment reads it into copyRoutineID.
	 */
	public static Intent newInstanceRoutine(Context context, int routineID) {
		Intent intent = new Intent(context, NewTrainingActivity.class);
		intent.putExtra(EXTRA_COPY_ROUTINE_ID, routineID);
		return intent;
	}

	/**
	 * Carries both ids. Because copyRoutineID is then not -1, onActivityCreated stores the routine
	 * screen as the preferred tab.
	 */
	public static Intent newInstance(Context context, int workoutID, int routineID) {
		Intent intent = new Intent(context, NewTrainingActivity.class);
		intent.putExtra(EXTRA_COPY_WORKOUT_ID, workoutID);
		intent.putExtra(EXTRA_COPY_ROUTINE_ID, routineID);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.newtraining);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only on a first creation. After a recreation the fragment manager
		// restores the existing fragment, and adding another would stack a second copy.
		// executePendingTransactions runs the commit at once, so the fragment exists when onCreate
		// returns.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The activity's intent extras become the fragment's arguments unchanged.
			Fragment fragment = NewTrainingFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.newtraining_fragment, fragment, NEWTRAINING_FRAGMENT);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	@Override
	public TransactionUtil getTransactionUtil() {
		// Delegates to the hosted fragment and returns null while no fragment is in the container.
		// The cast assumes whatever sits there implements ITransactionUtilProvider.
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.newtraining_fragment);
		return frag != null? ((ITransactionUtilProvider) frag).getTransactionUtil() : null;
	}

	/**
	 * Holds all UI and state of the screen. It implements the dialog listener interfaces so
	 * ValueDialog results come back through onValueDialogHandler, and it exposes its
	 * TransactionUtil to the hosting activity.
	 */
	public static class NewTrainingFragment extends Fragment implements OneButtonDialogFragment.IOneButtonDialogListener,
			ITransactionUtilProvider, ValueDialog.IValueDialogListener {

		private static final String TAG_WORKOUTNAME_DIALOG = "NewTrainingFragment.TAG_WORKOUTNAME_DIALOG";
		/**
		 * Tab tags. TAB_FREE is added first and maps to pager screen 0, the exercises list.
		 * TAB_ROUTINE maps to screen 1, the routines list.
		 */
		private static final String TAB_ROUTINE = "routine";
		private static final String TAB_FREE = "free";

		private static final String TAG = NewTrainingFragment.class.getSimpleName();

		private NewTrainingController controller;
		private ExpandableListView exerciseslist;
		private View createButton;
		private ProgressList routineslist;
		private TextView workoutNameEditText;
		private TextView selectedCountEditText;
		private TabHost tabHost;
		private CheckBox addAsRoutinCheckbox;
		private HorizontalPager pager;

		private TransactionUtil transUtil;
		/**
		 * Either 0 for exercises or 1 for routines. Only switchPager sets it. It decides which
		 * list drives the create button, whether the add-as-routine checkbox shows and which
		 * arguments createNewWorkout sends.
		 */
		private int currentScreen;
		/**
		 * Checked exercise ids in the order the user ticked them. It is sent as "order" when
		 * creating a free workout and survives recreation under SAVE_EXERCISES_LIST.
		 */
		private ArrayList<Integer> exerciseIdList = new ArrayList<Integer>();
		/**
		 * Bundle given to onCreate. Null means a fresh start, which allows renaming from a same
		 * workout or routine. onSaveInstanceState also reads it back while startup is not done.
		 */
		private Bundle savedState;
		private int copyWorkoutID;
		/**
		 * Ids to copy from, -1 when none was passed.
		 */
		private int copyRoutineID;

		/**
		 * Tags on the two lists. onCreateContextMenu compares them with ==, which matches because
		 * the same objects were set in onCreateView.
		 */
		private final static Object TAG_EXERCISES_LIST = "tag_NewTrainingFragment_exercises_list_tag";
		private final static Object TAG_ROUTINES_LIST = "tag_NewTrainingFragment_routines_list_tag";
		private final static String SAVE_EXERCISES_LIST = "NewTrainingFragment.SAVE_EXERCISES_LIST";
		private final static String SAVE_WORKOUTNAME = "NewTrainingFragment.SAVE_WORKOUTNAME";

		private ListViewUtil routineslistViewUtil;

		/**
		 * The listener may be called on any thread, so it posts to the handler, which runs
		 * updateView on the thread that built the fragment. RunnableSafe keeps an exception in one
		 * update from leaving the posted runnable.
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
		/**
		 * Created together with the fragment. Pending posts are removed in onDestroy before the
		 * view references are cleared.
		 */
		private final Handler handler = new Handler();
		/**
		 * Last result from a launched activity. It is kept until onResume handles it and then set
		 * to null.
		 */
		private ActivityResultData activityResultData;

		/**
		 * Request codes handled in onResume. Codes 1 and 2 reload exercises, and code 3 reloads
		 * routines.
		 */
		private static final int REQUEST_CREATE_EXERCISE = 1;
		private static final int REQUEST_EDIT_EXERCISE = 2;
		private static final int REQUEST_EDIT_ROUTINE = 3;
		private ExpandableListViewUtil exercisesListViewUtil;

		public static Fragment newInstance(Bundle extras) {
			Fragment fragment = new NewTrainingFragment();
			fragment.setArguments(extras);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate()");
			savedState = savedInstanceState;
			if (savedInstanceState != null) {
				// Restores the tick order saved in onSaveInstanceState.
				exerciseIdList = (ArrayList<Integer>) savedInstanceState.getSerializable(SAVE_EXERCISES_LIST);
			}
			transUtil = new TransactionUtil(this);

			controller = new NewTrainingController();
			setHasOptionsMenu(true);

			// Each list-state helper is keyed by its own name. The exercises helper gets the saved
			// bundle now, while the routines helper loads it in onActivityCreated.
			routineslistViewUtil = new ListViewUtil("exercises_list_for_newtraining");
			exercisesListViewUtil = new ExpandableListViewUtil("list4", savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.newtraining_fragment, container, false);
			// init exercises list
			exerciseslist = (ExpandableListView) ((ViewGroup) v.findViewById(R.id.newtraining_exercises_frame))
					.findViewById(R.id.newtraining_exercises_list);
			exerciseslist.setTag(TAG_EXERCISES_LIST);
			exerciseslist.setItemsCanFocus(false);
			// The list itself tracks no checks. ExercisesAndGroupsCheckboxAdapter holds the
			// checked state, and child clicks are routed to exercisesListItemClick.
			exerciseslist.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			exerciseslist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// The row id from the adapter is used as the exercise id. Returning true
					// consumes the click.
					exercisesListItemClick(groupPosition, childPosition, (int) id);
					return true;
				}
			});
			ViewUtils.addDefaultListFooter(inflater, exerciseslist);

			// init tabhost
			tabHost = (TabHost) v.findViewById(R.id.newtraining_tabhost);
			// setup() must run before tabs are added to a TabHost that is not inside a
			// TabActivity.
			tabHost.setup();
			// The free tab is added first so its index is 0, matching pager screen 0. switchPager
			// calls setCurrentTab(screen), which relies on tab index and screen number being
			// equal.
			TabHost.TabSpec tabspec = tabHost.newTabSpec(TAB_FREE);
			tabspec.setContent(R.id.newtraining_tab1);
			View tabview = TabHostDecorator.addTabView(inflater, R.layout.tab_indicator, R.string.newtraining_tab1);
			tabspec.setIndicator(tabview);
			tabHost.addTab(tabspec);

			tabspec = tabHost.newTabSpec(TAB_ROUTINE);
			tabspec.setContent(R.id.newtraining_tab2);
			tabview = TabHostDecorator.addTabView(inflater, R.layout.tab_indicator, R.string.newtraining_tab2);
			tabspec.setIndicator(tabview);
			tabHost.addTab(tabspec);

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabName) {
					onTabChange(tabName);
				}
			});

			View listHeader1 = inflater.inflate(R.layout.newtraining_include_header1, null);
			// The header holds the workout name and the selected count. Passing false keeps it
			// from being selected as a list item.
			exerciseslist.addHeaderView(listHeader1, null, false);
			registerForContextMenu(exerciseslist);

			addAsRoutinCheckbox = (CheckBox) v.findViewById(R.id.newtraining_addasprogram);
			selectedCountEditText = (TextView) listHeader1.findViewById(R.id.newtraining_selected_count);

			// init routines list
			ViewGroup frameLayout = (ViewGroup) v.findViewById(R.id.newtraining_routines_frame);
			routineslist = (ProgressList) frameLayout.findViewById(android.R.id.list);
			routineslist.setEmptyView(frameLayout.findViewById(R.id.list_empty));
			routineslist.setEmptyViewProgress(frameLayout.findViewById(R.id.list_empty_progress));
			routineslist.updateView();
			routineslist.setTag(TAG_ROUTINES_LIST);
			routineslist.setTextFilterEnabled(true);
			// Single choice allows at most one checked routine. createNewWorkout reads the first
			// checked id and position.
			routineslist.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			registerForContextMenu(routineslist);

			ViewUtils.addDefaultListFooter(inflater, routineslist);

			// init workoutname
			workoutNameEditText = (TextView) listHeader1.findViewById(R.id.newtraining_workout_name);
			// The name is not edited in place. A click opens a ValueDialog whose result comes back
			// through onValueDialogHandler.
			workoutNameEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onWorkoutNameTextClick();
				}
			});

			// init pager
			pager = (HorizontalPager) v.findViewById(R.id.newtraining_flipper);
			pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
				@Override
				public void onScreenSwitched(int screen) {
					switchPager(screen);
				}
			});

			// init createButton
			createButton = v.findViewById(R.id.newtraining_create);
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewWorkout();
				}
			});

			Log.d(TAG, "onCreateView()");
			return v;
		}

		/**
		 * Uses the host's current tab tag rather than the argument. Any tag other than TAB_FREE
		 * moves the pager to screen 1.
		 */
		private void onTabChange(String tabName) {
			Log.d(TAG, "onTabChange(" + tabName + ")");
			String currentTabTag = tabHost.getCurrentTabTag();
			if (TAB_FREE.equals(currentTabTag)) {
				pager.setCurrentScreen(0, true);
			} else {
				pager.setCurrentScreen(1, true);
			}
		}

		private void onWorkoutNameTextClick() {
			Log.d(TAG, "onWorkoutNameTextClick()");
			// Opens the dialog with the current name as its starting value, this fragment's id and
			// TAG_WORKOUTNAME_DIALOG as its tag.
			Fragment fragment = ValueDialog
					.newInstance(getString(R.string.newtraining_name), null, workoutNameEditText.getText().toString(),
							getId(), null, TAG_WORKOUTNAME_DIALOG, 409601);

			// The dialog is added through the fragment's TransactionUtil rather than a direct
			// fragment transaction.
			transUtil.add(fragment, TAG_WORKOUTNAME_DIALOG);
		}

		@Override
		public void onValueDialogHandler(String tag, Bundle args, String newValue) {
			Log.d(TAG, "onValueDialogHandler("+tag+", "+newValue+")");
			try {
				// Only the workout-name dialog is handled. Results with other tags are ignored.
				if (TAG_WORKOUTNAME_DIALOG.equals(tag)) {
					workoutNameEditText.setText(newValue);
				}
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "Error onValueDialogHandler", e);
				ErrorUtil.handleSilentException(e);
			}
		}


		/**
		 * currentScreen is set first because the two update calls below read it. The screen is
		 * then saved as the preferred tab, which onActivityCreated reads on the next start, and
		 * the tab host is moved to the same index. Failures are logged and swallowed.
		 */
		private void switchPager(int screen) {
			try {
				currentScreen = screen;
				updateCreateButtonState();
				udpateAddAsRoutineState();
				SharedPrefsUtils.setNewTrainingExercisesTabActive(getActivity(), currentScreen);
				tabHost.setCurrentTab(screen);
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error switchPager", e);
			}
		}

		@Override
		public TransactionUtil getTransactionUtil() {
			return transUtil;
		}

		/**
		 * The checkbox applies only to free workouts, so it shows on screen 0 and hides on screen
		 * 1. The visibility check keeps the fade from replaying when the same screen is reported
		 * again. INVISIBLE keeps its layout space.
		 */
		private void udpateAddAsRoutineState() {
			if (currentScreen == 0) {
				if (addAsRoutinCheckbox.getVisibility() != View.VISIBLE) {
					addAsRoutinCheckbox.setVisibility(View.VISIBLE);
					addAsRoutinCheckbox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.fade_in));
				}
			} else {
				if (addAsRoutinCheckbox.getVisibility() != View.INVISIBLE) {
					addAsRoutinCheckbox.setVisibility(View.INVISIBLE);
					addAsRoutinCheckbox.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.fade_out));
				}
			}
		}

		/**
		 * The button is enabled only when the active list has at least one checked item. For
		 * example, screen 0 with three exercises ticked enables it, and screen 1 with no routine
		 * checked disables it. On any exception the button is disabled.
		 */
		private void updateCreateButtonState() {
			try {
				if (currentScreen == 0) {
					long[] checkedItemsIds = ListViewUtil.getCheckedItemsIds(exerciseslist);
					createButton.setEnabled(checkedItemsIds.length > 0);
				} else {
					int count = ListViewUtil.getCheckedItemsIds(routineslist).length;
					createButton.setEnabled(count > 0);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error updateCreateButtonState", e);
				try {
					// Disabling can fail on its own, so it has its own catch and the original
					// error is still reported.
					createButton.setEnabled(false);
				} catch (Exception e1) {
					ErrorUtil.handleSilentException(e1);
				}
				ErrorUtil.handleSilentException(e);
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Pager screen indices, the same 0 and 1 used by currentScreen.
			final int exercisesScreen = 0;
			final int routineScreen = 1;
			super.onActivityCreated(savedInstanceState);
			final boolean sortByPopularity = SharedPrefsUtils.isSmartSortExercises(getActivity());

			// Reads -1 when there are no arguments or the key is absent.
			copyWorkoutID = getArguments() != null ? getArguments().getInt(EXTRA_COPY_WORKOUT_ID, -1) : -1;
			copyRoutineID = getArguments() != null ? getArguments().getInt(EXTRA_COPY_ROUTINE_ID, -1) : -1;

			// The preferred tab is read from preferences before startup, which may change it
			// below.
			final boolean exercisesActive = SharedPrefsUtils.isNewTrainingExercisesTabActive(getActivity()) == exercisesScreen;
			// Fills both lists from whatever the model holds now, possibly nothing, before the
			// listener is attached.
			updateView();
			routineslistViewUtil.loadState(savedInstanceState);
			if (savedInstanceState != null) {
				workoutNameEditText.setText(savedInstanceState.getCharSequence(SAVE_WORKOUTNAME));
			}
			// The listener is attached before STARTUP is sent, so changes the model fires during
			// startup reach the view.
			controller.getModel().addListener(modelUpdateListener);
			// Keeps the create button disabled until the model reports startup done.
			enableControls();

			// send init message
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("state", savedInstanceState);
			args.put("copyWorkoutID", copyWorkoutID);
			args.put("copyRoutineID", copyRoutineID);
			args.put("sortByPopularity", sortByPopularity);
			// A nonzero result means startup was refused. The code shows the unfinished-workout
			// warning and finishes with RESULT_CANCELED.
			int handleMessage = controller.handleMessage(NewTrainingViewEvent.STARTUP, args);

			if(handleMessage != 0){
				Toast.makeText(getActivity(), R.string.history_unfinished_workout_warn, Toast.LENGTH_LONG).show();
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}else {
				// Without a copy, the pager returns to the preferred screen. With a copy, only the
				// preference is written: the routine screen if a routine was passed, otherwise the
				// exercises screen. For example, copyRoutineID 5 and copyWorkoutID -1 store 1.
				if (copyRoutineID == -1 && copyWorkoutID == -1) {
					pager.setCurrentScreen(exercisesActive ? exercisesScreen : routineScreen, true);
				} else {
					SharedPrefsUtils.setNewTrainingExercisesTabActive(getActivity(), copyRoutineID == -1
							? exercisesScreen : routineScreen);
				}
				updateSelectedCount();
			}

		}

		@Override
		public void onResume() {
			super.onResume();
			Log.d(TAG, "onResume()");
			transUtil.onResume();
			try {
				// onActivityResult only stores the result. It is acted on here once the fragment
				// is resumed and then cleared, so each result is handled once. Results that are
				// not RESULT_OK are dropped.
				if (activityResultData != null) {
					switch (activityResultData.requestCode) {
						case REQUEST_CREATE_EXERCISE:
						case REQUEST_EDIT_EXERCISE:
							if (activityResultData.resultCode == Activity.RESULT_OK) {
								// reload exercises
								controller.handleMessage(NewTrainingViewEvent.REFRESH_EXERCISES, null);
							}
							break;
						case REQUEST_EDIT_ROUTINE:
							if (activityResultData.resultCode == Activity.RESULT_OK) {
								// Records the routine list's state before the reload.
								// updateRoutinesChange later calls apply on the same helper.
								routineslistViewUtil.remember(routineslist);
								// reload routines
								controller.handleMessage(NewTrainingViewEvent.REFRESH_ROUTINES, null);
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
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();
		}


		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			try {
				if (v.getTag() == TAG_EXERCISES_LIST){
					ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
					int type = ExpandableListView.getPackedPositionType(info.packedPosition);
					// only for exercises
					if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
						Exercise item = controller.getModel().getExerciseByID((int) info.id);
						getActivity().getMenuInflater().inflate(R.menu.newtraining_exercise_contextmenu, menu);
						menu.setHeaderTitle(item.getName());
					}
				} else if (v.getTag() == TAG_ROUTINES_LIST) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					getActivity().getMenuInflater().inflate(R.menu.newtraining_routine_contextmenu, menu);
					// The header title is the name of the routine at the long-pressed position.
					menu.setHeaderTitle(((Routine) ((ListView) v).getItemAtPosition(info.position)).getName());
				}
				// Any failure is logged, and no menu entries are added for it.
				super.onCreateContextMenu(menu, v, menuInfo);
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error creating context menu", e);
			}
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			try {
				final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
				final int menuItemIndex = item.getItemId();

				ExpandableListView.ExpandableListContextMenuInfo exInfo = null;
				AdapterView.AdapterContextMenuInfo aInfo = null;

				// The routines list reports AdapterContextMenuInfo and the expandable exercises
				// list reports ExpandableListContextMenuInfo. The menu item id then decides which
				// of the two is read.
				if(menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
					aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				} else {
					exInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
				}

				switch (menuItemIndex) {
					case R.id.newtraining_contextmenu_exercise_edit:
						// Each branch returns false when the model has no item for the row id.
						// Exceptions fall through to the superclass.
						Exercise exercise = controller.getModel().getExerciseByID((int) exInfo.id);
						if (exercise != null) {
							editExercise(exercise);
							return true;
						} else {
							return false;
						}
					case R.id.newtraining_contextmenu_exercise_stats:
						exercise = controller.getModel().getExerciseByID((int) exInfo.id);
						if (exercise != null) {
							viewStatsForExercise(exercise);
							return true;
						} else {
							return false;
						}
					case R.id.newtraining_contextmenu_routine_edit:
						Routine routine = controller.getModel().getRoutineByID((int) aInfo.id);
						if (routine != null) {
							editRoutine(routine);
							return true;
						} else {
							return false;
						}
					case R.id.newtraining_contextmenu_routine_stats:
						routine = controller.getModel().getRoutineByID((int) aInfo.id);
						if (routine != null) {
							viewStatsForRoutine(routine);
							return true;
						} else {
							return false;
						}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error selecting newtraining activity menu item", e);
			}
			return super.onContextItemSelected(item);
		}

		/**
		 * Opens NewRoutineActivity in edit mode. Request code 3 makes onResume reload the routines
		 * on RESULT_OK.
		 */
		private void editRoutine(Routine routinesItem) {
			Intent intent = new Intent(getActivity(), NewRoutineActivity.class);
			Bundle extras = new Bundle();
			extras.putInt("routineID", routinesItem.getId());
			extras.putBoolean("isEditMode", true);
			intent.putExtras(extras);
			startActivityForResult(intent, REQUEST_EDIT_ROUTINE);
		}

		/**
		 * The routine's exercises are loaded through the controller first. On result 0 the model
		 * can return their ids for the stats screen; any other result reports a silent error and
		 * shows a retry toast.
		 */
		private void viewStatsForRoutine(Routine routinesItem) {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("routine", routinesItem);
			// load routine exercises
			int handleMessage1 = controller.handleMessage(NewTrainingViewEvent.GET_ROUTINE_EXERCISES, args);
			if (handleMessage1 == 0){
				int[] exerciseIDs = controller.getModel().getRoutineExerciseIDs(routinesItem);
				Intent intent = StatsActivity.newInstance(getActivity(), exerciseIDs);
				startActivity(intent);
			} else {
				ErrorUtil.generateSilentException("Error getting routine exercises");
				Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.newtraining_action_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			try {
				switch (item.getItemId()) {
					case R.id.newtraining_menu_createexercise:
						// Only the create-exercise item is handled here; other items go to the
						// superclass.
						return onCreateExerciseClick();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onOptionsItemSelected", e);
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Does nothing and returns false until startup is done. Otherwise it first switches to the
		 * exercises screen, then starts NewExerciseActivity with code 1 so onResume reloads the
		 * exercises.
		 */
		private boolean onCreateExerciseClick() {
			Log.d(TAG, "onCreateExerciseClick()");
			boolean started = false;
			if (controller.getModel().isStartupDone()) {
				pager.setCurrentScreen(0, true);
				Intent intent = new Intent(getActivity(), NewExerciseActivity.class);
				startActivityForResult(intent, REQUEST_CREATE_EXERCISE);
				started = true;
			}
			return started;
		}

		// Data Handling


		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Stored only. onResume acts on it after the fragment is resumed.
			activityResultData = new ActivityResultData(requestCode, resultCode, data);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// The TransactionUtil is told about the save before the bundle is written.
			transUtil.onSaveInstanceState();
			outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
			super.onSaveInstanceState(outState);
			try {
				outState.putSerializable(SAVE_EXERCISES_LIST, exerciseIdList);
				routineslistViewUtil.saveState(routineslist, outState);
				exercisesListViewUtil.saveState(exerciseslist, outState);
				// Before startup is done the name field has not been filled, so the name from the
				// earlier saved bundle is carried over instead of the field's text.
				if(controller.getModel().isStartupDone())
					outState.putCharSequence(SAVE_WORKOUTNAME, workoutNameEditText.getText().toString());
				else{
					outState.putCharSequence(SAVE_WORKOUTNAME, savedState.getCharSequence(SAVE_WORKOUTNAME));
				}

				// The controller writes its own state into the same bundle through the "state"
				// entry.
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("state", outState);
				// save controller state
				controller.handleMessage(NewTrainingViewEvent.SAVE_STATE, args);
			} catch (Exception e) {
			}
		}

		/**
		 * Builds the arguments for CREATE_WORKOUT from the active screen and turns the
		 * controller's result code into a toast or a move to the training screen.
		 */
		private void createNewWorkout() {


			Map<String, Object> args = new HashMap<String,Object>();
			if(currentScreen==1) {
				long[] selectedRoutineIds = ListViewUtil.getCheckedItemsIds(routineslist);
				// Stays -1 when no routine is checked. The controller then answers 3, routine not
				// selected.
				int selectedRoutineId = -1;
				if(selectedRoutineIds!=null && selectedRoutineIds.length>0)
					selectedRoutineId = (int) selectedRoutineIds[0];

				try {
					long[] checkedItemPositions = ListViewUtil.getCheckedItemPositions(routineslist);
					int selectedRoutinePos = -1;
					if(checkedItemPositions!=null && checkedItemPositions.length>0)
						selectedRoutinePos = (int) checkedItemPositions[0];

					// If no row is checked, the position stays -1 and reading the row fails, so
					// the catch uses getDefaultWorkoutName instead.
					String selectedRoutineName = ((Routine) routineslist.getItemAtPosition(selectedRoutinePos)).getName();
					args.put("name", selectedRoutineName);
				} catch (Exception e) {
					Log.e(TAG, "Error getting routine name", e);
					args.put("name", getDefaultWorkoutName());
				}
				args.put("routineID", selectedRoutineId);
				args.put("isRoutine", true);
			} else {
				// For a free workout the typed name is used both as the workout name and as the
				// routine name if addAsRoutine is checked. "order" carries the tick order and
				// "exercises" carries the checked ids.
				String workoutName = workoutNameEditText.getText().toString();

				args.put("order", exerciseIdList);
				args.put("name", workoutName);
				args.put("routineName", workoutName);
				args.put("addAsRoutine", addAsRoutinCheckbox.isChecked());
				args.put("exercises", ListViewUtil.getCheckedItemsIds(exerciseslist));
				args.put("isRoutine", false);
			}
			// create the new workout
			int handled = controller.handleMessage(NewTrainingViewEvent.CREATE_WORKOUT, args);

			// Result codes: 1 means an empty name, 2 no exercises and 3 no routine. On 0 the
			// workout was created. Any other value changes nothing.
			if (handled == 1) {// workout name empty
				Toast.makeText(getActivity(), R.string.newtraining_name_empty, Toast.LENGTH_LONG).show();
			} else if (handled == 2) {
				Toast.makeText(getActivity(), R.string.newtraining_exercises_empty, Toast.LENGTH_LONG).show();
			} else if (handled == 3) {
				Toast.makeText(getActivity(), R.string.newtraining_routine_notselected, Toast.LENGTH_LONG).show();
			} else if (handled == 0) {
				// Disabled at once so a second tap cannot submit again.
				createButton.setEnabled(false);

				Workout createdWorkout = controller.getModel().getCreatedWorkout();
				// On success, shows the ongoing-workout notification, deletes the stored workout
				// data and replaces this screen with TrainingActivity.
				if(createdWorkout != null) {
					createNotification(createdWorkout);
					SharedPrefsUtils.deleteWorkoutData(GymGymApp.getContext());
					Intent intent = TrainingActivity.newInstance(getActivity());
					startActivity(intent);
					getActivity().finish();
				}

			}

		}

		private void createNotification(Workout workout) {
			NotificationUtils.createOngoingWorkoutNotif(getActivity(), workout, true);
		}

		private void viewStatsForExercise(Exercise exercise) {
			Intent intent = StatsActivity.newInstance(getActivity(), new int[]{exercise.getId()});
			startActivity(intent);
		}

		private void editExercise(Exercise exercise) {
			Intent intent = NewExerciseActivity.newInstance(getActivity(), exercise.getId());
			startActivityForResult(intent, REQUEST_EDIT_EXERCISE);
		}

		/**
		 * Fills the newtraining_newname string with the weekday name in the default locale, the
		 * next workout number and the medium-format date. For example, a highest workout id of 41
		 * gives the number 42.
		 */
		private String getDefaultWorkoutName() {
			Date dateObj = new Date();
			String datestr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateObj);
			String defaultWorkoutName = "";
			SimpleDateFormat postFormater = new SimpleDateFormat("EEEE");
			String dayOfWeek = postFormater.format(dateObj);
			defaultWorkoutName = getString(R.string.newtraining_newname, dayOfWeek, controller.getModel().getMaxWorkoutID()+1, datestr);
			return defaultWorkoutName;
		}

		@Override
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle args) {
			// nothing
		}

		/**
		 * The adapter toggles the clicked child first. The new state is then read back to keep
		 * exerciseIdList in tick order. For example, ticking 7 then 3 gives [7, 3], and unticking
		 * 7 leaves [3].
		 */
		private void exercisesListItemClick(int groupPosition, int childPosition, int id) {
			ExercisesAndGroupsCheckboxAdapter adapter = ((ExercisesAndGroupsCheckboxAdapter) exerciseslist.getExpandableListAdapter());
			adapter.onItemClick(groupPosition, childPosition, id);
			updateSelectedCount();

			int[] checkedItemIds = adapter.getCheckedItemIds();

			boolean found = false;
			for(int i: checkedItemIds) {
				if(i==id) {
					found=true;
					break;
				}
			}

			if (!found)
				exerciseIdList.remove((Integer) id);
			else if (!exerciseIdList.contains(id))
				exerciseIdList.add(id);
		}

		/**
		 * Refreshes the create button too. The count text is skipped once the view references are
		 * cleared.
		 */
		private void updateSelectedCount() {
			updateCreateButtonState();
			if(selectedCountEditText!=null){
				long[] checkedItemIds = ListViewUtil.getCheckedItemsIds(exerciseslist);
				int count = checkedItemIds.length;
				selectedCountEditText.setText(getString(R.string.newtraining_selected_count, String.valueOf(count)));
			}
		}

		/**
		 * Increments the first "#number" in the name, or appends " #" with the next workout id
		 * when there is none, then adds the postfix. For example, "Legs #4" becomes "Legs #5", and
		 * "Legs" with a highest id of 9 becomes "Legs #10". A null name leaves the field
		 * unchanged.
		 */
		private void changeWorkoutName(String name, String postfix) {
			if (name != null) {
				String workoutName = name;
				String oldWorkoutName = workoutName;
				Pattern pattern = Pattern.compile("#[0-9]+");
				Matcher matcher = pattern.matcher(workoutName);
				if (matcher.find()) {
					// A digit run too long for an int makes parseInt throw. Both callers catch
					// that.
					int oldIndex = Integer.parseInt(matcher.group().substring(1));
					workoutName = workoutName.substring(0, matcher.start()) + "#" + (oldIndex + 1)
							+ workoutName.substring(matcher.end());
				}
				if (workoutName.equals(oldWorkoutName))
					workoutName += " #" + (controller.getModel().getMaxWorkoutID() + 1);
				workoutName += postfix;
				workoutNameEditText.setText(workoutName);
			}
		}


		/**
		 * Refreshes both lists from the model, as used before the listener is attached.
		 */
		private void updateView() {
			// set all data and listeners
			updateExercisesChange();
			updateRoutinesChange();
		}

		/**
		 * The type of data depends on the event: int[] of ids for selected exercises, and an
		 * Integer list position for the selected routine.
		 */
		private void updateView(final int event, final Object data) {
			switch (event) {
				case NewTrainingModel.EXERCISES_CHANGE: // exercises
					updateExercisesChange();
					break;
				case NewTrainingModel.ROUTINES_CHANGE: // routines
					updateRoutinesChange();
					break;
				case NewTrainingModel.SELECTED_EXERCISES_CHANGE: // selected exercises
					updateExercisesSelectedChange((int[]) data);
					break;
				case NewTrainingModel.SELECTED_ROUTINE_CHANGE: // selected routine
					updateRoutineSelectedChange((Integer) data);
					break;
				case NewTrainingModel.STARTUP_DONE_CHANGE: // startup done
					onStartupDoneChange();
					break;
				case NewTrainingModel.MAX_WORKOUT_ID_CHANGE: // max workout id
					onMaxWorkoutIdChange();
					break;
				case NewTrainingModel.NEWLY_CREATED_WORKOUT_CHANGE: // newly created workout
					updateNewlyCreateWorkoutChange();
					break;
				case NewTrainingModel.SAME_WORKOUT_CHANGE: // same workout
					udpateSameWorkoutChange();
					break;
				case NewTrainingModel.SAME_ROUTINE_CHANGE: // same routine
					udpateSameRoutineChange();
					break;
			}
		}

		/**
		 * Renames only on a fresh start, so a restored name is kept. The name is the default name
		 * with the from-routine text appended after a space.
		 */
		private void udpateSameRoutineChange() {
			try {
				if(savedState == null) { // fresh start
					Routine sameRoutine = controller.getModel().getSameRoutine();
					if (sameRoutine != null)
						changeWorkoutName(getString(R.string.newtraining_workoutname_default),
								" " + getString(R.string.newtraining_workoutname_fromroutine, sameRoutine.getName()));
				}
			}catch (Exception e){
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error udpateSameRoutineChange", e);
			}
		}

		/**
		 * Passes the startup state on to the exercises list helper as well as to the button.
		 */
		private void onStartupDoneChange() {
			enableControls();
			exercisesListViewUtil.setStartupDone(controller.getModel().isStartupDone());
		}

		/**
		 * Only disables. Enabling is left to updateCreateButtonState once items are checked.
		 */
		private void enableControls() {
			boolean startupDone = controller.getModel().isStartupDone();
			if (!startupDone) {
				createButton.setEnabled(false);
			}
		}

		/**
		 * Fills the default name only while the field is empty, so a typed or copied name is kept.
		 */
		private void onMaxWorkoutIdChange() {
			try {
				if (workoutNameEditText.getText().toString().equals("")) {
					String defaultWorkoutName = getDefaultWorkoutName();
					workoutNameEditText.setText(defaultWorkoutName);
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onMaxWorkoutIdChange", e);
			}
		}

		private void updateNewlyCreateWorkoutChange() {
		}

		/**
		 * On a fresh start, names the new workout after the copied one with its number advanced.
		 */
		private void udpateSameWorkoutChange() {
			try {
				if(savedState == null) { // fresh start
					Workout sameWorkout = controller.getModel().getSameWorkout();
					if (sameWorkout != null)
						changeWorkoutName(sameWorkout.getName(), "");
				}
			}catch (Exception e){
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error udpateSameWorkoutChange", e);
			}
		}

		/**
		 * Ignored until the list has an adapter. The model's ids replace the adapter's checks and
		 * also replace exerciseIdList, so the tick order becomes the order the model supplied.
		 */
		private void updateExercisesSelectedChange(int[] checkedItemIds) {
			// set proper ones checked
			if (exerciseslist != null && exerciseslist.getAdapter() != null) {

				ExercisesAndGroupsCheckboxAdapter adapter = ((ExercisesAndGroupsCheckboxAdapter) exerciseslist.getExpandableListAdapter());

				adapter.setCheckedItemIds(checkedItemIds);

				// Expanding the groups that hold checked exercises is done only from Ice Cream
				// Sandwich on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// try to expand
					for (int itemId : checkedItemIds)
						expandGroupByExerciseId(itemId);
				}


				exerciseIdList = new ArrayList<Integer>();
				for(int checkedId: checkedItemIds)
					exerciseIdList.add(checkedId);

				updateSelectedCount();
			}
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private void expandGroupByExerciseId(int itemId) {
			// The model returns -1 when the exercise belongs to no group; nothing is expanded
			// then.
			int groupPos = controller.getModel().getExerciseGroupPosByExerciseId(itemId);
			if (groupPos != -1)
				exerciseslist.expandGroup(groupPos, false);
		}

		/**
		 * Positions beyond the adapter's count are ignored. A valid position is checked, scrolled
		 * to, and the pager moves to the routines screen.
		 */
		private void updateRoutineSelectedChange(int routinePos) {
			if (routineslist != null && routineslist.getAdapter() != null && routinePos < routineslist.getAdapter().getCount()) {
				routineslist.setItemChecked(routinePos, true);
				try {
					routineslist.smoothScrollToPosition(routinePos);
				} catch (Exception e) {
					Log.e(TAG, "Error updateROutineSelectedChange", e);
				}
				if (currentScreen != 1) {
					pager.setCurrentScreen(1, true);
				}
			}
		}

		/**
		 * The checked ids are taken from the old adapter before it is replaced and are passed to
		 * the new one, so a reload keeps the ticks. The list helper saves state before the swap
		 * and applies it after.
		 */
		private void updateExercisesChange() {
			Log.d(TAG, "updateExercisesChange()");
			List<ExerciseGroup> groups = controller.getModel().getExerciseGroups();
			if (groups != null) {
				ExerciseGroup[] items = groups.toArray(new ExerciseGroup[groups.size()]);
				int[] checkedItemIds = ListViewUtil.getCheckedItemsIdsINT(exerciseslist);
				exercisesListViewUtil.saveStateIfEmpty(exerciseslist);
				exerciseslist.setAdapter(new ExercisesAndGroupsCheckboxAdapter(getActivity(), items, checkedItemIds));
				exercisesListViewUtil.apply(exerciseslist);
			} else {
				// When the model has no groups yet, an empty adapter is set.
				exerciseslist.setAdapter(new ExercisesAndGroupsCheckboxAdapter(getActivity(), new ExerciseGroup[0]));
			}

			updateSelectedCount();
		}

		/**
		 * Rebuilds the routines adapter and applies the saved list state. If that leaves nothing
		 * checked, the first routine is checked so the routine screen always has a choice.
		 */
		private void updateRoutinesChange() {
			try {
				List<Routine> routines = controller.getModel().getRoutines();
				if (routines != null) {
					Routine[] routinesArr = routines.toArray(new Routine[routines.size()]);
					routineslist.setAdapter(new RoutinesAdapter(getActivity(), routinesArr));
					routineslistViewUtil.apply(routineslist);
					if (ListViewUtil.getCheckedItemsIds(routineslist).length == 0 &&
							routineslist.getAdapter() != null && routineslist.getAdapter().getCount() > 0) {
						routineslist.setItemChecked(0, true);
					}
				} else {
					routineslist.setAdapter(null);
				}

				// The button follows the routine check only on the routines screen. On the
				// exercises screen, with at least one routine and no routine copied, a hint keyed
				// by a shared-preference name is passed to HintUtil.
				if (currentScreen == 1) {
					int count = ListViewUtil.getCheckedItemsIds(routineslist).length;
					createButton.setEnabled(count > 0);
				} else if (routines != null && routines.size() > 0) {
					if (copyRoutineID == -1) {//no routine copied
						HintUtil.showHint(getActivity(), new ArrayList<>(Arrays.asList(
										new HintUnit("shared_pref_hint__newtraining_v2",
												R.layout.newtraining_include_hint1, 0)
								)), R.id.newtraining_hint_container
						);
					}
				}

			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error updateRoutinesChange", e);
			}
		}

		/**
		 * Pending posts are removed first so no queued updateView runs against cleared views. The
		 * listener is detached before the controller is disposed. The view references are then set
		 * to null.
		 */
		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy()");
			handler.removeCallbacksAndMessages(null);
			controller.getModel().removeListener(modelUpdateListener);
			if (transUtil != null) {
				transUtil.dispose();
				transUtil = null;
			}
			if(exercisesListViewUtil!=null){
				exercisesListViewUtil.dispose();
				exercisesListViewUtil = null;
			}
			tabHost = null;
			exerciseIdList = null;
			savedState = null;
			activityResultData = null;


			// release controller
			controller.handleMessage(NewTrainingViewEvent.DISPOSE);
			controller = null;

			createButton = null;
			pager = null;
			addAsRoutinCheckbox = null;
			exerciseslist = null;
			routineslist = null;
			workoutNameEditText = null;
			selectedCountEditText = null;

			super.onDestroy();
		}

		/**
		 * run is final so subclasses supply only runSafe, and every exception from it is logged
		 * and reported rather than thrown.
		 */
		private abstract class RunnableSafe implements Runnable {
			@Override
			public final void run() {
				try {
					runSafe();
				} catch (Exception e) {
					ErrorUtil.handleSilentException(e);
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}

			public abstract void runSafe();
		}

		/**
		 * Routine ids are reported as stable item ids. The checked ids read in createNewWorkout
		 * are therefore routine ids that can be passed as "routineID".
		 */
		private static class RoutinesAdapter extends ArrayAdapter<Routine> {

			private static final int layoutID = R.layout.newtraining_routine_item;

			private final LayoutInflater layout;

			public RoutinesAdapter(Context context, Routine[] listExercises) {
				super(context, layoutID, listExercises);
				layout = LayoutInflater.from(context);
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public long getItemId(int position) {
				// Positions past the end, such as footer rows, map to Long.MIN_VALUE instead of
				// throwing.
				return position < getCount() ? getItem(position).getId() : Long.MIN_VALUE;
			}

			@Override
			public Routine getItem(int position) {
				return super.getItem(position);
			}

			/**
			 * A recycled row reuses the ViewHelper stored in its tag and skips the findViewById
			 * calls.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHelper helper;
				View v = convertView;
				if (v == null) {
					v = layout.inflate(layoutID, null);
					helper = new ViewHelper((TextView) v.findViewById(android.R.id.text1),
							(TextView) v.findViewById(android.R.id.text2));
					v.setTag(helper);
				} else {
					helper = (ViewHelper) v.getTag();
				}

				Routine routine = getItem(position);
				helper.textView.setText(routine.getName());

				// Without a date the second line is cleared, so a recycled row does not keep
				// another routine's date.
				if(routine.getDate()!=null){
					helper.textView2.setText(TimeUtils.formatDateSmartWithWeekday(routine.getDate()));
				} else {
					helper.textView2.setText(null);
				}

				return v;
			}

			/**
			 * Holds a row's two text views so getView can rebind a recycled row without searching
			 * it again.
			 */
			private static class ViewHelper {

				public final TextView textView;
				public final TextView textView2;

				public ViewHelper(TextView textView, TextView textView2) {
					this.textView = textView;
					this.textView2 = textView2;

				}
			}
		}
	}

}
