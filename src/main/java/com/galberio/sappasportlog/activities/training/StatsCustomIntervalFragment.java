/*
 * Shows a dialog with two date pickers for choosing a "from" and "to" date and sends the chosen
 * dates back to a target fragment. newInstance stores both dates as fragment arguments and records
 * the caller as target; onCreateDialog reads those arguments, so the fragment must be built
 * through newInstance. Pressing OK runs process, which casts the target to StatsGraphFragment and
 * calls onCustomIntervalDatePicked with both dates. Dismissing the dialog any other way delivers
 * nothing.
 */
package com.galberio.sappasportlog.activities.training;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.stats.StatsGraphFragment;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.views.utils.ThemeUtils;

import java.util.Calendar;
import java.util.Date;

public class StatsCustomIntervalFragment extends DialogFragment {
	private static final String TAG = StatsCustomIntervalFragment.class.getSimpleName();
    private DatePicker fromPicker;
    private DatePicker toPicker;
    /**
     * Set on the first OK press so the target callback fires at most once for this fragment
     * instance.
     */
    private boolean isDialogAnswered;
	
    public void onSaveInstanceState(Bundle oldInstanceState) {
    	oldInstanceState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
        super.onSaveInstanceState(oldInstanceState);
    }
    
	@Override
	public void onDestroy() {
		this.fromPicker = null;
		this.toPicker = null;
		
		super.onDestroy();
	}
    
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.stats_chooseinterval_fragment, null, false);
		
		this.fromPicker = (DatePicker) view.findViewById(R.id.stats_chooseinterval_frompicker);
		configurePicker(this.fromPicker);
		
		this.toPicker = (DatePicker) view.findViewById(R.id.stats_chooseinterval_topicker);
		configurePicker(this.toPicker);
		
		// Months come from Calendar.MONTH, which is zero-based like DatePicker, so they pass
		// through unchanged; for example, March is stored and shown as 2. The null listener means
		// no change callbacks fire.
		fromPicker.init(getArguments().getInt("fromYear"), getArguments().getInt("fromMonth"), getArguments().getInt("fromDay"), null);
		toPicker.init(getArguments().getInt("toYear"), getArguments().getInt("toMonth"), getArguments().getInt("toDay"), null);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setView(view)
		.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				process();
			}
		})
		.create();
		// Touching outside dismisses the dialog without calling process, so the target keeps its
		// previous interval.
		dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ThemeUtils.setTransparentThemeToActivity(getActivity());
		
		return dialog;
	}
	
    /**
     * Caps selectable dates at the current time on API 11 and up, so no future date can be picked.
     * Matches the first day of the week to the default Calendar locale: on the picker itself from
     * Lollipop, and on its embedded CalendarView on API 12 to 20.
     */
    private void configurePicker(DatePicker picker) {
        Log.d(TAG, "configurePicker");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            picker.setMaxDate(new Date().getTime());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            picker.setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            picker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
        }
    }
	
	private void process() {
		Log.d(TAG, "process");
		try {
			if (!this.isDialogAnswered) {
				this.isDialogAnswered = true;
				
			    // This is the fragment passed to newInstance. If it is not a StatsGraphFragment,
			    // the cast throws and the catch below reports it.
			    StatsGraphFragment f = (StatsGraphFragment)getTargetFragment();
			    
			    if (f != null) {
			    	f.onCustomIntervalDatePicked(fromPicker.getYear(), fromPicker.getMonth(), fromPicker.getDayOfMonth(), toPicker.getYear(), toPicker.getMonth(), toPicker.getDayOfMonth());
			    }
			}
		} catch (Exception e) {
			// The failure is logged and reported without crashing. The answered flag stays true,
			// so a later OK press does nothing.
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error process", e);
		}
	}
	
	/**
	 * Copies year, zero-based month and day of each Calendar into the arguments read by
	 * onCreateDialog, and registers target with request code 1.
	 */
	public static StatsCustomIntervalFragment newInstance(Calendar fromDate, Calendar toDate, Fragment target) {
		int fromYear = fromDate.get(Calendar.YEAR);
		int fromMonth = fromDate.get(Calendar.MONTH);
		int fromDay = fromDate.get(Calendar.DAY_OF_MONTH);
		
		int toYear = toDate.get(Calendar.YEAR);
		int toMonth = toDate.get(Calendar.MONTH);
		int toDay = toDate.get(Calendar.DAY_OF_MONTH);
		
		StatsCustomIntervalFragment f = new StatsCustomIntervalFragment();
        f.setTargetFragment(target, 1);
		
		Bundle args = new Bundle();
		args.putInt("fromYear", fromYear);
		args.putInt("fromMonth", fromMonth);
		args.putInt("fromDay", fromDay);

		args.putInt("toYear", toYear);
		args.putInt("toMonth", toMonth);
		args.putInt("toDay", toDay);
		
		f.setArguments(args);
		
		return f;
	}
}
