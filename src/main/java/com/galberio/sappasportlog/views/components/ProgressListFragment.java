/*
 * A list fragment that shows one of two placeholders depending on the adapter: a progress view
 * while no adapter is set, and an empty view once an adapter arrives with no rows. It also fades
 * the list in when its first non-empty adapter arrives, and turns on fast scrolling for long
 * lists. Both placeholders are found in the fragment's own layout in onActivityCreated, through
 * R.id.list_empty and R.id.list_empty_progress. setListAdapter picks the placeholder and then
 * always calls dataSetChanged, which refreshes ArrayAdapters and recomputes fast scrolling. Errors
 * in each step are logged rather than thrown.
 */
package com.galberio.sappasportlog.views.components;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.galberio.sappasportlog.R;

public class ProgressListFragment extends ListFragment {
    private static final String TAG = ProgressListFragment.class.getSimpleName();

    private View emptyView;
    private View emptyViewProgress;

    // Tamaño a partir  del cual mostramos el scroll rapido
    // Menos de ese tamaño no lo mostramos
    private static final int ITEMS_THRESHOLD = 80;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("s3344443fgfdfgd33fg334343cwertr", "sgfdbert34gfsgd");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try
        {
            setEmptyView(getView().findViewById(R.id.list_empty));
            setEmptyViewProgress(getView().findViewById(R.id.list_empty_progress));
            // Only installs an initial placeholder if none is registered yet. No adapter exists at
            // this point, so the progress view is preferred, with the empty view as a fallback
            // when the layout has no progress view.
            if (getListView() != null && getListView().getEmptyView() == null)
            {
                setCurrentEmptyView(emptyViewProgress != null ? emptyViewProgress : emptyView);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error onActivityCreated", e);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Read before the superclass call replaces the adapter. True means the list is moving from
        // no adapter to some adapter, which is the only case that animates.
        boolean empty = (getListAdapter() == null);

        super.setListAdapter(adapter);

        try {
            if (adapter != null && adapter.getCount() > 0) {
                if (empty) {
                    // The list fades in and the old placeholder fades out only on that first
                    // arrival, so swapping one populated adapter for another does not animate.
                    getListView().startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    if (getListView().getEmptyView() != null)
                        getListView().getEmptyView().startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                }
            } else {
                // A null adapter still means loading, so the progress view is shown; a non-null
                // adapter with zero rows means loading finished with no data.
                if (adapter == null)
                    setCurrentEmptyView(emptyViewProgress);
                else
                    setCurrentEmptyView(emptyView);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error setListAdapter", e);
        }

        dataSetChanged();
    }

    public void dataSetChanged() {
        try {
            if (getListAdapter() != null) {
                if (getListAdapter() instanceof ArrayAdapter<?>) {
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) getListAdapter();
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.d(TAG, "Error notifying data set changed", e);
                    }
                }

                // Strictly greater than the threshold, so 81 rows enable fast scroll and 80 rows
                // do not.
                getListView().setFastScrollEnabled(getListAdapter() != null && getListAdapter().getCount() > ITEMS_THRESHOLD);

                // An adapter that empties after a refresh also moves the list from the progress
                // view to the empty view.
                if (getListAdapter().isEmpty()) {
                    setCurrentEmptyView(emptyView);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error dataSetChanged", e);
        }
    }

    private void setCurrentEmptyView(View view) {
        try {
            // Compares references, so re-setting the current view does nothing. The outgoing view
            // is hidden explicitly because ListView only manages the visibility of the view
            // currently registered as its empty view.
            if (getListView() != null && getListView().getEmptyView() != view) {
                if (getListView().getEmptyView() != null)
                    getListView().getEmptyView().setVisibility(View.GONE);
                getListView().setEmptyView(view);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setCurrentEmptyView", e);
        }
    }

    public View getEmptyViewProgress() {
        return emptyViewProgress;
    }

    public void setEmptyViewProgress(View emptyViewProgress) {
        this.emptyViewProgress = emptyViewProgress;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
}
