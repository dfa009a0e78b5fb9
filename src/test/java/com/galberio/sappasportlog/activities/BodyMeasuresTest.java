package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.chooseMenuItem;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.idle;
import static com.galberio.sappasportlog.AppTest.settle;
import static com.galberio.sappasportlog.AppTest.start;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.tab;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.typeInDialog;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.TreeMap;

/** Body measures: the list of days, the day screen and the body measure screen, reached from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class})
public class BodyMeasuresTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The measures the app seeds, sorted by name as the day screen lists them (rows start at 2). */
	private static final int BICEPS = 2, CHEST = 4, NECK = 7, WAIST = 9, WEIGHT = 10;

	private final DatabaseHelper helper = DatabaseManager.getHelper();

	@After
	public void close() {
		closeScreens();
	}

	private BodyMeasure measure(String name) {
		for (BodyMeasure m : helper.getAllBodyMeasures()) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	/** Stores a day with the given "name", "value" pairs. */
	private BodyMeasuresDay addDay(long date, String... values) {
		BodyMeasuresDay day = new BodyMeasuresDay();
		day.setDate(new Date(date));
		List<BodyMeasureValue> list = new ArrayList<BodyMeasureValue>();
		for (int i = 0; i < values.length; i += 2) {
			BodyMeasureValue v = new BodyMeasureValue();
			v.setBodyMeasure(measure(values[i]));
			v.setBodyMeasuresDay(day);
			v.setValue(new BigDecimal(values[i + 1]));
			list.add(v);
		}
		day.setBodyMeasureValues(list);
		return helper.createBodyMeasuresDay(day);
	}

	/** The stored values of a day, "name=value" sorted by name. */
	private String stored(int dayId) throws Exception {
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (BodyMeasureValue v : helper.getBodyMeasureValueDao().queryForEq("body_measures_day", dayId)) {
			map.put(helper.getBodyMeasureById(v.getBodyMeasure().getId()).getName(), v.getValue().toPlainString());
		}
		return map.toString();
	}

	/** The intent of the screen next() opened last. */
	private Intent started;

	private <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		started = shadowOf(from).peekNextStartedActivity();
		return AppTest.next(from);
	}

	/** Opens the day screen straight away, as another screen would. */
	private Activity open(Intent intent) {
		return start(NewBodyMeasuresDayActivity.class, intent).get();
	}

	/** Home → body measures, once the days are listed. */
	private ActivityController<Activity> openList() throws Exception {
		HomeActivity home = startHome();
		home.findViewById(R.id.home_btn_bodymeasures).performClick();
		ActivityController<Activity> list = next(home);
		final ListView lv = list.get().findViewById(android.R.id.list);
		waitFor(() -> lv.getAdapter() != null);
		return list;
	}

	/** Waits for the day screen's rows: two headers, one row per measure, the footer. */
	private static ListView dayRows(Activity day, final int measures) throws Exception {
		final ListView lv = day.findViewById(android.R.id.list);
		waitFor(() -> lv.getAdapter() != null && lv.getCount() == measures + 3);
		return lv;
	}

	/** The texts a row shows, as the list's adapter draws it. */
	private static String row(ListView lv, int position) {
		StringBuilder sb = new StringBuilder();
		texts(lv.getAdapter().getView(position, null, lv), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0) {
			sb.append('[').append(((TextView) v).getText()).append(']');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Shows the list row, as a scroll would, and returns its view. */
	private static View shown(ListView lv, int position) throws Exception {
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** Waits until the screen or the database shows what is expected. */
	private static void eventually(Object expected, Callable<Object> actual) throws Exception {
		for (int i = 0; i < 1000 && !expected.equals(actual.call()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(expected, actual.call());
	}

	private static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Long-presses a row and picks the context menu item. */
	private static void contextMenu(ListView lv, int position, int itemId) throws Exception {
		assertTrue(lv.showContextMenuForChild(shown(lv, position)));
		chooseMenuItem(itemId);
	}

	private static void yes() throws Exception {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Taps a measure row and types its value. */
	private static void enter(ListView lv, int position, String value) throws Exception {
		shadowOf(lv).performItemClick(position);
		typeInDialog(value);
	}

	private static void notes(Activity day, String text) throws Exception {
		day.findViewById(R.id.newbodymesaureday_addnotes_btn).performClick();
		typeInDialog(text);
	}

	/** Picks the date daysFromNow away in the day screen's date dialog. */
	private static void date(Activity day, int daysFromNow) throws Exception {
		day.findViewById(R.id.newbodymesaureday_changedate_btn).performClick();
		DatePickerDialog dialog = (DatePickerDialog) dialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysFromNow);
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Closes a started screen and hands its result back to the one that started it. */
	private static void back(ActivityController<?> child, Intent started, ActivityController<?> parent) throws Exception {
		Activity c = child.get();
		parent.pause();
		child.pause().stop().destroy();
		shadowOf(parent.get()).receiveResult(started, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		parent.resume();
		settle();
	}

	/** Opens the body measure screen from the day screen's "new body measure" action. */
	private ActivityController<Activity> newMeasure(Activity day) throws Exception {
		shadowOf(day).clickMenuItem(R.id.newbodymeasureday_action_menu_add);
		return next(day);
	}

	private static void create(Activity measure, String name, String unit, String shortUnit) {
		((TextView) measure.findViewById(R.id.newbodymeasure_namehint)).setText(name);
		if (unit != null) {
			tab(measure, 1);
			((TextView) measure.findViewById(R.id.newmeasure_newunit_desc)).setText(unit);
			((TextView) measure.findViewById(R.id.newmeasure_newunit_shortdesc)).setText(shortUnit);
		}
		measure.findViewById(R.id.newbodymeasure_create).performClick();
	}

	private static void selectUnit(Activity measure, String desc) {
		Spinner spinner = measure.findViewById(R.id.newmeasure_unitspinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((UnitType) spinner.getItemAtPosition(i)).getDesc().equals(desc)) {
				spinner.setSelection(i);
			}
		}
	}

	@Test
	public void listShowsDaysNewestFirstOpensDeletesAndCreates() throws Exception {
		assertEquals(View.VISIBLE, openList().get().findViewById(R.id.list_empty).getVisibility());

		long now = System.currentTimeMillis();
		BodyMeasuresDay older = addDay(now - 10 * DAY, "Weight", "80.5", "Waist", "90");
		BodyMeasuresDay newer = addDay(now - 3 * DAY, "Weight", "79", "Chest", "100", "Neck", "40", "Hips", "95");
		Activity list = openList().get();
		ListView lv = list.findViewById(android.R.id.list);
		assertEquals(3, lv.getCount());
		assertEquals("[" + TimeUtils.formatLongDateWithWeekDay(newer.getDate()) + "][Weight: 79, Chest: 100, Neck: 40]", row(lv, 0));
		assertEquals("[" + TimeUtils.formatLongDateWithWeekDay(older.getDate()) + "][Weight: 80.5, Waist: 90]", row(lv, 1));

		shadowOf(lv).performItemClick(1);
		Activity day = next(list).get();
		ListView rows = dayRows(day, 9);
		assertEquals(TimeUtils.formatLongDateWithWeekDay(older.getDate()), text(day, R.id.newbodymesaureday_changedate_btn));
		eventually("[Waist][90 in][min 90 max 90][Clear][Edit]", () -> row(rows, WAIST));

		contextMenu(lv, 0, R.id.allbodymeasures_contextmenu_day_delete);
		assertEquals("Delete " + TimeUtils.formatLongDateWithWeekDay(newer.getDate()) + "?", shadowOf(dialog()).getTitle());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(2, helper.getBodyMeasureDaysCount());
		contextMenu(lv, 0, R.id.allbodymeasures_contextmenu_day_delete);
		yes();
		eventually(2, () -> lv.getCount());
		assertEquals(1, helper.getBodyMeasureDaysCount());
		eventually("{}", () -> stored(newer.getId()));

		shadowOf(list).clickMenuItem(R.id.allbodymeasures_action_menu_add);
		Activity fresh = next(list).get();
		dayRows(fresh, 9);
		assertEquals(View.VISIBLE, fresh.findViewById(R.id.newbodymesaureday_create_container).getVisibility());
	}

	@Test
	public void listLoadsTheNextPageAtTheEnd() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 25; i++) {
			addDay(now - i * DAY, "Weight", String.valueOf(60 + i));
		}
		ListView lv = openList().get().findViewById(android.R.id.list);
		assertEquals(20 + 1, lv.getCount());
		assertTrue(row(lv, 19).endsWith("[Weight: 80]"));
		shown(lv, 19);
		eventually(25 + 1, () -> lv.getCount());
		assertTrue(row(lv, 24).endsWith("[Weight: 85]"));
	}

	@Test
	public void recordADay() throws Exception {
		addDay(System.currentTimeMillis() - 10 * DAY, "Weight", "80.5", "Waist", "90");
		ActivityController<Activity> list = openList();
		shadowOf(list.get()).clickMenuItem(R.id.allbodymeasures_action_menu_add);
		ActivityController<Activity> controller = next(list.get());
		Intent dayIntent = started;
		Activity day = controller.get();
		ListView rows = dayRows(day, 9);
		eventually("[Weight][pound][previous 80.5][min 80.5 max 80.5][Edit]", () -> row(rows, WEIGHT));
		shadowOf(rows).performItemClick(WEIGHT);
		assertEquals("80.5", ((EditText) dialog().findViewById(android.R.id.text2)).getText().toString());
		dialog().dismiss();

		enter(rows, WEIGHT, "79,5");
		assertEquals(day.getString(R.string.training_error_enter_delimiter), toast());
		enter(rows, WEIGHT, "79.25");
		enter(rows, WAIST, "91.5");
		enter(rows, CHEST, "100");
		eventually("[Weight][79.25 lb][-1.25][min 79.25 max 80.5][Clear][Edit]", () -> row(rows, WEIGHT));
		eventually("[Waist][91.5 in][+1.5][min 90 max 91.5][Clear][Edit]", () -> row(rows, WAIST));
		shown(rows, CHEST).findViewById(R.id.newbodymeasureday_list_item_deletevalue).performClick();
		settle();
		eventually("[Chest][inch][min 100 max 100][Edit]", () -> row(rows, CHEST));

		notes(day, "before breakfast");
		assertEquals("before breakfast", text(day, R.id.newbodymesaureday_addnotes_btn));
		date(day, 2);
		assertEquals(day.getString(R.string.training_drawer_changedate_error), toast());
		date(day, -3);
		Date chosen = new Date(System.currentTimeMillis() - 3 * DAY);
		assertEquals(TimeUtils.formatLongDateWithWeekDay(chosen), text(day, R.id.newbodymesaureday_changedate_btn));

		day.findViewById(R.id.newbodymesaureday_create).performClick();
		assertTrue(day.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(day).getResultCode());
		BodyMeasuresDay created = helper.getLatestBodyMeasureDay();
		assertEquals("before breakfast", created.getNotes());
		assertEquals(TimeUtils.formatLongDateWithWeekDay(chosen), TimeUtils.formatLongDateWithWeekDay(created.getDate()));
		eventually("{Waist=91.5, Weight=79.25}", () -> stored(created.getId()));

		back(controller, dayIntent, list);
		ListView lv = list.get().findViewById(android.R.id.list);
		eventually("[" + TimeUtils.formatLongDateWithWeekDay(created.getDate()) + "][Waist: 91.5, Weight: 79.25]", () -> row(lv, 0));
	}

	@Test
	public void valuesAndDatesFollowTheCodesRules() throws Exception {
		long now = System.currentTimeMillis();
		addDay(now - 20 * DAY, "Weight", "70", "Neck", "38");
		addDay(now - 10 * DAY, "Weight", "80", "Neck", "38.5");
		Activity day = open(null);
		ListView rows = dayRows(day, 9);
		// signed decimals; the same value as before shows 0; an empty value clears
		enter(rows, WEIGHT, "-0.5");
		eventually("[Weight][-0.5 lb][-80.5][min -0.5 max 80][Clear][Edit]", () -> row(rows, WEIGHT));
		enter(rows, WEIGHT, "80");
		eventually("[Weight][80 lb][0][min -0.5 max 80][Clear][Edit]", () -> row(rows, WEIGHT));
		enter(rows, WEIGHT, "");
		eventually("[Weight][pound][previous 80][min -0.5 max 80][Edit]", () -> row(rows, WEIGHT));
		eventually("[Neck][inch][previous 38.5][min 38 max 38.5][Edit]", () -> row(rows, NECK));
		// a new date takes the previous values from before that date, keeping what was entered
		enter(rows, NECK, "39");
		date(day, -15);
		eventually("[Weight][pound][previous 70][min 70 max 80][Edit]", () -> row(rows, WEIGHT));
		eventually("[Neck][39 in][+1][min 38 max 39][Clear][Edit]", () -> row(rows, NECK));
		date(day, -25);
		eventually("[Weight][pound][min 70 max 80][Edit]", () -> row(rows, WEIGHT));
	}

	@Test
	public void editTheLatestDayFromHomeSavesEachChange() throws Exception {
		long now = System.currentTimeMillis();
		addDay(now - 10 * DAY, "Weight", "80.5");
		BodyMeasuresDay latest = addDay(now - 3 * DAY, "Weight", "79", "Chest", "100");
		final HomeActivity home = startHome();
		waitFor(() -> home.findViewById(R.id.home_stat_latestbodymeasureday2).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.home_stat_latestbodymeasureday_btn).performClick();
		Activity day = next(home).get();
		ListView rows = dayRows(day, 9);
		assertEquals(day.getString(R.string.newbodymeasuresday_activityname_edit), day.getActionBar().getTitle());
		assertEquals(View.GONE, day.findViewById(R.id.newbodymesaureday_create_container).getVisibility());
		eventually("[Weight][79 lb][-1.5][min 79 max 80.5][Clear][Edit]", () -> row(rows, WEIGHT));

		enter(rows, WEIGHT, "81.25");
		eventually("[Weight][81.25 lb][+0.75][min 79 max 81.25][Clear][Edit]", () -> row(rows, WEIGHT));
		enter(rows, NECK, "40");
		shown(rows, CHEST).findViewById(R.id.newbodymeasureday_list_item_deletevalue).performClick();
		settle();
		eventually("{Neck=40, Weight=81.25}", () -> stored(latest.getId()));

		notes(day, "after the run");
		eventually("after the run", () -> helper.getBodyMeasuresDayById(latest.getId()).getNotes());
		date(day, 1);
		assertEquals(day.getString(R.string.training_drawer_changedate_error), toast());
		assertEquals(latest.getDate(), helper.getBodyMeasuresDayById(latest.getId()).getDate());
		date(day, -5);
		eventually(TimeUtils.formatLongDateWithWeekDay(new Date(now - 5 * DAY)),
				() -> TimeUtils.formatLongDateWithWeekDay(helper.getBodyMeasuresDayById(latest.getId()).getDate()));
		assertEquals(Activity.RESULT_OK, shadowOf(day).getResultCode());
	}

	@Test
	public void aDayOpenedFromTheListOrByItsIdIsEditedThere() throws Exception {
		long now = System.currentTimeMillis();
		BodyMeasuresDay older = addDay(now - 10 * DAY, "Weight", "80.5", "Waist", "90");
		addDay(now - 3 * DAY, "Weight", "79");
		ActivityController<Activity> list = openList();
		ListView lv = list.get().findViewById(android.R.id.list);
		shadowOf(lv).performItemClick(1);
		ActivityController<Activity> controller = next(list.get());
		Intent dayIntent = started;
		ListView rows = dayRows(controller.get(), 9);
		enter(rows, WAIST, "88");
		eventually("{Waist=88, Weight=80.5}", () -> stored(older.getId()));
		back(controller, dayIntent, list);
		eventually("[" + TimeUtils.formatLongDateWithWeekDay(older.getDate()) + "][Weight: 80.5, Waist: 88]", () -> row(lv, 1));

		// the form other screens (the stats table) open a day with
		Intent byId = NewBodyMeasuresDayActivity.newInstance(list.get(), older.getId());
		Activity day = open(byId);
		assertEquals("[Waist][88 in][min 88 max 88][Clear][Edit]", row(dayRows(day, 9), WAIST));
	}

	@Test
	public void defineEditAndDeleteBodyMeasures() throws Exception {
		BodyMeasuresDay stored = addDay(System.currentTimeMillis() - DAY, "Biceps", "35", "Weight", "80");
		ActivityController<Activity> list = openList();
		shadowOf(list.get()).clickMenuItem(R.id.allbodymeasures_action_menu_add);
		ActivityController<Activity> dayController = next(list.get());
		Activity day = dayController.get();
		ListView rows = dayRows(day, 9);

		ActivityController<Activity> measure = newMeasure(day);
		create(measure.get(), "Shoulders", "centimetre", "cm");
		assertTrue(measure.get().isFinishing());
		back(measure, started, dayController);
		dayRows(day, 10);
		eventually("[Shoulders][centimetre][Edit]", () -> row(rows, 8));

		measure = newMeasure(day);
		selectUnit(measure.get(), "centimetre");
		create(measure.get(), "Ankle", null, null);
		back(measure, started, dayController);
		dayRows(day, 11);
		eventually("[Ankle][centimetre][Edit]", () -> row(rows, 2));

		shown(rows, 2).findViewById(R.id.newbodymeasureday_edit_measure).performClick();
		measure = next(day);
		assertEquals(measure.get().getString(R.string.newbodymeasure_activityname_edit), measure.get().getActionBar().getTitle());
		assertEquals("Ankle", text(measure.get(), R.id.newbodymeasure_namehint));
		assertEquals("centimetre", ((UnitType) ((Spinner) measure.get().findViewById(R.id.newmeasure_unitspinner)).getSelectedItem()).getDesc());
		selectUnit(measure.get(), "inch");
		create(measure.get(), "Ankle left", null, null);
		back(measure, started, dayController);
		eventually("[Ankle left][inch][Edit]", () -> row(rows, 2));
		assertEquals("in", measure("Ankle left").getUnitType().getShortDesc());

		contextMenu(rows, 3, R.id.newbodymeasuresday_contextmenu_measure_delete);
		assertEquals("Delete Biceps?", shadowOf(dialog()).getTitle());
		yes();
		dayRows(day, 10);
		eventually("[Calf][inch][Edit]", () -> row(rows, 3));
		assertNull(measure("Biceps"));
		eventually("{Weight=80}", () -> stored(stored.getId()));
	}

	@Test
	public void bodyMeasureFormMessagesAndUnitTypes() throws Exception {
		Activity day = open(null);
		ListView rows = dayRows(day, 9);
		Activity measure = newMeasure(day).get();
		create(measure, "", null, null);
		assertEquals(measure.getString(R.string.newbodymeasure_name_empty), toast());
		create(measure, "Shoulders", "", "");
		assertEquals(measure.getString(R.string.newmeasure_empty_warn2), toast());
		assertFalse(measure.isFinishing());
		assertEquals(9, helper.getAllBodyMeasures().size());

		// a measure's unit type edited in place needs a name
		shown(rows, BICEPS).findViewById(R.id.newbodymeasureday_edit_measure).performClick();
		measure = next(day).get();
		measure.findViewById(R.id.newmeasure_editunit).performClick();
		assertEquals("in", text(measure, R.id.newmeasure_newunit_shortdesc));
		((TextView) measure.findViewById(R.id.newmeasure_newunit_desc)).setText("");
		measure.findViewById(R.id.newbodymeasure_create).performClick();
		assertEquals(measure.getString(R.string.newmeasure_error_unit_empty), toast());
		((TextView) measure.findViewById(R.id.newmeasure_newunit_desc)).setText("inches");
		measure.findViewById(R.id.newbodymeasure_create).performClick();
		assertTrue(measure.isFinishing());
		assertEquals("inches", measure("Biceps").getUnitType().getDesc());

		// delete a unit type from the unit list's context menu
		measure = newMeasure(day).get();
		Spinner spinner = measure.findViewById(R.id.newmeasure_unitspinner);
		int units = spinner.getCount();
		selectUnit(measure, "mile");
		assertTrue(spinner.showContextMenu());
		shadowOf(dialog().getListView()).performItemClick(0);
		assertEquals("Delete mile?", shadowOf(dialog()).getTitle());
		yes();
		eventually(units - 1, () -> spinner.getCount());
		assertEquals(units - 1, helper.getAllUnitTypes().size());
		for (UnitType u : helper.getAllUnitTypes()) {
			assertFalse(u.getDesc().equals("mile"));
		}
	}

	@Test
	public void statsForABodyMeasureFromItsContextMenu() throws Exception {
		addDay(System.currentTimeMillis() - DAY, "Weight", "80");
		final HomeActivity home = startHome();
		waitFor(() -> home.findViewById(R.id.home_stat_latestbodymeasureday2).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.home_stat_latestbodymeasureday_btn).performClick();
		Activity day = next(home).get();
		contextMenu(dayRows(day, 9), WEIGHT, R.id.newbodymeasuresday_contextmenu_measure_stats);
		Intent stats = shadowOf(day).peekNextStartedActivity();
		assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
		assertArrayEquals(new int[] {measure("Weight").getId()}, stats.getIntArrayExtra(StatsActivity.EXTRA_BODYMEASURES_IDS));
		assertFalse(next(day).get().isFinishing());
	}
}
