/*
 * Shows one list row per workout for an exercise's stats: the workout name, its date, a superset
 * icon, the notes, and a table of the workout's results. getItemViewType sorts rows into two
 * layouts by whether the workout has any results, and getViewTypeCount reports both so a recycled
 * view always matches its layout. For rows with results, getView rebuilds the table on each call.
 * Each distinct measure becomes one table row and each exercise result becomes one column, and
 * each set's value is placed where its measure and its result meet. createTableCell inflates every
 * cell, and header taps go to OnClick with the row position.
 */
package com.galberio.sappasportlog.activities.stats;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.HistoryActivity;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatsExerciseResultsAdapter extends ArrayAdapter<Workout> {
	
	/**
	 * Only values 0 and 1 are allowed
	 */
	private static final int VIEW_TYPE_HASRESULTS = 0;
	/**
	 * Returned by getItemViewType when the workout's result list is null or empty.
	 */
	private static final int VIEW_TYPE_EMPTY = 1;
	
	private final LayoutInflater layout;
	private final Workout[] items;

	private static final int layoutId;
	private static final int layoutEmptyId;
	private static final int historyHeaderLayoutId;
	private static final int historyHeaderSmallLayoutId;
	private static final int historySetNumberLayoutId;
	private static final int historyContentLayoutId;
	static {
		layoutId = R.layout.training_quickhistory_exercise_item;
		layoutEmptyId = R.layout.training_quickhistory_exercise_item_noexercises;
		historyHeaderLayoutId = R.layout.history_set_header_item;
		historyHeaderSmallLayoutId = R.layout.history_set_header_item_small;
		historySetNumberLayoutId = R.layout.history_set_number_item;
		historyContentLayoutId = R.layout.history_set_content_item;
	}
	
	private final OnClick listener;
	
	@Override
	public long getItemId(int position) {
		// The row id is the workout's own id, not its position in the array.
		return items[position].getId();
	}

	@Override
	public Workout getItem(int position) {
		return items[position];
	}
	
	public StatsExerciseResultsAdapter(Context context, Workout[] array, OnClick aListener) {
		super(context, layoutId, array);
		this.items = array;
		listener = aListener;
		layout = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// The view type picks the layout, so a recycled view v was inflated from the same layout
		// as the one this position needs.
		final boolean emptyResults = getItemViewType(position) == VIEW_TYPE_EMPTY;
		final ViewHelper helper;
		if (v == null) {
			v = layout.inflate(emptyResults ? layoutEmptyId : layoutId, null);
			// findViewById gives null for ids the inflated layout lacks, which is why later steps
			// check headerView, supersetImage, notes and notesContainer before using them.
			helper = new ViewHelper(
					(TextView) v.findViewById(android.R.id.text1),
					(TextView) v.findViewById(android.R.id.text2),
					(ViewGroup) v.findViewById(R.id.history_exercise_item_container),
					(TextView) v.findViewById(R.id.quickhistory_item_notes),
					v.findViewById(R.id.quickhistory_item_notes_container),
					v.findViewById(R.id.quickhistory_item_header),
					v.findViewById(R.id.quickhistory_item_supersetimage)
					);
			v.setTag(helper);
		} else {
			helper = (ViewHelper) v.getTag();
		}
		
		if (helper.headerView != null) {
			// The listener is set again on every call because a recycled view may have served
			// another position, and the click must report the current one.
			helper.headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.click(position);
				}
			});
		}
		
		Workout workout = items[position];
		
		if (workout != null) {
			if (workout.getRoutine() != null) {
				Spanned wName = Html.fromHtml(getContext().getString(R.string.training_workout_format, workout.getName()));
				helper.name.setText(wName);
			} else {
				helper.name.setText(workout.getName());
			}
			helper.date.setText(TimeUtils.formatDateSmartWithWeekday(workout.getStartDate()));

			if (helper.supersetImage != null) {
				helper.supersetImage.setVisibility(workout.isExerciseSuperSet() ? View.VISIBLE : View.GONE);
			}
			if (helper.notes != null) {
				helper.notes.setText(workout.getWorkoutExerciseNotes());
			}
			if (helper.notesContainer != null) {
				helper.notesContainer.setVisibility(workout.getWorkoutExerciseNotes() == null ? View.GONE : View.VISIBLE);
			}
		}
		List<ExerciseResult> results = workout.getResults();

		if (!emptyResults) {
			// A recycled view still holds the previous workout's table, so it is emptied before
			// rebuilding.
			helper.itemsContainer.removeAllViews();
			
			List<MeasureUnit> allMeasures = new ArrayList<MeasureUnit>();
			//Obtain all measures, which acts as rows
			for (ExerciseResult result : results) {
				for (ExerciseSet eSet : result.getSets()) {
					// Each measure is added once, so it gets exactly one table row no matter how
					// many sets use it.
					if (!allMeasures.contains(eSet.getMeasure())) {
						allMeasures.add(eSet.getMeasure());
					}
				}
			}
			Collections.sort(allMeasures, HistoryActivity.HistoryFragment.measuresOrderComparator);
			
			List<TableRow> rows = new ArrayList<TableRow>();

			//Create table header (1 extra row and 1 extra column)
			int columnIdx = 2;
			// Columns 0 and 1 hold the measure name and unit type, so result columns start at 2
			// and are labelled columnIdx - 1: three results give headers "1", "2", "3" at columns
			// 2, 3 and 4.
			TableRow headerRow = new TableRow(getContext());
			for (int i = 0; i < results.size(); i++) {
				View cell = createTableCell(historySetNumberLayoutId, columnIdx, String.valueOf(columnIdx - 1), false);
				headerRow.addView(cell);
				columnIdx++;
			}
			rows.add(headerRow);

			//Create the rest of the table
			for (MeasureUnit measureUnit : allMeasures) {
				TableRow row = new TableRow(getContext());
				
				//Add row header
				View cell = createTableCell(historyHeaderLayoutId, 0, measureUnit.getUnit(), false);
				//Add row header small
				String unitTypeString = "";
				if (measureUnit != null && measureUnit.getUnitType() != null) {
					unitTypeString = measureUnit.getUnitType().getShortDesc();
				}
				View cell2 = createTableCell(historyHeaderSmallLayoutId, 1, unitTypeString, false);
				
				//Resize header cell with screen width
				TextView tv = (TextView) cell;
				int width = getContext().getResources().getDisplayMetrics().widthPixels;
				// The measure name is capped at a sixth of the screen width, e.g. 1080 px wide
				// gives at most 180 px.
				tv.setMaxWidth(width / 6);
				
				row.addView(cell);
				row.addView(cell2);
				
				rows.add(row);
			}
			
			//Fillup cells
			columnIdx = 2;
			for (ExerciseResult eResult : results) {
				for (ExerciseSet eSet : eResult.getSets()) {
					BigDecimal value = eSet.getValue();
					// A null value stays null, so its cell shows no text.
					String strValue = value != null? value.toPlainString() : null;
					// special unit type 1 is shown as a stopwatch time
					if (value != null && eSet.getMeasure().getSpecialUnitType() != null && eSet.getMeasure().getSpecialUnitType().getType() == 1) {
						strValue = TimeUtils.formatStopWatch(value.longValue());
					}
					
					// The + 1 skips the header row at index 0, so the measure at index 0 of
					// allMeasures fills rows.get(1).
					TableRow row = rows.get(allMeasures.indexOf(eSet.getMeasure()) + 1);

					View cell = createTableCell(historyContentLayoutId, columnIdx, strValue, true);
					row.addView(cell);
				}

				// The column moves per result, not per set, so every set of one result lands in
				// the same column, in the row of its own measure.
				columnIdx++;
			}
			
			for (TableRow row : rows) {
					helper.itemsContainer.addView(row);
			}
		}
		
		return v;
	}
	
	/**
	 * Inflates one cell and places it at columnIdx through TableRow.LayoutParams.column, so cells
	 * added to a row in later columns leave the earlier columns empty.
	 */
	private View createTableCell(final int layoutId, int columnIdx, CharSequence text, boolean invertBorder) {
		final View sublayout = layout.inflate(layoutId, null);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = (int) getContext().getResources().getDimension(R.dimen.paddingLeftSmall);
		layoutParams.column = columnIdx;
		sublayout.setLayoutParams(layoutParams);
		final TextView subtext = (TextView) sublayout.findViewById(android.R.id.text1);
		// Only content cells in odd columns (3, 5, ...) are shaded, which alternates the
		// background between results: the 2nd and 4th results are shaded, the 1st and 3rd are not.
		if (invertBorder && columnIdx % 2 == 1) {
			TypedValue out = new TypedValue();
			// The theme attribute is resolved with references followed, and out.data is used
			// directly as the background colour.
			getContext().getTheme().resolveAttribute(R.attr._historySetContentItemAlternate, out, true);
			subtext.setBackgroundColor(out.data);
		}
		subtext.setText(text);
		return sublayout;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		List<ExerciseResult> results = getItem(position).getResults();
		// A null or empty result list selects the empty layout, and getView then builds no table.
		final boolean emptyResults = results == null || results.size() == 0;
		return emptyResults ? VIEW_TYPE_EMPTY : VIEW_TYPE_HASRESULTS;
	}
	
	/**
	 * Holds the row's child views, stored as the view tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHelper {
		public final TextView date;
		public final TextView name;
		public final ViewGroup itemsContainer;
		public final TextView notes;
		public final View notesContainer;
		public final View headerView;
		public final View supersetImage;
		private ViewHelper(TextView aDate, TextView aName, ViewGroup aItemsContainer, TextView notes, View notesContainer, View headerView, View supersetImage) {
			this.date = aDate;
			this.name = aName;
			this.itemsContainer = aItemsContainer;
			this.notes = notes;
			this.notesContainer = notesContainer;
			this.headerView = headerView;
			this.supersetImage = supersetImage;
		}
	}
	
	/**
	 * Lets the owner handle a tap on a row header, given the adapter position of that row.
	 */
	static public interface OnClick {
		void click(int position);
	}
}
