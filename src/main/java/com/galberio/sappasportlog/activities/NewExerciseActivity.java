/*
 * Implements the screen for creating a new exercise or editing an existing one: its name,
 * description, rest time, group and the checked set of measure units. The activity only hosts
 * NewExerciseFragment, passing its intent extras through as fragment arguments, and on back it can
 * restart a named caller activity instead of the default back behaviour. The fragment sends user
 * actions to NewExerciseController as NewExerciseViewEvent messages with small argument maps. It
 * redraws itself when NewExerciseModel fires property-change events, which are posted through a
 * Handler into updateView. Child activities for measures and groups return results that are stored
 * in onActivityResult and acted on in the next onResume.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.NewExerciseController;
import com.galberio.sappasportlog.events.NewExerciseViewEvent;
import com.galberio.sappasportlog.models.Formatter;
import com.galberio.sappasportlog.models.NewExerciseModel;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.IYesNoDialogListener;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.ProgressListFragment;
import com.galberio.sappasportlog.views.components.ValueDialog;
import com.galberio.sappasportlog.views.components.YesNoDialogFragment;
import com.galberio.sappasportlog.views.utils.ListViewUtil;
import com.galberio.sappasportlog.views.utils.SpinnerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewExerciseActivity extends CustomFragmentActivity
{
    /**
     * Log tag shared by the activity's own log lines; the fragment declares its own TAG.
     */
    private static final String TAG = NewExerciseActivity.class.getSimpleName();
    /**
     * Intent extra and fragment argument key for the id of the exercise to edit; read in
     * onActivityCreated with -1 as the default when absent.
     */
    public static final String EXTRA_EXERCISE_ID = "exercise_id";
    /**
     * Boolean extra that switches the fragment into edit mode; the id-taking newInstance overloads
     * always set it to true.
     */
    public static final String EXTRA_EDIT_MODE = "edit_mode";
    /**
     * Result extra key that carries the saved exercise's id back to the caller, set by the
     * fragment's setResult.
     */
    public static final String OUTPUT_EXERCISE_ID = "NewExerciseFragment.exerciseID";

    /**
     * Fully qualified class name of the activity to start on back press, resolved against this
     * application's package.
     */
    private static final String EXTRA_CALLER = "caller";
    /**
     * Bundle of extras to hand back to the caller activity when onBackPressed restarts it.
     */
    private static final String EXTRA_CALLER_ARGS = "extra_caller_args";
    /**
     * Fragment tag under which the single NewExerciseFragment is added to
     * R.id.newexercise_fragment.
     */
    private static final String NEWEXERCISE_FRAGMENT = "tag_NewExerciseFragment";

    /**
     * Caller class name read from the intent in onCreate; null means onBackPressed falls back to
     * the default behaviour.
     */
    private String callerActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.newexercise);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        callerActivity = getIntent().getStringExtra(EXTRA_CALLER);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing fragment, so adding it again would put a second copy in the
        // container.
        if (savedInstanceState == null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // All intent extras (exercise id, edit mode, caller data) become the fragment's
            // arguments unchanged, so the fragment reads the same keys as the activity.
            Fragment fragment = NewExerciseFragment
                    .newInstance(getIntent().getExtras());
            ft.replace(R.id.newexercise_fragment, fragment,
                    NEWEXERCISE_FRAGMENT);
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // When a caller was named, back navigation starts that activity explicitly with its saved
        // args and then finishes this one, rather than popping the back stack.
        if (callerActivity != null)
        {
            Intent intent = new Intent();
            // setClassName needs the package plus the full class name; the caller string must
            // therefore be a fully qualified activity class in this application.
            intent.setClassName(getApplicationContext().getPackageName(), callerActivity);

            Bundle intentExtras = getIntent().getExtras();
            if (intentExtras != null)
            {
                // The caller args are optional; a missing outer bundle or a missing inner bundle
                // both lead to an intent with no extras.
                Bundle args = intentExtras.getBundle(EXTRA_CALLER_ARGS);
                if (args != null)
                {
                    intent.putExtras(args);
                }
            }
            startActivity(intent);
            finish();
        } else
        {
            super.onBackPressed();
        }
    }


    /**
     * Intent for create mode: no extras, so the fragment sees no arguments, isEditMode is false
     * and the exercise id sent at startup is -1.
     */
    public static Intent newInstance(Context context)
    {
        return new Intent(context, NewExerciseActivity.class);
    }

    /**
     * Called by the fragment from onActivityCreated; only a true value changes anything, switching
     * the action bar title to the edit string, while false leaves the current title.
     */
    public void setEditMode(boolean editMode)
    {
        Log.d(TAG, "setEditMode(" + editMode + ")");
        if (editMode)
        {
            getSupportActionBar().setTitle(R.string.newexercise_activityname_edit);
        }
    }

    /**
     * Intent for editing the exercise with the given id; edit mode is always set, and no caller is
     * stored, so back uses the default behaviour.
     */
    public static Intent newInstance(Context context, int exerciseId)
    {
        Intent intent = new Intent(context, NewExerciseActivity.class);

        Bundle extras = new Bundle();
        extras.putInt(EXTRA_EXERCISE_ID, exerciseId);
        extras.putBoolean(NewExerciseActivity.EXTRA_EDIT_MODE, true);

        intent.putExtras(extras);

        return intent;
    }

    /**
     * Like the two-argument edit intent, but also records the caller class name and its args so
     * that back restarts that caller with those extras.
     */
    public static Intent newInstance(Context context, int exerciseId, String caller, Bundle callerArgs)
    {
        Intent intent = new Intent(context, NewExerciseActivity.class);

        Bundle extras = new Bundle();
        extras.putInt(EXTRA_EXERCISE_ID, exerciseId);
        extras.putBoolean(NewExerciseActivity.EXTRA_EDIT_MODE, true);
        extras.putString(EXTRA_CALLER, caller);
        extras.putBundle(EXTRA_CALLER_ARGS, callerArgs);

        intent.putExtras(extras);

        return intent;
    }

    /**
     * List adapter for the measure-unit rows; each row shows the unit name, a type line and an
     * edit button whose clicks are routed to the handler given at construction.
     */
    private static class MeasureUnitsAdapter extends ArrayAdapter<MeasureUnit>
    {
        private final LayoutInflater inflater;
        private final MeasureUnitsItemHandler handler;
        /**
         * Row layout used both for the superclass constructor and for inflating new rows in
         * getView.
         */
        private static final int NEWEXERCISE_LISTITEM = R.layout.newexercise_list_item;

        /**
         * Callback through which a row's edit button reports the row position and the measure
         * unit's id.
         */
        public interface MeasureUnitsItemHandler
        {
            void onEditClick(int position, long id);
        }

        public MeasureUnitsAdapter(Context context, MeasureUnit[] items, MeasureUnitsItemHandler handler)
        {
            super(context, NEWEXERCISE_LISTITEM, items);
            this.handler = handler;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public MeasureUnit getItem(int position)
        {
            return super.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the measure unit's own id so checked rows follow the entity, with
            // Long.MIN_VALUE for a position at or past the end, for example position 5 in a 5-item
            // adapter.
            return getCount() > position ? getItem(position).getId() : Long.MIN_VALUE;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids come from the entities, so they stay tied to the same unit when the adapter is
            // rebuilt with a new array in onMeasureUnitsChange.
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHelper helper;
            // New rows are inflated once and cache their three views in a ViewHelper tag; recycled
            // rows reuse that tag without further lookups.
            if (convertView == null)
            {
                convertView = inflater.inflate(NEWEXERCISE_LISTITEM, null);
                // text1 becomes checkedView (the unit name) and text2 becomes textView (the type
                // line), matching the ViewHelper constructor's argument order.
                helper = new ViewHelper((TextView) convertView.findViewById(android.R.id.text1),
                        (TextView) convertView.findViewById(android.R.id.text2),
                        convertView.findViewById(R.id.newexercise_edit)
                );

                convertView.setTag(helper);
            } else
            {
                helper = (ViewHelper) convertView.getTag();
            }

            // A recycled row still holds the listener bound to its previous position and id, so it
            // is cleared first; a null item then leaves the button with no listener at all.
            helper.editButton.setOnClickListener(null);

            MeasureUnit measureUnit = getItem(position);
            if (measureUnit != null)
            {
                // The id is captured at bind time so the click reports the unit that was shown,
                // together with the position.
                final long itemId = measureUnit.getId();
                helper.editButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        handler.onEditClick(position, itemId);
                    }
                });

                helper.checkedView.setText(measureUnit.getUnit());
                // The type line prefers the formatted UnitType, then the SpecialUnitType's name,
                // and otherwise is set to the empty string so a recycled row does not keep stale
                // text.
                UnitType unitType = measureUnit.getUnitType();
                if (unitType != null)
                {
                    helper.textView.setText(Formatter.formatUnitType(unitType));
                } else
                {
                    SpecialUnitType specialUnitType = measureUnit.getSpecialUnitType();
                    if (specialUnitType != null)
                    {
                        helper.textView.setText(specialUnitType.getName());
                    } else
                    {
                        helper.textView.setText("");
                    }
                }
            }

            return convertView;
        }

        /**
         * Per-row cache of the views found at inflation time, stored as the row's tag.
         */
        private static class ViewHelper
        {
            public final TextView checkedView;
            public final View editButton;
            public final TextView textView;

            public ViewHelper(TextView checkedView, TextView textView, View editButton)
            {
                this.checkedView = checkedView;
                this.textView = textView;
                this.editButton = editButton;
            }

        }
    }

    /**
     * Spinner adapter for exercise groups, using the platform's simple spinner layouts for the
     * closed view and the drop-down list.
     */
    private static class ExerciseGropuAdapter extends ArrayAdapter<ExerciseGroup>
    {

        private static final int LAYOUT_ID = android.R.layout.simple_spinner_item;
        private static final int DROP_DOWN_LAYOUT_ID = android.R.layout.simple_spinner_dropdown_item;
        private final LayoutInflater inflater;

        public ExerciseGropuAdapter(Context context, ExerciseGroup[] items)
        {
            super(context, LAYOUT_ID, items);
            setDropDownViewResource(DROP_DOWN_LAYOUT_ID);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position)
        {
            ExerciseGroup item = getItem(position);
            // A null item yields Long.MIN_VALUE; the spinner listener casts ids to int, and (int)
            // Long.MIN_VALUE is 0, the same id the uncategorized group uses.
            return item == null ? Long.MIN_VALUE : getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return createView(position, convertView, parent, LAYOUT_ID);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return createView(position, convertView, parent, DROP_DOWN_LAYOUT_ID);
        }

        /**
         * Shared by getView and getDropDownView; the layout id differs, and each inflated view
         * caches its text1 TextView in a ViewHelper tag.
         */
        private View createView(int position, View convertView, ViewGroup parent, int layoutId)
        {
            View v = convertView;
            ViewHelper helper;
            if (v == null)
            {
                v = inflater.inflate(layoutId, parent, false);
                helper = new ViewHelper((TextView) v.findViewById(android.R.id.text1));
                v.setTag(helper);
            } else
            {
                helper = (ViewHelper) v.getTag();
            }

            ExerciseGroup grp = getItem(position);
            if (grp != null)
            {
                // The group with id 0 is shown with the localized uncategorized label instead of
                // its stored name.
                if (grp.getId() == 0)
                {
                    helper.text.setText(R.string.groups_uncategorized);
                } else
                {
                    helper.text.setText(grp.getName());
                }
            }

            return v;
        }

        /**
         * Caches the spinner row's single TextView so recycled views skip findViewById.
         */
        private static class ViewHelper
        {
            public final TextView text;

            public ViewHelper(TextView text)
            {
                this.text = text;
            }

        }
    }

    /**
     * Fragment holding the form and the checkable measure list; it also acts as the listener for
     * its yes/no, one-button and value-entry dialogs.
     */
    public static class NewExerciseFragment extends ProgressListFragment
            implements IYesNoDialogListener,
            OneButtonDialogFragment.IOneButtonDialogListener, ValueDialog.IValueDialogListener
    {
        private static final String TAG = NewExerciseFragment.class.getSimpleName();
        /**
         * Stored as the list view's tag and compared by identity in onCreateContextMenu to tell
         * the measure list apart from the group spinner.
         */
        private static final Object TAG_MEASURE_LIST = "measure_list";

        /**
         * Request codes for the child activities; onResume groups them in pairs, measure results
         * refreshing the list and group results reloading the groups.
         */
        private static final int REQUEST_NEWMEASURE = 2;
        private static final int REQUEST_EDITMEASURE = 1;
        private static final int REQUEST_NEWEXERCISEGROUP = 3;
        private static final int REQUEST_EDITEXERCISEGROUP = 4;

        /**
         * Created in onCreate and released in onDestroy after a DISPOSE message; the model it
         * exposes is the source of every redraw.
         */
        private NewExerciseController controller;
        private ListViewUtil listUtil;
        private TextView restTimeEditText;
        private TextView descriptionTextView;
        private Spinner groupSpinner;
        private TextView exerciseNameText;
        /**
         * True only until the first editable-exercise change after a fresh edit-mode start, when
         * the exercise's measure ids are applied as the list's checked state.
         */
        private boolean isCheckMeasures;
        private boolean isEditMode;

        /**
         * Result from a child activity, held until onResume processes it and then cleared.
         */
        private ActivityResultData activityResultData;
        /**
         * Bundle passed to onCreate, kept so onSaveInstanceState can copy its values forward when
         * the model has not finished loading yet.
         */
        private Bundle savedState;
        private View createGroupBtn;
        private View buttonContainer;
        private Button createNewExerciseBtn;
        private View emptyMessageButton;
        private TransactionUtil transUtil;
        private SpinnerUtil spinnerUtil;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate()");
            savedState = savedInstanceState;
            spinnerUtil = new SpinnerUtil("groupspinner");
            controller = new NewExerciseController();

            Bundle arguments = getArguments();
            // Edit mode comes only from the arguments; without arguments the fragment always runs
            // in create mode.
            isEditMode = arguments != null && arguments.getBoolean(EXTRA_EDIT_MODE, false);

            listUtil = new ListViewUtil("list5");
            transUtil = new TransactionUtil(this);
            setHasOptionsMenu(true);
        }

        public static Fragment newInstance(Bundle b)
        {
            Fragment fragment = new NewExerciseFragment();
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.newexercise_fragment, container, false);
            // The header holding the name, rest time and new-measure button becomes list position
            // 0, which is why list positions are offset by one against the model's measure list.
            View listHeader = inflater.inflate(R.layout.newexercise_include_list_header, null);

            ListView list = (ListView) v.findViewById(android.R.id.list);
            list.addHeaderView(listHeader, null, true);
            ViewUtils.addDefaultListFooter(inflater, list);


            buttonContainer = v.findViewById(R.id.newexercise_footer_container);
            // In edit mode the footer with the create/save button is hidden, since each change
            // there is saved through saveOnEdit instead.
            if (isEditMode)
            {
                buttonContainer.setVisibility(View.GONE);
            }

            // These views live in the list header, so they are looked up through the list after
            // the header was added.
            Button newMeasureUnitBtn = (Button) list.findViewById(R.id.newexercise_new_measure_unit);
            newMeasureUnitBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A null measure unit opens NewMeasureActivity in create mode.
                    openNewOrEditMeasureActivity(null);
                }

            });

            createGroupBtn = v.findViewById(R.id.newexercise_create_newgroup);
            createGroupBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    onCreateExerciseGroupClick();
                }
            });

            descriptionTextView = (TextView) v.findViewById(R.id.newexercise_description_title);
            descriptionTextView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    onDescriptionClick();
                }
            });

            groupSpinner = (Spinner) v.findViewById(R.id.newexercise_groupspinner);
            // Tag for the spinner, which is registered for context menus below;
            // onCreateContextMenu builds menu items only for the measure list's tag.
            groupSpinner.setTag(TAG_GROUP_SPINNER);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // The spinner id is the group id from ExerciseGropuAdapter.getItemId, narrowed
                    // to int.
                    onExerciseGroupSelected((int) id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            registerForContextMenu(groupSpinner);

            // The list's empty view doubles as a button that opens the new-measure screen.
            emptyMessageButton = v.findViewById(R.id.list_empty);
            emptyMessageButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    openNewOrEditMeasureActivity(null);
                }
            });

            createNewExerciseBtn = (Button) v.findViewById(R.id.newexercise_create_exercise);
            createNewExerciseBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The footer button saves in both modes; save picks the create or edit event
                    // from isEditMode.
                    save();
                }
            });

            exerciseNameText = (TextView) list.findViewById(R.id.newexercise_name);
            exerciseNameText.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    onExerciseNameClick();
                }
            });

            restTimeEditText = (TextView) list.findViewById(R.id.newexercise_resttime_edittext);
            restTimeEditText.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    onRestTimeClick();
                }
            });

            return v;
        }

        /**
         * Opens a multi-line text dialog pre-filled with the current description; the result
         * returns through onValueDialogHandler under TAG_EXERCISEDESC_DIALOG.
         */
        private void onDescriptionClick()
        {
            Log.d(TAG, "onDescriptionClick");
            Fragment fragment = ValueDialog
                    .newInstance(
                            getString(R.string.newexercise_description_title),
                            null,
                            descriptionTextView.getText().toString(),
                            getId(), null, TAG_EXERCISEDESC_DIALOG,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            transUtil.add(fragment, TAG_EXERCISEDESC_DIALOG);
        }


        /**
         * The group to edit is taken from the spinner's current selection; for the uncategorized
         * group (id 0) a toast is shown and no activity starts.
         */
        private void onEditExerciseGroupClick(ExerciseGroup exerciseGroup)
        {

            Log.d(TAG, "onEditExerciseGroupClick()");
            try
            {
                int id = (int) groupSpinner.getSelectedItemId();
                if (id != Long.MIN_VALUE && id != 0)
                {
                    Intent intent = NewExerciseGroupActivity.newInstance(getActivity(), id);
                    // The result arrives in onActivityResult and is handled in onResume under
                    // REQUEST_EDITEXERCISEGROUP.
                    startActivityForResult(intent, REQUEST_EDITEXERCISEGROUP);
                } else
                {
                    Log.d(TAG, "onEditExerciseGroupClick(), nothing selected");
                    Toast.makeText(getActivity(), "You cannot edit this category", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e)
            {
                Log.e(TAG, "Error onEditExerciseGroupClick", e);
                ErrorUtil.handleSilentException(e);
            }
        }

        /**
         * Starts NewExerciseGroupActivity with no id; its result is handled in onResume like an
         * edited group.
         */
        private void onCreateExerciseGroupClick()
        {
            Log.d(TAG, "onEditExerciseGroupClick()");
            Intent intent = NewExerciseGroupActivity.newInstance(getActivity());
            startActivityForResult(intent, REQUEST_NEWEXERCISEGROUP);
        }

        /**
         * In edit mode a save happens only when the chosen id differs from the editable exercise's
         * group id, with a missing group counted as 0; choosing the group the exercise already has
         * saves nothing.
         */
        private void onExerciseGroupSelected(int id)
        {
            Log.d(TAG, "onExerciseGroupSelected(" + id + ")");
            if (isEditMode)
            {
                Exercise editableExercise = controller.getModel().getEditableExercise();
                ExerciseGroup group = editableExercise.getGroup();
                int groupId = group != null ? group.getId() : 0;
                if (id != groupId)
                {
                    saveOnEdit();
                }
            }

        }

        /**
         * Shows a text dialog seeded with the current name; the entered value is written back in
         * onValueDialogHandler.
         */
        private void onExerciseNameClick()
        {
            Log.d(TAG, "onExerciseNameClick()");

            Fragment fragment = ValueDialog
                    .newInstance(
                            getString(R.string.newexercise_name),
                            null,
                            exerciseNameText.getText().toString(),
                            getId(), null, TAG_EXERCISENAME_DIALOG,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                    | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            transUtil.add(fragment, TAG_EXERCISENAME_DIALOG);
        }

        /**
         * Rest-time dialog limited to numeric input; the text is stored as typed and sent to the
         * controller as a string under "rest".
         */
        private void onRestTimeClick()
        {
            Log.d(TAG, "onRestTimeClick()");
            Fragment fragment = ValueDialog
                    .newInstance(
                            getString(R.string.newexercise_rest_time),
                            null,
                            restTimeEditText.getText().toString(),
                            getId(), null, TAG_RESTTIMER_DIALOG,
                            InputType.TYPE_CLASS_NUMBER);
            transUtil.add(fragment, TAG_RESTTIMER_DIALOG);
        }

        /**
         * Saves only in edit mode, so in create mode field changes wait for the create button.
         */
        private void saveOnEdit()
        {
            Log.d(TAG, "saveOnEdit()");
            if (isEditMode)
            {
                save();
            }
        }

        /**
         * Collects the form into the map the controller expects: checked measure ids, name,
         * description, selected group id and rest-time text.
         */
        private void save()
        {
            Log.d(TAG, "save()");
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("measureIds", ListViewUtil.getCheckedItemsIds(getListView()));
            args.put("name", exerciseNameText.getText().toString());
            args.put("desc", descriptionTextView.getText().toString());
            // Requires a selected ExerciseGroup in the spinner; the group's own id is sent, 0 for
            // uncategorized.
            args.put("groupId", ((ExerciseGroup) groupSpinner.getSelectedItem()).getId());
            args.put("rest", restTimeEditText.getText().toString());

            int state;
            if (isEditMode)
            {
                state = controller.handleMessage(NewExerciseViewEvent.EDIT_EXERCISE, args);
            } else
            {
                state = controller.handleMessage(NewExerciseViewEvent.CREATE_EXERCISE, args);
            }

            // 0 = saved, 1..3 = invalid exercise name, other = error
            if (state != 0)
            {
                if (state == 1)
                {
                    Toast.makeText(getActivity(), R.string.newexercise_invalid_exercisename1, Toast.LENGTH_LONG)
                            .show();
                } else if (state == 2)
                {
                    Toast.makeText(getActivity(), R.string.newexercise_invalid_exercisename2, Toast.LENGTH_LONG)
                            .show();
                } else if (state == 3)
                {
                    Toast.makeText(getActivity(), R.string.newexercise_invalid_exercisename3, Toast.LENGTH_LONG)
                            .show();
                } else
                {
                    Toast.makeText(getActivity(), R.string.newexercise_error_save,
                            Toast.LENGTH_LONG)
                            .show();
                }

                // After a failed edit the fields are reloaded from the model, replacing the values
                // that could not be saved.
                if (isEditMode)
                {
                    rerenderEditableExercise();
                }
            } else
            {
                // A successful save disables the create button so it cannot be pressed again while
                // the model finishes saving.
                if (createNewExerciseBtn != null)
                {
                    createNewExerciseBtn.setEnabled(false);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // Edit mode changes the activity title and the button label; the cast needs the
            // fragment to be hosted by NewExerciseActivity.
            if (isEditMode)
            {
                NewExerciseActivity activity = (NewExerciseActivity) getActivity();
                activity.setEditMode(true);
                createNewExerciseBtn.setText(R.string.newexercise_edit_exercise);
            }

            getListView().setTextFilterEnabled(true);
            getListView().setLongClickable(true);
            // Multiple choice makes each measure row a checkbox-style item; the checked ids are
            // what save sends as "measureIds".
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // In edit mode any check toggle saves the exercise; in create mode the click
                    // has no further effect.
                    measureListItemClicked(id);
                }
            });

            getListView().setTag(TAG_MEASURE_LIST);
            registerForContextMenu(getListView());

            // The list has no adapter until the model reports its measure units in
            // onMeasureUnitsChange.
            setListAdapter(null);

            if (savedInstanceState == null)
            {
                // On a fresh start only edit mode needs the exercise's measures checked; create
                // mode instead fills the rest time with the default from shared preferences.
                isCheckMeasures = isEditMode;
                if (!isEditMode)
                {
                    restTimeEditText.setText(String.valueOf(SharedPrefsUtils.getDefaultRestTime(getActivity())));
                }
            } else
            {
                // After recreation the texts come from the bundle, and onEditableExerciseChange
                // later fills only the fields that are still empty.
                descriptionTextView
                        .setText(savedInstanceState.getCharSequence(SAVE_DESC));
                exerciseNameText
                        .setText(savedInstanceState.getCharSequence(SAVE_EXERCISENAME));
                restTimeEditText.setText(savedInstanceState.getCharSequence(SAVE_RESTTIME));
            }
            listUtil.loadState(savedInstanceState);


            // Controls are enabled from the model's startup flag before the controller starts, and
            // again when STARTUP_DONE_CHANGE arrives.
            enableControls();

            // The listener is attached before STARTUP is sent so that the model's change events
            // from startup reach updateView.
            controller.getModel().addListener(modelUpdateListener);
            Map<String, Object> args = new HashMap<String, Object>();
            Bundle arguments = getArguments();
            // -1 stands for no exercise id, which is what create mode sends.
            args.put("exerciseID", arguments != null ? arguments.getInt(EXTRA_EXERCISE_ID, -1) : -1);
            args.put("isEditMode", isEditMode);
            controller.handleMessage(NewExerciseViewEvent.STARTUP, args);
        }

        /**
         * Bundle keys for the three text fields saved across recreation.
         */
        private static final String SAVE_DESC = "NewExerciseFragment.SAVE_DESC";
        private static final String SAVE_EXERCISENAME = "NewExerciseFragment.SAVE_EXERCISENAME";
        private static final String SAVE_RESTTIME = "NewExerciseFragment.SAVE_RESTTIME";

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
            super.onSaveInstanceState(outState);

            try
            {
                // Once startup is done the live view values are saved; before that the views may
                // not hold loaded data, so values from the previous saved state are carried
                // forward instead.
                if (controller.getModel().isStartupDone())
                {
                    outState.putCharSequence(SAVE_EXERCISENAME, exerciseNameText.getText().toString());
                    outState.putCharSequence(SAVE_RESTTIME, restTimeEditText.getText().toString());
                    outState.putCharSequence(SAVE_DESC, descriptionTextView.getText().toString());
                    try
                    {
                        listUtil.saveState(getListView(), outState);
                    } catch (Exception e)
                    {
                        Log.e(TAG, "Error saving states", e);
                    }
                } else
                {
                    // Without a previous bundle nothing of the form is saved; listUtil is loaded
                    // from the old bundle and written out again with no list view.
                    if (savedState != null)
                    {
                        outState.putCharSequence(SAVE_EXERCISENAME, savedState.getCharSequence(SAVE_EXERCISENAME));
                        outState.putCharSequence(SAVE_DESC, savedState.getCharSequence(SAVE_DESC));
                        outState.putCharSequence(SAVE_RESTTIME, savedState.getCharSequence(SAVE_RESTTIME));
                        listUtil.loadState(savedState);
                        listUtil.saveState(null, outState);
                    }
                }
            } catch (Exception e)
            {
                Log.e(TAG, "Error onSaveInstanceState", e);
            }

            // transUtil is told about the save here and resumed in onResume; the dialogs are added
            // through it.
            transUtil.onSaveInstanceState();
        }

        /**
         * Tags for the value dialogs and the delete confirmations; the value-dialog tags are
         * matched in onValueDialogHandler and the delete tags in onYesNoDialogResponseYes.
         */
        private static final String TAG_EXERCISENAME_DIALOG = "TAG_EXERCISENAME_DIALOG";
        private static final String TAG_EXERCISEDESC_DIALOG = "TAG_EXERCISEDESC_DIALOG";
        private static final String TAG_RESTTIMER_DIALOG = "TAG_RESTTIMER_DIALOG";
        private static final String TAG_DELETE_MEASURE_DIALOG = "TAG_DELETE_MEASURE_DIALOG";
        private static final String TAG_GROUP_SPINNER = "TAG_GROUP_SPINNER";
        private static final String TAG_DELETE_EXERCISEGROUP_DIALOG = "NewExerciseFragment.TAG_DELETE_EXERCISEGROUP_DIALOG";


        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            try
            {
                // Identity comparison works because the list's tag is set to this same constant
                // object in onActivityCreated.
                if ((v.getTag() == TAG_MEASURE_LIST))
                {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    // Position 0 is the header; long-pressing it offers the group menu, but only
                    // when the selected group is not uncategorized (id 0).
                    if (info.position == 0)
                    {
                        ExerciseGroup group = (ExerciseGroup) groupSpinner.getSelectedItem();
                        if (group.getId() != 0)
                        {
                            getActivity().getMenuInflater().inflate(R.menu.newexercise_exercisegroup_contextmenu, menu);
                            menu.setHeaderTitle(group.getName());
                        }
                    } else
                    {
                        getActivity().getMenuInflater().inflate(R.menu.newexercise_measure_contextmenu, menu);
                        // The header title is the long-pressed unit's name, read from the list at
                        // the same position.
                        menu.setHeaderTitle(((MeasureUnit) ((ListView) v).getItemAtPosition(info.position))
                                .getUnit());
                    }
                }
                super.onCreateContextMenu(menu, v, menuInfo);
            } catch (Exception e)
            {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error creating context menu", e);
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            try
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int menuItemIndex = item.getItemId();
                switch (menuItemIndex)
                {
                    case R.id.newexercise_contextmenu_measure_edit:
                    {
                        List<MeasureUnit> measureUnits = controller.getModel().getMeasureUnits();
                        if (measureUnits != null)
                        {
                            // List positions include the header, so the model index is position
                            // minus one; for example row position 3 maps to measure unit index 2.
                            MeasureUnit editableMeasureUnit = measureUnits.get(info.position - 1);
                            if (editableMeasureUnit != null)
                            {
                                return openNewOrEditMeasureActivity(editableMeasureUnit);
                            }
                        }
                        break;
                    }
                    case R.id.newexercise_contextmenu_measure_delete:
                    {
                        List<MeasureUnit> measureUnits = controller.getModel().getMeasureUnits();
                        MeasureUnit measureUnitToDelete = measureUnits.get(info.position - 1);
                        // The model index, not the list position, is handed to the confirmation
                        // dialog and later to DELETE_MEASURE_UNIT.
                        deleteMeasure(info.position - 1, measureUnitToDelete.getUnit());
                        return true;
                    }
                    case R.id.newexercise_contextmenu_exercisegroup_edit:
                    {
                        ExerciseGroup exerciseGroup = (ExerciseGroup) groupSpinner.getSelectedItem();
                        onEditExerciseGroupClick(exerciseGroup);
                        return true;
                    }
                    case R.id.newexercise_contextmenu_exercisegroup_delete:
                    {
                        ExerciseGroup exerciseGroup = (ExerciseGroup) groupSpinner.getSelectedItem();
                        deleteExerciseGroup(exerciseGroup);
                        return true;
                    }
                }
            } catch (Exception e)
            {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error selecting new exercise context menu", e);
            }

            // Reached for unknown menu items, after a caught exception, and when the edit case
            // finds no unit to open.
            return super.onContextItemSelected(item);
        }

        /**
         * Opens a yes/no dialog for the group; the group id and dialog tag are put in its args so
         * onYesNoDialogResponseYes can send DELETE_EXERCISE_GROUP for that id.
         */
        private void deleteExerciseGroup(ExerciseGroup exerciseGroup)
        {
            Log.d(TAG, "deleteExerciseGroup()");

            Bundle dialogArgs = new Bundle();
            String exerciseGroupName = exerciseGroup.getName();
            dialogArgs.putString("title", getString(R.string.generic_delete_item_title, exerciseGroupName));
            dialogArgs.putString("body", getString(R.string.generic_delete_item_body));
            dialogArgs.putInt("fragmentID", getId());
            dialogArgs.putString("tag", TAG_DELETE_EXERCISEGROUP_DIALOG);
            dialogArgs.putInt("id", exerciseGroup.getId());

            YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(dialogArgs);
            getFragmentManager()
                    .beginTransaction()
                    .add(dialog, TAG_DELETE_EXERCISEGROUP_DIALOG)
                    .commit();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            // The result is only stored here and processed in onResume, which clears it after one
            // use.
            activityResultData = new ActivityResultData(requestCode, resultCode, data);
        }

        /**
         * Opens NewMeasureActivity in edit mode with the unit's id when a unit is given, otherwise
         * in create mode; either way the return value is false.
         */
        private boolean openNewOrEditMeasureActivity(MeasureUnit editableMeasureUnit)
        {
            Intent intent = new Intent(getActivity(), NewMeasureActivity.class);
            if (editableMeasureUnit != null)
            {
                intent.putExtra("isEditMode", true);
                intent.putExtra("measureID", editableMeasureUnit.getId());
                startActivityForResult(intent, REQUEST_EDITMEASURE);
            } else
            {
                startActivityForResult(intent, REQUEST_NEWMEASURE);
            }
            return false;
        }

        /**
         * The clicked id is not used; in edit mode the click saves the whole form, including the
         * new checked state.
         */
        private void measureListItemClicked(long id)
        {
            saveOnEdit();
        }

        /**
         * Asks for confirmation before deleting the measure unit at the given model index; the
         * index rides in the dialog's args under "position".
         */
        private void deleteMeasure(int position, CharSequence itemName)
        {
            try
            {
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString(
                        "title",
                        getString(R.string.generic_delete_item_title, itemName));
                dialogArgs.putString("body",
                        getString(R.string.generic_delete_item_body));
                dialogArgs.putInt("fragmentID",
                        getId());
                dialogArgs.putString("tag", TAG_DELETE_MEASURE_DIALOG);
                dialogArgs.putInt("position", position);

                YesNoDialogFragment dialog = YesNoDialogFragment
                        .newInstance(dialogArgs);
                getFragmentManager()
                        .beginTransaction()
                        .add(dialog, TAG_DELETE_MEASURE_DIALOG)
                        .commit();
            } catch (Exception e)
            {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error deleteMeasure", e);
            }
        }

        /**
         * Wraps posted UI updates so an exception from runSafe is logged and reported through
         * ErrorUtil instead of leaving run.
         */
        private abstract class RunnableSafe implements Runnable
        {

            @Override
            public void run()
            {
                try
                {
                    runSafe();
                } catch (Exception e)
                {
                    ErrorUtil.handleSilentException(e);
                    Log.e(TAG, "Error RunnableSafe", e);
                }
            }

            abstract public void runSafe();

        }

        /**
         * Model events may come from any thread, so each is posted through the handler and applied
         * in updateView on the handler's thread.
         */
        private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener()
        {

            @Override
            public void onPropertyChange(final int event, final Object data)
            {
                try
                {
                    handler.post(new RunnableSafe()
                    {

                        @Override
                        public void runSafe()
                        {
                            updateView(event, data);
                        }
                    });
                } catch (Exception e)
                {
                    Log.e(TAG, "Error onPropertyChange", e);
                    ErrorUtil.handleSilentException(e);
                }
            }
        };
        /**
         * Created with the fragment, so it posts to the looper of the thread that constructed the
         * fragment; onDestroy drops its pending posts.
         */
        private final Handler handler = new Handler();
        /**
         * Id of a group just returned from the group activity, or -1 for none; the next groups
         * change selects it and resets it.
         */
        private int newlyAddedGroupId = -1;

        /**
         * Dispatches each model event to the redraw method for that part of the form; unknown
         * events are ignored.
         */
        private void updateView(int event, Object data)
        {
            switch (event)
            {
                case NewExerciseModel.MEASURE_UNITS_CHANGE:
                    onMeasureUnitsChange();
                    break;
                case NewExerciseModel.EXERCISE_SAVING_FINISHED:
                    onExerciseSavingFinished();
                    break;
                case NewExerciseModel.EDITABLE_EXERCISE_CHANGE:
                    onEditableExerciseChange();
                    break;
                case NewExerciseModel.EXERCISE_GROUPS_CHANGE:
                    onExerciseGroupsChange();
                    if (newlyAddedGroupId != -1)
                    {
                        // The newly added group is looked up by id and selected by its position;
                        // the id is reset before selecting so the selection happens once.
                        ExerciseGroup group = controller.getModel().getExerciseGroupById(newlyAddedGroupId);
                        int gPos = controller.getModel().getExerciseGroupPosition(group);
                        newlyAddedGroupId = -1;
                        groupSpinner.setSelection(gPos);
                    }
                    break;
                case NewExerciseModel.EXERCISE_MAX_ID_CHANGE:
                    onMaxExerciseIDChange();
                    break;
                case NewExerciseModel.STARTUP_DONE_CHANGE:
                    onStartupDoneChange();
                    break;
            }
        }

        /**
         * A null list removes the adapter; otherwise a new adapter is built from the list while
         * the spinner's saved state is carried across the swap.
         */
        private void onExerciseGroupsChange()
        {
            Log.d(TAG, "onGroupsChange()");
            List<ExerciseGroup> groups = controller.getModel().getExerciseGroups();
            if (groups == null)
            {
                groupSpinner.setAdapter(null);
            } else
            {
                ExerciseGroup[] groupsArr = groups.toArray(new ExerciseGroup[groups.size()]);
                // Saving and restoring the spinner's own state keeps its selection position when
                // the adapter instance is replaced.
                Parcelable state = groupSpinner.onSaveInstanceState();
                groupSpinner.setAdapter(new ExerciseGropuAdapter(getActivity(), groupsArr));
                groupSpinner.onRestoreInstanceState(state);
            }
        }

        private void onStartupDoneChange()
        {
            Log.d(TAG, "onStartupDoneChange()");
            enableControls();
        }

        /**
         * The create button is enabled only when startup is done and at least one measure unit
         * exists; the description, empty-list button and new-group button follow the startup flag
         * alone.
         */
        private void enableControls()
        {
            boolean startupDone = controller.getModel().isStartupDone();
            if (startupDone)
            {
                List<MeasureUnit> measureUnits = controller.getModel().getMeasureUnits();
                if (measureUnits == null || measureUnits.size() <= 0)
                {
                    createNewExerciseBtn.setEnabled(false);
                } else
                {
                    createNewExerciseBtn.setEnabled(true);
                }
            } else
            {
                createNewExerciseBtn.setEnabled(false);
            }
            descriptionTextView.setEnabled(startupDone);
            emptyMessageButton.setEnabled(startupDone);
            createGroupBtn.setEnabled(startupDone);
        }

        /**
         * In create mode with an empty name field, suggests a default name built from the string
         * resource and the model's max exercise id.
         */
        private void onMaxExerciseIDChange()
        {
            Log.d(TAG, "onMaxExerciseIDChange()");
            if (!isEditMode)
            {
                if (exerciseNameText.getText().toString().equals(""))
                {
                    int maxExerciseID = controller.getModel().getMaxExerciseID();
                    exerciseNameText.setText(getString(R.string.newexercise_defaultname, String.valueOf(maxExerciseID)));
                }
            }
        }

        /**
         * Fills each text field from the editable exercise only when it is still empty, so values
         * restored after recreation or typed by the user are kept.
         */
        private void onEditableExerciseChange()
        {
            Log.d(TAG, "onEditableExerciseChange()");
            try
            {
                Exercise editableExercise = controller.getModel().getEditableExercise();
                if (exerciseNameText.getText().toString().equals(""))
                {
                    exerciseNameText.setText(editableExercise.getName());
                }
                if ("".equals(descriptionTextView.getText().toString()))
                {
                    descriptionTextView.setText(editableExercise.getDescription());
                }
                ExerciseGroup group = editableExercise.getGroup();
                // A missing group is treated as id 0, the uncategorized group, and spinnerUtil
                // selects it by that id.
                int groupId = group != null ? group.getId() : 0;
                spinnerUtil.loadState(groupId);
                spinnerUtil.apply(groupSpinner);

                if (restTimeEditText.getText().toString().equals(""))
                {
                    updateRestTime(editableExercise);
                }

                // Measure checks are applied only once, on a fresh edit-mode start; later changes
                // keep the list's current checked state.
                if (isCheckMeasures)
                {
                    isCheckMeasures = false;
                    listUtil.loadState(controller.getModel().getMeasureUnitsIds(editableExercise));
                }

            } catch (Exception e)
            {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onEditableExerciseChange()", e);
            }
        }


        /**
         * Shows the exercise's stored rest time, or the default from shared preferences when the
         * exercise has none.
         */
        private void updateRestTime(Exercise editableExercise)
        {
            if (editableExercise.getRestTime() != null)
            {
                restTimeEditText.setText(String.valueOf(editableExercise.getRestTime()));
            } else
            {
                restTimeEditText.setText(String.valueOf(SharedPrefsUtils.getDefaultRestTime(getActivity())));
            }
        }


        /**
         * After a successful save the saved exercise's id becomes the activity result; create mode
         * then closes the screen, while edit mode stays and reloads the form from the model.
         */
        private void onExerciseSavingFinished()
        {
            Log.d(TAG, "onExerciseSavingFinished()");
            // set result
            try
            {
                Exercise added = controller.getModel().getSavedAdded();
                if (added != null)
                {
                    setResult(added.getId());
                    if (!isEditMode)
                    {
                        getActivity().finish();
                    } else
                    {
                        rerenderEditableExercise();
                    }
                }
            } catch (Exception e)
            {
                Log.e(TAG, "Error onExerciseAdded", e);
                ErrorUtil.handleSilentException(e);
            }
        }

        // saving in edit mode
        private void rerenderEditableExercise()
        {
            // Overwrites all fields with the model's editable exercise, reloads its measure ids as
            // the checked state and rebuilds the list so those checks are applied.
            Log.d(TAG, "rerenderEditableExercise()");
            Exercise editableExercise = controller.getModel().getEditableExercise();
            exerciseNameText.setText(editableExercise.getName());
            descriptionTextView.setText(editableExercise.getDescription());
            updateRestTime(editableExercise);
            listUtil.loadState(controller.getModel().getMeasureUnitsIds(editableExercise));
            onMeasureUnitsChange();
        }

        /**
         * Sets RESULT_OK with the exercise id under OUTPUT_EXERCISE_ID on the hosting activity.
         */
        private void setResult(int id)
        {
            Intent intent = new Intent();
            intent.putExtra(OUTPUT_EXERCISE_ID, id);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }

        /**
         * Rebuilds the list adapter from the model's measure units, keeping scroll position and
         * checked state across the swap; a null list clears the adapter.
         */
        private void onMeasureUnitsChange()
        {
            Log.d(TAG, "onMeasureUnitsChange()");
            List<MeasureUnit> measureUnits = controller.getModel().getMeasureUnits();

            if (measureUnits != null)
            {
                // The scroll is saved before the adapter is replaced and restored after
                // listUtil.apply has set the checked items.
                listUtil.saveScroll(getListView());
                MeasureUnit[] items = measureUnits.toArray(new MeasureUnit[measureUnits.size()]);
                setListAdapter(new MeasureUnitsAdapter(getActivity(), items, new MeasureUnitsAdapter.MeasureUnitsItemHandler()
                {
                    @Override
                    public void onEditClick(int position, long id)
                    {
                        onEditMeasureUnitClick(position, id);
                    }
                }));
                listUtil.apply(getListView());
                listUtil.restoreScroll(getListView());
            } else
            {
                setListAdapter(null);
            }

            enableControls();
        }

        /**
         * Looks the unit up again in the model by id; the edit screen opens only if the model
         * still has a unit with that id.
         */
        private void onEditMeasureUnitClick(int position, long id)
        {
            Log.d(TAG, "onEditMeasureUnitClick " + position + ", " + id);
            MeasureUnit measureUnit = controller.getModel().getMeasureByID((int) id);
            if (measureUnit != null)
            {
                openNewOrEditMeasureActivity(measureUnit);
            }
        }

        @Override
        public void onStop()
        {
            super.onStop();
        }

        @Override
        public void onStart()
        {
            super.onStart();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            Log.d(TAG, "onResume");
            transUtil.onResume();

            try
            {
                // Processes the result stored by onActivityResult once; only RESULT_OK results
                // trigger work.
                if (activityResultData != null)
                {
                    switch (activityResultData.requestCode)
                    {
                        case REQUEST_NEWMEASURE:
                        case REQUEST_EDITMEASURE:
                        {
                            if (activityResultData.resultCode == Activity.RESULT_OK)
                            {
                                // Before refreshing measures, listUtil.remember is called on the
                                // list, as is done before a measure delete.
                                listUtil.remember(getListView());
                                controller.handleMessage(NewExerciseViewEvent.REFRESH_MEASURES);
                            }
                            break;
                        }
                        case REQUEST_NEWEXERCISEGROUP:
                        case REQUEST_EDITEXERCISEGROUP:
                        {
                            if (activityResultData.resultCode == Activity.RESULT_OK)
                            {
                                HashMap<String, Object> args = new HashMap<String, Object>();
                                // The group screen returns the group id under
                                // "OUTPUT_EXERCISEGROUP_ID"; -1 when absent.
                                int gId = activityResultData.data.getIntExtra("OUTPUT_EXERCISEGROUP_ID", -1);
                                args.put("id", gId);
                                // Set before the message so the groups change it triggers selects
                                // this group.
                                newlyAddedGroupId = gId;
                                controller.handleMessage(NewExerciseViewEvent.GROUP_ADDED_OR_EDITED, args);
                            }
                            break;
                        }
                    }
                    activityResultData = null;
                }
            } catch (Exception e)
            {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onResume", e);
            }
        }


        @Override
        public void onDestroy()
        {
            // The model listener is removed and pending posts are dropped first, so no queued
            // updateView runs after the views below are released.
            controller.getModel().removeListener(modelUpdateListener);
            handler.removeCallbacksAndMessages(null);

            if (spinnerUtil != null)
            {
                spinnerUtil.dispose();
                spinnerUtil = null;
            }

            if (groupSpinner != null)
            {
                ((ViewGroup) groupSpinner.getParent()).removeView(groupSpinner);
                groupSpinner = null;
            }

            if (listUtil != null)
            {
                listUtil.dispose();
                listUtil = null;
            }

            if (transUtil != null)
            {
                transUtil.dispose();
                transUtil = null;
            }

            descriptionTextView = null;
            createGroupBtn = null;
            savedState = null;
            buttonContainer = null;
            spinnerUtil = null;
            activityResultData = null;
            exerciseNameText = null;
            restTimeEditText = null;

            // The controller gets DISPOSE before its reference is dropped; the model listener was
            // already removed above.
            controller.handleMessage(NewExerciseViewEvent.DISPOSE);
            controller = null;

            emptyMessageButton = null;
            createNewExerciseBtn = null;

            super.onDestroy();
        }

        @Override
        public void onYesNoDialogResponseYes(
                DialogInterface dialog, int which,
                Bundle args)
        {
            // The dialog's tag decides which delete to run; a measure delete passes the stored
            // model index and a group delete passes the stored group id.
            String rtag = args.getString("tag");
            try
            {
                if (TAG_DELETE_MEASURE_DIALOG.equals(rtag))
                {
                    // listUtil.remember is called before the delete message, as onResume does
                    // before a measure refresh.
                    listUtil.remember(getListView());
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("position", args.get("position"));
                    controller.handleMessage(NewExerciseViewEvent.DELETE_MEASURE_UNIT, params);
                } else if (TAG_DELETE_EXERCISEGROUP_DIALOG.equals(rtag))
                {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", args.get("id"));
                    controller.handleMessage(NewExerciseViewEvent.DELETE_EXERCISE_GROUP, params);
                }
            } catch (Exception e)
            {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onYesNoDialogResponseYes", e);
            }
        }

        @Override
        public void onYesNoDialogResponseNo(
                DialogInterface dialog, int which,
                Bundle args)
        {
        }

        @Override
        public void onOneButtonDialogPress(
                DialogInterface dialog, Bundle args)
        {
        }

        /**
         * Writes the entered value into the field named by the dialog tag, then saves when in edit
         * mode; in create mode the values wait for the create button.
         */
        @Override
        public void onValueDialogHandler(String tag, Bundle args,
                                         String newValue)
        {
            Log.d(TAG, "onValueDialogHandler(" + tag + ", " + newValue + ")");
            try
            {
                if (TAG_RESTTIMER_DIALOG.equals(tag))
                {
                    restTimeEditText.setText(newValue);
                    saveOnEdit();
                } else if (TAG_EXERCISENAME_DIALOG.equals(tag))
                {
                    exerciseNameText.setText(newValue);
                    saveOnEdit();
                } else if (TAG_EXERCISEDESC_DIALOG.equals(tag))
                {
                    descriptionTextView.setText(newValue);
                    saveOnEdit();
                }
            } catch (Resources.NotFoundException e)
            {
                Log.e(TAG, "Error onValueDialogHandler", e);
                ErrorUtil.handleSilentException(e);
            }
        }
    }
}
