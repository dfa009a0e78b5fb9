/*
 * Provides a screen for creating or editing a body measure: the user names the measure and either
 * picks an existing unit type or defines a new one. The activity only hosts one fragment, which
 * turns user actions into NewBodyMeasureController messages (STARTUP, ADD_OR_EDIT_MEASURE_UNIT,
 * EDIT_UNIT_TYPE, DELETE_UNIT_TYPE, DISPOSE). Model change events go through a Handler and are
 * dispatched by event id to refresh the unit spinner, the name field, the tabs and the create
 * button. Two tabs choose the unit source: the existing tab uses the spinner's selected id, and
 * the new tab supplies a description and short description. The new tab doubles as an editor for
 * the selected unit while isEditCurrentUnit is set, and the spinner selection, current tab and
 * that flag are kept across recreation in the saved-state Bundle.
 */
package com.galberio.sappasportlog.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.NewBodyMeasureController;
import com.galberio.sappasportlog.events.NewBodyMeasureViewEvent;
import com.galberio.sappasportlog.models.Formatter;
import com.galberio.sappasportlog.models.NewBodyMeasureModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.IYesNoDialogListener;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.YesNoDialogFragment;
import com.galberio.sappasportlog.views.utils.SpinnerUtil;
import com.galberio.sappasportlog.views.utils.TabHostDecorator;
import com.galberio.sappasportlog.views.utils.TabHostUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the fragment for creating or editing a body measure.
 */
public class NewBodyMeasureActivity extends CustomFragmentActivity {
	/**
	 * Intent extra keys; the fragment's onCreate reads the same literal strings from its
	 * arguments, so these values must stay in step with it.
	 */
	public static final String EXTRA_EDITMODE = "isEditMode";
	public static final String EXTRA_BODYMEASUREID = "bodyMeasureId";
	
	private static final String NEWBODYMEASURES_FRAGMENT="tag_NewBodyMeasureFragment";
	
	private static final String TAG = NewBodyMeasureActivity.class.getSimpleName();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newbodymeasure);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Runs only on first creation; on recreation the FragmentManager restores the fragment
		// under the same tag, and adding it again would produce a second copy.
		if(savedInstanceState == null){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The activity's intent extras are passed through unchanged as fragment arguments, so
			// the EXTRA_* keys reach the fragment's onCreate.
			Fragment fragment = NewBodyMeasureFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.newbodymeasure_fragment, fragment, NEWBODYMEASURES_FRAGMENT );
			ft.commit();
			// Runs the commit now, so the fragment is attached before onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Only a true value changes the title; false leaves the current title untouched.
	 */
	public void setEditMode(boolean editMode){
		Log.d(TAG, "setEditMode("+editMode+")");
		if(editMode){
			getSupportActionBar().setTitle(R.string.newbodymeasure_activityname_edit);
		}
	}
	
	/**
	 * Holds the form and talks to the controller; all user input is collected here and sent as
	 * String-keyed argument maps.
	 */
	public static class NewBodyMeasureFragment extends Fragment implements OneButtonDialogFragment.IOneButtonDialogListener, IYesNoDialogListener{
		private static final String TAB_NAME_NEW = "new";
		private static final String TAB_NAME_EXISTING = "old";
		private static final String TAG_DELETE_UNITYPE_DIALOG = "TAG_NewBodyMeasureFragment_DELETE_UNITYPE_DIALOG";
		private static final String SAVE_EDIT_CURRENT_UNIT = "edit_curr_unit";

		private static final String TAG = NewBodyMeasureFragment.class.getSimpleName();
		/**
		 * Compared by reference in onCreateContextMenu, so only a view tagged with this exact
		 * instance gets the unit context menu.
		 */
		private static final Object TAG_UNIT_SPINNER = "unit_spinner_tag"; 
		
	
		private boolean isEditMode;
		/**
		 * True while the new tab is being used to edit the unit currently selected in the spinner;
		 * it switches what the create button does.
		 */
		private boolean isEditCurrentUnit;
		/**
		 * One-shot flag: on first creation in edit mode, the first unit list received selects the
		 * edited measure's own unit, and then the flag is cleared.
		 */
		private boolean isRestoreEditedUnit;
		
		private NewBodyMeasureController controller;
		
		/**
		 * Stays -1 when the fragment has no arguments, which is the create case.
		 */
		private int measureID;
		private Spinner unitSpinner;
		private EditText measureNameEditText;
		private EditText unitDescEditText;
		private EditText unitDescShortEditText;
		private TextView indicatorNewTitle;
		private View indicatorNew;
		private View indicatorOld;
		private Button createButton;
		private TabHost tabs;
		private SpinnerUtil spinnerUtil;
		private TabHostUtil tabHostUtil;
		
		/**
		 * Model events are reposted through the Handler, so updateView runs on the Looper of the
		 * thread that built the fragment; a throw inside updateView is caught by RunnableSafe.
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
		private final Handler handler = new Handler();
		/**
		 * Starts true to match the existing tab, which onCreateView selects first.
		 */
		private boolean isExistingUnitType = true;
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			controller = new NewBodyMeasureController();
			spinnerUtil = new SpinnerUtil("unittypes");
			Bundle arguments = getArguments();
			// Missing arguments mean create mode with no measure id.
			isEditMode = arguments!=null && arguments.getBoolean("isEditMode", false);
			measureID = arguments!=null? arguments.getInt("bodyMeasureId",-1) : -1;
			tabHostUtil = new TabHostUtil("measures");
		}
		
		/**
		 * Creates a new instance of this fragment with the given extras as arguments.
		 */
		public static Fragment newInstance(Bundle bundle){
			Fragment fragment = new NewBodyMeasureFragment();
			fragment.setArguments(bundle);
			return fragment;
		}
		
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.newbodymeasure_fragment, container, false);
			 tabs = (TabHost) v.findViewById(android.R.id.tabhost);
			tabs.setup();

			// The existing tab is added first, so it is tab 0 and the default.
			TabHost.TabSpec specs1 = tabs.newTabSpec(TAB_NAME_EXISTING);
			specs1.setContent(R.id.newmeasure_tab_old);
			indicatorOld = TabHostDecorator.addTabView(inflater, R.layout.stats_tab_indicator, R.string.newmeasure_tab_existing);
			specs1.setIndicator(indicatorOld);
			tabs.addTab(specs1);

			TabHost.TabSpec specs2 = tabs.newTabSpec(TAB_NAME_NEW);
			specs2.setContent(R.id.newmeasure_tab_new);
			indicatorNew = TabHostDecorator.addTabView(inflater, R.layout.stats_tab_indicator, R.string.newmeasure_tab_new);
			specs2.setIndicator(indicatorNew);
			tabs.addTab(specs2);
			// The new tab's title view is kept so switchTab can relabel it as an edit tab.
			indicatorNewTitle = (TextView) indicatorNew.findViewById(android.R.id.title);
			
			unitSpinner = (Spinner) v.findViewById(R.id.newmeasure_unitspinner);
			unitSpinner.setTag(TAG_UNIT_SPINNER);
			registerForContextMenu(unitSpinner);
			
			measureNameEditText = (EditText) v.findViewById(R.id.newbodymeasure_namehint);
			unitDescEditText = (EditText) v.findViewById(R.id.newmeasure_newunit_desc);
			unitDescShortEditText = (EditText) v.findViewById(R.id.newmeasure_newunit_shortdesc);
			
			createButton = (Button) v.findViewById(R.id.newbodymeasure_create);
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCreateButtonClick();
				}
			});
			View editExistingUnitTypeButton = v.findViewById(R.id.newmeasure_editunit);
			editExistingUnitTypeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editUnitType();
				}
			});

			tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabName) {
					switchTab(tabName);
				}

			});
			// Sets the flags and clears the unit fields before onActivityCreated restores any
			// saved tab.
			switchTab(TAB_NAME_EXISTING);
			
			return v;
		}


		/**
		 * Switches the current tab depending on the given tag
		 * @param tabName {@link #TAB_NAME_EXISTING} or {@link #TAB_NAME_NEW}
		 */
		private void switchTab(String tabName) {
			// Any name other than TAB_NAME_NEW is treated as the existing tab.
			if (tabName.equals(TAB_NAME_NEW)) {
				isExistingUnitType=false;
				tabs.setCurrentTabByTag(TAB_NAME_NEW);
			} else {
				// Leaving for the existing tab ends unit editing, and the new tab goes back to
				// creating a unit.
				isEditCurrentUnit = false;
				isExistingUnitType=true;
				tabs.setCurrentTabByTag(TAB_NAME_EXISTING);
			}
			// Every switch clears both description fields, so callers that want them filled must
			// set the text after the tab change.
			if (unitDescEditText != null) {
				unitDescEditText.setText(null);
			}
			if (unitDescShortEditText != null) {
				unitDescShortEditText.setText(null);
			}
			indicatorNewTitle.setText(isEditCurrentUnit? R.string.newmeasure_tab_edit : R.string.newmeasure_tab_new);
		}

		
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if(isEditMode){
				NewBodyMeasureActivity activity = (NewBodyMeasureActivity) getActivity();
				activity.setEditMode(true);
				createButton.setText(R.string.newbodymeasure_btn_edit);
			}
			// A recreated fragment restores its selection from the Bundle instead, so the edited
			// measure's unit is only forced the first time.
			isRestoreEditedUnit = isEditMode && savedInstanceState == null;
			spinnerUtil.loadState(savedInstanceState);
			tabHostUtil.loadState(savedInstanceState);
			// Read back from the key written in onSaveInstanceState; it defaults to false when
			// absent.
			if(savedInstanceState != null){
				isEditCurrentUnit = savedInstanceState.getBoolean(SAVE_EDIT_CURRENT_UNIT, false);
			}
			
			tabHostUtil.apply(tabs);
			
			// Reflects isStartupDone at this moment; STARTUP_DONE_CHANGE calls it again once the
			// controller reports startup finished.
			enableControls();
			// The listener is registered before STARTUP is sent, so the events that STARTUP
			// produces reach updateView.
			controller.getModel().addListener(modelUpdateListener);
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("isEditMode", isEditMode);
			args.put("bodyMeasureId", measureID);
			// request the editable body measure
			controller.handleMessage(NewBodyMeasureViewEvent.STARTUP, args);
		}

		/**
		 * Has three outcomes: before startup everything is disabled; after startup with unit types
		 * both tabs are enabled; after startup with a null or empty list it forces the new tab and
		 * disables the existing tab's indicator.
		 */
		private void enableControls() {
			try {
				boolean startupDone = controller.getModel().isStartupDone();
				createButton.setEnabled(startupDone);
				if (startupDone) {
					List<UnitType> unitTypes = controller.getModel().getUnitTypes();
					if( unitTypes != null && unitTypes.size()>0){
						tabs.setEnabled(true);
						indicatorNew.setEnabled(true);
						indicatorOld.setEnabled(true);
					}else{
						tabs.setCurrentTabByTag(TAB_NAME_NEW);
						tabs.setEnabled(true);
						indicatorNew.setEnabled(true);
						indicatorOld.setEnabled(false);
					}
				} else {
					tabs.setEnabled(false);
					indicatorNew.setEnabled(false);
					indicatorOld.setEnabled(false);
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error enableControls", e);
			}
		}
    
		@Override
		public void onSaveInstanceState(Bundle outState) {
			try {
				outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
				super.onSaveInstanceState(outState);
				spinnerUtil.saveState(unitSpinner, outState);
				tabHostUtil.saveState(tabs, outState);
				outState.putBoolean(SAVE_EDIT_CURRENT_UNIT, isEditCurrentUnit);
			} catch (Exception e) {
				e.printStackTrace();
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
		public void onDestroy() {
			// The model listener and queued Handler messages are removed first, so no posted
			// updateView can run against the views nulled below.
			Log.d(TAG, "onDestroy()");
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);
			if (unitSpinner != null) {
				((ViewGroup) unitSpinner.getParent()).removeView(unitSpinner);
				unitSpinner=null;
			}
			if(spinnerUtil != null){
				spinnerUtil.dispose();
				spinnerUtil=null;
			}
			
			if(tabHostUtil != null){
				tabHostUtil.dispose();
				tabHostUtil=null;
			}
			
			if(controller != null){
				// DISPOSE is sent before the controller reference is dropped.
				controller.handleMessage(NewBodyMeasureViewEvent.DISPOSE);
				controller = null;
			}
			
			createButton=null;
			indicatorOld=null;
			indicatorNew=null;
			tabs=null;
			unitDescEditText=null;
			unitDescShortEditText=null;
			measureNameEditText=null;
			super.onDestroy();
		}
		
		
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			try {
				// Reference comparison against the shared tag object, not equals.
				if(v.getTag() == TAG_UNIT_SPINNER){
					getActivity().getMenuInflater().inflate( R.menu.newmeasure_unitype_contextmenu, menu);
					// The header shows the description of the unit the menu acts on.
					menu.setHeaderTitle(((UnitType)unitSpinner.getSelectedItem()).getDesc());
				}else{
					super.onCreateContextMenu(menu, v, menuInfo);
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error creating context menu", e);
			}
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			try {
				// Only the delete item is handled here; any other item falls through to the
				// superclass.
				int menuItemIndex = item.getItemId();
				switch (menuItemIndex) {
					case R.id.newmeasure_contextmenu_measure_delete:
						deleteUnitType();
						return true;
					default:
						break;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error selecting context menu");
			}
			return super.onContextItemSelected(item);
		}

		
		/**
		 * Routes each model event id to its handler; unknown ids are ignored.
		 */
		private void updateView(int event, Object data) {
			switch (event) {
			case NewBodyMeasureModel.UNIT_TYPES_CHANGE:
				onUnitTypesChange();
				break;
			case NewBodyMeasureModel.EDITABLE_MEASURE_CHANGE:
				onEditableMeasureChange();
				break;
			case NewBodyMeasureModel.NEWLY_EDITED_UNIT_CHANGE:
				onNewlyEditedUnitChange();
				break;
			case NewBodyMeasureModel.STARTUP_DONE_CHANGE:
				onStartupDoneChange();
				break;
			default:
				break;
			}
		}
		
		private void onStartupDoneChange() {
			enableControls();
		}

		/**
		 * After the model reports a saved unit, the spinner selects it by id and the view returns
		 * to the existing tab.
		 */
		private void onNewlyEditedUnitChange() {
			UnitType unitType = controller.getModel().getNewlyEditedUnitType();
			if(unitType != null){
				spinnerUtil.loadState(unitType.getId());
				spinnerUtil.apply(unitSpinner);
				tabs.setCurrentTabByTag(TAB_NAME_EXISTING);
			}
		}


		private void onEditableMeasureChange() {
			BodyMeasure editableMeasure = controller.getModel().getEditableMeasure();
			if(editableMeasure != null){
				measureNameEditText.setText(editableMeasure.getName());
			}else{
				measureNameEditText.setText(null);
			}
		}

		/**
		 * Fills the unit spinner with the user-defined units from the model.
		 */
		private void onUnitTypesChange(){
			// A null list clears the adapter; an empty list still gets an adapter, and
			// enableControls then forces the new tab.
			List<UnitType> unitTypes = controller.getModel().getUnitTypes();
			if(unitTypes == null){
				unitSpinner.setAdapter(null);
			}else{
				UnitTypesAdapter adapter = new UnitTypesAdapter(getActivity(),unitTypes);
				unitSpinner.setAdapter(adapter);
				// Loads the edited measure's unit id only when both the measure and its unit are
				// present; the flag is cleared either way.
				if(isRestoreEditedUnit){
					BodyMeasure bm = controller.getModel().getEditableMeasure();
					if( bm != null){
						UnitType ut = bm.getUnitType();
						if( ut != null){
							spinnerUtil.loadState(bm.getUnitType().getId());
						}
					}
					isRestoreEditedUnit=false;
				}
				// Applies either the id loaded above or the selection restored from the saved
				// state.
				spinnerUtil.apply(unitSpinner);	
				enableControls();
			}
		}
		
		/**
		 * Creates or updates a user-defined BodyMeasure
		 */
		private void createMeasureHandler() {
			Log.d(TAG, "createMeasureHandler()");
			try {
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("isEditMode", isEditMode);
				// Editing the selected unit counts as using an existing unit; for example, on the
				// new tab with isEditCurrentUnit true, false || true sends true.
				args.put("isExistingUnitType", isExistingUnitType || isEditCurrentUnit ? true : false);
				args.put("measureID", measureID);
				args.put("measure", measureNameEditText.getText().toString());
				args.put("desc", unitDescEditText.getText().toString());
				args.put("shortDesc", unitDescShortEditText.getText().toString());
				// The adapter returns the UnitType id as the item id, narrowed here to int.
				args.put("unitID", (int) unitSpinner.getSelectedItemId());
				
				int handled = controller.handleMessage(NewBodyMeasureViewEvent.ADD_OR_EDIT_MEASURE_UNIT, args);
				// Result codes: 0 means saved, so the button is disabled and the activity returns
				// RESULT_OK and finishes; 1 and 2 each show a warning toast; any other value does
				// nothing.
				if(handled==0){
					createButton.setEnabled(false);
					getActivity().setResult(RESULT_OK);
					getActivity().finish();
				}else if( handled==1){
					Toast.makeText(getActivity().getApplicationContext(), R.string.newbodymeasure_name_empty, Toast.LENGTH_LONG).show();
				}else if( handled==2){
					Toast.makeText(getActivity().getApplicationContext(), R.string.newmeasure_empty_warn2, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error createMeasureHandler", e);
			}	
		}
		
		/**
		 * The flag is set before the tab change so switchTab labels the tab as edit and keeps
		 * editing on; switchTab clears the fields, which is why they are filled only afterwards.
		 */
		private void editUnitType() {
			UnitType unitType = (UnitType)unitSpinner.getSelectedItem();
			if( unitType != null){
				isEditCurrentUnit=true;
				tabs.setCurrentTabByTag(TAB_NAME_NEW);
				unitDescEditText.setText(unitType.getDesc());
				unitDescShortEditText.setText(unitType.getShortDesc());
			}
		}

		/**
		 * Long.MIN_VALUE is what the adapter returns for a null item, and then nothing happens; an
		 * empty description shows a toast instead of saving.
		 */
		private void saveEditableUnitType() {
			long selectedItemId = unitSpinner.getSelectedItemId();
			if( selectedItemId != Long.MIN_VALUE){
				String unitDesc = unitDescEditText.getText().toString();
				if( unitDesc != null && !"".equals(unitDesc)){
				Map<String, Object> args= new HashMap<String, Object>();
					args.put("unitID", (int)selectedItemId);
					args.put("desc", unitDescEditText.getText().toString());
					args.put("shortDesc", unitDescShortEditText.getText().toString());
					// The unit is updated first, and only a zero result goes on to save the
					// measure, so one click saves both.
					int result = controller.handleMessage(NewBodyMeasureViewEvent.EDIT_UNIT_TYPE, args);
					if(result!=0){
						Toast.makeText(getActivity(), R.string.newmeasure_error_unittype, Toast.LENGTH_LONG).show();
					}else{
						createMeasureHandler();
					}
				}else{
					Toast.makeText(getActivity(), R.string.newmeasure_error_unit_empty, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		/**
		 * The dialog Bundle carries the tag and unit id; the dialog hands that Bundle back to
		 * onYesNoDialogResponseYes, where the tag selects the action.
		 */
		private void deleteUnitType() {
			long selectedItemId = unitSpinner.getSelectedItemId();
			if(selectedItemId != Long.MIN_VALUE){
				Bundle args = new Bundle();
				// Looks up the unit by the selected id to show its description in the dialog
				// title.
				String unitTypeName = controller.getModel().getUnitTypeByID((int)selectedItemId).getDesc();
				args.putString("title", getString(R.string.generic_delete_item_title,unitTypeName));
				args.putString("body", getString(R.string.generic_delete_item_body));
				
				args.putInt("fragmentID", getId());
				args.putString("tag", TAG_DELETE_UNITYPE_DIALOG);
				args.putInt("unitID", (int)selectedItemId);
				YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(args);
				getFragmentManager().beginTransaction().add(dialog, TAG_DELETE_UNITYPE_DIALOG).commit();
			}
		}
		
		/**
		 * The create button either saves the unit being edited and then the measure, or saves the
		 * measure directly.
		 */
		private void onCreateButtonClick(){
			if(isEditCurrentUnit){
				saveEditableUnitType();
			}else{
				createMeasureHandler();
			}
		}
		
		/**
		 * Runnable that reports exceptions instead of propagating them.
		 */
		private abstract class RunnableSafe implements Runnable{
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
		
		
		/**
		 * Adapter to display {@link UnitType}-entities in a {@link Spinner view}.
		 */
		private static class UnitTypesAdapter extends ArrayAdapter<UnitType> {
			private static final int LAYOUT_ID = android.R.layout.simple_spinner_item;
			private static final int DROP_DOWN_LAYOUT_ID = android.R.layout.simple_spinner_dropdown_item;
			private final LayoutInflater inflater;
			
			public UnitTypesAdapter(Context context, List<UnitType> items) {
				super(context, LAYOUT_ID, items);
				setDropDownViewResource(DROP_DOWN_LAYOUT_ID);
				inflater = LayoutInflater.from(context);
			}

			@Override
			public long getItemId(int position) {
				UnitType item = getItem(position);
				return item == null ? Long.MIN_VALUE : getItem(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createView(position, convertView, parent,LAYOUT_ID);
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return createView(position, convertView, parent,DROP_DOWN_LAYOUT_ID);
			}


			/**
			 * Reuses convertView when given and caches its text1 view in a ViewHelper tag, so
			 * findViewById runs only on newly inflated rows; both layouts provide
			 * android.R.id.text1.
			 */
			private View createView( int position, View convertView, ViewGroup parent,int layoutID){
				View v = convertView;
				ViewHelper helper = null;
				if (v == null) {
					v = inflater.inflate(layoutID, parent, false);
					helper = new ViewHelper((TextView) v.findViewById(android.R.id.text1));
					v.setTag(helper);
				}else{
					helper = (ViewHelper) v.getTag();
				}
				UnitType unitType = getItem(position);
				helper.text.setText(Formatter.formatUnitType(unitType));
				return v;
			}

			private static class ViewHelper {
				public final TextView text;

				public ViewHelper(TextView text) {
					this.text = text;
				}
			}
		}

		@Override
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle args) {
		}
		
		@Override
		public void onYesNoDialogResponseNo(DialogInterface dialog, int which, Bundle args) {
		}

		@Override
		public void onYesNoDialogResponseYes(DialogInterface dialog, int which, Bundle args) {
			try {
				String responseTag = args.getString("tag");
				if(TAG_DELETE_UNITYPE_DIALOG.equals(responseTag)){
					Map<String,Object> eventArgs = new HashMap<String, Object>();
					eventArgs.put("unitID", args.get("unitID"));
					controller.handleMessage(NewBodyMeasureViewEvent.DELETE_UNIT_TYPE,eventArgs);
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onYesNoDialogResponseYes",e);
			}
		}
	}
}
