/*
 * Base fragment for training history screens, offering helpers that subclasses call with their own
 * list view and adapter. The helpers switch the adapter between per-row and totals display, ask
 * the HistoryController to load totals, show the total sum in a toast, choose a drawer handle
 * icon, and open the body measures editor. The totals flag lives in the adapter rather than the
 * fragment, so both totals methods read it back through getMeasureTotalsMode. The controller field
 * is not assigned in this class and must be set before these helpers run; otherwise the resulting
 * exception is caught and logged.
 */
package com.galberio.sappasportlog.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.HistoryController;
import com.galberio.sappasportlog.events.HistoryViewEvent;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.views.adapters.ITotalsListAdapter;

import java.util.Date;

public class TrainingHistoryFragment extends Fragment {
    private static final String TAG = TrainingHistoryFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult when opening the body measures editor, so the
     * returning result can be matched to that request.
     */
    public static final int REQUEST_BODYMEASURE_NEW = 17;

    protected HistoryController controller;

    public TrainingHistoryFragment() {
        super();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("sfgfdfgd33fgcwertr", "sgfdbert34gfsgd");
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the totals flag from the adapter. It returns false for a null adapter, for any adapter
     * that does not implement ITotalsListAdapter, and when isTotalsMode throws.
     */
    protected boolean getMeasureTotalsMode(ListAdapter adapter) {
        boolean ret = false;
        try {
            if(adapter!=null && adapter instanceof ITotalsListAdapter) {
                ITotalsListAdapter eAdapter = (ITotalsListAdapter) adapter;
                ret = eAdapter.isTotalsMode();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getMeasureTotalsMode", e);
        }
        return ret;
    }

    protected void inflateCommon(View inflate) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity();
    }

    /**
     * Picks the selected handle attribute for non-empty notes and the plain one for null or ""
     * notes. It then resolves the attribute through the theme to a drawable id. Any exception is
     * logged and the image is left as it was.
     */
    protected void setDrawerHandlerIcon(Context context, ImageView image, String workoutNotes) {
        try {
            TypedValue resourceAttr = new TypedValue();
            if (workoutNotes != null && !"".equals(workoutNotes)) {
                context.getTheme().resolveAttribute(R.attr._trainingDrawerHandleSelected, resourceAttr, true);
            } else {
                context.getTheme().resolveAttribute(R.attr._trainingDrawerHandle, resourceAttr, true);
            }

            image.setImageResource(resourceAttr.resourceId);
        } catch (Exception e) {
            Log.e(TAG, "Error setDrawerHandlerIcon", e);
        }
    }


    /**
     * Reads the current flag and writes its negation, then calls invalidateViews so visible rows
     * redraw in the new mode. Only switching on asks the controller for LOAD_MEASURE_TOTALS and
     * runs updateMeasureTotals. For an adapter without totals support, getMeasureTotalsMode gives
     * false, so totalModeSet is true and the load still runs.
     */
    protected void toggleMeasureTotalsMode(ListView listview, ListAdapter adapter) {
        Log.d(TAG, "onShakePerformed");

        try {
            boolean totalModeSet = ! getMeasureTotalsMode(adapter);

            if(adapter!=null && adapter instanceof ITotalsListAdapter) {
                ITotalsListAdapter eAdapter = (ITotalsListAdapter) adapter;
                eAdapter.setTotalMode(totalModeSet);
                listview.invalidateViews();
            }
            if(totalModeSet) {
                controller.handleMessage(HistoryViewEvent.LOAD_MEASURE_TOTALS);
                updateMeasureTotals();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error onShakePerformed", e);
        }
    }

    /**
     * Hook that only logs here; subclasses override it to react when totals are requested.
     */
    protected void updateMeasureTotals() {
        Log.d(TAG, "updateMeasureTotals()");
    }

    /**
     * Acts only when a list view exists and the adapter is already in totals mode. It re-applies
     * the flag and redraws, then toasts the model's total sum. toPlainString avoids exponent
     * notation, so 1E+2 shows as 100. A null model or sum is caught and logged.
     */
    protected void onMeasureTotalsUpdated(ListView listview, ListAdapter adapter) {
        try {
            if(listview!=null && getMeasureTotalsMode(adapter)) {
                if(adapter!=null && adapter instanceof ITotalsListAdapter) {
                    ITotalsListAdapter eAdapter = (ITotalsListAdapter) adapter;
                    eAdapter.setTotalMode(true);
                    listview.invalidateViews();
                }
                Toast.makeText(getActivity(), getString(R.string.training_totalmeasure_toast, controller.getModel().getTotalSum().toPlainString()), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error onMeasureTotalsUpdated", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * An existing body measures day in the model opens the editor in edit mode by id. Otherwise a
     * new entry is created for workoutDate, passed as epoch milliseconds. workoutDate is only
     * dereferenced in that create branch; if it is null there, the exception is logged and no
     * activity starts.
     */
    protected void onSetMeasureDayClick(Date workoutDate) {
        Log.d(TAG, "onSetMeasureDayClick " + workoutDate);
        try {
            BodyMeasuresDay editDay = controller.getModel().getBodyMeasureDay();
            Intent newIntent = new Intent(getActivity(), NewBodyMeasuresDayActivity.class);
            if (editDay != null) { // edit
                newIntent.putExtra("bodyMeasureDayId", editDay.getId());
                newIntent.putExtra("editMode", true);
            } else {
                newIntent.putExtra("date", workoutDate.getTime());
            }
            startActivityForResult(newIntent, REQUEST_BODYMEASURE_NEW);
        } catch (Exception e) {
            Log.e(TAG, "Error onSetMeasureDayClick", e);
        }
    }

}
