/*
 * Shows exercise groups in an expandable list with checkboxes and returns the checked exercise ids
 * to the hosting activity. onCreate reads the arguments and builds the controller.
 * onActivityCreated registers a listener on the controller's model and sends it message 1 with the
 * excluded and checked ids. Model change events are posted through a Handler to updateView, which
 * rebuilds the adapter or finishes startup. The OK button puts the checked ids and the caller's
 * extras bundle into the result. onDestroy drops the listener and pending posts before clearing
 * fields and sending the controller message 2.
 */
package com.galberio.sappasportlog.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.ExerciseSelectorController;
import com.galberio.sappasportlog.models.ExerciseSelectorModel;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsCheckboxAdapter;
import com.galberio.sappasportlog.views.utils.ExpandableListViewUtil;
import com.galberio.sappasportlog.views.utils.ListViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExerciseSelectorFragment extends Fragment {
	/** LogCat tag */
	private static final String TAG = ExerciseSelectorFragment.class.getSimpleName();
	
	/** View tag for exercise list */
	private static final String TAG_EXERCISES_LIST = "TAG_EXERCISES_LIST";

	/** OK button */
	private View okButton;
	/** Tap to add button */
	private View tapToAddButton;

	/**
	 * Set by onActivityResult and read then cleared in onResume, so each result is handled once.
	 */
	private ActivityResultData activityResultData;

	private ExerciseSelectorController controller;

	/** Exercise list */
	private ExpandableListView exerciseslist;
	/** Util for exercise list */
	private ExpandableListViewUtil exercisesListViewUtil;
	/**
	 * Both flags default to true when there are no arguments or the key is missing.
	 */
	private boolean mAllowCreate;
	private boolean mAllowMultiple;
	private int[] exludedExercises;
	private int[] checkedExercises;
	private static final int REQUEST_CREATE_EXERCISE = 1;


	/**
	 * The extras bundle is used as the arguments without changes; it may be null, and onCreate
	 * then falls back to defaults.
	 */
	public static Fragment newInstance(Bundle extras) {
		Fragment fragment = new ExerciseSelectorFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate(" +  savedInstanceState + ")");
		exludedExercises =  getArguments() != null? getArguments().getIntArray(ExerciseSelectorActivity.EXTRA_EXCLUDED_EXERCISES) : null;
		checkedExercises =  getArguments() != null? getArguments().getIntArray(ExerciseSelectorActivity.EXTRA_CHECKED_EXERCISES) : null;
		mAllowCreate =  getArguments() == null || getArguments().getBoolean(ExerciseSelectorActivity.EXTRA_ALLOWCREATE, true);
		mAllowMultiple =  getArguments() == null || getArguments().getBoolean(ExerciseSelectorActivity.EXTRA_MULTIPLE, true);

		controller = new ExerciseSelectorController();

		// Restores list state from savedInstanceState when the fragment is recreated.
		exercisesListViewUtil = new ExpandableListViewUtil("list4",savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.exercisesselector_fragment, container,false);
		this.exerciseslist = (ExpandableListView) v.findViewById(android.R.id.list);
		this.exerciseslist.setTag(TAG_EXERCISES_LIST);
		// Checking is done by the adapter in exercisesListItemClick rather than by the ListView,
		// so its choice mode stays at none.
		exerciseslist.setItemsCanFocus(false);
		//noinspection ResourceType
		exerciseslist.setChoiceMode(ListView.CHOICE_MODE_NONE);
		exerciseslist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				exercisesListItemClick(groupPosition,childPosition,(int) id);
				// Returning true marks the click as consumed.
				return true;
			}
		});
		// Add default footer to list view
		ViewUtils.addDefaultListFooter(inflater, exerciseslist);

		this.okButton = v.findViewById(R.id.exercisesselector_okbutton); 
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKPressed();
			}
		});
		
		this.tapToAddButton = v.findViewById(R.id.exercisesselector_taptoadd); 
		this.tapToAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start the new exercise activity
				openNewExerciseActivity();
			}
		});
		if(!mAllowCreate) this.tapToAddButton.setVisibility(View.GONE);

		return v;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stored here and handled in onResume
		super.onActivityResult(requestCode, resultCode, data);
		activityResultData = new ActivityResultData(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
		
		try{
			if(activityResultData!= null){
				switch(activityResultData.requestCode){
				case REQUEST_CREATE_EXERCISE : 
					if(activityResultData.resultCode==Activity.RESULT_OK){
						// Select the new exercise
						Map<String,Object> args = new HashMap<>();
						// Falls back to -1 when the created activity put no id in the result.
						args.put("exerciseId", activityResultData.data.getIntExtra("NewExerciseFragment.exerciseID", -1));
						controller.handleMessage( 3, args );
					}
					break;
					default: break;
				}
				// Cleared inside the try, so a result whose handling throws is not cleared here.
				activityResultData=null;
			}
		}catch(Exception e){
			// Errors are reported silently so that a bad result cannot crash the resume.
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onResume", e);
		}
	}

	/**
	 * Called when the OK button is pressed
	 */
	private void onOKPressed() {
		Log.d(TAG,"onOKPressed()");
		// If nothing is checked, OK does nothing and the activity stays open.
		long[] checkedItemsIds = ListViewUtil.getCheckedItemsIds(exerciseslist);

		if(checkedItemsIds!=null && checkedItemsIds.length>0){
			int[] idsInt = new int[checkedItemsIds.length];
			int i = 0;
			for( long l : checkedItemsIds){
				// Each id is narrowed to int; for example {5L, 12L} becomes {5, 12}.
				idsInt[i++] = (int) l;
			}
			Intent data = new Intent();
			data.putExtra(ExerciseSelectorActivity.OUTPUT_EXERCISE_IDS, idsInt);
			if(getArguments() != null){
				// The caller's extras are passed back unchanged and are null if newInstance got no
				// bundle.
				Bundle bundle = getArguments().getBundle(ExerciseSelectorActivity.EXTRA_EXTRAS);
				data.putExtra(ExerciseSelectorActivity.OUTPUT_EXTRAS,bundle);
			}
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		
	}

	private void exercisesListItemClick(int groupPosition, int childPosition, int id) {
		ExercisesAndGroupsCheckboxAdapter adapter = (ExercisesAndGroupsCheckboxAdapter) exerciseslist.getExpandableListAdapter();
		// The adapter changes the check state of the clicked row, and then enableControls decides
		// again whether OK is enabled.
		adapter.onItemClick(groupPosition, childPosition, id);
		enableControls();
	}
	
	/**
	 * Open NewExerciseActivity
	 */
	private void openNewExerciseActivity(){
		Log.d(TAG,"openNewExerciseActivity()");
		Intent intent = NewExerciseActivity.newInstance(getActivity());
		// The result comes back to onActivityResult with REQUEST_CREATE_EXERCISE.
		startActivityForResult(intent,REQUEST_CREATE_EXERCISE);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("fdbbdgfd","4wrgfdbwerdgbwgfdsf");
		super.onSaveInstanceState(outState);
		try {
			// A failure to save list state is only logged, so saving the instance state still
			// completes.
			exercisesListViewUtil.saveState(exerciseslist,outState);
		} catch (Exception e) {
			Log.e(TAG,"Error onSaveInstanceState",e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG,"onActivityCreated(" + savedInstanceState + ")");
		// The list is filled from whatever the model holds now, which gives an empty adapter when
		// its groups are null, and the buttons stay disabled until startup is done.
		updateExercisesChange();
		enableControls();
		// The listener is added before message 1 is sent, so change events raised while that
		// message is handled reach updateView.
		controller.getModel().addListener(modelUpdateListener);

		Map<String, Object> args = new HashMap<>();
		args.put("exclude",exludedExercises);
		args.put("checkedExercises",checkedExercises);
		controller.handleMessage( 1,args );
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// The listener and queued posts are removed first, so no updateView runs after the view
		// fields below are set to null.
		controller.getModel().removeListener(modelUpdateListener);
		handler.removeCallbacksAndMessages(null);
		if (exercisesListViewUtil != null) {exercisesListViewUtil.dispose();exercisesListViewUtil=null;}
		activityResultData=null;
		okButton=null;
		tapToAddButton=null;
		exerciseslist=null;
		exludedExercises=null;
		checkedExercises=null;
		controller.handleMessage( 2 );
		controller = null;
		super.onDestroy();
	}

	/**
	 * Model events may arrive on any thread; the post moves each event onto the Looper of the
	 * thread that built this fragment before any view is touched.
	 */
	private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
		@Override
		public void onPropertyChange(final int event, final Object data) {
			try {
				handler.post(new RunnableSafe() {
					@Override
					public void runSafe() {
						updateView(event,data);
					}
				});
			} catch (Exception e) {
				Log.e(TAG,"Error onPropertyChange", e);
				ErrorUtil.handleSilentException(e);
			}
		}
	};

	private final Handler	handler	= new Handler();

	/**
	 * Catches exceptions from a posted update and reports them silently, so one failing update
	 * does not break the handler's message loop.
	 */
	private abstract class RunnableSafe implements Runnable {
        @Override
		public void run() {
			try {
				runSafe();
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG,"Error RunnableSafe",e);
			}
		}

		public abstract void runSafe() ;
	}

	private void updateView(int event, Object data){
		switch(event){
		case ExerciseSelectorModel.STARTUP_DONE_CHANGE:
			// Startup done
			startupDoneChange();
			break;
		case ExerciseSelectorModel.EXERCISES_CHANGE:
			// Exercises changed
			updateExercisesChange();
			break;
		default:
			break;
		}
	}

    /**
     * The steps run in order: checked ids from the model, then list state applied, then the
     * startup flag set, then groups expanded and controls updated.
     */
    private void startupDoneChange() {
        Log.d(TAG,"startupDoneChange()");
        exercisesListViewUtil.setSavedCheckedItemIds(controller.getModel().getCheckedExerciseIds());
        exercisesListViewUtil.apply(exerciseslist);
        exercisesListViewUtil.setStartupDone(controller.getModel().isStartupDone());
        expandCheckedItems();
        enableControls();
    }

    /**
     * Expand groups with selected exercises
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void expandCheckedItems() {
        // expandGroup with an animate flag needs API 14, so groups stay collapsed on older
        // devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            Integer[] checkedGroupPositions = controller.getModel().getCheckedGroupPositions();
            if(checkedGroupPositions != null){
                for(Integer pos: checkedGroupPositions){
                    exerciseslist.expandGroup(pos,false);
                }
            }
        }

    }

    private void enableControls(){
		Log.d(TAG,"enableControls()");
		// Both buttons stay disabled until startup is done; after that OK is enabled only when at
		// least one item is checked.
		boolean startupDone = controller.getModel().isStartupDone();
		tapToAddButton.setEnabled(startupDone);
		okButton.setEnabled(startupDone);
		if(startupDone){
			long[] checkedItemsIds = ListViewUtil.getCheckedItemsIds(exerciseslist);
			okButton.setEnabled(checkedItemsIds!=null && checkedItemsIds.length>0);
		}
	}

	/** Update the view for exercise change */
	private void updateExercisesChange() {
		Log.d(TAG,"updateExercisesChange()");
		List<ExerciseGroup> groups = controller.getModel().getExerciseGroups();
		if(groups != null){
			ExerciseGroup[] items = groups.toArray(new ExerciseGroup[groups.size()]);
			// The current checks are read from the old adapter before it is replaced, so
			// selections the user made survive a reload of exercises.
			int[] checkedItemIds = ListViewUtil.getCheckedItemsIdsINT(exerciseslist);
			// List state is saved before the adapter changes and applied again right after, which
			// keeps the expanded groups and the scroll position.
			exercisesListViewUtil.saveStateIfEmpty(exerciseslist);
			ExercisesAndGroupsCheckboxAdapter adapter = new ExercisesAndGroupsCheckboxAdapter(getActivity(),items,checkedItemIds);
			adapter.setMultiselect(mAllowMultiple);
			exerciseslist.setAdapter(adapter);
			exercisesListViewUtil.apply(exerciseslist);
		}else{
			// With no groups the list gets an empty adapter with no checked ids, so OK stays
			// disabled.
			ExercisesAndGroupsCheckboxAdapter adapter = new ExercisesAndGroupsCheckboxAdapter(getActivity(),new ExerciseGroup[]{});
			adapter.setMultiselect(mAllowMultiple);
			exerciseslist.setAdapter(adapter);
		}

	}

}
