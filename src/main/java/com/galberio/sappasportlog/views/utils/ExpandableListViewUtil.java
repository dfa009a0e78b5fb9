/*
 * Keeps the checked item IDs and expanded groups of an ExpandableListView across a saved-state
 * round trip. The constructor reads both arrays from the bundle under keys prefixed with the given
 * name, and apply pushes them back into the list once it has an adapter. saveState writes either
 * the values held so far or, once setStartupDone(true) has been called, fresh values taken from
 * the list. Checked IDs are read and restored only through an ExercisesAndGroupsCheckboxAdapter,
 * and expanded groups are matched by group ID rather than by position.
 */
package com.galberio.sappasportlog.views.utils;

import android.os.Bundle;
import android.util.Log;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsCheckboxAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class used to restore and clear info from / to a list view. 
 */
public class ExpandableListViewUtil { 
    
    private static final String TAG = ExpandableListViewUtil.class.getSimpleName();
    private final static String SAVED_CHECKED_ITEM_POSITIONS = "ExpandableList.save_checked_item_ids";
    private final static String SAVED_EXPANDED_GROUPS = "ExpandableList.parcelable";
    /**
     * Checked IDs waiting to be applied, or kept for saving before startup; apply sets this to
     * null once used.
     */
    private int[] mSavedCheckedItemIds;
    /**
     * IDs of expanded groups, not their positions, so a reordered adapter still expands the right
     * groups.
     */
    private long[] mSavedExpandedGroups;
    /**
     * Scroll position used by restoreScroll together with mListTop.
     */
    private int mFirstVisiblePosition;
    private int mListTop;
    private final String mName;
    /**
     * Until this is true, saveState writes back the held values instead of reading the list.
     */
    private boolean startupDone;
    
    public ExpandableListViewUtil(String name, Bundle savedInstanceState) {
        mName = name;
        
        if (savedInstanceState != null) {
            mSavedCheckedItemIds = savedInstanceState.getIntArray(getItemPositionsSaveConstantName());
            mSavedExpandedGroups = savedInstanceState.getLongArray(getParcelableExpandedGroupsSaveConstantName());
        }
    }
    
    /**
     * Before startup, or with no view or adapter, the held checked IDs are written, possibly as
     * null. Otherwise the adapter's IDs are written only when it is the checkbox adapter and
     * returns non-null. The expanded groups are recomputed and written in both the field and the
     * bundle.
     */
    public void saveState(ExpandableListView listView, Bundle outState) {
        try {
            // first set preserved values if startup was not completed yet
            
            if (!startupDone || listView == null || listView.getExpandableListAdapter() == null) {
                // set preserved state
                outState.putIntArray(getItemPositionsSaveConstantName(), mSavedCheckedItemIds);

            } else {
                if (listView.getExpandableListAdapter() instanceof ExercisesAndGroupsCheckboxAdapter) {
                    
                    ExercisesAndGroupsCheckboxAdapter adapter = (ExercisesAndGroupsCheckboxAdapter)listView.getExpandableListAdapter();
                    int[] ids = adapter.getCheckedItemIds();
                    if (ids != null) {
                        outState.putIntArray(getItemPositionsSaveConstantName(), ids);
                    }
                }
                
                // save expanded state
                mSavedExpandedGroups = getExpandedGroupIds(listView);
            }
            
            outState.putLongArray(getParcelableExpandedGroupsSaveConstantName(), mSavedExpandedGroups);
            
        } catch (Exception e) {
            Log.e(TAG, "Error saving list view state", e);
        }
    }

    // return the name used to save the item to the bundle
    public String getItemPositionsSaveConstantName() {
        // The name prefix keeps several lists in one bundle apart; for example, name "a" gives
        // "aExpandableList.save_checked_item_ids".
        return mName + SAVED_CHECKED_ITEM_POSITIONS;
    }
    
    // return the name used to save the parcelable to the bundle
    public String getParcelableExpandedGroupsSaveConstantName() {
        return mName + SAVED_EXPANDED_GROUPS;
    }
    
    public void dispose() {
        mSavedCheckedItemIds = null;
        mSavedExpandedGroups = null;
    }
    
    /**
     * Applies the saved state. Can be used multiple times to restore the function.
     * <code>null</code> will not be applied
     */
    public void apply(ExpandableListView listView) {
        try {
            // Checked IDs wait until the list has an adapter. After that they are consumed even
            // when the array is empty or the adapter is another type, so later calls do not
            // reapply them.
            if (mSavedCheckedItemIds != null && listView.getExpandableListAdapter() != null) {

                if (mSavedCheckedItemIds.length > 0 && listView.getExpandableListAdapter() instanceof ExercisesAndGroupsCheckboxAdapter) {
                    ExercisesAndGroupsCheckboxAdapter adapter = (ExercisesAndGroupsCheckboxAdapter)listView.getExpandableListAdapter();
                    adapter.setCheckedItemIds(mSavedCheckedItemIds);
                }

                // should be ok to dispose this now
                mSavedCheckedItemIds = null;
            }
            
            // Expanded IDs are consumed here even if the list has no adapter yet, in which case no
            // group expands.
            if (mSavedExpandedGroups != null) {
                restoreExpandedState(listView, mSavedExpandedGroups);
                mSavedExpandedGroups = null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "error applying list view state", e);
        }
    }
    
    private long[] getExpandedGroupIds(ExpandableListView listView) {
        long[] ids = null;
        
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        if (adapter != null) {
            int count = adapter.getGroupCount();
            ArrayList<Long> expandedIds = new ArrayList<Long>();
            // Walks every group position and collects the IDs of the expanded ones; this returns
            // null when there is no adapter and an empty array when none is expanded.
            for (int i = 0; i < count; i++) {
              if (listView.isGroupExpanded(i)) {
                expandedIds.add(adapter.getGroupId(i));
              }
            }
            ids = toLongArray(expandedIds);
        }
        
        return ids;
    }
    
    private void restoreExpandedState(ExpandableListView listView, long[] ids) {
        if (ids != null) {
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            if (adapter != null) {
                int count = adapter.getGroupCount();
                // Expands each position whose group ID is among the saved IDs. Example: saved {5,
                // 9} and group IDs [9, 3, 5] expand positions 0 and 2.
                for (int i = 0; i < count; i++) {
                    long groupId = adapter.getGroupId(i);
                    if (inArray(ids, groupId)) {
                        listView.expandGroup(i);
                    }
                }
            }
        }
    }
    
    private static boolean inArray(long[] array, long value) {
        boolean res = false;
        // Linear scan that stops at the first match.
        for (long i : array) {
            if (i == value) {
                res = true;
                break;
            }
        }
        return res;
      }    
    
    private static long[] toLongArray(List<Long> longs) {
        final long[] ret = new long[longs.size()];
        int i = 0;
        // Unboxes each element into the array in list order.
        for (final Long n : longs) {
          ret[i++] = n;
        }
        return ret;
    }

    public void restoreScroll(ExpandableListView listView) {
        // Places the item at mFirstVisiblePosition mListTop pixels below the top of the list.
        listView.setSelectionFromTop(mFirstVisiblePosition, mListTop);
    }

    public void setStartupDone(boolean startupDone) {
        this.startupDone = startupDone;
    }
    
    /**
     * Saves current exercise expanded state if nothing is already saved.
     * @param listView is the source of the expanded state
     */
    public void saveStateIfEmpty(ExpandableListView listView) {
        Log.d(TAG, "saveStateIfEmpty()");
        // load expanded from listview in case not set
        if (mSavedExpandedGroups == null) {
            
            // Takes the list's current expanded groups only when nothing is held, so values
            // restored from the bundle are kept.
            mSavedExpandedGroups = getExpandedGroupIds(listView);
        }
    }

    public void setSavedCheckedItemIds(int[] preservedCheckedExerciseIds) {
        // Replaces any held checked IDs, and the next apply with an adapter uses these.
        this.mSavedCheckedItemIds = preservedCheckedExerciseIds;
    }

}
