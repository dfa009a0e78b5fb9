/*
 * Presents exercise groups and their exercises in an expandable list, like the plain groups
 * adapter. It also tracks which exercise IDs are checked in a SparseBooleanArray and shows that
 * state by marking each child row's background as selected. onItemClick toggles an ID and
 * refreshes the list; when multiselect is off, it first clears every other check.
 * getCheckedItemIds returns the selection, and the constructor can preselect IDs. Selection is
 * keyed by exercise ID rather than by position, so it follows an exercise wherever it appears in
 * the list.
 */
package com.galberio.sappasportlog.views.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;

import java.util.List;

public class ExercisesAndGroupsCheckboxAdapter extends BaseExpandableListAdapter {

    private final static String TAG = ExercisesAndGroupsCheckboxAdapter.class.getSimpleName();
    private final static int GROUP_LAYOUT_ID = R.layout.exercises_expandable_group_list_item;
    private final static int CHILD_LAYOUT_ID = R.layout.newtraining_expandable_child_list_item;
    /**
     * Holds only true entries, because unchecking deletes the key, so its size always equals the
     * number of checked IDs.
     */
    private final SparseBooleanArray checkedMap = new SparseBooleanArray();
    private final ExerciseGroup[] items;
    private final LayoutInflater layout;
    /**
     * Multiple selection is on unless setMultiselect turns it off.
     */
    private boolean mAllowMultiple = true;

    public ExercisesAndGroupsCheckboxAdapter(Context context, ExerciseGroup[] exerciseGroups) {
        // An empty array preselects nothing.
        this(context, exerciseGroups, new int[0]);
    }

    public ExercisesAndGroupsCheckboxAdapter(Context context, ExerciseGroup[] exerciseGroups, int[] checkedChildIds) {
        this.items = exerciseGroups;
        // A null array is skipped, and preselection happens before the inflater is assigned.
        if (checkedChildIds != null) this.setCheckedItemIds(checkedChildIds);
        layout = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return this.items.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Exercise> exercises = this.items[groupPosition].getExercises();
        return (exercises == null) ? 0 : exercises.size();
    }

    @Override
    public ExerciseGroup getGroup(int groupPosition) {
        return items[groupPosition];
    }

    @Override
    public Exercise getChild(int groupPosition, int childPosition) {
        ExerciseGroup exerciseGroup = this.items[groupPosition];
        if (exerciseGroup != null) {
            List<Exercise> exercises = exerciseGroup.getExercises();
            if (exercises != null) return exercises.get(childPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return items[groupPosition].getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Exercise child = getChild(groupPosition, childPosition);
        return (child == null) ? Long.MIN_VALUE : child.getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupViewHelper helper;
        if (view == null) {
            view = layout.inflate(GROUP_LAYOUT_ID, null);
            helper = new GroupViewHelper((TextView) view.findViewById(android.R.id.text1));
            view.setTag(helper);
        } else {
            helper = (GroupViewHelper) view.getTag();
        }

        ExerciseGroup group = this.items[groupPosition];
        if (group != null) {
            if (group.getId() == 0) {
                helper.textView.setText(R.string.groups_uncategorized);
            } else {
                helper.textView.setText(group.getName());
            }
        } else {
            helper.textView.setText(null);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildViewHelper helper;
        if (view == null) {
            view = layout.inflate(CHILD_LAYOUT_ID, null);
            helper = new ChildViewHelper(
                    (TextView) view.findViewById(android.R.id.text1),
                    view.findViewById(R.id.newtraining_expandable_child_list_item));
            view.setTag(helper);
        } else {
            helper = (ChildViewHelper) view.getTag();
        }
        Exercise exercise = this.getChild(groupPosition, childPosition);
        // The row remembers the exercise ID it is showing in its helper.
        helper.id = exercise.getId();
        helper.textView.setText(exercise.getName());
        // An ID missing from the map reads as false, so a recycled row that was selected is reset
        // when it shows an unchecked exercise.
        helper.bg.setSelected(checkedMap.get(helper.id));

        return view;
    }

    public void onItemClick(int groupPosition, int childPosition, int id) {
        Log.d(TAG, "onItemClick(groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", id = " + id + ")");
        // In single-select mode the map is cleared before the lookup, so the clicked ID always
        // ends up as the only checked one, even if it was already checked.
        if (!mAllowMultiple) this.checkedMap.clear();
        // In multi-select mode this toggles: with {3, 5} checked, clicking 5 leaves {3}, and
        // clicking 8 gives {3, 5, 8}.
        boolean value = this.checkedMap.get(id);
        if (value) {
            this.checkedMap.delete(id);
        } else {
            this.checkedMap.put(id, true);
        }
        // The refresh makes getChildView reapply the selected state to the visible rows.
        this.notifyDataSetChanged();
    }

    /**
     * Get the selected item IDs.
     *
     * @return <code>IDs of the checked items</code>
     */
    public int[] getCheckedItemIds() {
        // SparseBooleanArray keeps its keys sorted, so IDs come back in ascending order: checking
        // 9 and then 2 returns [2, 9].
        int[] result = new int[this.checkedMap.size()];
        for (int i = 0; i < this.checkedMap.size(); i++) {
            int key = this.checkedMap.keyAt(i);
            result[i] = key;
        }
        return result;
    }

    /**
     * Set the checked item ID's.
     */
    public void setCheckedItemIds(int[] checkedItemIds) {
        // Adds to any existing checks without clearing them; putting an ID that is already checked
        // changes nothing.
        for (int id : checkedItemIds) {
            this.checkedMap.put(id, true);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Set multi selection mode or not.
     */
    public void setMultiselect(boolean allowMultiple) {
        // Existing checks are kept, and the new mode takes effect on the next onItemClick.
        this.mAllowMultiple = allowMultiple;
    }

    private static class GroupViewHelper {
        public final TextView textView;

        public GroupViewHelper(TextView textView) {
            this.textView = textView;
        }
    }

    private static class ChildViewHelper {
        /**
         * ID of the exercise last bound to this row.
         */
        public int id;
        public final TextView textView;
        public View bg;

        public ChildViewHelper(TextView textView, View bg) {
            this.textView = textView;
            this.bg = bg;
        }
    }
}
