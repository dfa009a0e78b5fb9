/*
 * Lets the user name a measure and give it a unit: an existing unit type, a newly typed one, or a
 * special unit type. When the intent extras ask for it, the same screen edits an existing measure.
 * The activity only installs the fragment and changes its title, and the fragment does the rest.
 * The fragment sends view events with argument maps to a NewMeasureController and listens to the
 * controller's model; each property change is posted to the fragment's handler and routed by
 * updateView to handlers that refill the spinners, text fields and tab state. Startup must finish
 * before the create button and tabs become usable, and spinner selections, the current tab and the
 * edit-unit flag are carried across recreation in the saved-state bundle.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.galberio.sappasportlog.activities.newmeasures.SpecialUnitTypesAdapter;
import com.galberio.sappasportlog.controllers.NewMeasureController;
import com.galberio.sappasportlog.events.NewMeasureViewEvent;
import com.galberio.sappasportlog.models.Formatter;
import com.galberio.sappasportlog.models.NewMeasureModel;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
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

public class NewMeasureActivity extends CustomFragmentActivity {
    private static final String TAG = NewMeasureActivity.class.getSimpleName();

    /**
     * Tag under which the fragment is registered with the support fragment manager.
     */
    private static final String NEWMEASURE_FRAGMENT = "tag_NewMeasureFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newmeasure);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is installed only on first creation; after recreation the fragment manager
        // restores it from the saved state instead.
        if (savedInstanceState == null) {
            // During initial setup, plug in the new measure fragment.
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The intent extras become the fragment arguments, from which the fragment's onCreate
            // reads isEditMode and measureID.
            Fragment fragment = NewMeasureFragment.newInstance(getIntent().getExtras());
            ft.replace(R.id.newmeasure_fragment, fragment, NEWMEASURE_FRAGMENT);
            ft.commit();
            // execute the transaction now instead of asynchronously
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Called by the fragment from onActivityCreated in edit mode; it sets the action-bar title to
     * the edit title and uses the flag only for logging.
     */
    public void setEditMode(boolean isEditMode) {
        Log.d(TAG, "setEditMode(" + isEditMode + ")");
        getSupportActionBar().setTitle(R.string.newmeasure_activityname_edit);
    }

    public static class NewMeasureFragment extends Fragment implements OneButtonDialogFragment.IOneButtonDialogListener,
            IYesNoDialogListener {
        private static final String TAG = NewMeasureFragment.class.getSimpleName();

        /**
         * Spinner tags are compared by reference in onCreateContextMenu, so the spinner must carry
         * this very object rather than an equal string.
         */
        private static final Object TAG_UNIT_SPINNER = "tag_" + NewMeasureFragment.class.getSimpleName() + "_unit_spinner_tag";

        private static final Object TAG_SPECIALUNITTYPE_SPINNER = "tag_" + "TAG_SPECIALUNITTYPE_SPINNER";

        /**
         * Bundle key for isEditCurrentUnit, written in onSaveInstanceState and read in
         * onActivityCreated.
         */
        private static final String SAVE_EDIT_CURRENT_UNIT = "edit_curr_unit";

        private static final String TAB_NAME_NEW = "new";

        private static final String TAB_NAME_EXISTING = "old";

        private static final String TAB_NAME_SPECIALUNITTYPE = "specialunittypes";

        /**
         * Used both as the dialog's fragment-transaction tag and as the "tag" argument that
         * onYesNoDialogResponseYes checks to recognise a delete confirmation.
         */
        private static final String TAG_DELETE_UNITYPE_DIALOG = "TAG_" + NewMeasureFragment.class.getSimpleName()
                + "_DELETE_UNITYPE_DIALOG";

        /**
         * Created in onCreate, disposed with the DISPOSE event and set to null in onDestroy.
         */
        private NewMeasureController controller;

        private EditText measureNameEditText;

        private EditText unitDescEditText;

        private EditText unitDescShortEditText;

        private TextView indicatorNewTitle;

        private Spinner unitSpinner;

        private Spinner specialUnitTypeSpinner;

        private Button createButton;

        private TabHost tabs;

        private View indicatorExisting;

        private View indicatorNew;

        private View indicatorSpecial;

        private TabHostUtil tabHostUtil;

        private SpinnerUtil unitSpinnerUtil;

        private SpinnerUtil specialUnitTyeSpinnerUtil;

        /**
         * Stays -1 unless the arguments carry a measureID; it is passed unchanged with both
         * STARTUP and ADD_OR_EDIT_MEASURE_UNIT.
         */
        private int measureID = -1;

        private boolean isEditMode;

        /**
         * True while the New tab is editing the selected existing unit type: editUnitType sets it,
         * and switchTab clears it whenever the Existing or Special tab is chosen.
         */
        private boolean isEditCurrentUnit;

        /**
         * One-shot flags: they let the first unit-type and special-unit lists select the edited
         * measure's units, then they are cleared so later list refreshes keep the user's choice.
         */
        private boolean isRestoreEditedUnit;

        private boolean isRestoreEditedSpecialUnit;

        /**
         * False only while the New tab is active; createMeasureHandler sends it so the controller
         * knows whether to use the spinner's unit or the typed description.
         */
        private boolean isExistingUnitType = true;

        /**
         * Set when state comes from a bundle, so that enableControls keeps the restored tab
         * instead of choosing one from the data.
         */
        private boolean isTabRestored;

        /**
         * Model callbacks are not run directly: each is posted to the handler, so updateView runs
         * on the thread that built the fragment, and any failure inside is caught by RunnableSafe.
         */
        private final PropertyObservable.OnPropertyChangeListener modelUpdateListener =
                new PropertyObservable.OnPropertyChangeListener() {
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
         * Created with the fragment on the constructing thread's looper; onDestroy drops its
         * pending callbacks so no queued update reaches views that were already cleared.
         */
        private final Handler handler = new Handler();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.controller = new NewMeasureController();
            // Three state helpers: one per spinner and one for the tab host. Each keeps a
            // selection across saveState and loadState and is disposed in onDestroy.
            this.unitSpinnerUtil = new SpinnerUtil("unittypes");
            this.specialUnitTyeSpinnerUtil = new SpinnerUtil("special measure util");
            Bundle args = getArguments();
            if (args != null) {
                isEditMode = args.getBoolean("isEditMode", false);
                measureID = args.getInt("measureID", -1);
            }
            this.tabHostUtil = new TabHostUtil("measures");
            // Registers the fragment as a contributor to the options menu.
            this.setHasOptionsMenu(true);
        }

        /**
         * Arguments are attached before the fragment is added, so onCreate can read isEditMode and
         * measureID from getArguments.
         */
        public static Fragment newInstance(Bundle args) {
            Fragment f = new NewMeasureFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.newmeasure_fragment, container, false);

            // Set up tabs
            this.tabs = (TabHost) v.findViewById(android.R.id.tabhost);
            // setup() must run before addTab because this TabHost comes from the inflated layout
            // and not from a TabActivity.
            tabs.setup();

            // Tabs are added in a fixed order, giving indices 0 existing, 1 new and 2 special;
            // createMeasureHandler relies on index 2 meaning the special tab.
            TabHost.TabSpec tabspec = tabs.newTabSpec(TAB_NAME_EXISTING);
            tabspec.setContent(R.id.newmeasure_tab_old);
            View tabview = TabHostDecorator.addTabView(inflater, R.layout.stats_tab_indicator, R.string.newmeasure_tab_existing);
            tabspec.setIndicator(tabview);
            tabs.addTab(tabspec);
            this.indicatorExisting = tabview;

            tabspec = tabs.newTabSpec(TAB_NAME_NEW);
            tabspec.setContent(R.id.newmeasure_tab_new);
            tabview = TabHostDecorator.addTabView(inflater, R.layout.stats_tab_indicator, R.string.newmeasure_tab_new);
            tabspec.setIndicator(tabview);
            tabs.addTab(tabspec);
            this.indicatorNew = tabview;
            // The New tab's title view is kept so switchTab can relabel it between "new" and
            // "edit".
            indicatorNewTitle = (TextView) tabview.findViewById(android.R.id.title);

            tabspec = tabs.newTabSpec(TAB_NAME_SPECIALUNITTYPE);
            tabspec.setContent(R.id.newmeasure_tab_special);
            tabview =
                    TabHostDecorator.addTabView(inflater, R.layout.stats_tab_indicator, R.string.newmeasure_tab_specialunittypes);
            tabspec.setIndicator(tabview);
            tabs.addTab(tabspec);
            this.indicatorSpecial = tabview;

            // Find unit spinner
            this.unitSpinner = (Spinner) v.findViewById(R.id.newmeasure_unitspinner);
            // Only the unit spinner is registered for a context menu; a long press on it offers
            // deletion of the selected unit type.
            this.unitSpinner.setTag(TAG_UNIT_SPINNER);
            registerForContextMenu(this.unitSpinner);
            // Find special unit type spinner
            this.specialUnitTypeSpinner = (Spinner) v.findViewById(R.id.newmeasure_specialunittype_spinner);
            this.specialUnitTypeSpinner.setTag(TAG_SPECIALUNITTYPE_SPINNER);

            // Find controls
            this.measureNameEditText = (EditText) v.findViewById(R.id.newmeasure_namehint);
            this.unitDescEditText = (EditText) v.findViewById(R.id.newmeasure_newunit_desc);
            this.unitDescShortEditText = (EditText) v.findViewById(R.id.newmeasure_newunit_shortdesc);
            this.createButton = (Button) v.findViewById(R.id.newmeasure_create);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCreateButtonClick();
                }
            });

            // Create edit unit button
            View editExistingUnitTypeButton = v.findViewById(R.id.newmeasure_editunit);
            // Copies the selected unit type into the New tab's fields for editing.
            editExistingUnitTypeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editUnitType();
                }
            });

            // Every user tab change goes through switchTab, which updates the mode flags and
            // clears the unit inputs.
            tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tag) {
                    switchTab(tag);
                }
            });

            // A provisional tab: onActivityCreated later applies a restored tab, or enableControls
            // chooses one once startup is done.
            switchTab(TAB_NAME_EXISTING);

            return v;
        }

        /**
         * Maps a tab tag to the two mode flags. Selecting the Existing or Special tab ends unit
         * editing, while the New tab keeps isEditCurrentUnit as it was, so editUnitType can set
         * the flag before switching.
         */
        private void switchTab(String tag) {
            if (TAB_NAME_NEW.equals(tag)) {
                this.isExistingUnitType = false;
                tabs.setCurrentTabByTag(TAB_NAME_NEW);
            } else if (TAB_NAME_EXISTING.equals(tag)) {
                isEditCurrentUnit = false;
                this.isExistingUnitType = true;
                tabs.setCurrentTabByTag(TAB_NAME_EXISTING);
            } else { // TAB_NAME_SPECIALUNITTYPE
                isEditCurrentUnit = false;
                this.isExistingUnitType = true;
                tabs.setCurrentTabByTag(TAB_NAME_SPECIALUNITTYPE);
            }

            // reset inputs
            if (unitDescEditText != null) unitDescEditText.setText(null);
            if (unitDescShortEditText != null) unitDescShortEditText.setText(null);

            // Example: editUnitType sets the flag and then selects the New tab, so the tab reads
            // as edit; a later switch to Existing resets the flag and the label goes back to new.
            indicatorNewTitle.setText(isEditCurrentUnit ? R.string.newmeasure_tab_edit : R.string.newmeasure_tab_new);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The button label and activity title change only in edit mode; the NewMeasureActivity
            // cast assumes this host activity.
            if (this.isEditMode) {
                NewMeasureActivity activity = (NewMeasureActivity) getActivity();
                activity.setEditMode(true);
                this.createButton.setText(R.string.newmeasure_btn_edit);
            }
            // restore edited unit type only first time (not on rotate)
            this.isRestoreEditedUnit = isEditMode && savedInstanceState == null;
            this.isRestoreEditedSpecialUnit = isEditMode && savedInstanceState == null;
            this.unitSpinnerUtil.loadState(savedInstanceState);
            this.specialUnitTyeSpinnerUtil.loadState(savedInstanceState);
            this.tabHostUtil.loadState(savedInstanceState);
            if (savedInstanceState != null) {
                // A restored bundle brings back the edit-unit flag and marks the tab as restored,
                // so enableControls will not override it.
                this.isEditCurrentUnit = savedInstanceState.getBoolean(SAVE_EDIT_CURRENT_UNIT, false);
                this.isTabRestored = true;
            }
            // The tab saved in the bundle is applied before enableControls. On a first start, once
            // startup is done, enableControls sets the tab that matches the data.
            this.tabHostUtil.apply(tabs);
            enableControls();
            // The listener is added before STARTUP is sent so that changes raised during startup
            // reach the view.
            controller.getModel().addListener(modelUpdateListener);
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("isEditMode", this.isEditMode);
            args.put("measureID", measureID);
            // initialize fragment
            controller.handleMessage(NewMeasureViewEvent.STARTUP, args);
        }

        /**
         * Gates the UI on the model's startup flag. Until startup is done, the button, the tab
         * host and all three tab indicators are disabled. Afterwards the Existing indicator is
         * enabled only if unit types exist. The tab is then chosen in this order: a restored tab;
         * the Special tab when an edited measure has a special unit type; Existing when unit types
         * exist; otherwise New.
         */
        private void enableControls() {
            boolean isStartupDone = controller.getModel().isStartupDone();
            createButton.setEnabled(isStartupDone);
            if (isStartupDone) {
                indicatorSpecial.setEnabled(true);
                indicatorNew.setEnabled(true);
                tabs.setEnabled(true);
                List<UnitType> unitTypes = controller.getModel().getUnitTypes();
                // An empty or null unit-type list leaves the Existing indicator disabled.
                if (unitTypes != null && unitTypes.size() > 0) {
                    indicatorExisting.setEnabled(true);
                }
                if (isTabRestored) {
                    // Keep the tab restored from the saved state.
                    return;
                }
                if (isEditMode) {
                    MeasureUnit measure = controller.getModel().getEditableMeasure();
                    if (measure != null && measure.getSpecialUnitType() != null) {
                        // Set special tab
                        tabs.setCurrentTabByTag(TAB_NAME_SPECIALUNITTYPE);
                        return;
                    }
                }
                if (unitTypes != null && unitTypes.size() > 0) {
                    // Set existing tab
                    tabs.setCurrentTabByTag(TAB_NAME_EXISTING);
                } else {
                    // Set new tab
                    tabs.setCurrentTabByTag(TAB_NAME_NEW);
                }
            } else {
                // Indicators are disabled here, which is how the tabs are locked until startup
                // finishes.
                tabs.setEnabled(false);
                indicatorNew.setEnabled(false);
                indicatorExisting.setEnabled(false);
                indicatorSpecial.setEnabled(false);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            try {
                outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
                super.onSaveInstanceState(outState);
                // These values are read back by the same helpers' loadState calls and by the
                // SAVE_EDIT_CURRENT_UNIT lookup in onActivityCreated.
                unitSpinnerUtil.saveState(this.unitSpinner, outState);
                specialUnitTyeSpinnerUtil.saveState(this.specialUnitTypeSpinner, outState);
                tabHostUtil.saveState(this.tabs, outState);
                outState.putBoolean(SAVE_EDIT_CURRENT_UNIT, this.isEditCurrentUnit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "onDestroy()");
            // The listener is removed and pending posts are dropped first, so no model event or
            // queued updateView touches the views being released below.
            controller.getModel().removeListener(modelUpdateListener);
            handler.removeCallbacksAndMessages(null);
            if (this.unitSpinner != null) {
                ((ViewGroup) this.unitSpinner.getParent()).removeView(this.unitSpinner);
                this.unitSpinner = null;
            }
            if (this.specialUnitTypeSpinner != null) {
                ((ViewGroup) this.specialUnitTypeSpinner.getParent()).removeView(this.specialUnitTypeSpinner);
                this.specialUnitTypeSpinner = null;
            }
            if (this.unitSpinnerUtil != null) {
                unitSpinnerUtil.dispose();
                unitSpinnerUtil = null;
            }
            if (this.specialUnitTyeSpinnerUtil != null) {
                specialUnitTyeSpinnerUtil.dispose();
                specialUnitTyeSpinnerUtil = null;
            }
            if (this.tabHostUtil != null) {
                tabHostUtil.dispose();
                tabHostUtil = null;
            }
            // The controller is notified with DISPOSE before its reference is dropped, and the
            // null check keeps this step from running twice.
            if (controller != null) {
                // free fragment
                controller.handleMessage(NewMeasureViewEvent.DISPOSE);
                controller = null;
            }
            this.createButton = null;
            this.indicatorExisting = null;
            this.indicatorNew = null;
            this.indicatorSpecial = null;
            this.tabs = null;
            this.unitDescEditText = null;
            this.unitDescShortEditText = null;
            this.measureNameEditText = null;
            super.onDestroy();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            try {
                // This is an identity check against the shared tag object, so only the unit
                // spinner gets the unit-type menu, whose header is the selected unit's
                // description; any exception is logged and reported without propagating.
                if (v.getTag() == TAG_UNIT_SPINNER) {
                    MenuInflater inflater = getActivity().getMenuInflater();
                    inflater.inflate(R.menu.newmeasure_unitype_contextmenu, menu);
                    menu.setHeaderTitle(((UnitType) this.unitSpinner.getSelectedItem()).getDesc());
                } else {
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
                int menuItemIndex = item.getItemId();
                switch (menuItemIndex) {
                    // Delete only opens a confirmation dialog; the unit type is removed in
                    // onYesNoDialogResponseYes.
                    case R.id.newmeasure_contextmenu_measure_delete:
                        deleteUnitType();
                        return true;
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error selecting context menu");
            }
            return super.onContextItemSelected(item);
        }

        /**
         * Dispatches one model event to its handler; event codes not listed here are ignored.
         */
        private void updateView(final int event, final Object data) {
            switch (event) {
                case NewMeasureModel.UNIT_TYPES_CHANGE: // unit types changed
                    onUnitTypesChange();
                    break;
                case NewMeasureModel.EDITABLE_MEASURE_CHANGE: // editable measure changed
                    onEditableMeasureChange();
                    break;
                case NewMeasureModel.NEWLY_EDITED_UNIT_CHANGE: // newly edited unit changed
                    onNewlyEditedUnitChange();
                    break;
                case NewMeasureModel.STARTUP_DONE_CHANGE: // startup done
                    onStartupDoneChange();
                    break;
                case NewMeasureModel.SPECIAL_UNITS_CHANGE: // special units changed
                    onSpecialUnitsChange(data);
                    break;
            }
        }

        /**
         * Rebuilds the special-unit adapter from the model. A null list removes the adapter and
         * returns without touching the tab state.
         */
        private void onSpecialUnitsChange(Object data) {
            Log.d(TAG, "onSpecialUnitsChange()");
            List<SpecialUnitType> specialUnitTypes = controller.getModel().getSpecialUnitTypes();
            if (specialUnitTypes == null) {
                specialUnitTypeSpinner.setAdapter(null);
            } else {
                SpecialUnitTypesAdapter adapter = new SpecialUnitTypesAdapter(getActivity(), specialUnitTypes);
                specialUnitTypeSpinner.setAdapter(adapter);
                // First load in edit mode only: the edited measure's special unit id is loaded
                // into the helper so apply selects it.
                if (isRestoreEditedSpecialUnit) {
                    MeasureUnit editableMeasure = controller.getModel().getEditableMeasure();
                    if (editableMeasure != null) {
                        SpecialUnitType specialUnitType = editableMeasure.getSpecialUnitType();
                        if (specialUnitType != null) {
                            specialUnitTyeSpinnerUtil.loadState(specialUnitType.getId());
                        }
                    }
                    isRestoreEditedSpecialUnit = false;
                }
                // Restores the selection held by the helper, whether it came from the bundle or
                // from the edited measure, then re-evaluates controls and tab now that the data
                // exist.
                specialUnitTyeSpinnerUtil.apply(specialUnitTypeSpinner);
                enableControls();
            }
        }

        private void onStartupDoneChange() {
            enableControls();
        }

        /**
         * After a unit type is saved, that unit is selected in the spinner and the Existing tab is
         * shown.
         */
        private void onNewlyEditedUnitChange() {
            UnitType unitType = controller.getModel().getNewlyEditedUnitType();
            if (unitType != null) {
                this.unitSpinnerUtil.loadState(unitType.getId());
                this.unitSpinnerUtil.apply(this.unitSpinner);
                // Switching to Existing also runs switchTab, which clears isEditCurrentUnit and
                // empties the unit fields, ending the edit.
                tabs.setCurrentTabByTag(TAB_NAME_EXISTING);
            }
        }

        /**
         * Fills the measure name from the edited measure, or clears it when there is none.
         */
        private void onEditableMeasureChange() {
            MeasureUnit editableMeasure = controller.getModel().getEditableMeasure();
            if (editableMeasure != null) {
                this.measureNameEditText.setText(editableMeasure.getUnit());
            } else {
                this.measureNameEditText.setText(null);
            }
        }

        /**
         * Rebuilds the unit spinner with a fresh adapter each time. On the first load in edit
         * mode, the measure's unit is selected through the spinner helper; enableControls may then
         * move to the Existing tab now that unit types exist.
         */
        private void onUnitTypesChange() {
            List<UnitType> unitTypes = controller.getModel().getUnitTypes();
            if (unitTypes == null) {
                this.unitSpinner.setAdapter(null);
            } else {
                UnitTypesAdapter adapter = new UnitTypesAdapter(getActivity(), unitTypes);
                this.unitSpinner.setAdapter(adapter);
                if (isRestoreEditedUnit) {
                    MeasureUnit editableMeasure = controller.getModel().getEditableMeasure();
                    if (editableMeasure != null) {
                        UnitType unitType = editableMeasure.getUnitType();
                        if (unitType != null) {
                            this.unitSpinnerUtil.loadState(editableMeasure.getUnitType().getId());
                        }
                    }
                    isRestoreEditedUnit = false;
                }
                this.unitSpinnerUtil.apply(this.unitSpinner);
                enableControls();
            }
        }

        /**
         * Gathers the whole form into the argument map for ADD_OR_EDIT_MEASURE_UNIT and acts on
         * the integer result.
         */
        private void createMeasureHandler() {
            Log.d(TAG, "createMeasureHandler()");
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("isEditMode", this.isEditMode);
            // When editing a unit on the New tab, isExistingUnitType is false, but the unit
            // already exists, so the flag is forced true and the spinner's unit is used.
            args.put("isExistingUnitType", this.isExistingUnitType || isEditCurrentUnit);
            // Index 2 is the third tab added in onCreateView, the Special tab.
            args.put("isSpecialUnitType", this.tabs.getCurrentTab() == 2);
            args.put("measureID", measureID);
            args.put("measure", measureNameEditText.getText().toString());
            args.put("desc", unitDescEditText.getText().toString());
            args.put("shortDesc", unitDescShortEditText.getText().toString());
            // Ids are narrowed to int. With nothing selected the spinner reports Long.MIN_VALUE,
            // which narrows to 0 because its low 32 bits are zero.
            args.put("unitID", (int) unitSpinner.getSelectedItemId());
            args.put("specialUnitID", (int) specialUnitTypeSpinner.getSelectedItemId());
            // create measure
            int eventRes = controller.handleMessage(NewMeasureViewEvent.ADD_OR_EDIT_MEASURE_UNIT, args);
            // Result 0 means success: the button is disabled so the save cannot be repeated, and
            // the activity finishes with RESULT_OK. Results 1 and 2 show their two warning
            // strings, and any other value shows the generic retry message.
            if (eventRes == 0) {
                createButton.setEnabled(false);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else if (eventRes == 1) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.newmeasure_empty_warn1, Toast.LENGTH_LONG).show();
            } else if (eventRes == 2) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.newmeasure_empty_warn2, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * With no selected unit type nothing happens; otherwise the New tab is entered in edit
         * state and filled with the unit's texts.
         */
        private void editUnitType() {
            UnitType unitType = (UnitType) this.unitSpinner.getSelectedItem();
            if (unitType != null) {
                isEditCurrentUnit = true;
                // The tab switch comes before filling the fields, because switchTab clears them.
                tabs.setCurrentTabByTag(TAB_NAME_NEW);
                unitDescEditText.setText(unitType.getDesc());
                unitDescShortEditText.setText(unitType.getShortDesc());
            }
        }

        /**
         * Save path while editing a unit: the unit type is updated first, and only when
         * EDIT_UNIT_TYPE returns 0 is the measure saved through createMeasureHandler.
         */
        private void saveEditableUnitType() {
            long selectedItemId = this.unitSpinner.getSelectedItemId();
            // Long.MIN_VALUE is the spinner's id when nothing is selected and also what
            // UnitTypesAdapter returns for a null item.
            if (selectedItemId != Long.MIN_VALUE) {
                String unitDesc = unitDescEditText.getText().toString();
                // An empty description stops the save with a warning and sends no event.
                if (unitDesc == null || "".equals(unitDesc)) {
                    Toast.makeText(getActivity(), R.string.newmeasure_error_unit_empty, Toast.LENGTH_LONG).show();
                } else {
                    Map<String, Object> args = new HashMap<String, Object>();
                    args.put("unitID", (int) selectedItemId);
                    args.put("desc", unitDescEditText.getText().toString());
                    args.put("shortDesc", unitDescShortEditText.getText().toString());
                    // edit unit type
                    int eventResult = controller.handleMessage(NewMeasureViewEvent.EDIT_UNIT_TYPE, args);
                    if (eventResult != 0) {
                        Toast.makeText(getActivity(), R.string.newmeasure_error_unittype, Toast.LENGTH_LONG).show();
                    } else {
                        createMeasureHandler();
                    }
                }
            }
        }

        /**
         * Builds a confirmation dialog for the selected unit type. The "tag" argument and the
         * extra "unitID" are what onYesNoDialogResponseYes reads from the extras it receives.
         */
        private void deleteUnitType() {
            long selectedItemId = this.unitSpinner.getSelectedItemId();
            if (selectedItemId != Long.MIN_VALUE) {
                Bundle args = new Bundle();
                // The description is looked up through the model by the spinner's id, which is the
                // unit type's own id as returned by UnitTypesAdapter.getItemId.
                String unitTypeName = controller.getModel().getUnitTypeByID((int) selectedItemId).getDesc();
                args.putString("title", getString(R.string.generic_delete_item_title, unitTypeName));
                args.putString("body", getString(R.string.generic_delete_item_body));
                // The fragment's id is passed in the dialog arguments together with the tag.
                args.putInt("fragmentID", this.getId());
                args.putString("tag", TAG_DELETE_UNITYPE_DIALOG);
                // store extra bundle data
                args.putInt("unitID", (int) selectedItemId);

                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(args);
                getFragmentManager().beginTransaction().add(dialog, TAG_DELETE_UNITYPE_DIALOG).commit();
            }
        }

        /**
         * While a unit is being edited, the button saves the unit and then the measure; otherwise
         * it saves the measure directly.
         */
        private void onCreateButtonClick() {
            if (isEditCurrentUnit) {
                saveEditableUnitType();
            } else {
                createMeasureHandler();
            }
        }

        /**
         * Wraps posted model updates so an exception is logged and reported instead of escaping
         * from the handler's run.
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

        /**
         * Spinner adapter whose item ids are unit-type ids, not positions, so getSelectedItemId
         * yields the id the controller and deleteUnitType expect.
         */
        private static class UnitTypesAdapter extends ArrayAdapter<UnitType> {
            private static final int LAYOUT_ID = android.R.layout.simple_spinner_item;

            private static final int DROP_DOWN_LAYOUT_ID = android.R.layout.simple_spinner_dropdown_item;

            private final LayoutInflater inflater;

            public UnitTypesAdapter(Context context, List<UnitType> items) {
                super(context, LAYOUT_ID, items);
                this.setDropDownViewResource(DROP_DOWN_LAYOUT_ID);
                inflater = LayoutInflater.from(context);
            }

            @Override
            public long getItemId(int position) {
                UnitType item = getItem(position);
                // A null item maps to Long.MIN_VALUE, the same value the callers treat as "no
                // selection".
                return item == null ? Long.MIN_VALUE : getItem(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createView(position, convertView, parent, LAYOUT_ID);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return createView(position, convertView, parent, DROP_DOWN_LAYOUT_ID);
            }

            /**
             * Shared view builder for the closed and drop-down rows. A new row is inflated from
             * the given layout, and its text view is cached in a ViewHelper stored as the view
             * tag. A recycled row reuses that helper, and the text always comes from
             * Formatter.formatUnitType.
             */
            private View createView(int position, View convertView, ViewGroup parent, int layoutID) {
                View v = convertView;
                ViewHelper helper;

                if (v == null) {
                    v = inflater.inflate(layoutID, parent, false);
                    // Both platform spinner layouts provide a text view with the id
                    // android.R.id.text1.
                    helper = new ViewHelper((TextView) v.findViewById(android.R.id.text1));
                    v.setTag(helper);
                } else {
                    helper = (ViewHelper) v.getTag();
                }
                UnitType unitType = this.getItem(position);

                helper.text.setText(Formatter.formatUnitType(unitType));

                return v;
            }

            private static class ViewHelper {
                public final TextView text;

                public ViewHelper(TextView text) {
                    super();
                    this.text = text;
                }
            }
        }

        /**
         * No action is taken when the one-button dialog is pressed.
         */
        @Override
        public void onOneButtonDialogPress(DialogInterface dialog, Bundle extras) {

        }

        /**
         * Only a response tagged as the delete dialog is acted on; the unit id stored in the
         * dialog's bundle is sent with DELETE_UNIT_TYPE, and the refreshed list is expected back
         * through the model's unit-type event.
         */
        @Override
        public void onYesNoDialogResponseYes(DialogInterface dialog, int which, Bundle extras) {
            try {
                String rtag = extras.getString("tag");
                if (TAG_DELETE_UNITYPE_DIALOG.equals(rtag)) {
                    Map<String, Object> args = new HashMap<String, Object>();
                    args.put("unitID", extras.get("unitID"));
                    // delete unit type
                    controller.handleMessage(NewMeasureViewEvent.DELETE_UNIT_TYPE, args);
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onYesNoDialogResponseYes", e);
            }
        }

        /**
         * Declining the confirmation leaves the unit type in place, so nothing is sent.
         */
        @Override
        public void onYesNoDialogResponseNo(DialogInterface dialog, int which, Bundle extras) {

        }
    }
}
