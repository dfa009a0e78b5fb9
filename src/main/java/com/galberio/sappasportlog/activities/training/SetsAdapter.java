/*
 * Builds list rows for the sets of a training exercise and collects what the user enters in them.
 * A set whose measure has no special unit type gets an editable number row with a unit label and a
 * button that asks a listener to show nearby values. Any other set gets a stopwatch row, whose
 * timestamps come from the SpecialTimeDataResult given to setSpecialData. Typed text goes through
 * a per-row watcher into one shared ExerciseSetsData keyed by set. Stopwatch holders are kept by
 * position so the pause, resume, refresh and save methods can reach them, and getMeasuresData
 * copies stopwatch durations into the shared data before returning it.
 */
package com.galberio.sappasportlog.activities.training;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
import com.galberio.sappasportlog.utils.FontUtils;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.views.components.ImeActionListener;

import java.math.BigDecimal;
import java.util.Date;

public class SetsAdapter extends ArrayAdapter<ExerciseSet> {

	private final static String TAG = SetsAdapter.class.getSimpleName();
	
	/**
	 * Stopwatch row holders keyed by list position. getSpecialTimeView fills it, replacing any
	 * earlier holder for the same position, and only dispose empties it.
	 */
	private final SparseArray<ExerciseSpecialTimeHelper> mSpecialTimeHelpers = new SparseArray<ExerciseSpecialTimeHelper>();
	
	private final LayoutInflater layout;

	private final ExerciseSet[] items;
	
	private final OnNearestValuesList nearestValuesListListener;

	private final OnSpecialTimerButtonAction specialTimerButtonActionListener;
	
	/**
	 * Entered values as text, one per set. Text watchers write to it, getDefaultView writes to it
	 * when it first shows a stored value, and preSave writes to it.
	 */
	private final ExerciseSetsData exerciseSetsData;
	
	/**
	 * Stopwatch state for the current exercise result. It must be set before getView draws a
	 * stopwatch row, because getSpecialTimeView reads it directly.
	 */
	private SpecialTimeDataResult mResultData;
	
	private final ImeActionListener imeActionListener;

	private static final int LAYOUT_DEFAULT_ID = R.layout.training_measure_item;
	
	private static final int LAYOUT_TIME_ID = R.layout.training_specialunittype_time_item;
	
	public SetsAdapter(Context context, ExerciseSet[] items, ImeActionListener imeActionListener, OnNearestValuesList nearestValuesListListener, OnSpecialTimerButtonAction specialTimerButtonActionListener) {
		super(context, LAYOUT_DEFAULT_ID, items);
		this.items = items;
		this.imeActionListener = imeActionListener;
		this.nearestValuesListListener = nearestValuesListListener;
		this.specialTimerButtonActionListener = specialTimerButtonActionListener;
		this.layout = LayoutInflater.from(context);
		this.exerciseSetsData = new ExerciseSetsData(items.length);
	}
	
	public void setSpecialData(SpecialTimeDataResult resultData) {
		mResultData = resultData;
	}
	
	/**
	 * Turns each registered stopwatch into a millisecond duration written as text. Not started
	 * gives "0". Running gives now minus start, so a start 10000 ms ago gives "10000". Stopped
	 * gives end minus start. Holders lacking a chronometer or time data are skipped, and any other
	 * timestamp mix writes nothing.
	 */
	private void preSave() {
		Log.d(TAG, "preSave()");
		ExerciseSet item;
		Chronometer chronometer; 
		SpecialTimeData specialTimeData;
		for(int i = 0; i < mSpecialTimeHelpers.size(); i++) {
			final int key = mSpecialTimeHelpers.keyAt(i);
			final ExerciseSpecialTimeHelper helper = mSpecialTimeHelpers.valueAt(i);
			// The map key is the list position the holder was created for, so it selects that
			// row's set.
			item = getItem(key);
			chronometer = helper.valueChronometer;
			specialTimeData = helper.specialTimeData;
			
			if(chronometer == null || specialTimeData == null) continue; // cannot save data
			
			if(specialTimeData.getStartTS() == -1) {
				exerciseSetsData.put(item, "0");
			}
			else if(specialTimeData.getEndTS() == -1) { // still running: now - start
				final long value = new Date().getTime() - specialTimeData.getStartTS();
				exerciseSetsData.put(item, String.valueOf(value));
			}
			else if(specialTimeData.getStartTS() > 0 && specialTimeData.getEndTS() > 0) {
				final long value = specialTimeData.getEndTS() - specialTimeData.getStartTS();
				exerciseSetsData.put(item, String.valueOf(value));
			}
		}
	}

	/**
	 * Only the displays stop ticking and the timestamps are kept. Chronometer.start keeps its
	 * earlier base, so after onResume the shown time includes the paused interval.
	 */
	public void onPause() {
		Log.d(TAG, "onPause()");
		ExerciseSpecialTimeHelper helper;
		for (int i=0; i < mSpecialTimeHelpers.size(); i++) {
			helper = mSpecialTimeHelpers.valueAt(i);
			helper.valueChronometer.stop();
		}
	}

	/**
	 * Restarts only stopwatches that have a start and no end, which matches the running case in
	 * updateChronometerValue.
	 */
	public void onResume() {
		Log.d(TAG, "onResume()");
		ExerciseSpecialTimeHelper helper;
		for (int i=0; i < mSpecialTimeHelpers.size(); i++) {
			helper = mSpecialTimeHelpers.valueAt(i);

			if(helper.valueChronometer != null && helper.specialTimeData != null) {

				if(helper.specialTimeData.getStartTS() > 0 && helper.specialTimeData.getEndTS() == -1) {
					helper.valueChronometer.start();
				}
			}
		}
	}
	
	/**
	 * Clears the time data and every holder. setSpecialData must be called again before any
	 * stopwatch row is drawn.
	 */
	public void dispose() {
		Log.d(TAG, "dispose()");
		mResultData = null;
		mSpecialTimeHelpers.clear();
	}
	
	@Override
	public long getItemId(int position) {
		return items[position].getId();
	}
	
	@Override
	public ExerciseSet getItem(int position) {
		return items[position];
	}
	
	/**
	 * Returns 0 for a plain measure and 1 for a measure with a special unit type. getView draws 1
	 * as a stopwatch row and anything else as a plain row. -1 equals
	 * Adapter.IGNORE_ITEM_VIEW_TYPE, so the list does not recycle such a row.
	 */
	@Override
	public int getItemViewType(final int position) {
		final ExerciseSet item = getItem(position);
		if(item == null) {
			return -1;
		}
		
		final SpecialUnitType specialUnitType = item.getMeasure().getSpecialUnitType();
		if(specialUnitType == null) {
			return 0;
		}
		
		return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final int type = getItemViewType(position);

		View v;
		switch(type) {
		case 1:
			v = getSpecialTimeView(position, convertView, parent);
			break;
		default:
			v = getDefaultView(position, convertView, parent);
			break;
		}
		
		return v;
	}
	
	/**
	 * Ignores convertView and always inflates a fresh stopwatch row. Each control sends its action
	 * to the listener with the exercise id, the result id and the set's stored position, then
	 * redraws from the same SpecialTimeData object. A long click on reset resets; a short click
	 * only shows a hint toast.
	 */
	private View getSpecialTimeView(final int position, View convertView, ViewGroup parent) {
		final ExerciseSet exerciseSet = items[position];
		
		// create view
		final View v = layout.inflate(LAYOUT_TIME_ID, parent, false);
		
		// create the holder
		final ExerciseSpecialTimeHelper helper = new ExerciseSpecialTimeHelper(
				(TextView) v.findViewById(R.id.training_specialtime_item_name), 
				(Chronometer) v.findViewById(R.id.training_specialtime_item_time), 
				(ImageButton) v.findViewById(R.id.training_specialtime_item_start),
				(ImageButton) v.findViewById(R.id.training_specialtime_item_reset));
		
		// set the data
		helper.specialTimeData = mResultData.getSetByPos(position);
		mSpecialTimeHelpers.put(position, helper);
		final ExerciseSpecialTimeHelper finalHelper = helper;
		
		// set the data
		final MeasureUnit measure = exerciseSet.getMeasure();
		if(measure != null) {
			helper.nameTextView.setText(getContext().getString(R.string.training_set_measure, measure.getUnit()));
		}
		
		// set the LCD font
		FontUtils.setLCDFont(getContext(), helper.valueChronometer);
	
		// Brings the display and the start/pause icon in line with the timestamps before the
		// listeners are attached.
		updateChronometerValue(helper);
		
		// reset button click
		helper.resetButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				specialTimerButtonActionListener.onButtonAction(OnSpecialTimerButtonAction.ACTION_RESET, mResultData.getExerciseId(), mResultData.getResultId(), finalHelper.specialTimeData.getPosition());
				updateChronometerValue(finalHelper);
				return true;
			}
		});
		helper.resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Toast.makeText(getContext(), R.string.training_exercise_specialmeasure_reset_click, Toast.LENGTH_LONG).show();
			}
		});

		// start/pause button click
		helper.startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				specialTimerButtonActionListener.onButtonAction(OnSpecialTimerButtonAction.ACTION_STARTORPAUSE, mResultData.getExerciseId(), mResultData.getResultId(), finalHelper.specialTimeData.getPosition());
				updateChronometerValue(finalHelper);
			}
		});
		
		// value click (manual input)
		helper.valueChronometer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				specialTimerButtonActionListener.onButtonAction(OnSpecialTimerButtonAction.ACTION_MANUALINPUT, mResultData.getExerciseId(), mResultData.getResultId(), finalHelper.specialTimeData.getPosition());
				updateChronometerValue(finalHelper);
			}
		});
		
		// appereance of inputs, if has preceeding
		int color;
		// A set that has a preceding value gets a different text colour, read from theme
		// attributes.
		if(exerciseSet.isHasPreceeding()) {
			color = ViewUtils.getAttr(getContext(), R.attr._trainingInputValueHasPreceeding);
		}
		else {
			color = ViewUtils.getAttr(getContext(), R.attr._greyOnGreyText);
		}
		helper.valueChronometer.setTextColor(color);
		
		return v;
	}
	
	/**
	 * Shows one of three states. With start and end both above 0, it shows the fixed end minus
	 * start and the start icon. With start above 0 and no positive end, it shows a ticking elapsed
	 * time and the pause icon. Otherwise it shows 0 and the start icon. Negative differences are
	 * clamped to 0.
	 */
	private void updateChronometerValue(final ExerciseSpecialTimeHelper helper) {
		final SpecialTimeData specialTimeData = helper.specialTimeData;
		// check the start
		if(specialTimeData.getStartTS() > 0) { // start is set
			// check the stop
			if(specialTimeData.getEndTS() > 0) { // stop is set
				long timeDiff = specialTimeData.getEndTS() - specialTimeData.getStartTS();
				timeDiff = Math.max(0, timeDiff);
				
				helper.startButton.setImageDrawable(getContext().getResources().getDrawable(ViewUtils.getAttrResourceId(getContext(), R.attr._trainingSpecialUnitTypeTimeStartBackground)));
				helper.valueChronometer.stop();
				formatChronometerValue(helper.valueChronometer, timeDiff);
			}
			else { // not completed - so start the stop watch
				long timeDiff = new Date().getTime() - specialTimeData.getStartTS();
				timeDiff = Math.max(0, timeDiff);
				
				helper.startButton.setImageDrawable(getContext().getResources().getDrawable(ViewUtils.getAttrResourceId(getContext(), R.attr._trainingSpecialUnitTypeTimePauseBackground)));
				helper.valueChronometer.stop();
				// For a start 65000 ms ago, the base becomes elapsedRealtime minus 65000, so the
				// chronometer shows 01:05 and keeps counting.
				helper.valueChronometer.setBase(SystemClock.elapsedRealtime() - timeDiff);
				helper.valueChronometer.start();
			}
		}
		else { // no start is set				
			helper.startButton.setImageDrawable(getContext().getResources().getDrawable(ViewUtils.getAttrResourceId(getContext(), R.attr._trainingSpecialUnitTypeTimeStartBackground)));
			helper.valueChronometer.stop();
			formatChronometerValue(helper.valueChronometer, 0);
		}
	}
	
	/**
	 * Callers stop the chronometer first, so its ticking does not overwrite this fixed text.
	 */
	private void formatChronometerValue(final Chronometer chronometer, final long time) {
		Log.d(TAG, "formatChronometerValue(" + time + ")");
		chronometer.setText(TimeUtils.formatStopWatch(time));
	}
	
	/**
	 * Reuses the holder stored on convertView when there is one. Every bind creates a new watcher
	 * and editor listener bound to this position's set.
	 */
	private View getDefaultView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
	
		final ExerciseSet exerciseSet = items[position];
		final MeasureUnit measure = exerciseSet.getMeasure();
		
		final CustomTextWatcher customTextWatcher = new CustomTextWatcher(exerciseSet, exerciseSetsData);
		
		final CustomEditorActionListener customActionListener = new CustomEditorActionListener(position, imeActionListener);
		
		ExerciseSetsHelper helper;
	
		if (v == null) {
			v = layout.inflate(LAYOUT_DEFAULT_ID, parent, false);
			
			helper = new ExerciseSetsHelper(
					(TextView) v.findViewById(R.id.name), 
					(EditText) v.findViewById(R.id.value), 
					(TextView) v.findViewById(R.id.unit),
					(Button) v.findViewById(R.id.traininig_measure_value_callspinner),
					customTextWatcher);
			v.setTag(helper);
		}
		else {
			helper = (ExerciseSetsHelper) v.getTag();
			// The old watcher must go first; otherwise the setText below would write this row's
			// value into the previously shown set.
			helper.valueEditText.removeTextChangedListener(helper.customTextWatcher);
		}
		
		// set on done imeaction listener
		helper.valueEditText.setOnEditorActionListener(customActionListener);
		// Only the last row gets Done, which CustomEditorActionListener forwards; every other row
		// gets Next.
		if(position + 1 == getCount()) {
			helper.valueEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else {
			helper.valueEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		
		final EditText editText = helper.valueEditText;
		// The watcher is attached before the setText calls below, so each shown value also reaches
		// exerciseSetsData, and setText(null) stores an empty string.
		helper.valueEditText.addTextChangedListener(customTextWatcher);
		
		helper.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int[] loc = new int[2];
				editText.getLocationInWindow(loc);
				Log.d(TAG, "loc = " + loc[0] + ", " + loc[1]);
				// The rect carries the field's window position in left/top and its width and
				// height in right/bottom.
				showNearestValues(new Rect(loc[0], loc[1], editText.getWidth(), editText.getHeight()), editText);
			}
			
		});
		
		helper.customTextWatcher = customTextWatcher;
		
		// set the data
		if(measure != null) {
			helper.nameTextView.setText(getContext().getString(R.string.training_set_measure, measure.getUnit()));
			if(measure.getUnitType() != null) {
				helper.unitTextView.setText(measure.getUnitType().getShortDesc());
			}
			else {
				helper.unitTextView.setText("");
			}
		}
		
		// For example, edited text "1E+1" is shown as "10", while "2.50" stays "2.50".
		final String sValue = exerciseSetsData.get(exerciseSet);
		final BigDecimal dValue = exerciseSet.getValue();
		// An edited value wins over the stored one. Text that is not a number is shown as typed.
		if(sValue != null && !"".equals(sValue)) { // if the value has been edited - then show it
			String shownVal;
			try {
				shownVal = new BigDecimal(sValue).toPlainString();
			} catch (NumberFormatException e) {
				shownVal = sValue;
			}
			helper.valueEditText.setText(shownVal);
		}
		else if(dValue != null) { // ... if the value exists has not been edited - then show it and put it to the data
			BigDecimal actualVal = dValue;
			helper.valueEditText.setText(actualVal.toPlainString());
			// Records the stored value as shown, so getMeasuresData returns it even if the user
			// never edits it.
			exerciseSetsData.put(exerciseSet, helper.valueEditText.getText().toString());
		}
		else { // ... if no data existing, then show null
			helper.valueEditText.setText(null);
		}
		
		// appereance of inputs
		if(exerciseSet.isHasPreceeding()) {
			helper.valueEditText.setTextAppearance(getContext(), R.style.TrainingInputValueHasPreceeding);
		}
		else {
			helper.valueEditText.setTextAppearance(getContext(), R.style.TrainingInputValueEdit);
		}
		
		return v;
	}
	
	/**
	 * Sends "0" for an empty field. Exceptions from the listener are logged and not rethrown.
	 */
	private void showNearestValues(final Rect rect, final EditText valueEditText) {
		try {
			String valueString = valueEditText.getText().toString();
			if(valueString == null || "".equals(valueString)) {
				valueString = "0";
			}			
			nearestValuesListListener.showList(rect, valueString, valueEditText);
		} catch (Exception e) {
			Log.e(TAG, "Error showNearestValues", e);
		}
	}
	
	/**
	 * Runs preSave so stopwatch durations are current, then returns the same object the adapter
	 * keeps writing to.
	 */
	public ExerciseSetsData getMeasuresData() {
		preSave();
		return exerciseSetsData;
	}
	
	/**
	 * Redraws every registered stopwatch from its time data, for example after the listener has
	 * changed the timestamps.
	 */
	public void updateData() {
		Log.d(TAG, "updateData()");
		ExerciseSpecialTimeHelper helper;
		for (int i=0; i < mSpecialTimeHelpers.size(); i++) {
			helper = mSpecialTimeHelpers.valueAt(i);
			updateChronometerValue(helper);
		}
	}
	
	/**
	 * Holder stored as the row's tag. customTextWatcher is replaced on each bind so the next reuse
	 * can remove it.
	 */
	private static class ExerciseSetsHelper {
		public final TextView nameTextView;
		public final EditText valueEditText;
		public final TextView unitTextView;
		public final Button button;
		public volatile CustomTextWatcher customTextWatcher;
		
		public ExerciseSetsHelper(TextView nameTextView, EditText valueEditText, TextView unitTextView, Button button, CustomTextWatcher customTextWatcher) {
			super();
			this.nameTextView = nameTextView;
			this.valueEditText = valueEditText;
			this.unitTextView = unitTextView;
			this.button = button;
			this.customTextWatcher = customTextWatcher;
		}
	}
	
	/**
	 * Holder for a stopwatch row, kept only in mSpecialTimeHelpers. specialTimeData is the object
	 * the buttons and redraws read.
	 */
	private static class ExerciseSpecialTimeHelper {
		public SpecialTimeData specialTimeData;
		public final TextView nameTextView;
		public final Chronometer valueChronometer;
		public final ImageButton startButton;
		public final ImageButton resetButton;
		
		public ExerciseSpecialTimeHelper(TextView nameTextView, Chronometer valueTextView, ImageButton startButton, ImageButton resetButton) {
			super();
			this.nameTextView = nameTextView;
			this.valueChronometer = valueTextView;
			this.startButton = startButton;
			this.resetButton = resetButton;
		}
	}
	
	/**
	 * itemId receives the list position from getDefaultView. Only Done is forwarded, and returning
	 * false lets the editor's default handling still run.
	 */
	private static class CustomEditorActionListener implements TextView.OnEditorActionListener {

		private final long itemId;
		
		private final ImeActionListener imeActionListener;
		
		public CustomEditorActionListener(long itemId, ImeActionListener imeActionListener) {
			this.itemId = itemId;
			this.imeActionListener = imeActionListener;
		}
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d(TAG, "aciton = " + actionId);
			boolean consumed = false;
			switch(actionId) {
			case EditorInfo.IME_ACTION_DONE:
				if(imeActionListener != null) {
					imeActionListener.onImeAction(actionId, itemId);
				}				
				break;
			}
			return consumed;
		}
		
	}
	
	/**
	 * After every change it stores the whole text for its set, including an empty string.
	 */
	private static class CustomTextWatcher implements TextWatcher {
		private final ExerciseSet exerciseSet;
		private final ExerciseSetsData exerciseSetsData;
		
		public CustomTextWatcher(ExerciseSet exerciseSet, ExerciseSetsData exerciseSetsData) {
			this.exerciseSet = exerciseSet;
			this.exerciseSetsData = exerciseSetsData;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			exerciseSetsData.put(exerciseSet, s.toString());
		}
	}
	
	public static interface OnSpecialTimerButtonAction {
		public static final int ACTION_STARTORPAUSE = 1; 
		public static final int ACTION_RESET = 3;
		public static final int ACTION_MANUALINPUT = 4;
		
		/**
		 * Called with the exercise and result ids from the current time data and the set's stored
		 * position.
		 */
		public void onButtonAction(int actionId, int exerciseId, int resultId, int position);
	}
	
	public static interface OnNearestValuesList {
		public void showList(Rect anchorRect, String value, EditText editTextView);
	}
}
