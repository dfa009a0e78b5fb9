/*
 * Keeps the checked rows of a ListView across pause and resume by storing their adapter item ids
 * in a Bundle under a key prefixed with the instance's name. loadState fills a pending id array,
 * from a Bundle or from a list of integers, and apply later checks each row whose adapter id
 * matches a pending id. apply then clears the pending array, so it is applied only once. saveState
 * reads the current checked ids from an ExercisesAndGroupsCheckboxAdapter when the list is an
 * ExpandableListView using one, and otherwise maps checked positions through the adapter.
 * saveScroll and restoreScroll keep the scroll position apart from the checked state.
 */
package com.galberio.sappasportlog.views.utils;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsCheckboxAdapter;

import java.util.ArrayList;

/**
 * Saves checked items in a list view.
 * Works as follows:
 * 1) Load the state on resume
 * 2) Save the state on pause
 * 3) Apply the state to the list when it is ready.
 */
public class ListViewUtil {

        private static final String TAG = ListViewUtil.class.getSimpleName();

        /**
         * Suffix of the Bundle key; getItemPositionsSaveConstantName prefixes it with name, so an
         * instance named "sets" uses "setssave_checked_item_ids" and several instances can share
         * one Bundle.
         */
        private static final String SAVED_CHECKED_ITEM_POSITIONS = "save_checked_item_ids";

        private final String name;
        /**
         * Ids waiting for apply; null means nothing is pending, and apply resets it to null after
         * using it.
         */
        private long[] savedCheckedItemIds;
        /**
         * Only assigned by remember and cleared by dispose; no method reads it back.
         */
        private Bundle bundle;
        /**
         * Adapter position and pixel offset of the first visible row, recorded by saveScroll for
         * restoreScroll; both stay 0 until saveScroll runs.
         */
        private int mFirstVisiblePosition;
        private int mListTop;


        public ListViewUtil(String name) {
                this.name = name;
        }
        /**
         * Call this when saved instance state bundle is available
         * @param savedInstanceState
         */
        public void loadState(Bundle savedInstanceState) {
                // A null Bundle leaves the pending ids unchanged, but a Bundle without the key
                // yields null from getLongArray, which clears them.
                if (savedInstanceState != null) {
                        try {
                                savedCheckedItemIds = savedInstanceState
                                                .getLongArray(getItemPositionsSaveConstantName());
                        } catch (Exception e) {
                                Log.d(TAG, "Error loading list view state", e);
                        }
                }
        }

        /**
         * Call this on pause
         * @param listView
         * @param outState
         */
		public void saveState(ListView listView, Bundle outState) {
			try {
				if (listView != null && listView.getAdapter() != null) {
					long[] checkedItemIds = getCheckedItemsIds(listView);
					// With a list and adapter present, nothing is written when the captured ids
					// are null, so the Bundle keeps whatever it already held under the key.
					if (checkedItemIds != null) {
						saveCheckedItems(outState, checkedItemIds);
					}
				} else { 
					// fill with last know state to prevent selection lost during async update
					outState.putLongArray(getItemPositionsSaveConstantName(), savedCheckedItemIds);
				}
			} catch (Exception e) {
				// Any failure, such as a null outState, is logged and the save is skipped.
				Log.d(TAG, "Error saving list view state", e);
			}
		}

        public void saveCheckedItems(Bundle bundle, long[] checkedItemIds) {
        	bundle.putLongArray(getItemPositionsSaveConstantName(),
                        checkedItemIds);
		}

		/**
		 * The same key is read by loadState(Bundle), so saving and loading must use instances
		 * built with the same name.
		 */
		public String getItemPositionsSaveConstantName() {
                return name + SAVED_CHECKED_ITEM_POSITIONS;
        }

        /**
         * Drops the remembered Bundle and any pending ids; the recorded scroll position is kept.
         */
        public void dispose() {
                bundle = null;
                savedCheckedItemIds = null;
        }

        /**
         * Call this when the list is ready, that is immediately after List Adapter is applied to a list view.
         * This function will select items that match item ids that were loaded or captured using
         * {@code saveState(ListView listView, Bundle outState)} or {@code loadState(ArrayList<Integer> itemPositions)} functions 
         * @param listView
         * @return
         */
        public long[] apply(ListView listView) {
        	return apply(listView, false);
        }

        /**
         * Returns a copy of the pending ids whether or not each one matched a row, or an empty
         * array when nothing was pending. Example: pending {7, 12} against adapter ids {5, 7, 9,
         * 12} at positions 0 to 3 checks positions 1 and 3 and returns {7, 12}.
         */
        public long[] apply(ListView listView, boolean applyFirstItemIfEmpty) {
                try {

                        long[] itemIds;
                        // When no adapter is set yet the pending ids are kept, so a later apply
                        // made after the adapter arrives can still use them.
                        if (savedCheckedItemIds != null && listView.getAdapter() != null) {
                                itemIds = new long[savedCheckedItemIds.length];
                                if (savedCheckedItemIds.length > 0) {
                                        ListAdapter listAdapter = listView.getAdapter();
                                        for (long itemId : savedCheckedItemIds) {
                                        		// Linear scan for each pending id; the break stops
                                        		// at the first position carrying that id, so
                                        		// duplicate adapter ids check only the first such
                                        		// row.
                                        		for (int i=0; i<listAdapter.getCount(); i++)
                                        		{
                                        			long id = listAdapter.getItemId(i);
                                        			if (id == itemId) {
                                        				listView.setItemChecked(i, true);
                                        				break;
                                        			}
                                        		}
                                        }
                                }
                                System.arraycopy(savedCheckedItemIds, 0, itemIds, 0, savedCheckedItemIds.length);
                                // Clearing makes the selection apply once; a second call goes to
                                // the else branch.
                                savedCheckedItemIds = null;
                        } else {
                        	// Fallback used only when nothing was pending or no adapter is set:
                        	// position 0 is checked if the adapter has rows.
                        	if (applyFirstItemIfEmpty) {
                        		ListAdapter listAdapter = listView.getAdapter();
                        		if (listAdapter != null && listAdapter.getCount() > 0) {                                        			
                        			listView.setItemChecked(0, true);
                        		}                           	
                        	}
                        	
                                itemIds = new long[0];
                        }
                        return itemIds;
                } catch (Exception e) {
                        // A null listView or an adapter failure ends here, and an empty array is
                        // returned.
                        Log.d(TAG, "error applying list view state", e);

                }
                return new long[0];
        }

        /**
         * Convenience function that does its best to remember list state.
         * The way it works is it loads the save bundle that was NOT used
         * @param listView
         */
        public void remember(ListView listView) {
                // Saving into a fresh Bundle and reading it straight back turns the current
                // checked ids into pending ids, ready for apply after the adapter is replaced.
                bundle = new Bundle();
                saveState(listView, bundle);
                loadState(bundle);
        }

		/**
		 * Returns checked positions, not adapter ids: each true entry with a non-negative key is
		 * copied, then the array is trimmed. Example: entries {2:true, 4:false, 6:true} give size
		 * 3 and count 2, so the result is {2, 6}.
		 */
		public static long[] getCheckedItemPositions(ListView listView) {
			if (listView != null && listView.getAdapter() != null) {
				SparseBooleanArray positions = listView.getCheckedItemPositions();
				if (positions != null) {
					int size = positions.size();
					long[] itemIds = new long[size];
					int count = 0;
					for (int i = 0; i < size; i++) {
						// SparseBooleanArray also keeps entries with value false for rows that
						// were unchecked, so those are skipped here.
						if (positions.valueAt(i)) {
							int key = positions.keyAt(i);
	                        if (key>-1){
	                                itemIds[count++] = key; 
	                        }
						}
					}
					if (count != size) {
						long[] itemIdsReduced = new long[count]; 
						System.arraycopy(itemIds, 0, itemIdsReduced, 0, count);
						itemIds = itemIdsReduced;
					}
					return itemIds;
				} else {
					return new long[0];
				}
			} else {
				return new long[0];
			}
		}
		
		/**
		 * Int variant that works only for an ExpandableListView backed by
		 * ExercisesAndGroupsCheckboxAdapter; any other list, including null, gives an empty array.
		 */
		public static int[] getCheckedItemsIdsINT(ListView listView) {
			if (listView instanceof ExpandableListView) {
				ExpandableListView expList = (ExpandableListView) listView;
				ExpandableListAdapter expAdap = expList.getExpandableListAdapter();
				if (expAdap instanceof ExercisesAndGroupsCheckboxAdapter) {
					ExercisesAndGroupsCheckboxAdapter eAdapter = (ExercisesAndGroupsCheckboxAdapter) expAdap;						
					return eAdapter.getCheckedItemIds();
					
				}
			}
			return new int[0];
		}
		
        /**
         * Same walk as getCheckedItemPositions, but each checked position is turned into its
         * adapter id with getItemId, so the result can be matched by apply after the data reloads.
         */
        public static long[] getCheckedItemsIds(ListView listView) {
    		if (listView instanceof ExpandableListView) {
    			ExpandableListView expList = (ExpandableListView) listView;
    			ExpandableListAdapter expAdap = expList.getExpandableListAdapter();
    			// If the expandable list uses another adapter type, control falls through to the
    			// position-based path below.
    			if (expAdap != null && expAdap instanceof ExercisesAndGroupsCheckboxAdapter) {
    				ExercisesAndGroupsCheckboxAdapter eAdapter = (ExercisesAndGroupsCheckboxAdapter) expAdap;					
    				int[] ids = eAdapter.getCheckedItemIds();
    				long[] longids = new long[ids.length];
    				int counter = 0;
    				// Widens each int id to long, keeping the adapter's order.
    				for (int i:ids) {
    					longids[counter++] = i;
    				}
    				return longids;
    				
    			}			
    		}
            if (listView != null && listView.getAdapter() != null) {
                    SparseBooleanArray positions = listView.getCheckedItemPositions();
                    if (positions != null) {
                            int size = positions.size();
                            long[] itemIds = new long[size];
                            int count = 0;
                            for (int i = 0; i < size; i++) {
                                    if (positions.valueAt(i)) {
                                            int key = positions.keyAt(i);
                                            if (key>-1){                                            	
                                            	itemIds[count++] = listView.getAdapter().getItemId(key); 
                                            }
                                    }
                            }
                            if (count != size) {
                                    long[] itemIdsReduced = new long[count];
                                    System.arraycopy(itemIds, 0, itemIdsReduced, 0, count);
                                    itemIds = itemIdsReduced;
                            }
                            return itemIds;
                    } else {
                            return new long[0];
                    }
            } else {
                    return new long[0];
            }
    }

        

        /**
         * Directly load positions to apply. When {@code apply(ListView listView)} is called
         * previous positions that were loaded will be lost
         * @param itemPositions
         */
        public void loadState(ArrayList<Integer> itemPositions) {
                // Integers are stored as pending ids unchanged, so apply compares them with
                // adapter item ids rather than using them as row indexes; a null list throws here
                // and is logged, leaving the previous pending ids.
                try {
                        long[] ids = new long[itemPositions.size()];
                        int count = 0;
                        for (int position : itemPositions) {
                                ids[count++] = position;
                        }
                        savedCheckedItemIds = ids;
                } catch (Exception e) {
                        Log.e(TAG, "Error loadState", e);
                }
        }

		/**
		 * Replaces the pending ids directly; null cancels any pending selection.
		 */
		public void setSavedCheckedItemIds(long[] savedCheckedItemIds) {
			this.savedCheckedItemIds = savedCheckedItemIds;
		}
		
		/**
		 * Example: first visible row 10 scrolled 35 px above the list top gives
		 * mFirstVisiblePosition 10 and mListTop -35, which restoreScroll passes to
		 * setSelectionFromTop.
		 */
		public void saveScroll(ListView listView) {
				mFirstVisiblePosition = listView.getFirstVisiblePosition();
				mListTop = 0;
				// With no children laid out yet, the offset stays 0.
				if (listView.getChildCount() > 0) {
					View v = listView.getChildAt(0);
					mListTop = v == null ? 0 : v.getTop();
				}
		}
		
		public void restoreScroll(ListView listView) {
				listView.setSelectionFromTop(mFirstVisiblePosition, mListTop);
		}

}
