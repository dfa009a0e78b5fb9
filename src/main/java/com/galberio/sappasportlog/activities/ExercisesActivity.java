/*
 * Shows the user's exercises in an expandable list, with exercises grouped under their groups, and
 * turns list clicks, context menus, the options menu and the hardware Menu key into edit, stats,
 * create and delete actions. The activity adds one ExercisesFragment on a fresh start and passes
 * key presses to it first. The fragment owns a controller and listens to its model; each model
 * event is posted to a handler and then either rebuilds the list or reacts to startup finishing.
 * User actions go back to the controller as ExerciseViewEvent messages, sent at once, after a
 * yes/no dialog confirms a delete, or in onResume once a child activity has returned a result.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.ExercisesController;
import com.galberio.sappasportlog.events.ExerciseViewEvent;
import com.galberio.sappasportlog.models.ExercisesModel;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsAdapter;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.IYesNoDialogListener;
import com.galberio.sappasportlog.views.components.YesNoDialogFragment;
import com.galberio.sappasportlog.views.utils.ExpandableListViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts a single ExercisesFragment in the R.id.exercises_fragment container and gives that
 * fragment the first chance to handle key presses.
 */
public class ExercisesActivity extends CustomFragmentActivity {

    /**
     * Tag given to the fragment when it is added; onKeyDown finds the fragment by container id,
     * not by this tag.
     */
    private static final String EXERCISES_FRAGMENT = "tag_ExercisesFragment";
    private static final String TAG = ExercisesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.exercises);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start: after recreation the FragmentManager restores the fragment it had
        // already added, so replacing it again would throw away the restored instance and its
        // state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The launching intent's extras, which may be null, become the fragment's arguments
            // unchanged.
            Fragment fragment = ExercisesFragment.newInstance(getIntent().getExtras());
            ft.replace(R.id.exercises_fragment, fragment, EXERCISES_FRAGMENT);
            ft.commit();

            //Force the recently committed transaction to complete synchronously.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * If the fragment reports the key as handled, the activity's default key handling is skipped;
     * if the fragment is missing, returns false, or throws, the key falls through to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.exercises_fragment);
            if (fragment != null && fragment instanceof ExercisesFragment) {
                ExercisesFragment exercisesFragment = (ExercisesFragment) fragment;
                boolean handled = exercisesFragment.onKeyDown(keyCode, event);
                if (handled) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error onBackPressed", e);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fragment that holds the list, its menus and its dialogs, and forwards every data change to
     * the controller instead of touching persistence itself.
     */
    public static class ExercisesFragment extends Fragment implements IYesNoDialogListener {

        /**
         * Each dialog tag is used twice: as the fragment transaction tag and as the "tag" dialog
         * argument that onYesNoDialogResponseYes compares, so all three values must stay distinct.
         */
        private static final String TAG_DELETE_EXERCISEGROUP_DIALOG = "TAG_ExercisesFragment_TAG_DELETE_EXERCISEGROUP_DIALOG";
        private static final String TAG_DELETE_EXERCISE_DIALOG = "TAG_ExercisesFragment_DELETE_EXERCISE_DIALOG";

        private static final String TAG_DELETE_ALL_DIALOG = "ExercisesFragment.TAG_DELETE_ALL_DIALOG";
        private static final String TAG = ExercisesFragment.class.getSimpleName();
        /**
         * Last child-activity result, stored by onActivityResult and consumed and cleared in
         * onResume; null when no result is waiting.
         */
        private ActivityResultData activityResultData;

        private ExercisesController controller;

        private View emptyView;
        private ExpandableListView exercisesList;

        /**
         * Set in onCreateOptionsMenu so the hardware Menu key can open the action group; null
         * before the menu exists and after onDestroy.
         */
        private Menu mMenu;

        /**
         * Created in onCreate from the saved bundle, written back in onSaveInstanceState, and
         * disposed in onDestroy.
         */
        private ExpandableListViewUtil exercisesListViewUtil;

        /**
         * Model callbacks are never acted on directly: each one is posted to the handler, so
         * updateView runs later on the handler's thread after the callback has returned. The try
         * only guards the post itself; exceptions thrown inside updateView are caught by
         * RunnableSafe.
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
         * Request codes for startActivityForResult; onResume matches them to pick which controller
         * event to send, so they must stay distinct.
         */
        private static final int REQUEST_NEWEXERCISE = 1;
        private static final int REQUEST_EDITEXERCISE = 2;
        private static final int REQUEST_EDITEXERCISEGROUP = 3;

        /**
         * A Handler built with no arguments binds to the Looper of the thread that creates the
         * fragment; its queued callbacks are cleared in onDestroy.
         */
        private final Handler handler = new Handler();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate()");

            // Each fragment instance gets its own controller, and the model listener is registered
            // on that controller's model.
            controller = new ExercisesController();
            // Built from savedInstanceState so list state stored by onSaveInstanceState can be
            // restored after recreation.
            exercisesListViewUtil = new ExpandableListViewUtil("exercises_list", savedInstanceState);

            // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for
            // this fragment.
            setHasOptionsMenu(true);
        }

        public static Fragment newInstance(Bundle extras) {
            ExercisesFragment fragment = new ExercisesFragment();
            fragment.setArguments(extras);
            return fragment;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
            super.onSaveInstanceState(outState);
            try {
                // A failure here is only logged, so the rest of the instance state is still saved.
                exercisesListViewUtil.saveState(exercisesList, outState);
            } catch (Exception e) {
                Log.e(TAG, "Error onSaveInstanceState", e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.exercises_fragment, container, false);

            emptyView = v.findViewById(R.id.list_empty);

            exercisesList = (ExpandableListView) v.findViewById(android.R.id.list);
            exercisesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // The clicked child's row id is treated as the exercise ID; returning true
                    // marks the click as consumed.
                    exerciseItemClicked((int) id);
                    return true;
                }
            });
            // This tag is how onCreateContextMenu recognises the exercise list among the views
            // registered for context menus.
            exercisesList.setTag(TAG_EXERCISES_LIST);

            ViewUtils.addDefaultListFooter(inflater, exercisesList);
            // Makes long-presses on list rows call onCreateContextMenu and then
            // onContextItemSelected.
            registerForContextMenu(exercisesList);

            return v;
        }

        private static final String TAG_EXERCISES_LIST = "tag_ExercisesFragment_exercises_list_tag";

        /**
         * The order matters: the list is first drawn from whatever the model holds now, the
         * listener is added next, and only then is STARTUP sent with the saved state and the sort
         * preference, so every model change that startup triggers reaches the view.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(TAG, "onActivityCreated " + savedInstanceState);

            boolean sortByPopularity = SharedPrefsUtils.isSmartSortExercises(getActivity());
            updateView();
            enableControls();

            controller.getModel().addListener(modelUpdateListener);

            Map<String, Object> args = new HashMap<String, Object>();
            args.put("state", savedInstanceState);
            args.put("sortByPopularity", sortByPopularity);
            controller.handleMessage(ExerciseViewEvent.STARTUP, args);
        }

        /**
         * An ID with no matching exercise is ignored, and nothing opens.
         */
        private void exerciseItemClicked(int id) {
            try {
                Log.d(TAG, "exerciseItemClicked(" + id + ")");

                Exercise exercise = controller.getModel().getExerciseByID(id);

                if (exercise != null) {
                    openEditExerciseActivity(exercise);
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error exerciseItemClicked", e);
            }
        }

        /**
         * A child row gets the exercise menu titled with the exercise name. A group row gets the
         * group menu only when its id is not 0, so long-pressing the group whose id is 0 adds no
         * items. Other views registered for context menus get no items from here.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            try {
                if (v.getTag() == TAG_EXERCISES_LIST) {
                    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                    int type = ExpandableListView.getPackedPositionType(info.packedPosition);

                    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        Exercise exercise = controller.getModel().getExerciseByID((int) info.id);

                        getActivity().getMenuInflater().inflate(R.menu.exercises_exercise_contextmenu, menu);
                        menu.setHeaderTitle(exercise.getName());
                    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        ExerciseGroup group = controller.getModel().getExerciseGroupById((int) info.id);

                        if (group.getId() != 0) {
                            getActivity().getMenuInflater().inflate(R.menu.exercises_exercisegroup_contextmenu, menu);
                            menu.setHeaderTitle(group.getName());
                        }
                    }
                }
                super.onCreateContextMenu(menu, v, menuInfo);

            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error creating context menu", e);
            }
        }

        /**
         * info.id is the same row id used when building the menu. Each known item looks its
         * exercise or group up again and returns false if it is gone; unknown items and any
         * exception fall back to super.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            boolean handled;
            try {
                Log.d(TAG, "onContextItemSelected()");
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

                int menuItemIndex = item.getItemId();
                long itemId = info.id;

                switch (menuItemIndex) {
                    case R.id.exercises_contextmenu_exercise_stats: {
                        Exercise exercise = controller.getModel().getExerciseByID((int) itemId);
                        if (exercise != null) {
                            viewStatsForExercise(exercise);
                            handled = true;
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    case R.id.exercises_contextmenu_exercise_delete: {
                        Exercise exercise = controller.getModel().getExerciseByID((int) itemId);
                        if (exercise != null) {
                            deleteExercise(exercise);
                            handled = true;
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    case R.id.exercises_contextmenu_exercisegroup_edit: {
                        ExerciseGroup group = controller.getModel().getExerciseGroupById((int) itemId);
                        if (group != null) {
                            editExerciseGroup(group);
                            handled = true;
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    case R.id.exercises_contextmenu_exercisegroup_delete: {
                        ExerciseGroup group = controller.getModel().getExerciseGroupById((int) itemId);
                        if (group != null) {
                            deleteExerciseGroup(group);
                            handled = true;
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    default:
                        handled = super.onContextItemSelected(item);
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error selecting exercises activity menu item", e);
                handled = super.onContextItemSelected(item);
            }
            return handled;
        }

        /**
         * Opens the group editor for this group's ID; onResume turns a RESULT_OK into
         * EXERCISE_GROUP_EDITED.
         */
        private void editExerciseGroup(ExerciseGroup group) {
            try {
                Log.d(TAG, "editExerciseGroup() " + group.getName());
                Intent intent = NewExerciseGroupActivity.newInstance(getActivity(), group.getId());
                startActivityForResult(intent, REQUEST_EDITEXERCISEGROUP);
            } catch (Exception e) {
                Log.e(TAG, "Error editExerciseGroup", e);
                ErrorUtil.handleSilentException(e);
            }
        }

        /**
         * Nothing is deleted here; only a confirmation dialog is shown. Its arguments carry this
         * fragment's id, the group dialog tag and the group ID, which the Yes handler sends on as
         * DELETE_EXERCISEGROUP.
         */
        private void deleteExerciseGroup(ExerciseGroup group) {
            try {
                Log.d(TAG, "deleteExerciseGroup() " + group.getName());

                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("title", getString(R.string.generic_delete_item_title, group.getName()));
                dialogArgs.putString("body", getString(R.string.generic_delete_item_body));
                dialogArgs.putInt("fragmentID", getId());
                dialogArgs.putString("tag", TAG_DELETE_EXERCISEGROUP_DIALOG);
                dialogArgs.putInt("id", group.getId());
                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(dialogArgs);
                getFragmentManager().beginTransaction()
                        .add(dialog, TAG_DELETE_EXERCISEGROUP_DIALOG).commit();
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error deleteExerciseGroup", e);
            }
        }

        /**
         * Stats are requested for a one-element ID array and no result is expected back.
         */
        private void viewStatsForExercise(Exercise exercise) {
            Log.d(TAG, "viewStatsForExercise()");
            Intent intent = StatsActivity.newInstance(getActivity(), new int[]{exercise.getId()});
            startActivity(intent);
        }

        /**
         * Same confirmation pattern as deleteExerciseGroup, but with the exercise tag and ID,
         * which leads to DELETE_EXERCISE on Yes.
         */
        private void deleteExercise(Exercise exercise) {
            Log.d(TAG, "deleteExercise()");
            try {
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("title", getString(R.string.generic_delete_item_title, exercise.getName()));
                dialogArgs.putString("body", getString(R.string.generic_delete_item_body));
                dialogArgs.putInt("fragmentID", getId());
                dialogArgs.putString("tag", TAG_DELETE_EXERCISE_DIALOG);
                dialogArgs.putInt("id", exercise.getId());
                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(dialogArgs);
                getFragmentManager().beginTransaction()
                        .add(dialog, TAG_DELETE_EXERCISE_DIALOG)
                        .commit();
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error deleteMeasure", e);
            }
        }

        /**
         * Only records the result; the controller is told about it in onResume. If a second result
         * arrived before onResume, it would replace the first.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            activityResultData = new ActivityResultData(requestCode, resultCode, data);
        }

        /**
         * Does nothing until the model reports startup done, and returns false in that case, so
         * the options item counts as unhandled.
         */
        private boolean openNewExerciseActivity() {
            boolean opened = false;
            try {
                Log.d(TAG, "openNewExerciseActivity()");
                if (controller.getModel().isStartupDone()) {
                    Intent intent = NewExerciseActivity.newInstance(getActivity());
                    startActivityForResult(intent, REQUEST_NEWEXERCISE);
                    opened = true;
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error openNewExerciseActivity", e);
            }
            return opened;
        }

        /**
         * Reuses the new-exercise screen, passing an existing ID to edit it; always reports
         * success.
         */
        private boolean openEditExerciseActivity(Exercise exercise) {
            Log.d(TAG, "openEditExerciseActivity()");
            Intent intent = NewExerciseActivity.newInstance(getActivity(), exercise.getId());
            startActivityForResult(intent, REQUEST_EDITEXERCISE);
            return true;
        }

        /**
         * Used for the first draw in onActivityCreated, before any model event has arrived.
         */
        private void updateView() {
            onExercisesChange();
        }

        /**
         * Event codes other than EXERCISES_CHANGE and STARTUP_DONE_CHANGE are ignored; data is not
         * used.
         */
        private void updateView(int event, Object data) {
            Log.d(TAG, "updateView(" + event + ")");
            switch (event) {
                case ExercisesModel.EXERCISES_CHANGE: {
                    onExercisesChange();
                    break;
                }
                case ExercisesModel.STARTUP_DONE_CHANGE: {
                    onStartupDoneChange();
                    break;
                }
            }
        }

        /**
         * Passes the model's startup flag to the list util so it can act once loading is complete.
         */
        private void onStartupDoneChange() {
            Log.d(TAG, "onStartupDoneChange()");
            enableControls();
            try {
                exercisesListViewUtil.setStartupDone(controller.getModel().isStartupDone());
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onStartupDoneChange", e);
            }
        }

        private void enableControls() {
            Log.d(TAG, "enableControls()");
            try {
                controller.getModel().isStartupDone();
            } catch (Exception e) {
                Log.e(TAG, "Error enabling controls", e);
            }
        }

        /**
         * Rebuilds the adapter from the model's groups. The old list goes to saveStateIfEmpty
         * before the adapter is replaced and the new one to apply afterwards, so state the util
         * keeps is taken before the swap and put back after it. When groups is null, an empty
         * adapter is set and the util is not used.
         */
        private void onExercisesChange() {
            try {
                List<ExerciseGroup> groups = controller.getModel().getExerciseGroups();
                if (groups != null) {
                    // The adapter takes an array, so the list is copied into one of exactly the
                    // right size.
                    ExerciseGroup[] items = groups.toArray(new ExerciseGroup[groups.size()]);
                    exercisesListViewUtil.saveStateIfEmpty(exercisesList);
                    exercisesList.setAdapter(new ExercisesAndGroupsAdapter(getActivity(), items));
                    exercisesListViewUtil.apply(exercisesList);
                } else {
                    exercisesList.setAdapter(new ExercisesAndGroupsAdapter(getActivity(), new ExerciseGroup[]{}));
                }
                // The empty view appears only after startup, so an empty list during loading does
                // not show it. Example: startup done with zero groups shows it; startup not done
                // with zero groups hides it.
                if (controller.getModel().isStartupDone() && (groups == null || groups.size() == 0)) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error onExercisesChange", e);
                ErrorUtil.handleSilentException(e);
            }
        }

        /**
         * The listener is removed and the queued callbacks are dropped before fields are nulled,
         * so no pending updateView can run against a null list or controller. DISPOSE is sent
         * before the controller reference is cleared.
         */
        @Override
        public void onDestroy() {
            Log.d(TAG, "onDestroy()");

            controller.getModel().removeListener(modelUpdateListener);
            handler.removeCallbacksAndMessages(null);
            if (exercisesListViewUtil != null) {
                exercisesListViewUtil.dispose();
                exercisesListViewUtil = null;
            }
            mMenu = null;
            controller.handleMessage(ExerciseViewEvent.DISPOSE);
            controller = null;
            activityResultData = null;
            emptyView = null;
            exercisesList = null;
            super.onDestroy();
        }

        @Override
        public void onStart() {
            Log.d(TAG, "onStart()");
            super.onStart();
        }

        /**
         * Handles the result stored by onActivityResult. Only RESULT_OK sends an event; cancelled
         * results and unknown request codes send nothing. The result is cleared afterwards either
         * way, so a later resume does not send it again.
         */
        @Override
        public void onResume() {
            super.onResume();
            Log.d(TAG, "onResume");
            try {
                if (activityResultData != null) {
                    switch (activityResultData.requestCode) {
                        case REQUEST_NEWEXERCISE: {
                            if (activityResultData.resultCode == Activity.RESULT_OK) {
                                controller.handleMessage(ExerciseViewEvent.EXERCISE_CREATED);
                            }
                            break;
                        }

                        case REQUEST_EDITEXERCISE: {
                            if (activityResultData.resultCode == Activity.RESULT_OK) {
                                controller.handleMessage(ExerciseViewEvent.EXERCISE_EDITED);
                            }
                            break;
                        }

                        case REQUEST_EDITEXERCISEGROUP: {
                            if (activityResultData.resultCode == Activity.RESULT_OK) {
                                controller.handleMessage(ExerciseViewEvent.EXERCISE_GROUP_EDITED);
                            }
                            break;
                        }
                    }
                    activityResultData = null;
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onResume", e);
            }
        }

        /**
         * The menu reference is stored before inflation; its items are filled in by the inflate
         * call that follows.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            Log.d(TAG, "onCreateOptionsMenu()");
            mMenu = menu;
            inflater.inflate(R.menu.exercises_action_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Both actions return false until startup is done, because their helpers refuse to act
         * before then.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            Log.d(TAG, "onOptionsItemSelected() " + item.getTitle());
            boolean handled;
            switch (item.getItemId()) {
                case R.id.exercises_action_menu_add: {
                    handled = openNewExerciseActivity();
                    break;
                }
                case R.id.exercises_action_menu_deleteall: {
                    handled = onDeleteAllClicked();
                    break;
                }
                default:
                    handled = super.onOptionsItemSelected(item);
            }

            return handled;
        }

        /**
         * Only ACTION_DOWN events are examined. The Menu key is always consumed, even when the
         * action group item is missing, so the activity's default menu handling never runs for it;
         * every other key returns false.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = false;
            try {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU: {
                            if (mMenu != null && mMenu.findItem(R.id.exercises_action_menu_group1) != null) {
                                // Hardware menu key opens the action menu group
                                mMenu.performIdentifierAction(R.id.exercises_action_menu_group1, 1);
                            }
                            handled = true;
                            break;
                        }
                    }
                }
                return handled;
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onKeyDown", e);
                return false;
            }
        }

        /**
         * Shows the delete-all confirmation only after startup. Unlike the single-item deletes, it
         * puts no "id" argument, because DELETE_ALL needs none.
         */
        private boolean onDeleteAllClicked() {
            boolean opened = false;
            try {
                if (controller.getModel().isStartupDone()) {
                    Bundle dialogArgs = new Bundle();
                    dialogArgs.putString("title", getString(R.string.exercises_deleteall_title));
                    dialogArgs.putString("body", getString(R.string.exercises_deleteall_body));
                    dialogArgs.putInt("fragmentID", getId());
                    dialogArgs.putString("tag", TAG_DELETE_ALL_DIALOG);
                    YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(dialogArgs);
                    getFragmentManager().beginTransaction()
                            .add(dialog, TAG_DELETE_ALL_DIALOG)
                            .commit();
                    opened = true;
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onDeleteAllClicked", e);
            }
            return opened;
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop()");
            super.onStop();
        }

        /**
         * Posted runnables run outside the listener's try block, so each catches and reports its
         * own exceptions instead of letting them escape from the handler's run loop.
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
         * Chooses the controller event by comparing the "tag" argument with the dialog tags. The
         * "id" put with putInt comes back boxed as an Integer through args.get. A tag that matches
         * none of the three is ignored.
         */
        @Override
        public void onYesNoDialogResponseYes(DialogInterface dialog, int which, Bundle args) {
            try {
                String rtag = args.getString("tag");
                if (TAG_DELETE_EXERCISE_DIALOG.equals(rtag)) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", args.get("id"));
                    controller.handleMessage(ExerciseViewEvent.DELETE_EXERCISE, params);
                } else if (TAG_DELETE_ALL_DIALOG.equals(rtag)) {
                    controller.handleMessage(ExerciseViewEvent.DELETE_ALL);
                } else if (TAG_DELETE_EXERCISEGROUP_DIALOG.equals(rtag)) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", args.get("id"));
                    controller.handleMessage(ExerciseViewEvent.DELETE_EXERCISEGROUP, params);
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error onYesNoDialogResponseYes", e);
            }
        }

        /**
         * Declining a confirmation needs no action; no data is changed.
         */
        @Override
        public void onYesNoDialogResponseNo(DialogInterface dialog, int which, Bundle args) {
        }
    }
}
