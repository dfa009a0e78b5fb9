/*
 * A sliding overlay that lists the past workouts for one exercise, built on ProgressListFragment
 * so that a progress placeholder shows until results arrive. newInstance stores the exercise and
 * workout ids as arguments. When the enter animation ends, init registers the model listener and
 * sends STARTUP with those ids to the QuickHistoryController. Model notifications are reposted
 * through the handler to updateView, which sets the title, shows the empty view or builds an
 * ExerciseResultsAdapter. Each row renders a table of sets per measure; tapping a row header opens
 * HistoryActivity, and tapping the background pops the back stack.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.galberio.core.models.PropertyObservable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.HistoryActivity;
import com.galberio.sappasportlog.controllers.QuickHistoryController;
import com.galberio.sappasportlog.events.QuickHistoryViewEvent;
import com.galberio.sappasportlog.models.QuickHistoryModel;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class QuickHistoryFragment extends ProgressListFragment
{
    public static final String TAG = QuickHistoryFragment.class.getSimpleName();

    /**
     * These keys are used both for the fragment arguments written by newInstance and for the map
     * handed to the controller in init.
     */
    private static final String EXTRA_EXERCISE_ID = "exerciseId";
    private static final String EXTRA_WORKOUT_ID = "workoutId";

    private QuickHistoryController controller;

    private View contentView;

    /**
     * Created along with the fragment, so it posts to the looper of the thread that constructed
     * the fragment; updateView calls run there.
     */
    private final Handler handler = new Handler();

    private View contentBg;

    private TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        controller = new QuickHistoryController();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("rgdfgdfbv", "dfffgfgfgfggf");
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.training_fragment_quickhistory, container, false);

        contentView = view.findViewById(R.id.training_quickhistory_content);
        titleText = (TextView) view.findViewById(R.id.training_quickhistory_title);
        contentBg = view.findViewById(R.id.training_quickhistory_bg);
        // The background area behind the content acts as a dismiss target.
        contentBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);

        return view;
    }

    private void closeFragment() {

        Log.d(TAG, "closeFragment()");
        try {
            // Pops the most recent back-stack entry, which closes this overlay when its
            // transaction is the one on top; failures are only logged.
            this.getFragmentManager().popBackStack();
        } catch (Exception e) {
            Log.e(TAG, "error closing quick history", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        try {
            enableControls();
            // Starting with a null adapter makes the base class show the progress view, and leaves
            // getListAdapter null so the first non-empty result set fades in.
            setListAdapter(null);
        }
        catch (Exception e) {
            Log.e(TAG, "Error onActivityCreated", e);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Paired with the removal in onStop, so model updates are not delivered to this fragment
        // while it is stopped.
        controller.getModel().addListener(modelUpdateListener);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        controller.getModel().removeListener(modelUpdateListener);
        super.onStop();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // The slide animations are chosen only by the enter flag; transit and nextAnim are used
        // only in the fallback.
        int animatorId = enter ? R.anim.slide_in_left : R.anim.slide_out_left;
        Animation animation;
        try
        {
            animation = AnimationUtils.loadAnimation(getActivity(), animatorId);

            // Loading starts only once the enter animation has finished
            if (enter) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        init();
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error onCreateAnimation", e);
            // The fallback animation has no listener attached, so init is not triggered from this
            // path.
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    private void init() {
        Log.d(TAG, "init");
        try {
            controller.getModel().addListener(modelUpdateListener);

            HashMap<String, Object> args = new HashMap<String, Object>();
            // Without arguments both ids become -1; with arguments but a missing key,
            // Bundle.getInt returns 0 instead.
            args.put(EXTRA_EXERCISE_ID, getArguments() != null ? getArguments().getInt(EXTRA_EXERCISE_ID) : -1);
            args.put(EXTRA_WORKOUT_ID, getArguments() != null ? getArguments().getInt(EXTRA_WORKOUT_ID) : -1);
            // 2: init message
            controller.handleMessage(QuickHistoryViewEvent.STARTUP, args);
        } catch (Exception e) {
            Log.e(TAG, "Error init", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            // A null token removes every pending post, so no updateView runs after the views below
            // are cleared.
            handler.removeCallbacksAndMessages(null);
            controller.getModel().removeListener(modelUpdateListener);

            if (controller != null) {
                // 1: cleanup message
                controller.handleMessage(QuickHistoryViewEvent.DESTROY);
                controller = null;
            }
            contentBg = null;
            contentView = null;
            titleText = null;
        }
        catch (Exception e) {
            Log.e(TAG, "Error onDestroy", e);
        }
        super.onDestroy();
    }

    /**
     * Whatever thread the model notifies on, updateView runs on the handler's thread, and
     * RunnableSafe logs any exception instead of letting it escape from the handler.
     */
    private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
        @Override
        public void onPropertyChange(final int event, final Object data) {
            handler.post(new RunnableSafe() {
                public void runSafe() {
                    updateView(event, data);
                }
            });
        }
    };

    private void updateView(final int event, final Object data) {
        Log.d(TAG, "updateView(" + event + ")");

        // Events outside these four cases are ignored.
        switch (event) {
            case QuickHistoryModel.STARTUP_DONE_CHANGE: // startup done
                onStartupDoneChange();
                break;
            case QuickHistoryModel.EXERCISE_CHANGE: // exercise title
                onExerciseChange();
                break;
            case QuickHistoryModel.NODATA_CHANGE: // no data
                onNoData();
                break;
            case QuickHistoryModel.RESULTS_CHANGE: // results ready
                onResultsChange();
                break;
        }
    }

    private void onExerciseChange()
    {
        Log.d(TAG, "onExerciseChange");
        try
        {
            titleText.setText(controller.getModel().getExercise().getName());
        }
        catch (Exception e) {
            Log.e(TAG, "Error onExerciseChange", e);
        }
    }

    private void onNoData() {
        try {
            // A false flag leaves the current adapter and placeholder as they are.
            boolean noData = controller.getModel().isNoData();
            Log.d(TAG, "onNoData " + noData);

            if (noData) {
                // Sets an empty adapter so the base class shows the empty view rather than the
                // progress view.
                setListAdapter(resultsAdapter(new Workout[0]));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error onNoData", e);
        }
    }

    private void onResultsChange()
    {
        Log.d(TAG, "onResultsChange");

        try {
            List<Workout> workouts = controller.getModel().getExercise().getWorkouts();

            // A null workout list puts the progress view back, the same state as before any
            // results arrived.
            if (workouts == null) {
                setListAdapter(null);
            } else {
                // Because the array is pre-sized to the list, toArray fills and returns this same
                // array.
                Workout[] workoutsArray = new Workout[workouts.size()];
                workoutsArray = workouts.toArray(workoutsArray);

                setListAdapter(resultsAdapter(workoutsArray));
            }
        }
        catch (Exception e) {
            // On any failure the list returns to the progress state; a second failure there is
            // logged separately.
            Log.e(TAG, "Error onResultsChange", e);
            try {
                setListAdapter(null);
            }
            catch (Exception e2) {
                Log.e(TAG, "Error2 onResultsChange", e2);
            }
        }
    }

    private ExerciseResultsAdapter resultsAdapter(Workout[] workouts) {
        return new ExerciseResultsAdapter(getActivity(), workouts, new ExerciseResultsAdapter.OnClick() {
            @Override
            public void click(int position) {
                onExerciseItemClick(position);
            }
        });
    }

    private void onExerciseItemClick(int position)
    {
        Log.d(TAG, "onExerciseItemClick (" + position + ")");

        try {
            // The position is resolved through the model rather than the adapter; a null workout
            // opens nothing.
            Workout w = controller.getModel().getWorkoutByPos(position);
            if (w != null) {
                Intent intent = HistoryActivity.newInstance(getActivity(), w.getId());
                startActivity(intent);
            }
        }
        catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error onExerciseItemClick", e);
        }
    }

    /**
     * Renders one row per workout: a header with name, date, notes and a superset marker. Workouts
     * with results also get a table with one column per result and one row per measure, while
     * workouts without results use a separate layout.
     */
    private static class ExerciseResultsAdapter extends ArrayAdapter<Workout> {
        private final Workout[] items;
        private final LayoutInflater layout;
        private final OnClick listener;
        private static final int layoutId = R.layout.training_quickhistory_exercise_item;
        private static final int layoutEmptyId = R.layout.training_quickhistory_exercise_item_noexercises;

        private static final int historyHeaderLayoutId = R.layout.history_set_header_item;
        private static final int historyHeaderSmallLayoutId = R.layout.history_set_header_item_small;
        private static final int historySetNumberLayoutId = R.layout.history_set_number_item;
        private static final int historyContentLayoutId = R.layout.history_set_content_item;

        private final static int VIEW_TYPE_HASRESULTS = 0;
        private final static int VIEW_TYPE_EMPTY = 1;

        public interface OnClick
        {
            void click(int position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the workout's id.
            return items[position].getId();
        }

        public ExerciseResultsAdapter(Context context, Workout[] workouts, OnClick listener)
        {
            // The layout id passed to the superclass is not used for inflation, since getView
            // inflates its own layouts; the superclass supplies the row count from this same
            // array.
            super(context, R.layout.training_quickhistory_exercise_item, workouts);

            this.items = workouts;
            this.listener = listener;
            layout = LayoutInflater.from(context);
        }

        @Override
        public Workout getItem(int position) {
            return items[position];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Because getViewTypeCount reports two types, a recycled convertView always comes from
            // the same type, so its cached ViewHelper matches the layout.
            boolean emptyResults = getItemViewType(position) == VIEW_TYPE_EMPTY;

            ViewHelper helper;

            if (v == null)
            {
                v = layout.inflate(emptyResults ? layoutEmptyId : layoutId, null);
                // Any id absent from the inflated layout leaves that helper field null, which is
                // why later uses of the optional fields are null-checked.
                helper = new ViewHelper((TextView) v.findViewById(android.R.id.text1),
                        (TextView) v.findViewById(android.R.id.text2),
                        (ViewGroup) v.findViewById(R.id.history_exercise_item_container),
                        (TextView) v.findViewById(R.id.quickhistory_item_notes),
                        v.findViewById(R.id.quickhistory_item_notes_container),
                        v.findViewById(R.id.quickhistory_item_header),
                        v.findViewById(R.id.quickhistory_item_supersetimage));

                v.setTag(helper);
            } else {
                helper = (ViewHelper) v.getTag();
            }

            // The listener is replaced on every bind, so a recycled header reports its current
            // position rather than the one it was first created for.
            if (helper.headerView != null)
                helper.headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.click(position);
                    }
                });

            Workout workout = items[position];
            if (workout != null) {
                if (workout.getRoutine() != null) {
                    // Workouts that belong to a routine show their name through an HTML-formatted
                    // string resource; others show the plain name.
                    Spanned html = Html.fromHtml(getContext().getString(R.string.training_workout_format, workout.getName()));
                    helper.name.setText(html);
                }
                else
                {
                    helper.name.setText(workout.getName());
                }

                helper.date.setText(TimeUtils.formatDateSmartWithWeekday(workout.getStartDate()));
                if (helper.supersetImage != null)
                    helper.supersetImage.setVisibility(workout.isExerciseSuperSet() ? View.VISIBLE : View.GONE);
                if (helper.notes != null)
                    helper.notes.setText(workout.getWorkoutExerciseNotes());
                if (helper.notesContainer != null)
                    helper.notesContainer.setVisibility(workout.getWorkoutExerciseNotes() == null ? View.GONE : View.VISIBLE);
            }

            List<ExerciseResult> results = workout.getResults();

            if (!emptyResults)
            {
                helper.itemsContainer.removeAllViews();

                // Collects each distinct measure across all sets, using equals through contains,
                // then sorts them with the shared order from HistoryActivity.
                List<MeasureUnit> allMeasures = new ArrayList<MeasureUnit>();

                for (ExerciseResult result : results) {
                    for (ExerciseSet set : result.getSets()) {
                        if (!allMeasures.contains(set.getMeasure()))
                            allMeasures.add(set.getMeasure());
                    }
                }

                Collections.sort(allMeasures, HistoryActivity.HistoryFragment.measuresOrderComparator);

                // rows[0] is the set-number header, and rows[i + 1] belongs to allMeasures[i].
                List<TableRow> rows = new ArrayList<TableRow>();

                // Columns 0 and 1 hold the measure name and unit; set columns start at 2
                int columnIdx = 2;

                // One numbered header cell per result: with three results, labels "1", "2" and "3"
                // go into columns 2, 3 and 4.
                TableRow rowHeader = new TableRow(getContext());
                for (ExerciseResult result : results) {
                    View view = createTableCell(historySetNumberLayoutId, columnIdx, String.valueOf(columnIdx-1), false);
                    rowHeader.addView(view);
                    columnIdx++;
                }

                rows.add(rowHeader);

                for (MeasureUnit measureUnit : allMeasures) {
                    TableRow row = new TableRow(getContext());

                    // Column 0 holds the measure's unit text and column 1 its unit type's short
                    // description, or an empty string when the unit type is absent.
                    View view = createTableCell(historyHeaderLayoutId, 0, measureUnit.getUnit(), false);

                    String exerciseSubType = "";
                    if (measureUnit != null && measureUnit.getUnitType() != null)
                        exerciseSubType = measureUnit.getUnitType().getShortDesc();
                    View view2 = createTableCell(historyHeaderSmallLayoutId, 1, exerciseSubType, false);

                    TextView tv = (TextView) view;
                    // Caps the measure label at one sixth of the screen width, so a
                    // 1080-pixel-wide screen allows at most 180 pixels.
                    tv.setMaxWidth(getContext().getResources().getDisplayMetrics().widthPixels / 6);

                    row.addView(view);
                    row.addView(view2);
                    rows.add(row);
                }

                // Reset so that every set of the n-th result lands in column n + 1, aligned with
                // its header label.
                columnIdx = 2;
                for (ExerciseResult result : results) {
                    for (ExerciseSet set : result.getSets()) {
                        BigDecimal value = set.getValue();
                        // toPlainString avoids exponent notation, so a value of 1E+2 shows as
                        // "100"; a null value leaves the cell text null.
                        String value_sub = value != null ? value.toPlainString() : null;

                        // Special unit type 1 is shown as a stopwatch time
                        if (value != null && set.getMeasure().getSpecialUnitType() != null && set.getMeasure().getSpecialUnitType().getType() == 1)
                            value_sub = TimeUtils.formatStopWatch(value.longValue());

                        // The index is offset by one to skip the header row. Each cell is appended
                        // to its measure's row, with the column set explicitly in its layout
                        // params.
                        TableRow row = rows.get(allMeasures.indexOf(set.getMeasure())+1);
                        View view3 = createTableCell(historyContentLayoutId, columnIdx, value_sub, true);
                        row.addView(view3);
                    }

                    columnIdx++;
                }

                // The rows are attached only after every cell is created.
                for (TableRow row : rows)
                    helper.itemsContainer.addView(row);
            }

            return v;
        }

        private View createTableCell(int historyHeaderLayoutId, int columnIdx, CharSequence text, boolean invertBorder) {
            View sublayout = layout.inflate(historyHeaderLayoutId, null);

            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = (int) getContext().getResources().getDimension(R.dimen.paddingLeftSmall);

            // TableRow places the cell in this column index, so a measure row with no value for a
            // given result leaves that column blank instead of shifting later cells left.
            layoutParams.column = columnIdx;

            sublayout.setLayoutParams(layoutParams);

            TextView subtext = (TextView) sublayout.findViewById(android.R.id.text1);

            // Only value cells alternate: columns 3, 5 and so on, which are the second, fourth and
            // later even-numbered results, get the theme's alternate background.
            if (invertBorder && columnIdx%2 == 1) // odd columns get the alternate background
            {
                TypedValue out = new TypedValue();
                // Resolves the theme attribute, following references, and uses the resolved data
                // as the background colour.
                getContext().getTheme().resolveAttribute(R.attr._historySetContentItemAlternate, out, true);
                subtext.setBackgroundColor(out.data);
            }

            subtext.setText(text);
            return sublayout;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            List<ExerciseResult> results = getItem(position).getResults();
            // A workout with null or no results uses the empty layout and skips the table.
            boolean emptyResults = results == null || results.size() == 0;
            return !emptyResults ? VIEW_TYPE_HASRESULTS : VIEW_TYPE_EMPTY;
        }

        /**
         * Cached in each row view's tag so recycled rows skip repeated findViewById lookups.
         */
        private class ViewHelper
        {
            public final TextView date;
            public final TextView name;
            public final ViewGroup itemsContainer;
            public final TextView notes;
            public final View notesContainer;
            public final View headerView;
            public final View supersetImage;

            private ViewHelper(TextView dateV, TextView nameV, ViewGroup itemsContainer, TextView notes, View notesContainer, View headerView, View supersetImage)
            {
                this.date = dateV;
                this.name = nameV;
                this.itemsContainer = itemsContainer;
                this.notes = notes;
                this.notesContainer = notesContainer;
                this.headerView = headerView;
                this.supersetImage = supersetImage;
            }
        }
    }

    /**
     * Subclasses override runSafe, and run wraps it so that an exception inside a posted update is
     * logged instead of propagating through the handler.
     */
    private class RunnableSafe implements Runnable
    {
        @Override
        public void run() {
            try
            {
                runSafe();
            }
            catch (Exception e) {
                Log.e(TAG, "Error RunnableSafe", e);
            }
        }

        public void runSafe()
        {

        }
    }

    /**
     * The ids are read back in init and sent to the controller with STARTUP.
     */
    public static Fragment newInstance(int exerciseId, int workoutId)
    {
        QuickHistoryFragment frag = new QuickHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_EXERCISE_ID, exerciseId);
        args.putInt(EXTRA_WORKOUT_ID, workoutId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Reached when the model reports STARTUP_DONE_CHANGE; onActivityCreated also calls
     * enableControls directly.
     */
    private void onStartupDoneChange() {
        Log.d(TAG, "onStartupDoneChange");
        enableControls();
    }

    private void enableControls() {
        try {
            // Reads the model's startup flag; any exception raised by the controller or model is
            // caught and logged.
            controller.getModel().isStartupDone();
        } catch (Exception e) {
            Log.e(TAG, "Error enableControls", e);
        }
    }
}
