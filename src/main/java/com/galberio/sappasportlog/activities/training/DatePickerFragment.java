/*
 * Shows a date-picker dialog seeded with a given year, month and day, capped at today, and hands
 * the chosen date to the training fragment when OK is pressed. newInstance stores the date in the
 * arguments bundle, and onCreateDialog reads it back after configurePicker has set the limits.
 * process reads the picker's current values and calls onWorkoutDatePicked on the fragment
 * registered under R.id.training_fragment, at most once per dialog instance.
 */
package com.galberio.sappasportlog.activities.training;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.TrainingActivity;
import com.galberio.sappasportlog.views.utils.ThemeUtils;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {
	private static final String TAG = DatePickerFragment.class.getSimpleName();
	private DatePicker picker;
	/**
	 * Set on the first call to process, so repeated OK presses deliver the date only once.
	 */
	private boolean isDialogAnswered;

	public DatePickerFragment() {
		super();
	}

	public static DatePickerFragment newInstance(int year, int month, int day) {
		DatePickerFragment dialog = new DatePickerFragment();

		Bundle args = new Bundle();// creates a new bundle
		args.putInt("year", year);
		args.putInt("day", day);
		args.putInt("month", month);
		dialog.setArguments(args); // note that calling getArguments will bring you the same bundle you created above.

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Drops the picker reference so this fragment no longer holds the dialog's view after
		// destruction.
		picker = null;
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.training_changedate_fragment, null, false);
		picker = (DatePicker)view.findViewById(R.id.training_changedate_datepicker);

		// Configured before init so the max date and first day of week are already in place when
		// the initial date is applied.
		configurePicker(picker);
		
		int year = getArguments().getInt("year");
		int month = getArguments().getInt("month");
		int day = getArguments().getInt("day");
		// Month is passed through unchanged, and DatePicker months are zero-based (0 is January),
		// so callers must supply Calendar-style months. No change listener is set, so the value is
		// only read in process.
		picker.init(year, month, day, null);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setView(view)
		.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				process();
			}
		})
		.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// This changes the theme of the hosting activity, not just the dialog.
		ThemeUtils.setTransparentThemeToActivity(getActivity());


		return dialog;
	}
	
	private void configurePicker(DatePicker picker) {
		Log.d(TAG, "configurePicker");
		// avoid selecting future dates
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The max date is the current time in milliseconds. It is only applied on API 11 and
			// later.
			picker.setMaxDate(new Date().getTime());
		}

		// fix calendar start date according to user locale
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and later the picker sets the first day of week itself. On API 12 to 20 it
			// is set on the embedded CalendarView. Older versions keep the default.
			picker.setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			picker.getCalendarView().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
		}
	}
	
	private void process() {
		Log.d(TAG, "process");
		if (!isDialogAnswered) {
			isDialogAnswered = true;
			// The found fragment is cast to TrainingActivity.TrainingFragment. If no fragment is
			// found, the date is dropped, but isDialogAnswered stays true.
			TrainingActivity.TrainingFragment fragment = (TrainingActivity.TrainingFragment)getFragmentManager().findFragmentById(R.id.training_fragment);
			if (fragment != null) {
				fragment.onWorkoutDatePicked(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			}
		}
	}
}
