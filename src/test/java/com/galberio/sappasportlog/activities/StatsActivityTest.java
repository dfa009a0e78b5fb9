/*
 * Robolectric tests for the statistics screen: its graph series and figures, the period tabs, the
 * body-measures dialog, the exercise selector, zooming and panning the plot, the table page, the
 * ways in from other screens, and the messages for bad or empty periods. Data are stored relative
 * to the current time through workout and day, and screens are opened from Home buttons through
 * statsScreen, which waits until loading has enabled the choose-exercises button. Graph checks go
 * through series, which turns the plot into sorted strings, and most checks wait because the
 * screen fills in after it opens. The home field lets one test open the statistics several times
 * from the same Home.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.addWorkout;
import static com.galberio.sappasportlog.AppTest.benchPress;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.contextMenu;
import static com.galberio.sappasportlog.AppTest.db;
import static com.galberio.sappasportlog.AppTest.idle;
import static com.galberio.sappasportlog.AppTest.next;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.tab;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYSeries;
import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsCheckboxAdapter;
import com.galberio.sappasportlog.views.components.MultitouchPlot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

/**
 * The real TabHost shadows let tab changes and repeated selection behave as on a device, which
 * tab() and the body measure screen need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class})
public class StatsActivityTest {

	// Milliseconds per day; the long literal keeps daysAgo * DAY in long arithmetic, since 60 days
	// is 5,184,000,000 ms, more than an int holds.
	private static final long DAY = 24L * 60 * 60 * 1000;
	// Null until statsScreen first starts Home; later visits in the same test go back to that same
	// screen.
	private HomeActivity home;

	@After
	public void close() {
		closeScreens();
	}

	/** A finished workout some days ago; each pair of values is one set: weight, repetitions. */
	private static Workout workout(int daysAgo, Exercise exercise, int... weightsAndReps) {
		// The values are turned into strings for addWorkout. For example workout(10, benchPress(),
		// 100, 8, 105, 5) stores two sets, 100 × 8 and 105 × 5, ten days before now.
		return addWorkout("Workout " + daysAgo, System.currentTimeMillis() - daysAgo * DAY, exercise,
				IntStream.of(weightsAndReps).mapToObj(String::valueOf).toArray(String[]::new));
	}

	/** A body-measure day some days ago with pairs of body-measure id and value. */
	private static BodyMeasuresDay day(int daysAgo, Object... idsAndValues) {
		BodyMeasuresDay day = new BodyMeasuresDay();
		day.setDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
		List<BodyMeasureValue> values = new ArrayList<BodyMeasureValue>();
		// The arguments alternate Integer id and String value; other types fail in the casts
		// below.
		for (int i = 0; i < idsAndValues.length; i += 2) {
			BodyMeasureValue value = new BodyMeasureValue();
			value.setBodyMeasure(db().getBodyMeasureById((Integer) idsAndValues[i]));
			value.setBodyMeasuresDay(day);
			value.setValue(new BigDecimal((String) idsAndValues[i + 1]));
			values.add(value);
		}
		day.setBodyMeasureValues(values);
		return db().createBodyMeasuresDay(day);
	}

	private static Exercise backSquat() {
		// Exercise id 10, whose series are titled "Back squat" in the checks below.
		return db().getExerciseByID(10);
	}

	/** Taps the given Home button, which opens the statistics (starting the app first). */
	private ActivityController<StatsActivity> statsScreen(int homeButton) throws Exception {
		if (home == null) {
			home = startHome();
		}
		home.findViewById(homeButton).performClick();
		ActivityController<StatsActivity> screen = next(home);
		final StatsActivity stats = screen.get();
		// An enabled choose-exercises button is taken as the sign that the screen has finished
		// loading.
		waitFor(() -> stats.findViewById(R.id.stats_btn_chooseexercises).isEnabled());
		return screen;
	}

	private StatsActivity stats(int homeButton) throws Exception {
		return statsScreen(homeButton).get();
	}

	private void leave(ActivityController<?> screen) {
		// The screen is fully destroyed so the next visit builds a new one from what was stored.
		screen.pause().stop().destroy();
	}

	private static MultitouchPlot plot(Activity stats) {
		return (MultitouchPlot) stats.findViewById(R.id.stats_plot);
	}

	/** The plot's series as their titles and y values, sorted. */
	private static List<String> series(Activity stats) {
		List<String> out = new ArrayList<String>();
		// Before the plot exists the list stays empty rather than failing.
		if (plot(stats) != null) {
			for (XYSeries series : plot(stats).getSeriesSet()) {
				// Each series becomes its title followed by its y values in order, e.g. "Weight
				// 100 105 110"; sorting the lines makes the order of the series irrelevant.
				StringBuilder line = new StringBuilder(series.getTitle());
				for (int i = 0; i < series.size(); i++) {
					line.append(' ').append(series.getY(i));
				}
				out.add(line.toString());
			}
		}
		Collections.sort(out);
		return out;
	}

	private static void waitForSeries(Activity stats, String... expected) throws Exception {
		// The whole sorted list must match, so an extra or missing series keeps the wait going.
		waitFor(() -> Arrays.asList(expected).equals(series(stats)));
	}

	private static List<String> lines(Activity activity, int id) {
		// Each line of the text view, sorted, so the checks do not depend on the order of the
		// lines.
		List<String> lines = new ArrayList<String>(Arrays.asList(text(activity, id).split("\n")));
		Collections.sort(lines);
		return lines;
	}

	/** The dates under the plot's x axis, as they are drawn at the given width. */
	private static List<String> dateLabels(MultitouchPlot plot, int width) {
		final List<String> labels = new ArrayList<String>();
		// Measuring and laying out at an exact width forces the axis labels to be placed for that
		// width before drawing.
		plot.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(plot.getHeight(), View.MeasureSpec.EXACTLY));
		plot.layout(0, 0, width, plot.getHeight());
		plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Only text of the form two digits, a space and a word is kept, which is what the
				// "dd MMM" format below produces, so tick values and titles are left out.
				if (text.matches("\\d\\d \\S+")) {
					labels.add(text);
				}
				super.drawText(text, x, y, paint);
			}
		});
		return labels;
	}

	/** Draws the plot as the screen does, which computes the domain shown. */
	private static String domain(MultitouchPlot plot) {
		// Drawing makes the plot compute the domain it shows; the bitmap is thrown away.
		plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
		// Locale.ROOT keeps a decimal point whatever the default locale is, so the strings compare
		// the same way in every test.
		return String.format(Locale.ROOT, "%.4f..%.4f", plot.getCalculatedMinX().doubleValue(), plot.getCalculatedMaxX().doubleValue());
	}

	/** Two fingers on the view, moved from one distance apart to another. */
	private static void pinch(View view, float from, float to) {
		// Pointer index 1 placed in the action's index bits marks the second finger for
		// POINTER_DOWN and POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
		for (int a = 0; a < actions.length; a++) {
			// DOWN and UP carry one finger, the other three carry two. Finger i sits at x = 100 +
			// i × distance, using from for the first two events and to afterwards; pinch(50, 150)
			// moves the second finger from 150 to 250.
			int fingers = a == 0 || a == 4 ? 1 : 2;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
			for (int i = 0; i < fingers; i++) {
				properties[i] = new MotionEvent.PointerProperties();
				properties[i].id = i;
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = 100 + i * (a < 2 ? from : to);
				coords[i].y = 100;
			}
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[a], fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** One finger dragged across the view at the given height, in ten steps. */
	private static void swipe(View view, float from, float to, float y) {
		// The clock starts at the down event, and each of the ten moves comes 10 ms later, giving
		// the gesture a speed; from 200 to 100 the finger is at 190, 180 … 100.
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
		// A second of idle time lets a page scroll or fling that the gesture started run to its
		// end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static int top(View view, View within) {
		int[][] at = new int[2][2];
		view.getLocationInWindow(at[0]);
		within.getLocationInWindow(at[1]);
		// The vertical distance from the top of within to the top of view, both measured in window
		// coordinates.
		return at[0][1] - at[1][1];
	}

	/** Ticks the named items of the body-measures dialog and confirms. */
	private static void chooseBodyMeasures(Activity stats, String... names) {
		stats.findViewById(R.id.stats_btn_choosebodymeasures).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// The dialog's items are compared with the names as strings, and only matching rows
			// are clicked; a row is never clicked twice.
			if (Arrays.asList(names).contains(items.getItemAtPosition(i))) {
				items.performItemClick(items.getChildAt(i), i, i);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the exercise selector from the statistics; the exercises it shows checked. */
	private ExerciseSelectorActivity selector(ActivityController<StatsActivity> stats) throws Exception {
		stats.get().findViewById(R.id.stats_btn_chooseexercises).performClick();
		// The statistics are paused because the selector now covers them; select resumes them
		// after the result.
		stats.pause();
		return AppTest.<ExerciseSelectorActivity>next(stats.get()).get();
	}

	private static ExpandableListView exercises(Activity selector) {
		return (ExpandableListView) selector.findViewById(android.R.id.list);
	}

	/** Taps the exercises in the selector, confirms, and hands the result back to the statistics. */
	private static void select(ActivityController<StatsActivity> stats, ExerciseSelectorActivity selector, int... ids) {
		ExpandableListView list = exercises(selector);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// binarySearch needs the ids in ascending order, as in the callers' 9, 10.
				if (Arrays.binarySearch(ids, (int) adapter.getChildId(g, c)) >= 0) {
					// The group is expanded first because a child of a collapsed group has no
					// place in the flat list to click.
					list.expandGroup(g);
					idle();
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
			}
		}
		selector.findViewById(R.id.exercisesselector_okbutton).performClick();
		// The result is handed back with a new request aimed at the selector, and then the
		// statistics are resumed, the same order that returnResult uses.
		Intent request = new Intent(stats.get(), ExerciseSelectorActivity.class);
		shadowOf(stats.get()).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		stats.resume();
	}

	// ---- jobs ----

	@Test
	public void exerciseGraphFollowsThePeriodTheArrowsAndTheBoxes() throws Exception {
		// Workouts 60, 10 and 3 days ago; the default one-month period leaves out the first.
		workout(60, benchPress(), 90, 10);
		workout(10, benchPress(), 100, 8, 105, 5);
		workout(3, benchPress(), 110, 6);
		StatsActivity stats = stats(R.id.home_stat_favoriteexercise_btn);

		// one month: every set of both measures, with their figures
		waitForSeries(stats, "Repetitions 8 5 6", "Weight 100 105 110");
		assertEquals(Arrays.asList("Repetitions 5 / 8", "Weight 100 / 110"), lines(stats, R.id.stats_minmax));
		// Totals add the sets shown: 8 + 5 + 6 = 19 repetitions and 100 + 105 + 110 = 315 kg, from
		// 2 workouts and 3 sets.
		assertEquals(Arrays.asList("Repetitions 19 reps", "Weight 315 kg"), lines(stats, R.id.stats_totals));
		assertEquals(stats.getString(R.string.stats_usage_workouts, "2"), text(stats, R.id.stats_usage_workouts));
		assertEquals(stats.getString(R.string.stats_usage_sets, "3"), text(stats, R.id.stats_usage_sets));

		// The next period tab brings in the 60-day workout, and the chosen tab is stored.
		tab(stats, 1);
		waitForSeries(stats, "Repetitions 10 8 5 6", "Weight 90 100 105 110");
		assertEquals(Arrays.asList("Repetitions 5 / 10", "Weight 90 / 110"), lines(stats, R.id.stats_minmax));
		assertEquals(1, SharedPrefsUtils.getSelectedTabForStats(stats));

		// only the best set of each workout
		stats.findViewById(R.id.stats_onlymax_checkbox).performClick();
		// Each measure takes its own highest value per workout: the 10-day workout gives 8
		// repetitions and 105 kg, even though they come from different sets.
		waitForSeries(stats, "Repetitions 10 8 6", "Weight 90 105 110");

		// one measure at a time, switched with the arrows
		assertEquals(View.GONE, stats.findViewById(R.id.stats_measures_switchingpanel).getVisibility());
		stats.findViewById(R.id.stats_showmeasures_checkbox).performClick();
		waitForSeries(stats, "Weight 90 105 110");
		assertEquals(View.VISIBLE, stats.findViewById(R.id.stats_measures_switchingpanel).getVisibility());
		assertEquals("Weight (kilogram)", text(stats, R.id.stats_result));
		// The right arrow moves from Weight to Repetitions, and the label above the graph shows
		// the unit of each.
		stats.findViewById(R.id.stats_right).performClick();
		waitForSeries(stats, "Repetitions 10 8 6");
		assertEquals("Repetitions (repetitions)", text(stats, R.id.stats_result));
	}

	@Test
	public void bodyMeasuresGraphIsChosenInTheDialog() throws Exception {
		// Days with measures 1 and 4; the checks read them as Weight (lb) and Waist (in). The
		// one-month default leaves out the day 50 days ago, and tab 2 brings it back for Waist.
		day(50, 4, "95");
		day(20, 1, "80.5", 4, "90");
		day(5, 1, "79", 4, "88");
		final StatsActivity stats = stats(R.id.home_btn_stats);

		chooseBodyMeasures(stats, "Waist", "Weight");
		waitForSeries(stats, "Waist (in) 90 88", "Weight (lb) 80.5 79");
		assertEquals("Waist, Weight", text(stats, R.id.stats_exercise_stats));
		assertEquals(Arrays.asList("Waist 88 / 90", "Weight 79 / 80.5"), lines(stats, R.id.stats_minmax));
		assertEquals(Arrays.asList("Waist 2", "Weight 2"), lines(stats, R.id.stats_usage_sets));
		// Choosing body measures makes them the active choice instead of exercises.
		assertFalse(SharedPrefsUtils.isStatsExercisesActive(stats));

		tab(stats, 2);
		waitForSeries(stats, "Waist (in) 95 90 88", "Weight (lb) 80.5 79");

		// the dialog opens with the current choice ticked
		stats.findViewById(R.id.stats_btn_choosebodymeasures).performClick();
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String ticked = "";
		for (int i = 0; i < items.getCount(); i++) {
			// Collects the labels of the checked rows, each followed by a space.
			ticked += items.isItemChecked(i) ? items.getItemAtPosition(i) + " " : "";
		}
		assertEquals("Waist Weight ", ticked);
	}

	@Test
	public void exercisesChosenInTheSelectorAreKeptForTheNextVisit() throws Exception {
		workout(10, benchPress(), 100, 8);
		workout(5, backSquat(), 60, 10);
		workout(3, benchPress(), 110, 6);
		ActivityController<StatsActivity> screen = statsScreen(R.id.home_btn_stats);
		StatsActivity first = screen.get();
		// Exercises 9 and 10 chosen together give one series per exercise for the weight, and the
		// options box and the per-set figures are hidden.
		select(screen, selector(screen), 9, 10);
		// several exercises: one series each for the measure shown, no boxes and no figures
		waitForSeries(first, "Back squat 60", "Dumbbell bench press 100 110");
		assertEquals(View.GONE, first.findViewById(R.id.stats_options_container).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.stats_measures_switchingpanel).getVisibility());
		assertEquals("", text(first, R.id.stats_minmax));
		assertEquals("", text(first, R.id.stats_usage_sets));

		// the next visit shows them again, and the selector opens with them checked
		leave(screen);
		ActivityController<StatsActivity> again = statsScreen(R.id.home_btn_stats);
		waitForSeries(again.get(), "Back squat 60", "Dumbbell bench press 100 110");
		final ExpandableListView list = exercises(selector(again));
		// The adapter is set after the selector opens, so the wait covers both its absence and the
		// checked ids.
		waitFor(() -> list.getExpandableListAdapter() != null && Arrays.equals(new int[] {9, 10},
				((ExercisesAndGroupsCheckboxAdapter) list.getExpandableListAdapter()).getCheckedItemIds()));
	}

	@Test
	public void bodyMeasuresChosenAfterSeveralExercisesReplaceTheirGraph() throws Exception {
		workout(20, benchPress(), 100, 8);
		workout(5, backSquat(), 60, 10);
		day(20, 1, "80.5", 4, "90");
		day(5, 1, "79", 4, "88");
		ActivityController<StatsActivity> screen = statsScreen(R.id.home_btn_stats);
		select(screen, selector(screen), 9, 10);
		waitForSeries(screen.get(), "Back squat 60", "Dumbbell bench press 100");

		chooseBodyMeasures(screen.get(), "Waist", "Weight");
		waitForSeries(screen.get(), "Waist (in) 90 88", "Weight (lb) 80.5 79");
		// After body measures replace the exercises' graph, all measures are shown again.
		assertTrue(SharedPrefsUtils.isShowAllMeasuresForStats(screen.get()));
	}

	@Test
	public void dateLabelsNameTheDaysOfTheirPoints() throws Exception {
		workout(40, benchPress(), 100, 8, 105, 5);
		workout(5, benchPress(), 110, 6, 112, 4);
		StatsActivity stats = stats(R.id.home_stat_favoriteexercise_btn);
		// The longer period covers both workouts, two sets each, so each day has two points.
		tab(stats, 1);
		waitForSeries(stats, "Repetitions 8 5 6 4", "Weight 100 105 110 112");

		SimpleDateFormat day = new SimpleDateFormat("dd MMM");
		String before = day.format(new Date(System.currentTimeMillis() - 40 * DAY));
		String after = day.format(new Date(System.currentTimeMillis() - 5 * DAY));
		// on screens of every width
		for (int width = 300; width < 340; width++) {
			assertEquals("width " + width, Arrays.asList(before, before, after, after), dateLabels(plot(stats), width));
		}
	}

	@Test
	public void graphZoomsWithTwoFingersAndPansWithOneWithinTheData() throws Exception {
		// Ten workouts, from 20 to 11 days ago with weights 120 down to 111, give points whose
		// domain is 0 to 9.
		for (int daysAgo = 20; daysAgo > 10; daysAgo--) {
			workout(daysAgo, benchPress(), 100 + daysAgo, 8);
		}
		ActivityController<StatsActivity> screen = statsScreen(R.id.home_stat_favoriteexercise_btn);
		final StatsActivity stats = screen.get();
		waitFor(() -> series(stats).size() == 2);
		View hint = stats.findViewById(R.id.stats_zoom_hint_left);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertNotNull(hint.getAnimation());
		MultitouchPlot plot = plot(stats);
		assertEquals("0.0000..9.0000", domain(plot));

		// fingers three times as far apart show a third of the domain around its centre
		pinch(plot, 50, 150);
		assertEquals("3.0000..6.0000", domain(plot));

		// one finger across the plot, given to the pager, pans the graph and leaves the page
		ViewPager pager = (ViewPager) stats.findViewById(R.id.stats_viewpager);
		// The drag runs over the plot inside the pager, 100 px to the left. The pager stays on
		// page 0 and the domain moves right by 100 px × 3 units / plot width.
		swipe(pager, 200, 100, top(plot, pager) + 100);
		assertEquals(0, pager.getCurrentItem());
		double shift = 100 * 3.0 / plot.getWidth();
		assertEquals(String.format(Locale.ROOT, "%.4f..%.4f", 3 + shift, 6 + shift), domain(plot));

		// never past the data's ends
		swipe(pager, 310, 10, top(plot, pager) + 100);
		assertEquals("6.0000..9.0000", domain(plot));
		pinch(plot, 150, 15);
		assertEquals("0.0000..9.0000", domain(plot));

		// the hint is animated on the first two charts only
		Object firstHint = hint.getAnimation();
		// Changing the tab draws a second chart, which starts a new hint animation and raises the
		// stored count to 2; on the next visit the hint stays invisible.
		tab(stats, 1);
		waitFor(() -> SharedPrefsUtils.getShowStatsZoomHintCount(stats) == 2);
		assertNotSame(firstHint, hint.getAnimation());
		leave(screen);
		final StatsActivity again = stats(R.id.home_stat_favoriteexercise_btn);
		waitFor(() -> series(again).size() == 2);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.stats_zoom_hint_left).getVisibility());
	}

	@Test
	public void tableRowsOpenTheirWorkoutOrDay() throws Exception {
		Workout first = workout(10, benchPress(), 100, 8, 105, 5);
		Workout latest = workout(3, benchPress(), 110, 6);
		day(20, 4, "90");
		BodyMeasuresDay recent = day(5, 4, "88");
		final StatsActivity stats = stats(R.id.home_stat_favoriteexercise_btn);
		// Navigation item 1 is the table page.
		stats.getActionBar().setSelectedNavigationItem(1);
		waitFor(() -> "Dumbbell bench press".equals(text(stats, R.id.stats_tableview_title)) && rows(stats).size() == 2);

		// newest first, each with its date and the table of its sets
		List<View> rows = rows(stats);
		assertEquals(TimeUtils.formatDateSmartWithWeekday(latest.getStartDate()), texts(rows.get(0)).get(0));
		List<String> older = texts(rows.get(1));
		assertEquals(first.getName(), older.get(1));
		assertTrue(older.toString(), older.containsAll(Arrays.asList("100", "105", "8", "5")));

		rows.get(0).findViewById(R.id.quickhistory_item_header).performClick();
		Intent opened = shadowOf(stats).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), opened.getComponent().getClassName());
		// Tapping the header of the newest row opens the history for that workout's id.
		assertEquals(latest.getId(), opened.getIntExtra("workoutID", -1));

		chooseBodyMeasures(stats, "Waist");
		waitFor(() -> "Waist".equals(text(stats, R.id.stats_tableview_title)) && rows(stats).size() == 2);
		assertEquals("88", texts(rows(stats).get(1)).get(1));
		rows(stats).get(1).performClick();
		final NewBodyMeasuresDayActivity day = AppTest.<NewBodyMeasuresDayActivity>next(stats).get();
		assertTrue(day.getIntent().getBooleanExtra("editMode", false));
		// A measure row opens the day in edit mode with its id.
		assertEquals(recent.getId(), day.getIntent().getIntExtra("bodyMeasureDayId", -1));
	}

	private static List<View> rows(Activity stats) {
		ListView list = (ListView) stats.findViewById(android.R.id.list);
		List<View> rows = new ArrayList<View>();
		// Rows after the header views are built from the adapter without a view to reuse; with no
		// adapter yet the list is empty.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The texts in the view, in order. */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		// Depth first: a view's own text comes before its children's texts.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	@Test
	public void actionBarListAndSwipesSwitchGraphAndTable() throws Exception {
		workout(3, benchPress(), 110, 6);
		StatsActivity stats = stats(R.id.home_stat_favoriteexercise_btn);
		waitFor(() -> series(stats).size() == 2);
		ViewPager pager = (ViewPager) stats.findViewById(R.id.stats_viewpager);

		stats.getActionBar().setSelectedNavigationItem(1);
		idle();
		assertEquals(1, pager.getCurrentItem());

		// a swipe beside the plot turns the page, and the list follows
		int y = top(stats.findViewById(android.R.id.tabhost), pager) + 10;
		swipe(pager, 20, 300, y);
		assertEquals(0, pager.getCurrentItem());
		// The action bar's list follows the page turned by the drag, in both directions.
		assertEquals(0, stats.getActionBar().getSelectedNavigationIndex());
		swipe(pager, 300, 20, y);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, stats.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void otherScreensOpenTheStatisticsOfTheirItems() throws Exception {
		workout(10, benchPress(), 100, 8);
		workout(3, backSquat(), 60, 10);
		day(5, 4, "88");
		Routine routine = new Routine();
		routine.setName("Legs and chest");
		routine.setExercises(new ArrayList<Exercise>(Arrays.asList(benchPress(), backSquat())));
		db().createRoutine(routine);

		home = startHome();
		// Statistics opened for a routine show one series per exercise, for an exercise both of
		// its measures, and for a measure only that measure, stored as the selection with
		// exercises switched off.
		waitForSeries(statsOf(R.id.home_btn_routines, "Legs and chest", R.id.routines_contextmenu_routine_stats),
				"Back squat 60", "Dumbbell bench press 100");
		waitForSeries(statsOf(R.id.home_stat_latestworkout_btn, "Back squat", R.id.history_contextmenu_exercise_stats),
				"Repetitions 10", "Weight 60");
		StatsActivity forMeasure = statsOf(R.id.home_stat_latestbodymeasureday_btn, "Waist", R.id.newbodymeasuresday_contextmenu_measure_stats);
		waitForSeries(forMeasure, "Waist (in) 88");
		assertArrayEquals(new int[] {4}, SharedPrefsUtils.getSelectedBodyMeasuresForStats(forMeasure));
		assertFalse(SharedPrefsUtils.isStatsExercisesActive(forMeasure));
	}

	/** On the screen a Home button opens, long-presses the named row and chooses its statistics. */
	private StatsActivity statsOf(int homeButton, final String name, int item) throws Exception {
		home.findViewById(homeButton).performClick();
		Activity screen = next(home).get();
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> row(list, name) >= 0);
		// contextMenu returns whether the menu item was handled, and it has to be.
		assertTrue(contextMenu(list, row(list, name), item));
		return AppTest.<StatsActivity>next(screen).get();
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// A row matches by its item's type: a routine's name, an exercise's name, or the name
			// of a measure value's body measure.
			if (item instanceof Routine && name.equals(((Routine) item).getName())
					|| item instanceof Exercise && name.equals(((Exercise) item).getName())
					|| item instanceof BodyMeasureValue && name.equals(((BodyMeasureValue) item).getBodyMeasure().getName())) {
				return i;
			}
		}
		// No row matched.
		return -1;
	}

	// ---- rules ----

	@Test
	public void swappedDatesAndEmptyPeriodsGiveTheCodesMessages() throws Exception {
		workout(40, benchPress(), 90, 10);
		workout(10, benchPress(), 100, 8);
		final StatsActivity stats = stats(R.id.home_stat_favoriteexercise_btn);
		waitForSeries(stats, "Repetitions 8", "Weight 100");

		// a custom interval that ends before it starts is refused with the code's message
		customInterval(stats, 5, 25);
		assertEquals(stats.getString(R.string.stats_graph_customintervalpicker_dateswapped), ShadowToast.getTextOfLatestToast());
		assertNull(SharedPrefsUtils.getStatsCustomPeriodFrom(stats));
		assertEquals(Arrays.asList("Repetitions 8", "Weight 100"), series(stats));
		// with no period stored yet, the custom tab shows the past year, as its dialog starts with
		stats.findViewById(R.id.stats_onlymax_checkbox).performClick();
		waitForSeries(stats, "Repetitions 10 8", "Weight 90 100");

		// 60 to 30 days ago holds only the 40-day workout, and the custom tab, index 4, is stored.
		customInterval(stats, 60, 30);
		waitForSeries(stats, "Repetitions 10", "Weight 90");
		assertEquals(4, SharedPrefsUtils.getSelectedTabForStats(stats));

		// nothing in the period, or no values for a body measure: the code's message, an empty plot
		final String nothing = stats.getString(R.string.stats_nostatsyet);
		// An empty period and a measure with no values both give the no-stats toast and a single
		// empty series, shown by series as one empty string.
		customInterval(stats, 25, 15);
		waitFor(() -> nothing.equals(ShadowToast.getTextOfLatestToast()) && series(stats).equals(Arrays.asList("")));
		// The toast is cleared so the second wait needs a new toast to pass.
		ShadowToast.reset();
		chooseBodyMeasures(stats, "Neck");
		waitFor(() -> nothing.equals(ShadowToast.getTextOfLatestToast()) && series(stats).equals(Arrays.asList("")));
	}

	/** Picks a custom interval from and to the given number of days ago. */
	private static void customInterval(Activity stats, int fromDaysAgo, int toDaysAgo) {
		// Tab 4 opens the interval dialog; both date pickers are set, and the neutral button
		// confirms.
		tab(stats, 4);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] pickers = {R.id.stats_chooseinterval_frompicker, R.id.stats_chooseinterval_topicker};
		int[] daysAgo = {fromDaysAgo, toDaysAgo};
		for (int i = 0; i < 2; i++) {
			Calendar date = Calendar.getInstance();
			// Calendar months are 0-based, and so are the DatePicker months passed on next.
			date.add(Calendar.DAY_OF_MONTH, -daysAgo[i]);
			((DatePicker) dialog.findViewById(pickers[i])).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		}
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}
}
