/*
 * Runs the statistics screen. It decides which exercise or body-measure IDs to chart and hands
 * them to a StatsController. Once the controller's model reports that startup is done, it builds a
 * two-page pager, graph then table, over those IDs. The selection comes from saved instance state
 * first, then from intent extras (which are also written to shared preferences), then from shared
 * preferences. Model events are re-posted onto a Handler so view updates run from its queue. The
 * two choose buttons stay disabled until startup is done. New picks go to the controller, are
 * persisted, and then rebuild the pager pages.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.stats.StatsGraphFragment;
import com.galberio.sappasportlog.activities.stats.StatsTableViewFragment;
import com.galberio.sappasportlog.activities.stats.StatsViewPager;
import com.galberio.sappasportlog.controllers.StatsController;
import com.galberio.sappasportlog.models.StatsModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.utils.DpUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsActivity extends CustomFragmentActivity implements ITransactionUtilProvider {

	//////////////////////// Class constants ////////////////////////
	private static final String SAVED_STATE_SELECTED_NAVIGATION_ITEM = "saved_state_ab_item";
	/**
	 * Request code matched in onResume to recognise the exercise picker's result.
	 */
	private static final int REQUEST_CHOOSEEXERCISES = 4;

	/**
	 * Also reused as a saved-instance-state key, so onCreate reads the same key from extras or
	 * from a restored bundle.
	 */
	public static final String EXTRA_EXERCISE_IDS = "exerciseIDs";
	public static final String EXTRA_BODYMEASURES_IDS = "bodyMeasuresIDs";

	/**
	 * Tag used to find and remove an earlier body-measure dialog before a new one is added, so
	 * only one is shown.
	 */
	private static final String TAG_BODYMEASURES_DIALOG = "tag_StatsFragment_bodymeasurements";
	
	private static final String TAG = StatsActivity.class.getSimpleName();
	
	//////////////////////// Instance attributes ////////////////////////
	private ActivityResultData activityResultData;
	private TransactionUtil transUtils;
	private StatsController controller;
	/**
	 * Null means no IDs of that kind were given. These values are used for startup and for saving
	 * state until the model's startup is done.
	 */
	private int[] preSelectedBodyMeasures;
	private int[] preSelectedExercises;
	
	private ViewGroup buttonsPanel;
	private Button chooseBodyMeasuresBtn;
	private Button chooseExercisesBtn;
	
	private StatsViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
	
	/**
	 * Each model event is re-posted to handler, so updateView never runs inside the model's own
	 * notification call. RunnableSafe logs any failure instead of letting it propagate. The
	 * handler field is read only when an event arrives, after construction.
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
				Log.e(TAG, "Error onPropertyChange",e);
				ErrorUtil.handleSilentException(e);
			}
		}
	};
	
	/**
	 * Created without a looper argument, so it binds to the thread that constructs the activity.
	 * onDestroy clears its queue so no posted update runs after the fields are nulled.
	 */
	private final Handler handler = new Handler();
	
	//////////////////////// Activity lifecycle events ////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.stats);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// List mode shows the dropdown of page names. Picking an entry moves the pager through
		// onActionBarItemSelected, and paging moves the dropdown back through onPagerPageSelected.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		String[] dropdownValues = getResources().getStringArray(R.array.stats_actionbar_menu);

        ArrayAdapter<String> abAdapter = new ArrayAdapter<String>(
				this, 
				android.R.layout.simple_spinner_dropdown_item,
				android.R.id.text1,
				dropdownValues
				);
		
		actionBar.setListNavigationCallbacks(abAdapter, new ActionBar.OnNavigationListener() {
			
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				return onActionBarItemSelected(itemPosition, itemId);
			}
		});
		
		transUtils = new TransactionUtil(this);
		controller = new StatsController();
		
		buttonsPanel = (ViewGroup) findViewById(R.id.stast_buttons_container);
		
		chooseBodyMeasuresBtn = (Button) findViewById(R.id.stats_btn_choosebodymeasures);
		chooseBodyMeasuresBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseBodyMeasures();
			}
		});
		
		chooseExercisesBtn = (Button) findViewById(R.id.stats_btn_chooseexercises);
		chooseExercisesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chooseExercises();
			}
		});
		
		// Both choose buttons start disabled; onStartupDoneChange enables them once the model's
		// data is ready.
		setControlsEnabled(false)
		;
		mPager = (StatsViewPager) findViewById(R.id.stats_viewpager);
		// Converts 5 dp into pixels for the gap between pager pages.
		mPager.setPageMargin((int) DpUtils.dp(getResources(), 5));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onPagerPageSelected(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// Registered before the STARTUP message at the end of onCreate, so a startup-done event
		// raised during that call still reaches updateView.
		controller.getModel().addListener(modelUpdateListener);
	
		//Lectura intent extras
		this.preSelectedBodyMeasures = this.getIntent().getIntArrayExtra(EXTRA_BODYMEASURES_IDS);
		this.preSelectedExercises = this.getIntent().getIntArrayExtra(EXTRA_EXERCISE_IDS);
		
		//Leo de onSavedInstanceState
		if (savedInstanceState != null) {
			// Saved state takes priority over extras, so a recreated activity keeps what the user
			// last chose even though its intent still carries the original IDs. Either array may
			// be null here.
			preSelectedBodyMeasures = savedInstanceState.getIntArray(EXTRA_BODYMEASURES_IDS);
			preSelectedExercises = savedInstanceState.getIntArray(EXTRA_EXERCISE_IDS);
		}
		//Leo de SharedPrefs
		else if(preSelectedExercises == null && preSelectedBodyMeasures == null) {
			// Reached when neither extra was given, as with newInstance(context). The last
			// persisted selection is used instead.
			preSelectedBodyMeasures = SharedPrefsUtils.getSelectedBodyMeasuresForStats(this);
			preSelectedExercises = SharedPrefsUtils.getSelectedExercisesForStats(this);
		}
		//Leo de intent extras y escribo en SharedPrefs
		else {
			// When both extras are present, exercises end up marked active because that flag is
			// written second.
			if(preSelectedBodyMeasures != null) {
				SharedPrefsUtils.setStatsExercisesActive(this, false);
				SharedPrefsUtils.setSelectedBodyMeasuresForStats(this, preSelectedBodyMeasures);
			}
			if(preSelectedExercises != null) {
				
				SharedPrefsUtils.setStatsExercisesActive(this, true);
				SharedPrefsUtils.setSelectedExercisesForStats(this, preSelectedExercises);
			}
		}
		

		//Proceso la data selectionada
		Map<String, Object> args = new HashMap<String, Object>();
		// Each kind goes into the startup arguments only when its array is non-null.
		if (preSelectedBodyMeasures != null) {
			args.put("bodyMeasureIDs", preSelectedBodyMeasures);
		}
		if (preSelectedExercises != null) {
			args.put("exerciseIDs", preSelectedExercises);
		}
		// Starts model loading. The pager is built later, when the model raises
		// STARTUP_DONE_CHANGE.
		controller.handleMessage(StatsController.STARTUP, args);
	}

	private boolean onActionBarItemSelected(int itemPosition, long itemId) {
		Log.d(TAG, "onActionBarItemSelected()" + itemPosition + itemId);
		try {
			// Setting the dropdown adapter fires a selection for item 0. It is ignored until
			// startup is done because the pager has no adapter before then. The method returns
			// true even when the event is ignored, and false only on an exception.
			if(controller.getModel().isStartupDone()) { //Number spinner selected event is triggered when the set the adapter
				mPager.setCurrentItem(itemPosition, true);
			}
			return true;
		}
		catch (Exception e) {
			Log.e(TAG, "Error changing action bar item",e);
			return false;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reselecting the saved dropdown index fires onActionBarItemSelected, which moves the
		// pager if startup is already done.
		if (savedInstanceState.containsKey(SAVED_STATE_SELECTED_NAVIGATION_ITEM)) {
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(SAVED_STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	private void onPagerPageSelected(int position) {
		Log.d(TAG, "onPagerPageSelected (" + position + ")");
		try {
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setSelectedNavigationItem(position);
			
			// Position 1 is the table page, since getItem returns the table fragment for any
			// position other than 0. Other positions leave the panel's margin unchanged.
			if(position == 1) { //Table view -> move button panel up
				animateButtonPanelToDefault(
						StatsActivity.this, buttonsPanel
				);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error onPagerPageSelected()",e);
		}
	}

	/**
	 * Animates the button panel's top margin back to zero.
	 */
	public static void animateButtonPanelToDefault(Context context, final ViewGroup panel) {
		try {
			// Stops any running panel animation first, so the new one starts from the current
			// margin.
			panel.clearAnimation();
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
			// The start margin is captured once. Each frame sets top = oldPdnTop * (1 - t), so 120
			// px becomes 60 px at t = 0.5 and 0 at t = 1. Left, right and bottom margins are
			// forced to 0 on every frame.
			final int oldPdnTop = layoutParams.topMargin;
			final Animation animation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					try {
						int top = (int) (oldPdnTop * (1 - interpolatedTime));
						layoutParams.setMargins(0, top, 0, 0);
						// A change to the layout params alone does not re-lay out the panel, so a
						// layout pass is requested on each frame.
						panel.requestLayout();
					}
					catch (Exception e) {
						Log.e(TAG, "Error animating panel back 2", e);
					}
				}
			};
			animation.setDuration(500);
			animation.setInterpolator(context, android.R.anim.decelerate_interpolator);
			panel.startAnimation(animation);
		}
		catch (Exception e) {
			Log.e(TAG, "Error animating panel back", e);
		}
	}
	
	private boolean chooseBodyMeasures() {
		Log.d(TAG, "chooseBodyMeasures");
		boolean result;
		try {

			Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_BODYMEASURES_DIALOG);
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        // The old dialog is removed in the same transaction that adds the new one.
	        if (prev != null) {
	            ft.remove(prev);
	        }
			List<BodyMeasure> bodyMeasures = controller.getModel().getBodyMeasures();
			
			// Names are filled in model order, so dialog position i corresponds to
			// bodyMeasures.get(i) in onBodyMeasuresSelected.
			int listSize = bodyMeasures.size();
			String[] items = new String[listSize];
			int i = 0;
			if(listSize > 0) {
				for (BodyMeasure bodyMeasure : bodyMeasures) {
					items[i++] = bodyMeasure.getName();
				}
			}
			
			// These are positions in the model's body-measure list, not IDs; the dialog uses them
			// to pre-check its rows.
			int[] selectedBodyMeasuresPositions = controller.getModel().getSelectedBodyMeasuresPos();
			
			BodyMeasuresDialog dialog = BodyMeasuresDialog.newInstance(
					items, selectedBodyMeasuresPositions
			);
			ft.add(dialog, TAG_BODYMEASURES_DIALOG);
			ft.commit();
			result = true;
		}
		catch (Exception e) {
			Log.e(TAG, "Error opening BodyMeasuresDialog ", e);
			result = false;
		}
		return result;
	}

	
	/**
	 * Update view for some model changes
	 */
	private void updateView(final int event, final Object data) {
		// Only the startup-done event changes the view; any other event code is ignored.
		switch (event) {
			case StatsModel.STARTUP_DONE_CHANGE: // startup done
				onStartupDoneChange();
				break;
		}
	}

	
	
	
	private void onStartupDoneChange() {
		Log.d(TAG, "onStartupDoneChange");
		// The buttons follow the model's flag, so they are disabled again if the event reports
		// startup as not done.
		setControlsEnabled(controller.getModel().isStartupDone());
		if(controller.getModel().isStartupDone()) {
			// A fresh adapter is built and given only the kind of IDs marked active in
			// preferences. The other array stays null for both pages.
			mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
			if (SharedPrefsUtils.isStatsExercisesActive(this)) {
				mPagerAdapter.setExerciseIds(controller.getModel().getSelectedExerciseIds());
			} 
			else {
				mPagerAdapter.setBodyMeasureIds(controller.getModel().getSelectedBodyMeasureIds());
			}
			mPager.setAdapter(mPagerAdapter);
		}
	}

	private boolean chooseExercises() {
		boolean result = false;
		Log.d(TAG, "chooseExercises");
		try {

			// The current selection is passed so the picker opens with those exercises chosen. Its
			// result comes back through onActivityResult and is applied in onResume.
			Intent chooseExercisesIntent = ExerciseSelectorActivity.newInstance(
					this,
					null,
					controller.getModel().getSelectedExerciseIds(),
					false
			);
			startActivityForResult(
					chooseExercisesIntent,
					REQUEST_CHOOSEEXERCISES
			);
			result = true;
		}
		catch (Exception e) {
			Log.e(TAG, "Error opening ExercisesDialog ", e);

		}
		return result;
	}
	
	

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		if(transUtils!=null) {
			transUtils.dispose();
			transUtils = null;
		}
		buttonsPanel = null;
		// Drops queued model updates before the controller and views are released below.
		handler.removeCallbacksAndMessages(null);
		// The listener is removed before the controller is disposed and nulled, so no event
		// reaches a half-destroyed activity.
		controller.getModel().removeListener(modelUpdateListener);
		controller.dispose();
		controller = null;
		activityResultData = null;
		preSelectedExercises = null;
		preSelectedBodyMeasures = null;
		chooseExercisesBtn = null;
		chooseBodyMeasuresBtn = null;
		mPager = null;
		mPagerAdapter =  null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		transUtils.onResume();
		try {
			// A result recorded by onActivityResult is applied here, once the activity is resumed.
			// Results other than RESULT_OK, such as a cancel, are dropped. The stored data is
			// cleared afterwards so it is applied only once.
			if (activityResultData != null) {
				switch (activityResultData.requestCode) {
				case REQUEST_CHOOSEEXERCISES:
					if(activityResultData.resultCode == Activity.RESULT_OK) {
							// The picked IDs are read from the result intent under this literal
							// key.
							int[] selectedExerciseIDs = activityResultData.data.getIntArrayExtra("ExerciseSelectorActivity.OUTPUT_EXERCISE_IDS");
							onExercisesSelected(selectedExerciseIDs);
					}
					break;
				}
				activityResultData = null;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error onResume", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only records the result; handling waits for onResume.
		activityResultData = new ActivityResultData(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		
		try {
			transUtils.onSaveInstanceState();
			// After startup, the model's current selection is saved. Before it, the preselected
			// arrays are saved as they are, nulls included. The keys match the intent extras, so
			// onCreate reads them the same way.
			if(controller.getModel().isStartupDone()) {
				int[] selectedBodyMeasureIds = controller.getModel().getSelectedBodyMeasureIds();
				int[] selectedExerciseIds = controller.getModel().getSelectedExerciseIds();
				outState.putIntArray(EXTRA_BODYMEASURES_IDS, selectedBodyMeasureIds);
				outState.putIntArray(EXTRA_EXERCISE_IDS, selectedExerciseIds);
			}
			else {
				outState.putIntArray(EXTRA_EXERCISE_IDS, preSelectedExercises);
				outState.putIntArray(EXTRA_BODYMEASURES_IDS, preSelectedBodyMeasures);
			}
			// Saved so onRestoreInstanceState can reselect the same dropdown entry and page.
			outState.putInt(SAVED_STATE_SELECTED_NAVIGATION_ITEM, getSupportActionBar().getSelectedNavigationIndex());
		}
		catch (Exception e) {
			// Any failure is only logged, and the superclass still saves the view hierarchy below.
			Log.d(TAG, "onSaveInstanceState");
		}
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
	}
	
	
	private void setControlsEnabled(boolean enabled) {
		Log.d (TAG, "setControlsEnabled ("+ enabled +")");
		try {
			chooseBodyMeasuresBtn.setEnabled(enabled);
			chooseExercisesBtn.setEnabled(enabled);
		}
		catch (Exception e) {
			// Errors, such as buttons already nulled by onDestroy, are reported silently and
			// logged rather than rethrown.
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error setControlsEnabled",e);
		}
	}
	
	private void onExercisesSelected(int[] selectedExercises) {
		Log.d(TAG, "onExercisesSelected(exerciseId = "+Arrays.toString(selectedExercises)+")");
		
		final HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("exerciseIDs", selectedExercises);
		controller.handleMessage(StatsController.SELECT_EXERCISE, args);
		// The IDs are read back from the model rather than taken from the input, so preferences
		// and pages get what the controller kept.
		int[] selectedExerciseIds = controller.getModel().getSelectedExerciseIds();
		
		SharedPrefsUtils.setStatsExercisesActive(this, true);
		SharedPrefsUtils.setSelectedExercisesForStats(this, selectedExerciseIds);
		// Only the exercise array is replaced; the adapter's body-measure IDs stay as they were.
		// mPagerAdapter exists only after startup is done.
		mPagerAdapter.setExerciseIds(selectedExerciseIds);
		// Because getItemPosition returns POSITION_NONE, this rebuilds both page fragments with
		// the new IDs.
		mPagerAdapter.notifyDataSetChanged();
	}
	
	private void onBodyMeasuresSelected(SparseBooleanArray checked) {
		Log.d(TAG, "onBodyMeasuresSelected(" + checked +")");
		
		final Map<String, Object> args = new HashMap<String, Object>();
		if (checked != null) {
			List<BodyMeasure> bodyMeasures = controller.getModel().getBodyMeasures();
			if(bodyMeasures == null) {
				return;
			}
			
			// Keys are dialog positions and values are the last toggle state, so unchecked entries
			// can be present. For example, {0:true, 2:false, 3:true} has size 3 but yields the IDs
			// of bodyMeasures 0 and 3, with k = 2.
			final int size = checked.size();
			// Sized to every entry in checked, unchecked ones included, then trimmed to the
			// checked count before it is passed on.
			int[] selectedBodyMeasureIds = new int[size];
			int k = 0;
			for (int i = 0; i < size; i++) {
				if(checked.valueAt(i)) {
					int keyAt = checked.keyAt(i);
					// Negative keys are skipped; each remaining key indexes the model's list in
					// dialog order.
					if(keyAt > -1) {
						selectedBodyMeasureIds[k++] = bodyMeasures.get(keyAt).getId();
					}
				}
			}

			// Trims the unused tail of the array. When checked is null, no IDs are added and the
			// controller receives empty arguments.
			args.put("bodyMeasureIDs", Arrays.copyOf(selectedBodyMeasureIds, k));
		}
		
		controller.handleMessage(StatsController.SELECT_BODYMEASURE, args);
		int[] selectedBodyMeasureIds = controller.getModel().getSelectedBodyMeasureIds();
		// Body measures become the active kind, so the next startup builds pages from them.
		SharedPrefsUtils.setStatsExercisesActive(this, false);
		SharedPrefsUtils.setSelectedBodyMeasuresForStats(this, selectedBodyMeasureIds);
		mPagerAdapter.setBodyMeasureIds(selectedBodyMeasureIds);
		mPagerAdapter.notifyDataSetChanged();
	}
	
	
	//////////////////////// Public methods ////////////////////////
	public static Intent newInstance(Context context, int exerciseId[]) {
		// onCreate persists these IDs and marks exercises as the active kind.
		Intent intent = new Intent(context, StatsActivity.class);
		intent.putExtra(EXTRA_EXERCISE_IDS, exerciseId);
		return intent;
	}

	public static Intent newInstance(Context context) {
		// With no extras, onCreate falls back to the selection stored in shared preferences.
		return new Intent(context, StatsActivity.class);
	}

	public static Intent newInstanceMeasures(Context context, int[] bodyMeasureIds) {
		Intent intent = new Intent(context, StatsActivity.class);
		// onCreate persists these IDs and marks body measures as the active kind.
		intent.putExtra(EXTRA_BODYMEASURES_IDS, bodyMeasureIds);
		return intent;
	}
	
	@Override
	public TransactionUtil getTransactionUtil() {
		// Null once onDestroy has run.
		return transUtils;
	}

	//////////////////////// PRIVATE, PROTECTED and INTERNAL members ////////////////////////
	private class RunnableSafe implements Runnable {

		@Override
		public void run() {
			try {
				// Subclasses put their work in runSafe; run() catches and logs any exception it
				// throws.
				runSafe();
			}
			catch (Exception e) {
				Log.e(TAG, "Error RunnableSafe", e);
			}
		}

		/**
		 * Does nothing unless overridden.
		 */
		public void runSafe() {

		}
	}
	
	/**
	 * Pager adapter with two pages: the graph view and the table view.
	 */
	private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
	    /**
	     * Both arrays go to both pages unchanged; either one may be null.
	     */
	    private int[] bodyMeasureIds;
        private int[] exerciseIds;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    public void setBodyMeasureIds(int[] bodyMeasureIds) {
            Log.d(TAG, "setBodyMeasureIds (bodyMeasureIds: " + Arrays.toString(bodyMeasureIds) + ")");

			this.bodyMeasureIds = bodyMeasureIds;
        }

        public void setExerciseIds(int[] exerciseIds) {
            Log.d(TAG, "setExerciseIds(id:" + Arrays.toString(exerciseIds) + ")");

			this.exerciseIds = exerciseIds;
        }

        @Override
	    public int getItemPosition(Object object) {
	        // Reporting every page as gone makes notifyDataSetChanged discard and recreate the
	        // fragments, so new ID arrays reach them.
	        return POSITION_NONE;
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Position 0 is the graph page. Any other position, which with a count of 2 means only
	        // 1, is the table page.
	        switch (position) {
	            case 0:
					return StatsGraphFragment.newInstance(exerciseIds, bodyMeasureIds);
	            default:
					return StatsTableViewFragment.newInstance(exerciseIds, bodyMeasureIds);
	        }
	    }

	    @Override
	    public int getCount() {
	        // Fixed at two pages; onPagerPageSelected relies on position 1 being the table.
	        return 2;
	    }
	}

	public static class BodyMeasuresDialog extends DialogFragment  {
		/**
		 * Maps each dialog position to its check state. It is seeded from the preselected
		 * positions and updated on every toggle. append() with an existing or smaller key falls
		 * back to put, so a toggle overwrites the earlier state.
		 */
		private final SparseBooleanArray checked = new SparseBooleanArray();
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			int[] checkedPositions;
			// Missing arguments give an empty list with nothing checked.
			if (getArguments() != null) {
				checkedPositions = getArguments().getIntArray("checkedPositions");
			}
			else {
				checkedPositions = new int[0];
			}
			
			String[] items;
			if(getArguments() != null) {
				items = getArguments().getStringArray("items");
			}
			else {
				items = new String[0];
			}
			
			// Initial check marks for the builder, indexed by row position.
			boolean checkedPositionsBool[] = new boolean[items.length]; //False by default
			
			for (int i = 0, length = checkedPositions.length; i < length; i++) {
				final int checkedPosition = checkedPositions[i];
				checkedPositionsBool[checkedPosition] = true;
				checked.append(checkedPosition, true);
			}

			// There is no negative button. Dismissing by back or outside touch never calls
			// onBodyMeasuresSelected, so the selection stays unchanged.
			return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.stats_choose_bodymeasures_dialog_title)
						.setCancelable(true)
						.setPositiveButton(R.string.stats_choose_bodymeasurements_ok_btn, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// getActivity() is null once the dialog is detached; the result is
								// then dropped.
								StatsActivity activity = ((StatsActivity) getActivity());
								if(activity!=null) {
									activity.onBodyMeasuresSelected(checked);
								}
							}
						})
						.setMultiChoiceItems(items, checkedPositionsBool, new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// Records every toggle; the state is read only when the positive
								// button is pressed.
								checked.append(which, isChecked);
							}
						})
						.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("sfgfdfgdfffgcwertr", "sgfdbert3fb4gfsgd");
			super.onSaveInstanceState(outState);
		}
		
		public static BodyMeasuresDialog newInstance(String[] items, int[] checkedPositions) {
			BodyMeasuresDialog dialog = new BodyMeasuresDialog();
			Bundle args = new Bundle();
			// The lists are kept in the arguments bundle, which onCreateDialog reads each time the
			// dialog is built.
			args.putStringArray("items", items);
			args.putIntArray("checkedPositions", checkedPositions);
			dialog.setArguments(args);
			return dialog;
		}
		
	}
}
