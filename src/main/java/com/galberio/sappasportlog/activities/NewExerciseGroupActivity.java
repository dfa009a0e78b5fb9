/*
 * Provides one screen that either creates a new exercise group or renames an existing one. The
 * activity hosts a single fragment and hands it the intent extras as fragment arguments. The
 * fragment reads the edit flag and group id, creates a controller, and sends it STARTUP once the
 * activity exists. Model property changes reach a listener, which reposts them to the fragment's
 * Handler, where updateView reacts to startup-done and group-added events. Names are edited
 * through a ValueDialog, and saving sends SAVE to the controller. A successful add stores the new
 * group id as the activity result and, in create mode, closes the screen.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.NewExerciseGroupController;
import com.galberio.sappasportlog.models.NewExerciseGroupModel;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.ValueDialog;

import java.util.HashMap;
import java.util.Map;

public class NewExerciseGroupActivity extends CustomFragmentActivity {

	private final static String TAG = NewExerciseGroupActivity.class.getSimpleName();
	/**
	 * Implements the dialog listener so the name dialog can hand its confirmed value back through
	 * onValueDialogHandler.
	 */
	public static class NewExerciseGroupFragment extends Fragment
		implements ValueDialog.IValueDialogListener  {

		private final static String TAG =NewExerciseGroupFragment.class.getSimpleName();
		private static final String TAG_EXERCISEGROUPNAME_DIALOG = "NewExerciseGroupFragment.TAG_EXERCISEGROUPNAME_DIALOG";
		/**
		 * Bound to the thread that constructs the fragment; model callbacks are posted here before
		 * they touch any view, and onDestroy clears it.
		 */
		private final Handler handler = new Handler();
		private TextView nameInputText;
		private Button createButton;
		private NewExerciseGroupController controller;
		private TransactionUtil transUtil;
		private View footer;

		private boolean isEditMode;

		/**
		 * Stays -1 only when there are no arguments; an intent from the one-argument newInstance
		 * carries no group id, so getInt yields the Bundle default of 0.
		 */
		private int editableGroupId;
//=====================LIFE-CYCLE======================================================================		
		
		public static Fragment newInstance(final Bundle extras) {
			Fragment fragmant = new NewExerciseGroupFragment();
			// Arguments are set before attachment, so the framework restores them when it
			// re-creates the fragment.
			fragmant.setArguments(extras);
			return fragmant; 
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate()");
			// Without arguments the fragment falls back to create mode.
			isEditMode =  getArguments() != null?getArguments().getBoolean(EXTRA_ISEDITMODE):false;
			editableGroupId =  getArguments() != null?getArguments().getInt(EXTRA_GROUPID):-1;
			transUtil = new TransactionUtil(this);
			controller = new NewExerciseGroupController();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.newexercisegroup_fragment, container, false);
			createButton = (Button) view.findViewById(R.id.newexercisegroup_create);
			createButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onCreateClicked();
				}});
			footer = view.findViewById(R.id.newexercisegroup_footer);
			// In edit mode the footer is hidden and each confirmed dialog value is saved at once
			// through saveOnEdit.
			if(isEditMode)
				footer.setVisibility(View.GONE);
			nameInputText = (TextView) view.findViewById(R.id.newexercisegroup_nameinput);
			nameInputText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onNameInputTextClicked();
				}});
			return view;
		}

		private void onNameInputTextClicked() {
			Log.d(TAG, "onNameInputTextClicked()");
			
			try {
	            // The current text is the dialog's starting value; its tag is what
	            // onValueDialogHandler checks, and the flags allow capitalised, multi-line text.
	            final Fragment dialog = ValueDialog.newInstance(getString(R.string.newexercisegroup_name), null, nameInputText.getText().toString(), getId(), null, TAG_EXERCISEGROUPNAME_DIALOG, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
	            transUtil.add(dialog, TAG_EXERCISEGROUPNAME_DIALOG);		
			}catch(Exception ex){
				Log.e(TAG, "Error onNameInputTextClicked", ex);
				ErrorUtil.handleSilentException(ex);
			}
		}

		private void enableControls(){
			Log.d(TAG,"enableControls()");
			try {
				// Both controls stay disabled until the model reports startup done; this runs once
				// before STARTUP and again on STARTUP_DONE.
				boolean startupDone = controller.getModel().isStartupDone();
				nameInputText.setEnabled(startupDone);
				createButton.setEnabled(startupDone);
			}catch(Exception ex){
				ErrorUtil.handleSilentException(ex);
				Log.e(TAG, "Error enableControls", ex);
			}
		}
		
		private void onCreateClicked() {
			Log.d(TAG, "onCreateClicked()");

			save();

		}


		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.d(TAG, "onActivityCreated()");
			if(isEditMode){
				// The cast assumes the fragment is hosted by NewExerciseGroupActivity, which
				// switches the title.
				NewExerciseGroupActivity activity = (NewExerciseGroupActivity)getActivity();
				activity.setEditMode(true);
				createButton.setText(R.string.newexercisegroup_edit_group);
			}
			enableControls();
			// The listener is registered before STARTUP is sent, so events the controller raises
			// while handling it are not lost.
			controller.getModel().addListener(modelUpdateListener);
			HashMap<String,Object> args = new HashMap<String,Object>();
			args.put("isEditMode", isEditMode);
			args.put("groupId", editableGroupId);
			// init view
			controller.handleMessage(NewExerciseGroupController.STARTUP,args);
		}
		
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			transUtil.onSaveInstanceState();
		}

		/**
		 * May be called from any thread; it never touches views directly and only posts work to
		 * the handler.
		 */
		private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
			
			@Override
			public void onPropertyChange(final int event, final Object data) {
				try{
					// RunnableSafe wraps the update so an exception in updateView is logged
					// instead of escaping the handler.
					handler.post( new RunnableSafe() {
						
						@Override
						public void runSafe() {
							updateView( event, data);
						}
					});
				}catch(Exception ex){
					Log.e(TAG, "Error onPropertyChange", ex);
					ErrorUtil.handleSilentException(ex);
				}
			}

		};


		private void updateView(int event,Object data) {
			switch(event){
			// startup done changed
			case NewExerciseGroupModel.STARTUP_DONE:
				onStartupDoneChange();
				break;
			// exercise group added changed
			case NewExerciseGroupModel.GROUP_ADDED:
				onGroupAddedChange();
				break;
			}
		}

		private void onStartupDoneChange() {
			Log.d(TAG, "onStartupDoneChange()");
			try{
				enableControls();
				rerenderAll();
			}catch(Exception ex){
				Log.e(TAG, "Error onStartupDoneChange", ex);
				ErrorUtil.handleSilentException(ex);
			}
		}

		private void onGroupAddedChange() {
			try{
				Log.d(TAG, "onGroupAddedChange()");
				ExerciseGroup exerciseGroupAdded = controller.getModel().getExerciseGroupAdded();
				// The create button is re-enabled only when no group was added, for example after
				// a failed save.
				createButton.setEnabled(exerciseGroupAdded==null);
				//if exercise it's added notify the parent
				if(exerciseGroupAdded!=null){
					// The result is set before finish so the caller receives the new id; in edit
					// mode the screen stays open and the name is refreshed from the model.
					NewExerciseGroupFragment.this.setResult(exerciseGroupAdded.getId());
				}
				if(isEditMode){
					rerenderAll();
				}else{
					if(exerciseGroupAdded!=null ){
						getActivity().finish();
					}
				}
			}catch(Exception ex){
				Log.e(TAG, "Error onGroupAddedChange", ex);
				ErrorUtil.handleSilentException(ex);
			}
		}
		
		/**
		 * Callers read the id from the result intent under OUTPUT_EXERCISEGROUP_ID.
		 */
		private void setResult(int exerciseGroupId){
			Intent res = new Intent();
			res.putExtra(OUTPUT_EXERCISEGROUP_ID, exerciseGroupId);
			getActivity().setResult(Activity.RESULT_OK, res);
		}
		

		@Override
		public void onResume() {
			super.onResume();
			transUtil.onResume();
		}

		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy()");
			// The listener is removed and pending posts dropped before the views are nulled, so no
			// queued updateView runs against null fields.
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);
			nameInputText = null;
			createButton = null;
			footer = null;
			if(transUtil!=null){
				transUtil.dispose();
				transUtil = null;
			}
			if(controller!=null){
				// dispose
				controller.handleMessage(NewExerciseGroupController.DISPOSE);
				controller = null;
			}
			super.onDestroy();
		}
	
		@Override
		public void onValueDialogHandler(final String tag,final Bundle args,final String newValue) {
			Log.d(TAG, "onValueDialogHandler()");
			try{
				// Only the name dialog is handled; in create mode the text is just updated and
				// saving waits for the create button.
				if (tag.equals(TAG_EXERCISEGROUPNAME_DIALOG)) {
					nameInputText.setText(newValue);
					saveOnEdit();
				}
			}catch(Exception ex){
				Log.e(TAG, "Error onValueDialogHandler", ex);
				ErrorUtil.handleSilentException(ex);
			}
			
		}
		
//=====================LOGIC======================================================================		

		private void saveOnEdit() {
			Log.d(TAG, "saveOnEdit()");
			if(isEditMode){
				save();
			}
		}

		/**
		 * Both paths save the same way: the create button calls this in create mode, and each
		 * confirmed dialog value calls it in edit mode.
		 */
		private void save(){
			Log.d(TAG, "save()");
			try{
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("name", nameInputText.getText().toString());
				// create on model
				int hanled = controller.handleMessage(NewExerciseGroupController.SAVE, args);
				if(hanled==0){
					// Disabling the button blocks a second submit until GROUP_ADDED decides
					// whether to enable it again.
					createButton.setEnabled(false);
				}else{
					Toast.makeText(getActivity(), R.string.newexercisegroup_invalid_name, Toast.LENGTH_LONG).show();
					if(isEditMode)
						rerenderAll();
				}				
			}catch(Exception ex){
				Log.e(TAG, "Error save", ex);
				ErrorUtil.handleSilentException(ex);
			}

		}
		
		private void rerenderAll() {
			try{
				Log.d(TAG, "rerenderAll()");
				if (isEditMode) {
					// The editable group comes from the model, filled during STARTUP; any failure
					// here is logged rather than thrown.
					ExerciseGroup group = controller.getModel().getEditableGroup();
					nameInputText.setText(group.getName());
				}
			}catch(Exception ex){
				Log.e(TAG, "Error rerenderAll", ex);
				ErrorUtil.handleSilentException(ex);
			}
		}
		
		/**
		 * Any Runnable built from this reports exceptions from runSafe through ErrorUtil and the
		 * log instead of letting them escape.
		 */
		private abstract class RunnableSafe implements Runnable
		{
			@Override
			public void run() {
				try{
					runSafe();
				}catch(Exception ex){
					ErrorUtil.handleSilentException(ex);
					Log.e(TAG, "Error RunnableSafe", ex);
				}				
			}
			public abstract void runSafe();
		}

	}

	private final static String NEWEXERCISEGROUP_FRAGMENT = "NewExerciseGroupActivity.NEWEXERCISEGROUP_FRAGMENT";
	private final static String EXTRA_ISEDITMODE = "EXTRA_ISEDITMODE";
	private final static String EXTRA_GROUPID = "EXTRA_GROUPID";
	public final static String OUTPUT_EXERCISEGROUP_ID = "OUTPUT_EXERCISEGROUP_ID";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.newexercisegroup);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The fragment is added only on first creation; after re-creation the fragment manager
		// restores it under its tag, so a second copy is not stacked.
		if(savedInstanceState==null){
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment f = NewExerciseGroupFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.newexercisegroup_fragment, f, NEWEXERCISEGROUP_FRAGMENT);
			ft.commit();	
		}
	}

	/**
	 * Intent for create mode: the edit flag is false and no group id is set.
	 */
	public static Intent newInstance(final Context context) {
		Intent intent = new Intent(context, NewExerciseGroupActivity.class);
		intent.putExtra(EXTRA_ISEDITMODE, false);
		return intent;
	}
	
	/**
	 * Intent for edit mode: it carries the id of the group whose name the fragment loads and
	 * saves.
	 */
	public static Intent newInstance(final Context context, final int groupId) {
		Intent intent = new Intent(context, NewExerciseGroupActivity.class);
		intent.putExtra(EXTRA_GROUPID, groupId);
		intent.putExtra(EXTRA_ISEDITMODE, true);
		return intent;
	}

	/**
	 * Passing false leaves the current title unchanged.
	 */
	public void setEditMode(final boolean b) {
		Log.d(TAG, "setEditMode("+b+")");
		if(b)
			getSupportActionBar().setTitle(R.string.newexercisegroup_activityname_edit);
	}


}
