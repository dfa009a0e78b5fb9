package com.galberio.sappasportlog.views.utils;

import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

/**
 * Works as follows:
 * 1) Load the state on resume
 * 2) Save the state on pause
 * 3) Apply the state to the tab host when it is ready.
 *
 */
public class TabHostUtil {

        private static final String TAG = TabHostUtil.class.getSimpleName();

        private static final String SAVED_CHECKED_ITEM_POSITIONS = "save_tab_id";

        private final String name;
        /**
         * -1 means no tab is pending.
         */
        private int savedTab = -1;
        private Bundle bundle;


        public TabHostUtil(String name) {
                this.name = name;
        }
        /**
         * Call this when saved instance state bundle is available
         * @param savedInstanceState
         */
        public void loadState(Bundle savedInstanceState) {
                if (savedInstanceState != null) {
                        try {
                                // A missing key reads as 0, so the first tab is selected on the
                                // next apply.
                                savedTab = savedInstanceState
                                                .getInt(name + SAVED_CHECKED_ITEM_POSITIONS);
                        } catch (Exception e) {
                                Log.d(TAG, "Error loading list view state", e);
                        }
                }
        }

        /**
         * Call this on pause
         * @param tab
         * @param outState
         */
		public void saveState(TabHost tab, Bundle outState) {
			try {
				if (tab != null) {
					int currentTab = tab.getCurrentTab();
					outState.putInt(name + SAVED_CHECKED_ITEM_POSITIONS,
							currentTab);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error saving tab host state", e);
			}
		} 

        public void dispose() {
                bundle = null;
        }

        /**
         * Call this when the tab host is ready.
         * This function will select the tab that was loaded or captured using
         * {@code saveState(TabHost tab, Bundle outState)} or {@code loadState(int position)} functions 
         * @param tab
         * @return
         */
        public int apply(TabHost tab) {
                try {

                        // The tab is an index, not an id. An index past the last tab is passed
                        // straight to TabHost.
                        if (savedTab!=-1) {
                        	int currentTab = savedTab;
                        	tab.setCurrentTab(savedTab);
                        	// Cleared only after setCurrentTab succeeds. If it throws, the tab
                        	// stays pending.
                        	savedTab=-1;
                        	return currentTab;
                        }
                } catch (Exception e) {
                        Log.d(TAG, "error applying list view state", e);

                }
                return -1;
        }

        /**
         * Convenience function that does its best to remember tab host state.
         * The way it works is it loads the save bundle that was NOT used
         * @param tab
         */
        public void remember(TabHost tab) {
                bundle = new Bundle();
                saveState(tab, bundle);
                loadState(bundle);
        }

        /**
         * Directly load the tab to apply. When {@code apply(TabHost tab)} is called
         * the previously loaded tab will be lost
         * @param position
         */
        public void loadState(int position) {
        	savedTab = position;
        }


}
