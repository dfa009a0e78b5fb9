/*
 * Shows training exercises in rows of a fixed layout, each row holding a name, a count column, a
 * notes icon and a superset icon. The ITotalsListAdapter flag switches the count column between
 * the exercise's total and the number of recorded results. The same flag chooses the text style
 * for that column. The flag is read only inside getView and setTotalMode does not notify the list,
 * so callers must redraw the list after toggling.
 */
package com.galberio.sappasportlog.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;

import java.math.BigDecimal;
import java.util.List;

public class ExercisesAdapter extends ArrayAdapter<Exercise> implements ITotalsListAdapter {
    private final static int layoutID = R.layout.training_exercise_item;
    private final List<Exercise> items;
    private final LayoutInflater layout;
    /**
     * False by default, so a new adapter starts by showing result counts.
     */
    private boolean isTotalMode;

    @Override
    public long getItemId(int position) {
        Exercise exercise = items.get(position);
        // A null entry falls back to ArrayAdapter's ID, which is the position.
        return (exercise != null) ? exercise.getId() : super.getItemId(position);
    }

    @Override
    public Exercise getItem(int position) {
        return items.get(position);
    }

    public ExercisesAdapter(Context context, List<Exercise> exercises) {
        super(context, layoutID, exercises);
        items = exercises;
        layout = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHelper helper;
        // A recycled view is reused only when it carries a ViewHelper tag set below.
        if (v != null && v.getTag() != null && v.getTag() instanceof ViewHelper) {
            helper = (ViewHelper) v.getTag();
        } else {
            v = layout.inflate(layoutID, null);
            helper = new ViewHelper(
                    (TextView) v.findViewById(android.R.id.text1),
                    (TextView) v.findViewById(android.R.id.text2),
                    (ImageView) v.findViewById(R.id.training_exercise_item_righticon),
                    v.findViewById(android.R.id.icon2));
            v.setTag(helper);
        }

        // These defaults apply when the item is null. In results mode a null row shows "0" in the
        // incomplete style.
        String count = "0";
        boolean isCountZero = true;
        boolean isHasNotes = false;
        Exercise exercise = getItem(position);
        if (exercise != null) {

            helper.supersetIcon.setVisibility((exercise.isSuperSet()) ? View.VISIBLE : View.GONE);
            helper.name.setText(exercise.getName());
            if (isTotalMode) {
                BigDecimal total = exercise.getTotal();
                // A null total leaves "0". toPlainString avoids exponent notation, so a total of
                // 1E+3 shows as "1000".
                if (total != null) count = total.toPlainString();
            } else {
                List<ExerciseResult> results = exercise.getResults();
                if (results != null) {
                    count = String.valueOf(results.size());
                    isCountZero = (results.size() == 0);
                    // Zero results show an empty count but keep isCountZero true, so the
                    // incomplete style applies; three results show "3" in the complete style.
                    if (isCountZero) count = "";
                } else {
                    // A null result list also shows empty text, and isCountZero stays true, so the
                    // row is styled as incomplete.
                    count = "";
                }


                String workoutNotes = exercise.getWorkoutNotes();
                // Notes are checked only in results mode, so in totals mode isHasNotes stays
                // false.
                isHasNotes = (workoutNotes != null && workoutNotes.length() > 0);
            }
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the count column does not shift
        // between rows with and without notes.
        helper.rightIcon.setVisibility((isTotalMode || !isHasNotes) ? View.INVISIBLE : View.VISIBLE);
        helper.count.setText(count);
        // The totals style takes precedence over the complete or incomplete style in every
        // totals-mode row.
        if (isTotalMode) {
            helper.count.setTextAppearance(getContext(), R.style.ListItemText_TotalsModeItem);
        } else if (isCountZero) {
            helper.count.setTextAppearance(getContext(), R.style.ListItemText_ExerciseIncomplete);
        } else {
            helper.count.setTextAppearance(getContext(), R.style.ListItemText_ExerciseComplete);
        }
        return v;
    }

    @Override
    public void setTotalMode(boolean isTotalMode) {
        this.isTotalMode = isTotalMode;
    }

    @Override
    public boolean isTotalsMode() {
        return isTotalMode;
    }

    private static class ViewHelper {
        public final TextView name;
        public final TextView count;
        public final ImageView rightIcon;
        View supersetIcon;

        public ViewHelper(TextView textView, TextView count, ImageView rightIcon, View supersetIcon) {
            this.name = textView;
            this.count = count;
            this.rightIcon = rightIcon;
            this.supersetIcon = supersetIcon;
        }
    }
}
