/*
 * Lets the user create a new workout routine or edit an existing one, as an activity that hosts a
 * single fragment doing all the work. The activity adds the fragment once and hands it key presses
 * and requests for its TransactionUtil. The fragment reads the routine id, edit flag and
 * preselected exercise IDs from its arguments and sends each user action to a NewRoutineController
 * as an event. It redraws whenever the controller's model reports a change, and those reports are
 * posted through a Handler. In edit mode every change is saved at once through saveOrEdit; in
 * create mode nothing is saved until the create button is pressed, which also finishes the
 * activity.
 */
package com.galberio.sappasportlog.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.training.ExerciseWithSupersetController;
import com.galberio.sappasportlog.controllers.NewRoutineController;
import com.galberio.sappasportlog.events.NewRoutineViewEvent;
import com.galberio.sappasportlog.models.NewRoutineModel;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.CalendarUtils;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.HintUnit;
import com.galberio.sappasportlog.utils.HintUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.adapters.DragExerciseAdapter;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.ValueDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thin host: the fragment holds the state and logic, and the activity only forwards key events and
 * TransactionUtil lookups to it.
 */
public class NewRoutineActivity extends CustomFragmentActivity implements
        ITransactionUtilProvider {
    private static final String TAG = NewRoutineActivity.class.getSimpleName();
    /**
     * Tag under which the fragment is added, alongside the container id that the lookups use.
     */
    private static final String NEWROUTINE_FRAGMENT = "tag_NewRoutineFragment";

    /**
     * Extras keys that the fragment reads in its onCreate from the arguments it gets in
     * newInstance.
     */
    public final static String EXTRA_ROUTINE_ID = "routineID";
    public final static String EXTRA_EDITMODE = "isEditMode";
    /**
     * Holds an integer ArrayList of exercises to start a new routine with; it may be absent, in
     * which case the fragment passes null on at startup.
     */
    public final static String EXTRA_EXERCISES_IDS = "exerciseIDs";

    @SuppressWarnings("null")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newroutine);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the existing instance, and replacing it here would throw away its restored
        // state.
        if (savedInstanceState == null) {
            // During initial setup, plug in the routine fragment.
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            // The intent extras are passed through unchanged as the fragment's arguments.
            Fragment articleFrag = NewRoutineFragment.newInstance(getIntent()
                    .getExtras());
            ft.replace(R.id.newroutine_fragment, articleFrag, NEWROUTINE_FRAGMENT);
            ft.commit();
            // Runs the commit right away, so the fragment is attached before onCreate returns
            // instead of at some later point.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Gives the fragment the first chance at the key; falls back to the default handling when the
     * fragment is missing, declines, or throws.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.newroutine_fragment);

            if (fragment != null && fragment instanceof NewRoutineFragment) {
                NewRoutineFragment nrFrag = (NewRoutineFragment) fragment;
                boolean handled = nrFrag.onKeyDown(keyCode, event);
                if (handled) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error onBackPressed", e);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
        super.onSaveInstanceState(outState);
    }

    /**
     * Only a true value changes anything, by setting the edit title; false leaves whatever title
     * is already shown.
     */
    public void setEditMode(boolean isEditMode) {
        Log.d(TAG, "setEditMode(" + isEditMode + ")");
        if (isEditMode) {
            this.getSupportActionBar().setTitle(R.string.newroutine_activityname_edit);
        }
    }

    /**
     * Returns the fragment's TransactionUtil, or null when the fragment is not attached or the
     * lookup throws.
     */
    @Override
    public TransactionUtil getTransactionUtil() {
        try {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.newroutine_fragment);

            if (fragment != null && fragment instanceof NewRoutineFragment) {
                NewRoutineFragment frag = (NewRoutineFragment) fragment;
                return frag.getTransactionUtil();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getTransactionUtil", e);
        }
        return null;
    }

    /**
     * Holds the routine editor; view state comes from the controller's model through
     * modelUpdateListener, and user actions go back as NewRoutineViewEvent messages.
     */
    public static class NewRoutineFragment extends Fragment implements
            OneButtonDialogFragment.IOneButtonDialogListener,
            ValueDialog.IValueDialogListener,
            ITransactionUtilProvider {

        private static final String TAG = NewRoutineFragment.class
                .getSimpleName();

        private static final String TAG_EXERCISES_LIST = "tag_exercises_list";
        private static final String TAG_ROUTINENAME_DIALOG = "TAG_ROUTINENAME_DIALOG";

        /**
         * Request codes that onResume uses to tell the two kinds of activity result apart.
         */
        private static final int REQUEST_CHOOSEEXERCISES = 3;

        private static final int REQUEST_EDITEXERCISE = 1;

        /**
         * Queues model updates for updateView; onDestroy clears anything still pending.
         */
        private final Handler handler = new Handler();
        /**
         * Set to -1 when the arguments carry no routine id.
         */
        private int routineID;
        private boolean isEditMode;

        private NewRoutineController controller;

        /**
         * Kept so onSaveInstanceState can pass the restored values on if the model has not
         * finished startup yet.
         */
        private Bundle savedState;
        private DragExerciseAdapter exercisesAdapter;

        private TextView routineNameText;
        private Button createRoutineButton;

        /**
         * Seeded from the arguments and, in create mode, replaced by the restored list; then
         * handed to the controller in the STARTUP message.
         */
        private List<Integer> addedExerciseIDs;
        private static final String SAVE_ROUTINENAME = "NewRoutineFragment.SAVE_ROUTINENAME";
        private static final String SAVE_ADDED_EXERCISE_IDS = "addedExerciseIDs";

        /**
         * At most one pending result; a newer result overwrites an unprocessed one.
         */
        private ActivityResultData activityResultData;

        private TransactionUtil transUtil;

        private DragSortListView exercisesList;
        private View addExercise;
        private Menu mMenu;

        /**
         * Handles drag and swipe gestures on the list; it is set as both the float view manager
         * and the touch listener.
         */
        private ExerciseWithSupersetController myDSController;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate()");
            savedState = savedInstanceState;

            Bundle extras = getArguments();
            routineID = extras != null ? extras.getInt(
                    NewRoutineActivity.EXTRA_ROUTINE_ID, -1) : -1;
            isEditMode = extras != null ? extras.getBoolean(
                    NewRoutineActivity.EXTRA_EDITMODE, false) : false;
            // Stays null when no arguments or no ID list were given.
            addedExerciseIDs = extras != null ? extras
                    .getIntegerArrayList(NewRoutineActivity.EXTRA_EXERCISES_IDS) : null;

            controller = new NewRoutineController();

            transUtil = new TransactionUtil(this);

            // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this
            // fragment.
            setHasOptionsMenu(true);
        }

        /**
         * Wraps the given extras as arguments so they survive recreation of the fragment.
         */
        public static Fragment newInstance(Bundle extras) {
            Fragment fragment = new NewRoutineFragment();
            fragment.setArguments(extras);
            return fragment;
        }

        @SuppressLint("InflateParams")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.newroutine_fragment,
                    container, false);
            // The header is inflated with no parent because it is attached later through
            // addHeaderView; this is why the lint suppression is there.
            View headerView = inflater.inflate(
                    R.layout.newroutine_include_list_header, null);

            View footerContainer = rootView
                    .findViewById(R.id.newroutine_footer_container);
            // In edit mode the footer container is hidden, while edits are persisted by saveOrEdit
            // as they happen.
            if (isEditMode) {
                footerContainer.setVisibility(View.GONE);
            }
            createRoutineButton = (Button) rootView
                    .findViewById(R.id.newroutine_create_routine);
            createRoutineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    save();
                }
            });

            addExercise = headerView.findViewById(R.id.newroutine_addexercise);
            addExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelectExercisesDialog();
                }
            });

            exercisesList = (DragSortListView) rootView.findViewById(android.R.id.list);
            ViewUtils.addDefaultListFooter(inflater, exercisesList);

            // A drag starts on touch down, and both sorting and the swipe-remove gesture are
            // enabled; the remove gesture is repurposed through the remove listener below.
            myDSController = new ExerciseWithSupersetController(exercisesList);
            myDSController.setFixedRemoveDistance(true);
            myDSController.setDragInitMode(DragSortController.ON_DOWN);
            myDSController.setSortEnabled(true);
            myDSController.setRemoveEnabled(true);

            exercisesList.setFloatViewManager(myDSController);
            exercisesList.setOnTouchListener(myDSController);
            // The header is not selectable and takes list position 0, so the adapter positions
            // seen by the context menu are off by one.
            exercisesList.addHeaderView(headerView, null, false);
            exercisesList.setTag(TAG_EXERCISES_LIST);
            exercisesList.setItemsCanFocus(false);
            exercisesList.setChangeAlpha(false);
            exercisesList.setChoiceMode(ListView.CHOICE_MODE_NONE);

            registerForContextMenu(exercisesList);
            // Headers are added before any adapter is set, as older ListView versions required;
            // refreshExercises sets the real adapter once the model has exercises.
            exercisesList.setAdapter(null);

            // Listeners
            exercisesList.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop back onto its starting position is ignored, so no swap message is
                    // sent and nothing is saved.
                    if (from != to) {
                        try {
                            exerciseRoutineChanged(from, to);
                            exercisesAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ErrorUtil.handleSilentException(e);
                            Log.e(TAG, "Error drop", e);
                        }
                    }
                }
            });
            // The swipe does not delete the row: its position and direction flag become a superset
            // state change in the controller.
            exercisesList.setRemoveListener(new DragSortListView.RemoveListener() {
                @Override
                public void remove(int position, boolean mode) {
                    onSuperSetStateChange(position, mode);
                }
            });

            routineNameText = (TextView) headerView
                    .findViewById(R.id.newroutine_name);
            routineNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRoutineNameClick();
                }
            });

            return rootView;
        }

        /**
         * Sends CHANGE_SUPERSET_STATE with the row position and the flag, redraws the rows, and
         * persists right away in edit mode; any failure is logged and reported silently.
         */
        private void onSuperSetStateChange(int which, boolean mode) {
            Log.d(TAG, "onSuperSetStateChange (id = " + which
                    + ", right = " + mode + ")");
            try {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("position", which);
                params.put("set", mode);
                controller.handleMessage(NewRoutineViewEvent.CHANGE_SUPERSET_STATE, params);
                exercisesAdapter.notifyDataSetChanged();
                saveOrEdit();
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onSuperSetStateChange", e);
            }
        }

        /**
         * Opens a text dialog prefilled with the current name; onValueDialogHandler accepts the
         * answer only when the dialog id equals TAG_ROUTINENAME_DIALOG.
         */
        private void onRoutineNameClick() {
            Log.d(TAG, "onRoutineNameClick()");
            try {
                Fragment newFragment = ValueDialog.newInstance(
                        getString(R.string.newroutine_name),
                        null,
                        routineNameText.getText().toString(),
                        getId(),
                        null,
                        TAG_ROUTINENAME_DIALOG,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                transUtil.add(newFragment, TAG_ROUTINENAME_DIALOG);
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onRoutineNameClick", e);
            }
        }

        /**
         * Returns false only before startup is done or when an exception occurs; an empty name
         * still counts as handled, because a toast is shown instead of a calendar event.
         */
        private boolean onCalendarBtnClick() {
            Log.d(TAG, "onCalendarBtnClick");
            boolean result = false;
            try {
                if (controller.getModel().isStartupDone()) {
                    long startDate = System.currentTimeMillis();
                    String routineName = routineNameText.getText().toString();
                    // For a name such as "Legs", the calendar event title is built from
                    // newroutine_workout_calendar_event_name with "Legs" and starts at the current
                    // time.
                    if (routineName != null && !"".equals(routineName)) {
                        String title = getActivity().getString(R.string.newroutine_workout_calendar_event_name, routineName);
                        CalendarUtils.pushAppointmentsToCalender(getActivity(), title, null, startDate);
                        result = true;
                    } else {
                        Toast.makeText(getActivity(), R.string.newroutine_error_calendar_emptyroutinename, Toast.LENGTH_LONG).show();
                        result = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error onCalendarBtnClick", e);
                Toast.makeText(getActivity(), R.string.newroutine_error_add_calendar_event, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Copies the model's added IDs into an int array, so the selector knows what is already in
         * the routine; the choice comes back under REQUEST_CHOOSEEXERCISES.
         */
        private void openSelectExercisesDialog() {
            Log.d(TAG, "openSelectExercisesDialog");
            try {
                List<Integer> addedExercisesList = controller.getModel().getAddedExerciseIDs();
                int[] addedExercises = new int[addedExercisesList.size()];
                int index = 0;
                for (int exerciseId : addedExercisesList) {
                    addedExercises[index++] = exerciseId;
                }

                Intent intent = ExerciseSelectorActivity.newInstance(getActivity(), addedExercises);
                startActivityForResult(intent, REQUEST_CHOOSEEXERCISES);
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error openSelectExercisesDialog", e);
            }
        }

        /**
         * Restores saved state, registers the model listener, and only then sends STARTUP, so no
         * model event from startup is missed.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(TAG, "onActivityCreated()");

            boolean smartSort = SharedPrefsUtils.isSmartSortExercises(getActivity());
            if (isEditMode) {
                // The cast assumes the host is NewRoutineActivity.
                NewRoutineActivity activity = (NewRoutineActivity) getActivity();
                activity.setEditMode(true);
                createRoutineButton.setText(R.string.newroutine_edit_routine);
            } else {
                createRoutineButton.setVisibility(View.VISIBLE);
                // IDs are restored only in create mode; edit mode passes the routineID instead,
                // along with the argument IDs.
                if (savedInstanceState != null) {
                    addedExerciseIDs = savedInstanceState.getIntegerArrayList(SAVE_ADDED_EXERCISE_IDS);
                    if (addedExerciseIDs != null) {
                        // The restored list is copied into a CopyOnWriteArrayList before it
                        // reaches the controller.
                        addedExerciseIDs = new CopyOnWriteArrayList<Integer>(addedExerciseIDs);
                    }
                }
            }

            // The saved name is restored in both modes; editableRoutineChange later fills the name
            // only if the field is still empty.
            if (savedInstanceState != null) {
                routineNameText.setText(savedInstanceState.getCharSequence(SAVE_ROUTINENAME));
            }

            // Called before STARTUP, so the buttons stay disabled until the model reports that
            // startup is done.
            enableControls();
            // Here we add the listeners.
            controller.getModel().addListener(modelUpdateListener);
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("isEditMode", isEditMode);
            args.put("routineID", routineID);
            args.put("sortByPopularity", smartSort);
            args.put("addedExerciseIDs", addedExerciseIDs);
            // The init runs after the listeners are added.
            controller.handleMessage(NewRoutineViewEvent.STARTUP, args);
        }

        /**
         * Only a MENU key press on ACTION_DOWN is consumed, even when the overflow group cannot be
         * found; every other key returns false so the activity handles it.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean retValue = false;
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU:
                            retValue = true;
                            // Open the overflow group as a menu item
                            if (mMenu != null
                                    && mMenu.findItem(R.id.newroutine_action_menu_group1) != null) {
                                mMenu.performIdentifierAction(R.id.newroutine_action_menu_group1, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onKeyDown", e);
                retValue = false;
            }
            return retValue;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Kept so onKeyDown can open the overflow group with the menu key.
            mMenu = menu;
            Log.d(TAG, "onCreateOptionsMenu()");
            inflater.inflate(R.menu.newroutine_action_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            Log.d(TAG, "onOptionsItemSelected() " + item.getTitle());
            boolean retVal = false;
            switch (item.getItemId()) {
                case R.id.newroutine_action_menu_addtocalendar:
                    retVal = onCalendarBtnClick();
                    break;
                default:
                    retVal = super.onOptionsItemSelected(item);
                    break;
            }
            return retVal;
        }

        /**
         * When startup is done the live IDs and name are saved; otherwise the previously restored
         * values are copied forward, so a second recreation before startup finishes does not lose
         * them.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
            super.onSaveInstanceState(outState);

            transUtil.onSaveInstanceState();
            try {
                if (controller.getModel().isStartupDone()) {
                    List<Integer> addedExercises = controller.getModel().getAddedExerciseIDs();
                    outState.putIntegerArrayList(SAVE_ADDED_EXERCISE_IDS,
                            new ArrayList<Integer>(addedExercises));
                    outState.putCharSequence(SAVE_ROUTINENAME, routineNameText
                            .getText().toString());
                } else if (savedState != null) {
                    outState.putCharSequence(
                            SAVE_ROUTINENAME,
                            savedState
                                    .getCharSequence(NewRoutineFragment.SAVE_ROUTINENAME));
                    outState.putIntegerArrayList(
                            SAVE_ADDED_EXERCISE_IDS,
                            savedState
                                    .getIntegerArrayList(NewRoutineFragment.SAVE_ADDED_EXERCISE_IDS));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error onSaveInstanceState", e);
            }
        }

        /**
         * Only records the result; it is processed in onResume together with the TransactionUtil
         * resume.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            activityResultData = new ActivityResultData(requestCode, resultCode, data);
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.d(TAG, "onStart()");
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d(TAG, "onResume");

            // Brought back to its resumed state before any result handling below.
            transUtil.onResume();

            try {
                if (activityResultData != null) {
                    switch (activityResultData.requestCode) {
                        case REQUEST_EDITEXERCISE:
                            if (activityResultData.resultCode == Activity.RESULT_OK) {
                                Map<String, Object> params = new HashMap<>();
                                params.put("exerciseId",
                                        activityResultData.data.getIntExtra("NewExerciseFragment.exerciseID", -1));
                                controller.handleMessage(NewRoutineViewEvent.REFRESH_EXERCISES, params);
                                saveOrEdit();
                            }
                            break;
                        case REQUEST_CHOOSEEXERCISES:
                            if (activityResultData.resultCode == Activity.RESULT_OK) {
                                int[] checkedIds = activityResultData.data.
                                        getIntArrayExtra("ExerciseSelectorActivity.OUTPUT_EXERCISE_IDS");
                                onExercisesChosen(checkedIds);
                            }
                        default:
                            break;
                    }
                    // Cleared so the same result is not handled again on the next resume.
                    activityResultData = null;

                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onResume", e);
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop()");
            super.onStop();
        }

        /**
         * The listener is removed and pending handler work cleared first, so no updateView runs
         * against the nulled views; the controller gets DISPOSE last.
         */
        @Override
        public void onDestroy() {
            Log.d(TAG, "onDestroy()");
            controller.getModel().removeListener(modelUpdateListener);
            handler.removeCallbacksAndMessages(null);

            if (transUtil != null) {
                transUtil.dispose();
                transUtil = null;
            }

            myDSController = null;

            mMenu = null;
            savedState = null;
            addedExerciseIDs = null;
            exercisesAdapter = null;
            activityResultData = null;
            addExercise = null;
            createRoutineButton = null;
            exercisesList = null;
            routineNameText = null;

            if (controller != null) {
                controller.handleMessage(NewRoutineViewEvent.DISPOSE);
                controller = null;
            }


            super.onDestroy();
        }

        // Listener to update model changes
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

        // We perform an update in the view based on the type of update.
        private void updateView(int event, Object data) {
            switch (event) {
                case NewRoutineModel.EDITABLE_ROUTINE_CHANGE: // editable routine
                    editableRoutineChange(data);
                    break;
                case NewRoutineModel.STARTUP_DONE: // startup done
                    startupDoneChange();
                    break;
                case NewRoutineModel.ADDED_EXERCISE_CHANGE: // added exercises
                    onAddedExercisesChange();
                    break;
                case NewRoutineModel.MAX_ROUTINE_ID_CHANGE: // max routine id
                    onMaxRoutineIDChange();
                    break;
            }
        }

        private void onAddedExercisesChange() {
            Log.d(TAG, "onAddedExercisesChange");
            refreshExercises();
            enableControls();
        }

        /**
         * Builds a new adapter for every change; a null or empty list removes the adapter so that
         * only the header and footer show.
         */
        private void refreshExercises() {
            List<Exercise> exercises = controller
                    .getModel().getAddedExercises();
            if (exercises != null && exercises.size() != 0) {
                exercisesAdapter = new DragExerciseAdapter(getActivity(), exercises,
                        R.layout.newroutine_list_item);
                exercisesList.setAdapter(exercisesAdapter);
            } else {
                exercisesList.setAdapter(null);
            }
        }

        /**
         * Positions come straight from the drop listener; a non-zero controller result shows a
         * retry toast, but saveOrEdit still runs.
         */
        private void exerciseRoutineChanged(int fromPos, int toPos) {
            Log.d(TAG, "exerciseRoutineChanged(" + fromPos + ", " + toPos + ")");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("from", fromPos);
            params.put("to", toPos);
            int res = controller.handleMessage(NewRoutineViewEvent.SWAP_ACTIVE_EXERCISES, params);
            if (res != 0) {
                ErrorUtil.generateSilentException("Error swapping active exercises");
                Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
            }
            saveOrEdit();
        }

        /**
         * In create mode a default name is built from the model's highest routine id plus one; for
         * example a maximum of 4 gives newroutine_defaultname with "5".
         */
        private void onMaxRoutineIDChange() {
            Log.d(TAG, "onMaxRoutineIDChange()");
            if (!isEditMode) {
                if (routineNameText.getText().equals("")) {
                    int maxID = controller.getModel().getMaxRoutinID();
                    routineNameText.setText(getString(R.string.newroutine_defaultname,
                            String.valueOf(maxID + 1)));
                }
            }
        }

        /**
         * Copies the stored routine's name only into an empty field, so a name that was restored
         * or typed earlier is kept.
         */
        private void editableRoutineChange(Object newValue) {
            Log.d(TAG, "editableRoutineChange");
            try {
                Routine editableRoutine = controller.getModel().getEditableRoutine();
                if ("".equals(routineNameText.getText().toString())) {
                    routineNameText.setText(editableRoutine.getName());
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error editableRoutineChange", e);
            }
        }

        /**
         * Enables the controls and shows the superset hint once the model is ready.
         */
        private void startupDoneChange() {
            enableControls();
            HintUtil.showHint(getActivity(),
                    new ArrayList<HintUnit>(
                            Arrays.asList(
                                    new HintUnit("shared_pref_hint__newroutine_superset_v2", R.layout.newroutine_include_hint1, 0)
                            )
                    ),
                    R.id.newroutine_hint_container);
        }

        /**
         * Both the create button and the add-exercise header follow the model's startup flag.
         */
        private void enableControls() {
            try {
                boolean startupDone = controller.getModel().isStartupDone();

                createRoutineButton.setEnabled(startupDone);
                addExercise.setEnabled(startupDone);
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error enableControls", e);
            }
        }

        /**
         * Returns false without starting anything when exercise is null; an edited exercise comes
         * back under REQUEST_EDITEXERCISE.
         */
        private boolean openEditExerciseActivity(Exercise exercise) {
            boolean retVal = false;
            if (exercise != null) {
                Intent intent = NewExerciseActivity.newInstance(getActivity(), exercise.getId());
                startActivityForResult(intent, REQUEST_EDITEXERCISE);
                retVal = true;
            }
            return retVal;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            try {
                // Compares by reference, which matches because the list's tag is the same constant
                // object set in onCreateView.
                if (v.getTag() == TAG_EXERCISES_LIST) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                    MenuInflater inflater = getActivity().getMenuInflater();
                    inflater.inflate(R.menu.newroutine_exercise_contextmenu,
                            menu);

                    ListView lv = (ListView) v;
                    // Uses the ListView's own position, which already counts the header, so no
                    // offset is needed here.
                    Exercise exercise = (Exercise) lv
                            .getItemAtPosition(info.position);

                    menu.setHeaderTitle(exercise.getName());
                }
                super.onCreateContextMenu(menu, v, menuInfo);
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error creating context menu", e);
            }
        }

        @Override
        public boolean onContextItemSelected(final MenuItem item) {
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                int itemIndex = item.getItemId();
                List<Exercise> exercises = controller.getModel().getAddedExercises();
                Exercise selectedExercise = null;
                // The list header takes position 0
                if (exercises != null) {
                    // For example, the third row under the header has position 3 and maps to index
                    // 2 of the added exercises.
                    selectedExercise = exercises.get(info.position - 1);
                }

                switch (itemIndex) {
                    case R.id.newroutine_contextmenu_exercise_edit:
                        if (selectedExercise != null) {
                            openEditExerciseActivity(selectedExercise);
                            return true;
                        }
                        return false;
                    case R.id.newroutine_contextmenu_exercise_stats:
                        if (selectedExercise != null) {
                            viewStatsForExercise(selectedExercise);
                            return true;
                        }
                        return false;
                    case R.id.newroutine_contextmenu_exercise_delete:
                        if (selectedExercise != null) {
                            removeExercise(selectedExercise);
                            return true;
                        }
                        return false;
                    default:
                        break;
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error selecting exercises activity menu item", e);
            }
            // Reached for unknown items or after an exception.
            return super.onContextItemSelected(item);
        }

        /**
         * Opens the stats screen for just this one exercise.
         */
        private void viewStatsForExercise(Exercise ex) {
            Intent intent = StatsActivity.newInstance(getActivity(), new int[]{ex.getId()});
            startActivity(intent);
        }

        /**
         * Asks the controller to drop the exercise by id; a non-zero result shows an error toast,
         * and saveOrEdit runs in either case.
         */
        private void removeExercise(Exercise exercise) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("exerciseID", exercise.getId());
            int res = controller.handleMessage(NewRoutineViewEvent.REMOVE_EXERCISE, params);
            if (res != 0) {
                Toast.makeText(getActivity(), R.string.newroutine_invalid_exercisename2, Toast.LENGTH_LONG).show();
            }
            saveOrEdit();
        }

        /**
         * Catches anything thrown by posted updates, so a failing view update is logged instead of
         * crashing the handler's thread.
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
         * The whole ID array goes in one ADD_EXERCISES message; a non-zero result shows a retry
         * toast, and saveOrEdit still runs.
         */
        private void addExercise(int[] exerciseIds) {
            Log.d(TAG, "addExercise()");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("exerciseIDs", exerciseIds);
            int res = controller.handleMessage(NewRoutineViewEvent.ADD_EXERCISES, params);
            if (res != 0) {
                ErrorUtil.generateSilentException("Error adding exercises");
                Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
            }
            saveOrEdit();
        }

        /**
         * Sends the current name as EDIT_ROUTINE or CREATE_ROUTINE. Result 0 is success, 1 and 2
         * show specific messages, and any other value shows a generic error.
         */
        private void save() {
            Log.d(TAG, "save()");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("name", routineNameText.getText().toString());

            int res = 0;
            if (isEditMode) {
                res = controller.handleMessage(NewRoutineViewEvent.EDIT_ROUTINE, params);
            } else {
                res = controller.handleMessage(NewRoutineViewEvent.CREATE_ROUTINE, params);
            }
            if (res != 0) {
                if (res == 1) {
                    Toast.makeText(getActivity(), R.string.newroutine_invalid_exercisename1, Toast.LENGTH_LONG).show();
                } else if (res == 2) {
                    Toast.makeText(getActivity(), R.string.newroutine_invalid_exercisename2, Toast.LENGTH_LONG).show();
                } else {
                    ErrorUtil.generateSilentException("Error editing or creating routine");
                    Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
                }
            }
            if (res == 0) {
                // RESULT_OK is set in both modes; only create mode finishes, and edit mode stays
                // open for more changes.
                getActivity().setResult(Activity.RESULT_OK);
                if (!isEditMode) {
                    // Disabled before finishing, so a second tap cannot send another
                    // CREATE_ROUTINE.
                    createRoutineButton.setEnabled(false);
                    getActivity().finish();
                }
            }
            // In edit mode a failed save redraws from the model's editable routine, replacing the
            // rejected name and list on screen.
            if (res != 0 && isEditMode) {
                rerenderEditableRoutine();
            }
        }

        /**
         * Resets the name field to the routine's stored name and rebuilds the list from the model.
         */
        private void rerenderEditableRoutine() {
            Log.d(TAG, "rerenderEditableRoutine()");
            Routine editableRoutine = controller.getModel().getEditableRoutine();
            routineNameText.setText(editableRoutine.getName());
            refreshExercises();
        }

        /**
         * Any exception while adding is logged and reported silently, not rethrown.
         */
        private void onExercisesChosen(int[] checkedIds) {
            Log.d(TAG, "onExercisesChosen(" + checkedIds + ")");
            try {
                addExercise(checkedIds);
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "onExercisesChosen", e);
            }
        }

        /**
         * The fragment registers as a one-button dialog listener, but this callback takes no
         * action.
         */
        @Override
        public void onOneButtonDialogPress(DialogInterface dialog, Bundle params) {

        }

        /**
         * Only answers from the routine-name dialog are used; the new name is shown at once and
         * saved in edit mode.
         */
        @Override
        public void onValueDialogHandler(String dialogId, Bundle extras,
                                         String result) {
            Log.d(TAG, "onValueDialogHandler(" + dialogId + ", " + result + ")");
            try {
                if (TAG_ROUTINENAME_DIALOG.equals(dialogId)) {
                    routineNameText.setText(result);
                    saveOrEdit();
                }
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Error onValueDialogHandler", e);
                ErrorUtil.handleSilentException(e);
            }
        }

        /**
         * Persists right away only in edit mode; in create mode changes stay in the controller's
         * model until the create button calls save.
         */
        private void saveOrEdit() {
            Log.d(TAG, "saveOrEdit()");
            if (isEditMode) {
                save();
            }
        }

        @Override
        public TransactionUtil getTransactionUtil() {
            return transUtil;
        }
    }
}
