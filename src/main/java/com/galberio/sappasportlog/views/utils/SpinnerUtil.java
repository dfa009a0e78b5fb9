package com.galberio.sappasportlog.views.utils;

import android.os.Bundle;
import android.util.Log;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Works as follows:
 * 1) Load the state on resume
 * 2) Save the state on pause
 * 3) Apply the state to the spinner when it is ready.
 */
public class SpinnerUtil {

        private static final String TAG = SpinnerUtil.class.getSimpleName();

        private static final String SAVED_CHECKED_ITEM_POSITIONS = "save_spinner_checked_item_id";

        private final String name;
        /**
         * -1 means nothing is pending. An item whose id is -1 can therefore never be restored.
         */
        private long savedCheckedItemId=-1;
        private Bundle bundle;

        public SpinnerUtil(String name) {
                this.name = name;
        }
        /**
         * Call this when saved instance state bundle is available
         * @param savedInstanceState
         */
        public void loadState(Bundle savedInstanceState) {
                if (savedInstanceState != null) {
                        try {
                                // A missing key reads as 0, not -1, so an absent entry becomes a
                                // pending id of 0.
                                savedCheckedItemId = savedInstanceState
                                                .getLong(name + SAVED_CHECKED_ITEM_POSITIONS);
                        } catch (Exception e) {
                                Log.d(TAG, "Error loading spinner state", e);
                        }
                }
        }

        /**
         * Call this on pause
         * @param spinner
         * @param outState
         */
        public void saveState(Spinner spinner, Bundle outState) {
                try {
                        if (spinner != null && spinner.getAdapter() != null) {
                                long id = spinner.getSelectedItemId();
                                // While nothing is selected, the last known id is kept instead of
                                // writing INVALID_ROW_ID.
                                if (id!=Spinner.INVALID_ROW_ID) { 
                                        outState.putLong(name + SAVED_CHECKED_ITEM_POSITIONS,
                                                        id);
                                } else {
                                        outState.putLong(name + SAVED_CHECKED_ITEM_POSITIONS,
                                                savedCheckedItemId);
                                }
                        } else {
                        	// fill with last know state to prevent selection lost during async update
                            outState.putLong(name + SAVED_CHECKED_ITEM_POSITIONS,
                                savedCheckedItemId);
                        }
                } catch (Exception e) {
                        Log.d(TAG, "Error saving spinner state", e);
                }
        }        

        public void dispose() {
                bundle = null;
        }

        /**
         * Call this when the spinner is ready, that is immediately after its adapter is applied.
         * This function will select the item that matches the item id that was loaded or captured using
         * {@code saveState(Spinner spinner, Bundle outState)} or {@code loadState(long positionId)} functions 
         * @param spinner
         * @return
         */
        public long apply(Spinner spinner) {
                try {

                        // Without an adapter the id stays pending for a later apply.
                        if (savedCheckedItemId!=-1 && spinner.getAdapter() != null) {
                        		SpinnerAdapter adapter = spinner.getAdapter();
	                       		for (int i=0; i<adapter.getCount(); i++)
	                    		{
	                    			long id = adapter.getItemId(i);
	                    			if (id == savedCheckedItemId) {
	                    				spinner.setSelection(i);
	                    				break;
	                    			}
	                    		}
	                       		// The id is returned and cleared even when no item matched, so an
	                       		// unmatched id is dropped.
	                       		long id = savedCheckedItemId;
	                       		savedCheckedItemId = -1;
	                       		return id;
                        }
                } catch (Exception e) {
                        Log.d(TAG, "error applying spinner state", e);

                }
                return -1;
        }

        /**
         * Convenience function that does its best to remember spinner state.
         * The way it works is it loads the save bundle that was NOT used
         * @param spinner
         */
        public void remember(Spinner spinner) {
                bundle = new Bundle();
                saveState(spinner, bundle);
                loadState(bundle);
        }

        /**
         * Directly load the item id to apply. When {@code apply(Spinner spinner)} is called
         * the previously loaded id will be lost
         * @param positionId
         */
        public void loadState(long positionId) {
        		savedCheckedItemId = positionId;
        }



}
