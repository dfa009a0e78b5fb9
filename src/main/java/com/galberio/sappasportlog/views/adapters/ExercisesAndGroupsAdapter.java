/*
 * Feeds an expandable list with exercise groups as parents and each group's exercises as children,
 * read straight from the array passed to the constructor. Group and child IDs come from the
 * entities' IDs and are reported as stable. A group whose ID is 0 is labelled with the
 * uncategorized string resource instead of its own name. getGroupView and getChildView show empty
 * text for a null group or child, and a group whose exercise list is null has no children.
 */
package com.galberio.sappasportlog.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;

import java.util.List;

public class ExercisesAndGroupsAdapter extends BaseExpandableListAdapter {

    private final static int GROUP_LAYOUT_ID = R.layout.exercises_expandable_group_list_item;
    private final static int CHILD_LAYOUT_ID = R.layout.exercises_expandable_item_list_item;
    private final ExerciseGroup[] items;
    private final LayoutInflater layout;
    /**
     * Holds CHILD_LAYOUT_ID and is the layout getChildView inflates for every child row.
     */
    private final int childLayoutId;

    public ExercisesAndGroupsAdapter(Context context, ExerciseGroup[] exerciseGroups) {
        this.items = exerciseGroups;
        this.childLayoutId = CHILD_LAYOUT_ID;
        layout = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return this.items.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Exercise> exercises = this.items[groupPosition].getExercises();
        // A group whose exercise list is null reports zero children, so it expands to nothing.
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
            // Returns null when the group or its list is null. A child position past the list end
            // still makes List.get throw.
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
        // A missing child gets Long.MIN_VALUE as its ID, the same value the drag adapter uses for
        // null entries.
        return (child == null) ? Long.MIN_VALUE : child.getId();
    }

    @Override
    public boolean hasStableIds() {
        // Stable IDs let the expandable list match groups and children by these entity IDs across
        // data changes instead of by position.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupViewHelper helper;
        // A non-null recycled view is assumed to carry the GroupViewHelper tag set here, and is
        // cast without a check.
        if (view == null) {
            view = layout.inflate(R.layout.exercises_expandable_group_list_item, null);
            helper = new GroupViewHelper((TextView) view.findViewById(android.R.id.text1));
            view.setTag(helper);
        } else {
            helper = (GroupViewHelper) view.getTag();
        }

        ExerciseGroup group = this.items[groupPosition];
        if (group != null) {
            // ID 0 marks the catch-all group, so its label comes from a string resource rather
            // than from getName.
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
        // Every child is selectable, so child clicks reach the list's listeners.
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildViewHelper helper;
        if (view == null) {
            view = layout.inflate(childLayoutId, null);
            helper = new ChildViewHelper((TextView) view.findViewById(android.R.id.text1));
            view.setTag(helper);
        } else {
            // Child views are recycled with the same unchecked cast of their tag.
            helper = (ChildViewHelper) view.getTag();
        }
        Exercise exercise = this.getChild(groupPosition, childPosition);
        if (exercise != null) {
            helper.textView.setText(exercise.getName());
        } else {
            helper.textView.setText(null);
        }
        return view;
    }

    private static class GroupViewHelper {
        public final TextView textView;

        public GroupViewHelper(TextView textView) {
            this.textView = textView;
        }
    }

    private static class ChildViewHelper {
        public final TextView textView;

        public ChildViewHelper(TextView textView) {
            this.textView = textView;
        }
    }
}
