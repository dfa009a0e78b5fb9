/*
 * Shows past workouts as a list that loads more pages as you scroll. In the dual-pane layout a
 * history fragment is embedded next to the list; in the single-pane layout a separate history
 * screen opens. The activity only hosts AllHistoryFragment. The fragment sends view events to
 * AllHistoryController and redraws when the controller's model fires property changes, which are
 * posted through a Handler. A context menu can create, edit or delete a workout. Results from the
 * history screen are held in onActivityResult and acted on in onResume, where a returned workout
 * ID is sent to the controller as deleted.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.training.WorkoutUtils;
import com.galberio.sappasportlog.controllers.AllHistoryController;
import com.galberio.sappasportlog.events.AllHistoryViewEvent;
import com.galberio.sappasportlog.models.AllHistoryModel;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.ProgressListFragment;
import com.galberio.sappasportlog.views.utils.ListViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllHistoryActivity extends CustomFragmentActivity implements ITransactionUtilProvider {
	
	private static final String TAG = AllHistoryActivity.class.getSimpleName();
	
	/**
	 * Used as the key for intent extras, for fragment arguments and for the argument maps sent to
	 * the controller.
	 */
	public static final String EXTRA_WORKOUTID = "workoutID";
	
	private static final String ALLHISTORY_FRAGMENT_CONTAINER = "allhistory_fragment_container";
	
	/**
	 * Request code for the history screen, launched only in single-pane mode; the fragment's
	 * onResume reads its result.
	 */
	public static final int REQUEST_OPENHISTORY = 145;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.allhistory);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Dual-pane mode is decided by the inflated layout: it applies only when the layout has a
		// visible history_fragment view.
		boolean isDualPane = false;
		View history = findViewById(R.id.history_fragment);
		if (history != null && history.getVisibility() == View.VISIBLE) {
			isDualPane = true;
		}

		if (isDualPane) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The list fragment is added only on a fresh start; on recreation the fragment manager
		// restores the existing one, and replacing it again would drop that state.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The activity's intent extras become the fragment's arguments, so an EXTRA_WORKOUTID
			// given to the activity reaches the fragment's onActivityCreated.
			AllHistoryFragment allHistoryFragment = AllHistoryFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.allhistory_fragment, allHistoryFragment, ALLHISTORY_FRAGMENT_CONTAINER);
			ft.commit();
			// Running the transaction now attaches the fragment before onCreate returns, so
			// findFragmentById in getTransactionUtil can already see it.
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
		// Returns null until the fragment is attached; the cast requires the hosted fragment to
		// implement ITransactionUtilProvider.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.allhistory_fragment);
		return fragment != null ? ((ITransactionUtilProvider) fragment).getTransactionUtil() : null;
	}
	
	public static class AllHistoryFragment extends ProgressListFragment implements OneButtonDialogFragment.IOneButtonDialogListener, ITransactionUtilProvider {
		
		private static final String TAG = AllHistoryFragment.class.getSimpleName();
		
		/**
		 * Compared by identity in onCreateContextMenu, so only the view carrying this exact object
		 * gets the workout menu.
		 */
		private static final Object TAG_WORKOUT_HISTORY_LIST = "tag_AllHistoryFragment_workout_history_list";
		
		private AllHistoryController controller;
		
		private boolean isDualPane;
		
		private View loadingPanel;
		
		/**
		 * Holds the workout ID last selected, not a list position; onWorkoutDeleted compares a
		 * deleted ID against it.
		 */
		private int selectedItem;
		private ListViewUtil workoutsListUtil;
		
		/**
		 * The result from the history screen is kept here from onActivityResult until onResume,
		 * which handles it once and clears it.
		 */
		private ActivityResultData activityResultData;
		private TransactionUtil transUtil;
		
		/**
		 * Each model change is posted to the handler instead of handled at once, so updateView
		 * runs on the handler's thread and inside RunnableSafe, where exceptions are caught.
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
		 * The handler is bound to the looper of the thread that constructs the fragment. onDestroy
		 * clears its queue so that no posted update runs after the fragment's fields are released.
		 */
		private final Handler handler = new Handler();
		
		/**
		 * Starts true because the startup load is already in flight. While true, fetchNextWorkouts
		 * does nothing, so at most one page request is outstanding; the next onWorkoutsChange
		 * clears it.
		 */
		private boolean isLoadingWorkouts = true;
		
		/**
		 * A value of -1 means no workout is preselected; it is set from the arguments only on a
		 * dual-pane fresh start and consumed once by onWorkoutsChange.
		 */
		private int workoutID = -1;

		/**
		 * Wraps posted updates so an exception thrown while updating the view is reported silently
		 * and logged instead of escaping the handler's run.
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
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate()");
			transUtil = new TransactionUtil(this);
			controller = new AllHistoryController();
			workoutsListUtil = new ListViewUtil("workoutsListUtil");
			setHasOptionsMenu(true);
			
		}
		
		public static AllHistoryFragment newInstance(Bundle bundle) {
			
			AllHistoryFragment f = new AllHistoryFragment();
			f.setArguments(bundle);
			return f;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View v = inflater.inflate(R.layout.allhistory_fragment, container, false);
			loadingPanel = v.findViewById(R.id.allhistory_loading_panel);
			// Hidden here; fetchNextWorkouts shows it when a later page is requested.
			loadingPanel.setVisibility(View.GONE);
			
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			ViewUtils.addDefaultListFooter(inflater, lv);
			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			Log.d(TAG, "onActivityCreated()");
			
			// Check to see if we have a frame in which to embed the details
			// fragment directly in the containing UI.
			View workoutEditFragment = getActivity().findViewById(R.id.history_fragment);
			// Checked again from the activity's layout, because the activity's own dual-pane flag
			// is a local variable.
			isDualPane = workoutEditFragment != null && workoutEditFragment.getVisibility() == View.VISIBLE;
			
			boolean loadListyFullState = true;
			
			if (isDualPane) {
				Bundle args = getArguments();
				// Only a fresh start uses the argument; after recreation the saved list state
				// takes precedence.
				if (args != null && savedInstanceState == null) {
					workoutID = args.getInt(EXTRA_WORKOUTID, -1);
					if (workoutID != -1) {
						loadListyFullState = false;
						ArrayList<Integer> wI = new ArrayList<Integer>();
						wI.add(workoutID);
						// A one-element list holding the requested ID is given to the list helper
						// instead of the saved state.
						workoutsListUtil.loadState(wI);
					}
				}
			}
			
			if (loadListyFullState) {
				// On a first start savedInstanceState is null here, and the helper receives it as
				// it is.
				workoutsListUtil.loadState(savedInstanceState);
			}
			
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last row is visible, for example last position 19 + 1 >=
					// count 20. It repeats on every scroll callback at the end, so the loading
					// flag in fetchNextWorkouts filters out the duplicates.
					if (view.getLastVisiblePosition() + 1 >= view.getCount()) {
						fetchNextWorkouts();
					}
				}
			});
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// WorkoutAdapter returns the workout ID as the row ID, so selectItem receives
					// a workout ID rather than a position.
					selectItem((int) id);
				}
			});
			getListView().setTag(TAG_WORKOUT_HISTORY_LIST);
			registerForContextMenu(getListView());
			getListView().setItemsCanFocus(false);
			
			if (isDualPane) {
				// Single choice keeps the workout shown in the side pane highlighted; in
				// single-pane mode rows are not checked.
				getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			} else {
				getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			}
			
			// The list stays without an adapter until the model delivers workouts through
			// onWorkoutsChange.
			setListAdapter(null);
			enableControls();
			// The listener is registered before STARTUP is sent, so a change the controller fires
			// in response cannot be missed.
			controller.getModel().addListener(modelUpdateListener);
			controller.handleMessage(AllHistoryViewEvent.STARTUP);
			
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			
			try {
				if (v.getTag() == TAG_WORKOUT_HISTORY_LIST) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					MenuInflater menuInflater = getActivity().getMenuInflater();
					
					// The row's item is read back from the list view to title the menu with the
					// workout's name.
					Workout workout = (Workout) ((ListView) v).getItemAtPosition(info.position);
					menuInflater.inflate(R.menu.allhistory_workout_contextmenu, menu);
					menu.setHeaderTitle(workout.getName());
				}
				// The superclass is called for every view, including ones that do not carry the
				// list tag.
				super.onCreateContextMenu(menu, v, menuInfo);
				
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error creating context menu", e);
			}
		}
		
		@Override
		public TransactionUtil getTransactionUtil() {
			return transUtil;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			
			boolean result = false;
			try {

				// info.position indexes the model's workout list directly. This works because
				// onWorkoutsChange builds the adapter from that same list in the same order.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				switch (item.getItemId()) {
					case R.id.allhistory_contextmenu_workout_create: {
						List<Workout> workouts = controller.getModel().getWorkouts();
						if (workouts != null) {
							Workout workout = workouts.get(info.position);
							if (workout != null) {
								// A workout that has a routine starts a new training from that
								// routine; any other workout is used as the template itself.
								if (workout.getRoutine() != null) {
									createWorkoutFromRoutine(workout);
								} else {
									createWorkoutFromThis(workout);
								}
								
								result = true;
							}
						}
						break;
					}
						
					case R.id.allhistory_contextmenu_workout_edit: {
						List<Workout> workouts = controller.getModel().getWorkouts();
						if (workouts != null) {
							Workout workout = workouts.get(info.position);
							if (workout != null) {
								editWorkout(workout);
								result = true;
							}
						}
						break;
					}
						
					case R.id.allhistory_contextmenu_workout_delete: {
						List<Workout> workouts = controller.getModel().getWorkouts();
						if (workouts != null) {
							Workout workout = workouts.get(info.position);
							if (workout != null) {
								deleteWorkout(workout);
								result = true;
							}
						}
						break;
					}
				}

			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error selecting workout menu item", e);
			}
			
			// Falls back to the superclass when no case handled the item, including when an
			// exception was caught.
			if (!result) {
				result = super.onContextItemSelected(item);
			}
			
			
			return result;
		}

		private void createWorkoutFromThis(Workout workout) {
			Intent intent = NewTrainingActivity.newInstance(getActivity(), workout.getId());
			startActivity(intent);
		}
		
		private void createWorkoutFromRoutine(Workout workout) {
			Intent intent = NewTrainingActivity.newInstance(getActivity(), workout.getId(), workout.getRoutine().getId());
			startActivity(intent);
		}

		private void editWorkout(Workout workout) {
			try {
				// Opens the training screen for this workout with the flag set to true and this
				// activity's class name, then finishes this activity.
				Intent intent = TrainingActivity.newInstance(getActivity(), workout.getId(), true, getActivity().getClass().getName());
				startActivity(intent);
				getActivity().finish();
				
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error deleting workout");
			}
		}
		
		private void deleteWorkout(Workout workout) {
			try {
				Map<String, Object> args = new HashMap<String, Object>();
				args.put(EXTRA_WORKOUTID, workout.getId());
				// A nonzero return from the controller is shown as a deletion error. The list
				// itself updates through the model's WORKOUT_DELETED event.
				int handleMessage = controller.handleMessage(AllHistoryViewEvent.DELETE_WORKOUT, args);
				if (handleMessage != 0) {
					Toast.makeText(getActivity(), R.string.allhistory_error_deleting_workout, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error deleting workout");
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			
			try {
				transUtil.onSaveInstanceState();
				
				outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
				super.onSaveInstanceState(outState);
				// The list helper saves the list view's state after the superclass has written its
				// own entries.
				workoutsListUtil.saveState(getListView(), outState);
				
			} catch (Exception e) {
				// Any failure while saving is printed and not rethrown, so the fragment can still
				// be stopped.
				e.printStackTrace();
			}
		}
		
		@Override
		public void onResume() {
			
			super.onResume();
			Log.d(TAG, "onResume()");
			transUtil.onResume();
			
			// Only a RESULT_OK from the history screen that carries a result_workout_id other than
			// -1 is acted on. Its ID is sent to the controller as HISTORY_DELETED under the key
			// "workoutId".
			if (activityResultData != null) {
				switch (activityResultData.requestCode) {
					case REQUEST_OPENHISTORY:
						if (activityResultData.resultCode == Activity.RESULT_OK) {
							int wId = activityResultData.data.getIntExtra("result_workout_id", -1);
							if (wId != -1) {
								HashMap<String, Object> args = new HashMap<String, Object>();
								args.put("workoutId", wId);
								controller.handleMessage(AllHistoryViewEvent.HISTORY_DELETED, args);
							}
						}
						break;
				}
				// Cleared so the same result is not handled again on the next resume.
				activityResultData = null;
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			super.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "onActivityResult (requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data + ")");
			switch (requestCode) {
				case REQUEST_OPENHISTORY:
					activityResultData = new ActivityResultData(requestCode, resultCode, data);
					break;
			}
		}
		
		private void selectItem(int id) {
			
			Log.d(TAG, "selectItem(id = " + id + ")");
			// Stored before asking the controller, so onWorkoutDeleted can later tell whether the
			// deleted workout was the one shown.
			selectedItem = id;
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put(EXTRA_WORKOUTID, id);
			int handled = controller.handleMessage(AllHistoryViewEvent.OPEN_HISTORY, args);
			
			// A return of 0 from the controller lets the fragment open the history itself; any
			// other value skips opening it.
			if (handled == 0) {
			
				openWorkoutHistory(id);
			}
		}

		private void openWorkoutHistory(int id) {
			// In dual-pane mode the side fragment is replaced only when it is missing or shows a
			// different workout ID, so reselecting the same row does not rebuild it.
			if (isDualPane) {
				HistoryActivity.HistoryFragment historyFragment = (HistoryActivity.HistoryFragment) getFragmentManager().findFragmentById(R.id.history_fragment);
				boolean updateFragment = historyFragment == null;
				if (!updateFragment) {
					updateFragment = historyFragment.getWorkoutID() != id;
				}
				if (updateFragment) {
					historyFragment = HistoryActivity.HistoryFragment.newInstance(id);
					transUtil.replace(historyFragment, R.id.history_fragment, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				}
			} else {
				Intent intent = HistoryActivity.newInstance(getActivity(), id);
				// Launched for a result so that a deletion made on the history screen comes back
				// through onActivityResult.
				startActivityForResult(intent, REQUEST_OPENHISTORY);
			}
		}
		
		@Override
		public void onStart() {
			
			super.onStart();
			Log.d(TAG, "onStart()");
		}
		
		@Override
		public void onStop() {
			
			Log.d(TAG, "onStop()");
			super.onStop();
		}
		
		@Override
		public void onDestroy() {
			
			Log.d(TAG, "onDestroy()");
			// The listener is removed and queued posts are cleared before the controller and views
			// are nulled, so no late updateView touches released fields.
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);

			if (workoutsListUtil != null) {
				workoutsListUtil.dispose();
				workoutsListUtil = null;
			}
			if (transUtil != null) {
				transUtil.dispose();
				transUtil = null;
			}
			
			activityResultData = null;
			loadingPanel = null;
			// DISPOSE is sent before the controller reference is dropped.
			controller.handleMessage(AllHistoryViewEvent.DISPOSE);
			controller = null;
			
			super.onDestroy();
		}
		
		/**
		 * Dispatches model event codes to their handlers; any other code is ignored.
		 */
		private void updateView(int event, Object data) {
			
			switch (event) {
				
				case AllHistoryModel.WOKROUTS_CHANGE: {
					onWorkoutsChange();
					break;
				}
					
				case AllHistoryModel.STARTUP_DONE_CHANGE: {
					onStartupDone();
					break;
				}
					
				case AllHistoryModel.WORKOUT_DELETED: {
					onWorkoutDeleted((Integer) data);
					break;
				}
			}
		}
		
		/**
		 * Rebuilds the list first. Then, in dual-pane mode, if the deleted workout was the one
		 * shown, the first remaining row is selected; if no rows remain, -1 is sent to the side
		 * pane.
		 */
		private void onWorkoutDeleted(Integer wID) {
			onWorkoutsChange();
			if (isDualPane) {
				if (selectedItem == wID) {
					if (getListAdapter().getCount() > 0) {
						getListView().setItemChecked(0, true);
						selectItem((int)getListAdapter().getItemId(0));
					} else {
						openWorkoutHistory(-1);
					}
				}
			}
		}
		
		private void onStartupDone() {
			enableControls();
		}
		
		private void enableControls() {
		}
		
		private void onWorkoutsChange() {
			
			Log.d(TAG, "onWorkoutsChange()");
			// The first change after a load ends the loading state and fades the panel out.
			if (isLoadingWorkouts) {
				isLoadingWorkouts = false;
				loadingPanel.setVisibility(View.GONE);
				loadingPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			// Once the model reports the last page, the scroll listener is removed, so reaching
			// the end no longer fetches.
			if (controller.getModel().isLastPage()) {
				getListView().setOnScrollListener(null);
			}
			List<Workout> workouts = controller.getModel().getWorkouts();
			if (workouts != null) {
				// A new adapter is built on every change. The checked position and the list's
				// scroll state are captured before the swap and restored after it, so the list
				// does not jump to the top or lose its checked row.
				Workout[] arr = workouts.toArray(new Workout[workouts.size()]);
				WorkoutAdapter adapter = new WorkoutAdapter(getActivity(), arr, isDualPane);
				int checkedItemPosition = getListView().getCheckedItemPosition();
				Parcelable state = getListView().onSaveInstanceState();
				setListAdapter(adapter);
				getListView().onRestoreInstanceState(state);
				if (checkedItemPosition != ListView.INVALID_POSITION) {
					getListView().setItemChecked(checkedItemPosition, true);
				}
				workoutsListUtil.apply(getListView());
				if (isDualPane) {
					// A preselected ID is opened once and then cleared. Otherwise, if nothing is
					// checked and rows exist, the first row is checked and opened so the side pane
					// is not empty.
					if (workoutID != -1) {
						selectItem(workoutID);
						workoutID = -1;
					} else if (ListViewUtil.getCheckedItemsIds(getListView()).length == 0 && getListAdapter().getCount() > 0) {
						getListView().setItemChecked(0, true);
						selectItem((int) getListAdapter().getItemId(0));
					}
				}
			} else {
				setListAdapter(null);
			}
		}
		
		private void fetchNextWorkouts() {
			Log.d(TAG, "fetchNextWorkouts(checking isLoadingWorkouts.. " + isLoadingWorkouts + ")");
			// Guards against overlapping page requests; the flag is cleared again in
			// onWorkoutsChange.
			if (!isLoadingWorkouts) {
				Log.d(TAG, "fetchNextWorkouts(setting 'isLoadingWorkouts' to true)");
				
				isLoadingWorkouts = true;
				loadingPanel.setVisibility(View.VISIBLE);
				loadingPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				
				controller.handleMessage(AllHistoryViewEvent.LOAD_NEXT_WORKOUTS);
				
			}
		}
		
		@Override
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle args) {
		}
		
		private static class WorkoutAdapter extends ArrayAdapter<Workout> {

			/**
			 * Alternative row layouts for workouts that have a routine; together with the default
			 * layout they give nine view types.
			 */
			private static final Integer[] singleLayouts = new Integer[]{
					R.layout.allhistory_workouts_item_v1,
					R.layout.allhistory_workouts_item_v2,
					R.layout.allhistory_workouts_item_v3,
					R.layout.allhistory_workouts_item_v4,
					R.layout.allhistory_workouts_item_v5,
					R.layout.allhistory_workouts_item_v6,
					R.layout.allhistory_workouts_item_v7,
					R.layout.allhistory_workouts_item_v8,
			};

			private static final int DEFAULT_LAYOUT_ID = R.layout.allhistory_workouts_item;

			private final LayoutInflater inflater;
			private final List<Integer> activeLayoutsList = new ArrayList<Integer>();

			public WorkoutAdapter(Context context, Workout[] workouts, boolean isDualPane) {
				super(context, 0, workouts);
				// The default layout is inserted at index 0, so view type 0 uses the default and
				// types 1 to 8 map to the alternative layouts.
				Collections.addAll(activeLayoutsList, singleLayouts);
				activeLayoutsList.add(0, DEFAULT_LAYOUT_ID);
				inflater = LayoutInflater.from(context);
			}

			@Override
			public int getViewTypeCount() {
				return activeLayoutsList.size();
			}

			@Override
			public int getItemViewType(int position) {
				Workout item = getItem(position);
				if (item != null) {
					if (item.getRoutine() != null) {
						// Routine ID modulo 8, plus one, so the same routine always gets the same
						// layout. For example, routine 11 gives 11 % 8 = 3, then 4, which is
						// allhistory_workouts_item_v4; workouts without a routine get type 0.
						return (item.getRoutine().getId() % (getViewTypeCount() - 1)) + 1;
					}
				}
				return 0;
			}

			@Override
			public long getItemId(int position) {
				try {
					// The row ID is the workout ID; if reading the item fails, Long.MIN_VALUE is
					// returned.
					return getItem(position).getId();
				} catch (Exception e) {
					Log.e(TAG, "Error getItemId", e);
					return Long.MIN_VALUE;
				}
			}

			@Override
			public boolean hasStableIds() {
				// Row IDs are workout IDs and do not change when the adapter is rebuilt, which
				// lets ListView track checked rows by ID.
				return true;
			}

			@Override
			public View getView(int position, View v, ViewGroup parent) {

				ViewHelper viewHelper;
				// A recycled view comes back only for the same view type, so its tag is a
				// ViewHelper for the matching layout.
				if (v == null) {
					int type = getItemViewType(position);
					Integer layout = activeLayoutsList.get(type);
					v = inflater.inflate(layout, parent, false);

					viewHelper = new ViewHelper(
							(TextView) v.findViewById(android.R.id.text1),
							(TextView) v.findViewById(android.R.id.text2),
							(ImageView) v.findViewById(android.R.id.icon1),
							(TextView) v.findViewById(R.id.allhistory_item_duration));
					v.setTag(viewHelper);
					
				} else {
					viewHelper = (ViewHelper) v.getTag();
				}

				Workout workout = getItem(position);
				if (workout != null) {
					viewHelper.text2.setText(TimeUtils.formatDateSmartWithWeekday(workout.getStartDate()));
					viewHelper.durationText.setText(WorkoutUtils.formatDuration(workout));
					viewHelper.text.setText(workout.getName());
					// The notes icon is hidden but keeps its space when the workout has no notes.
					viewHelper.icon1.setVisibility(workout.getNotes() == null ? View.INVISIBLE : View.VISIBLE);
				}

				return v;
			}

			/**
			 * Caches the row's child views on the row's tag, so a recycled row is not searched
			 * again.
			 */
			private static class ViewHelper {
				public final TextView text;
				public final TextView text2;
				public final ImageView icon1;
				public final TextView durationText;

				public ViewHelper(TextView text, TextView text2, ImageView icon1, TextView durationText) {
					this.text = text;
					this.text2 = text2;
					this.icon1 = icon1;
					this.durationText = durationText;
				}
			}
		}
	}
}
