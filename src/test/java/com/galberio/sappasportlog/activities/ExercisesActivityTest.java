/*
 * Drives the exercise, group, measure-unit and exercise-selector screens under Robolectric,
 * starting each flow from a real HomeActivity button, and checks both what the lists show and what
 * DatabaseManager's helper stores. Screens are chained with startNext on the activity that started
 * them, and back hands a finished screen's result to its caller in the order a real back stack
 * would. The list helpers find groups and exercises by name, expand the group and scroll to a row
 * before touching its view, and idle the main looper after each step so adapter changes land.
 * Lists load asynchronously, so tests poll with waitFor before reading them, and the database is
 * reset after each test.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.chooseMenuItem;
import static com.galberio.sappasportlog.AppTest.click;
import static com.galberio.sappasportlog.AppTest.contextMenu;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.idle;
import static com.galberio.sappasportlog.AppTest.list;
import static com.galberio.sappasportlog.AppTest.startNext;
import static com.galberio.sappasportlog.AppTest.string;
import static com.galberio.sappasportlog.AppTest.tab;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.typeInDialog;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsCheckboxAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Exercises, their groups and measure units, and the exercise selector, as reached from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class})
public class ExercisesActivityTest {

	@After
	public void close() {
		// Undoes the edits and deletions of each test, so the next test starts from the same
		// stored exercises and groups.
		DatabaseManager.reset();
	}

	static <T extends Activity> ActivityController<T> fromHome(int button) throws Exception {
		// setup runs the lifecycle through resume; click returns the activity, and startNext
		// builds the screen that the button started.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return startNext(click(home, button));
	}

	static ActivityController<ExercisesActivity> exercises() throws Exception {
		ActivityController<ExercisesActivity> screen = fromHome(R.id.home_btn_exercisetypes);
		// The list fills asynchronously; waiting for the Calisthenics group means the groups are
		// in the adapter before any test reads them.
		waitFor(() -> group(list(screen.get()), "Calisthenics") != -1);
		return screen;
	}

	static ActivityController<NewExerciseActivity> newExercise(ActivityController<ExercisesActivity> exercises) throws Exception {
		// The form is opened from the action-bar add item; loaded then waits for its lists.
		shadowOf(exercises.get()).clickMenuItem(R.id.exercises_action_menu_add);
		return loaded(startNext(exercises.get()));
	}

	static ActivityController<NewExerciseActivity> loaded(ActivityController<NewExerciseActivity> screen) throws Exception {
		// Both adapters are set only when the form has finished loading; reading either one
		// earlier would find null.
		waitFor(() -> list(screen.get()).getAdapter() != null
				&& ((Spinner) screen.get().findViewById(R.id.newexercise_groupspinner)).getAdapter() != null);
		return screen;
	}

	static void setText(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Taps the field and enters the value in the dialog it opens. */
	static void type(Activity activity, int field, String value) throws Exception {
		click(activity, field);
		typeInDialog(value);
	}

	/** Position of the group (null: the uncategorised one), or -1. */
	static int group(ExpandableListView list, String name) {
		// While the list is still loading the adapter is null and the method returns -1, which
		// lets waitFor poll it.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			ExerciseGroup group = (ExerciseGroup) adapter.getGroup(g);
			// Group id 0 marks the uncategorised group, so null matches on id rather than on name.
			if (name == null ? group.getId() == 0 : name.equals(group.getName())) {
				return g;
			}
		}
		return -1;
	}

	static List<String> exercisesOf(ExpandableListView list, String group) {
		List<String> names = new ArrayList<>();
		int g = group(list, group);
		// g >= 0 ends the loop at once for a missing group, so the result is an empty list rather
		// than an exception.
		for (int c = 0; g >= 0 && c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
			names.add(((Exercise) list.getExpandableListAdapter().getChild(g, c)).getName());
		}
		return names;
	}

	/** Expands the group and scrolls to the exercise's row (null: the group's own); returns its position. */
	static int row(ExpandableListView list, String group, String exercise) {
		int g = group(list, group);
		// Children only get flat positions after the group is expanded; idle lets the list update.
		list.expandGroup(g);
		idle();
		// Converts the packed group or child position into a flat row index; for example, with the
		// first group expanded, its child at index 2 is flat row 3, after the group row and two
		// children.
		int position = list.getFlatListPosition(exercise == null ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, exercisesOf(list, group).indexOf(exercise)));
		// Scrolling the row into view makes rowView find it, since only visible rows have views.
		list.setSelection(position);
		idle();
		return position;
	}

	static View rowView(ListView list, int position) {
		// A ListView's children are only its visible rows, so the flat position is offset by the
		// first visible one; for example, position 12 with row 10 first on screen is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(ExpandableListView list, String group, String exercise) {
		int position = row(list, group, exercise);
		// Passes the row's view, position and id, as a user tap would, so the list's click
		// handling runs as for a real tap.
		list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	static void confirm(String title, boolean yes) {
		idle();
		AlertDialog dialog = dialog();
		// The title is checked first, so a different dialog fails the test instead of being
		// answered.
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	static String label(Spinner spinner, int position) {
		// Builds the spinner's row view for the position and reads its text1, the label the user
		// sees.
		return text(spinner.getAdapter().getView(position, null, spinner), android.R.id.text1);
	}

	static void select(Spinner spinner, String label) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (label.equals(label(spinner, i))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		// Reached only when no row carries the label.
		fail("no " + label);
	}

	/** The latest toast's text, forgotten once read. */
	static String toast() {
		String text = ShadowToast.getTextOfLatestToast();
		// After the reset, a later call returns null until a new toast appears, so each assertion
		// sees only the toast of its own step.
		ShadowToast.reset();
		return text;
	}

	/** Leaves the screen (Back unless it finished) for the one that started it, which gets the result. */
	static void back(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen) {
		Activity left = screen.get();
		// Screens that finish themselves when saving skip Back; the assertion catches a screen
		// that stayed open.
		if (!left.isFinishing()) {
			left.onBackPressed();
		}
		assertTrue(left.isFinishing());
		// The caller is paused and stopped, gets the result, and is resumed only after the left
		// screen is destroyed, the order a back stack follows.
		caller.pause().stop();
		// The left screen's intent is the one the caller started for a result, so Robolectric maps
		// it back to that request code.
		shadowOf(caller.get()).receiveResult(left.getIntent(), shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		screen.pause().stop().destroy();
		caller.restart().resume();
		idle();
	}

	static void save(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> screen, int button) {
		// Clicks the saving button, then returns its result to the caller.
		click(screen.get(), button);
		back(caller, screen);
	}

	static int measure(ListView list, String unit) {
		// The list also holds rows that aren't MeasureUnit items, which are skipped; -1 means no
		// unit of that name.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MeasureUnit && unit.equals(((MeasureUnit) item).getUnit())) {
				return i;
			}
		}
		return -1;
	}

	static void check(ListView list, String unit) {
		// Clicks the unit's row by position, which toggles its check.
		shadowOf(list).performItemClick(measure(list, unit));
		idle();
	}

	static <T> T find(List<T> items, Predicate<T> match) {
		// First match in list order, or null when none matches.
		return items.stream().filter(match).findFirst().orElse(null);
	}

	static Exercise stored(String name) {
		return find(DatabaseManager.getHelper().getAllExercises(), e -> e.getName().equals(name));
	}

	static int groupId(String name) {
		ExerciseGroup group = find(DatabaseManager.getHelper().getAllExerciseGroups(false), g -> g.getName().equals(name));
		// -1 when no group has the name, for example after the group has been deleted or renamed.
		return group == null ? -1 : group.getId();
	}

	static List<String> unitsOf(Exercise exercise) {
		List<String> units = new ArrayList<>();
		DatabaseManager.getHelper().getMeasuresForExercise(exercise, false).forEach(u -> units.add(u.getUnit()));
		// Sorted by name so comparisons don't depend on database order; Time and Distance give
		// [Distance, Time].
		units.sort(null);
		return units;
	}

	static MeasureUnit unit(String name) {
		return find(DatabaseManager.getHelper().getAllMeasureUnits(), u -> u.getUnit().equals(name));
	}

	static UnitType unitType(String desc) {
		return find(DatabaseManager.getHelper().getAllUnitTypes(), t -> t.getDesc().equals(desc));
	}

	/** The measure screen, from the exercise's button (unit null) or the unit's edit button. */
	static ActivityController<NewMeasureActivity> measureScreen(ActivityController<NewExerciseActivity> exercise, String unit)
			throws Exception {
		ListView measures = list(exercise.get());
		if (unit == null) {
			// Without a unit, the new-measure button inside the list opens an empty form.
			measures.findViewById(R.id.newexercise_new_measure_unit).performClick();
		} else {
			// Scrolls to the unit's row first, so rowView finds it and its edit button can be
			// clicked.
			measures.setSelection(measure(measures, unit));
			idle();
			rowView(measures, measure(measures, unit)).findViewById(R.id.newexercise_edit).performClick();
		}
		ActivityController<NewMeasureActivity> screen = startNext(exercise.get());
		// The create button is enabled once the form has loaded, which is what the wait detects.
		waitFor(() -> screen.get().findViewById(R.id.newmeasure_create).isEnabled());
		return screen;
	}

	static ActivityController<ExerciseSelectorActivity> selector(ActivityController<Activity> from, int button) throws Exception {
		click(from.get(), button);
		ActivityController<ExerciseSelectorActivity> selector = startNext(from.get());
		// The tap-to-add view is enabled once the selector has loaded, which is the signal waited
		// for.
		waitFor(() -> selector.get().findViewById(R.id.exercisesselector_taptoadd).isEnabled());
		return selector;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Skips rows that aren't exercises; with no adapter yet the result is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Exercise) {
				names.add(((Exercise) list.getAdapter().getItem(i)).getName());
			}
		}
		return names;
	}

	static int[] checked(ExpandableListView list) {
		// Ids of the checked exercises, read from the checkbox adapter the selector uses.
		return ((ExercisesAndGroupsCheckboxAdapter) list.getExpandableListAdapter()).getCheckedItemIds();
	}

	@Test
	public void exercisesAreShownByGroup() throws Exception {
		ExercisesActivity screen = exercises().get();
		ExpandableListView list = list(screen);
		List<Exercise> stored = DatabaseManager.getHelper().getAllExercises();
		int shown = 0;
		// For each shown group, the expected names are the stored exercises whose group id
		// matches, with no group counted as id 0.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			ExerciseGroup group = (ExerciseGroup) list.getExpandableListAdapter().getGroup(g);
			List<String> expected = new ArrayList<>();
			for (Exercise exercise : stored) {
				if ((exercise.getGroup() == null ? 0 : exercise.getGroup().getId()) == group.getId()) {
					expected.add(exercise.getName());
				}
			}
			assertEquals(expected, exercisesOf(list, group.getName()));
			shown += expected.size();
		}
		// The total matches the stored count, so no exercise is missing or shown in two groups.
		assertEquals(stored.size(), shown);
		// Row texts are checked for a named group and for the uncategorised one, whose label comes
		// from resources.
		for (String group : new String[] {"Calisthenics", null}) {
			assertEquals(group == null ? string(R.string.groups_uncategorized) : group, text(rowView(list, row(list, group, null)), android.R.id.text1));
			for (String exercise : exercisesOf(list, group)) {
				assertEquals(exercise, text(rowView(list, row(list, group, exercise)), android.R.id.text1));
			}
		}
	}

	@Test
	public void exerciseIsCreated() throws Exception {
		ActivityController<ExercisesActivity> screen = exercises();
		ExpandableListView list = list(screen.get());
		DatabaseHelper db = DatabaseManager.getHelper();
		// The default name is numbered from the highest id, and the next exercise is expected to
		// get that id plus one.
		int maxId = db.getMaxExerciseID().getId();
		ActivityController<NewExerciseActivity> create = newExercise(screen);
		NewExerciseActivity form = create.get();
		String rest = String.valueOf(SharedPrefsUtils.getDefaultRestTime(form));
		assertEquals(string(R.string.newexercise_defaultname, "" + maxId), text(form, R.id.newexercise_name));
		assertEquals(rest, text(form, R.id.newexercise_resttime_edittext));
		// Three refused saves, each after fixing the cause before: no unit checked, then a rest
		// time of 0, then an empty name; the unchanged max id shows nothing was stored.
		click(form, R.id.newexercise_create_exercise);
		assertEquals(string(R.string.newexercise_invalid_exercisename2), toast());
		check(list(form), "Distance");
		check(list(form), "Time");
		type(form, R.id.newexercise_resttime_edittext, "0");
		click(form, R.id.newexercise_create_exercise);
		assertEquals(string(R.string.newexercise_invalid_exercisename3), toast());
		type(form, R.id.newexercise_name, "");
		click(form, R.id.newexercise_create_exercise);
		assertEquals(string(R.string.newexercise_invalid_exercisename1), toast());
		assertEquals(maxId, db.getMaxExerciseID().getId());
		type(form, R.id.newexercise_name, "Kettlebell swing");
		type(form, R.id.newexercise_description_title, "Hips drive the bell");
		select((Spinner) form.findViewById(R.id.newexercise_groupspinner), "Calisthenics");
		type(form, R.id.newexercise_resttime_edittext, "75");
		save(screen, create, R.id.newexercise_create_exercise);
		waitFor(() -> exercisesOf(list, "Calisthenics").contains("Kettlebell swing"));
		Exercise swing = db.getExerciseByID(maxId + 1);
		assertEquals("Hips drive the bell", swing.getDescription());
		assertEquals(Integer.valueOf(75), swing.getRestTime());
		assertEquals(groupId("Calisthenics"), swing.getGroup().getId());
		assertEquals(Arrays.asList("Distance", "Time"), unitsOf(swing));

		// A second exercise keeps its default name, numbered from the new max id, and gets no
		// group, so it lands among the uncategorised with the default rest time.
		create = newExercise(screen);
		String name = string(R.string.newexercise_defaultname, "" + (maxId + 1));
		check(list(create.get()), "Repetitions");
		save(screen, create, R.id.newexercise_create_exercise);
		waitFor(() -> exercisesOf(list, null).contains(name));
		assertEquals(rest, "" + stored(name).getRestTime());
		assertEquals(Arrays.asList("Repetitions"), unitsOf(stored(name)));
	}

	@Test
	public void exercisesAreEditedAndDeleted() throws Exception {
		ActivityController<ExercisesActivity> screen = exercises();
		ExpandableListView list = list(screen.get());
		tap(list, "Calisthenics", "Pull-ups");
		ActivityController<NewExerciseActivity> edit = loaded(startNext(screen.get()));
		NewExerciseActivity form = edit.get();
		waitFor(() -> "Pull-ups".equals(text(form, R.id.newexercise_name)));
		assertEquals(string(R.string.newexercise_activityname_edit), form.getActionBar().getTitle());
		// The name is stored as soon as it is typed, before the screen is left.
		type(form, R.id.newexercise_name, "Chin-ups");
		assertTrue(stored("Chin-ups") != null);
		// An empty name is refused with a toast and the field goes back to the last valid name.
		type(form, R.id.newexercise_name, "");
		assertEquals(string(R.string.newexercise_invalid_exercisename1), toast());
		assertEquals("Chin-ups", text(form, R.id.newexercise_name));
		back(screen, edit);
		waitFor(() -> exercisesOf(list, "Calisthenics").contains("Chin-ups") && !exercisesOf(list, "Calisthenics").contains("Pull-ups"));

		tap(list, "Calisthenics", "Push-ups");
		ActivityController<NewExerciseActivity> move = loaded(startNext(screen.get()));
		waitFor(() -> "Push-ups".equals(text(move.get(), R.id.newexercise_name)));
		// Choosing another group in the spinner stores it at once.
		select((Spinner) move.get().findViewById(R.id.newexercise_groupspinner), "Chest");
		assertEquals(groupId("Chest"), stored("Push-ups").getGroup().getId());
		back(screen, move);
		waitFor(() -> exercisesOf(list, "Chest").contains("Push-ups") && !exercisesOf(list, "Calisthenics").contains("Push-ups"));

		String title = string(R.string.generic_delete_item_title, "Inverted row");
		// First No keeps the exercise, then Yes deletes it; the context menu is opened again each
		// time.
		for (boolean yes : new boolean[] {false, true}) {
			assertTrue(contextMenu(list, row(list, "Calisthenics", "Inverted row"), R.id.exercises_contextmenu_exercise_delete));
			confirm(title, yes);
		}
		waitFor(() -> !exercisesOf(list, "Calisthenics").contains("Inverted row"));
		assertNull(stored("Inverted row"));

		shadowOf(screen.get()).clickMenuItem(R.id.exercises_action_menu_deleteall);
		confirm(string(R.string.exercises_deleteall_title), true);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.list_empty).getVisibility());
		assertTrue(DatabaseManager.getHelper().getAllExercises().isEmpty());
	}

	@Test
	public void groupsAreCreatedRenamedAndDeleted() throws Exception {
		ActivityController<ExercisesActivity> screen = exercises();
		ExpandableListView list = list(screen.get());
		ActivityController<NewExerciseActivity> create = newExercise(screen);
		Spinner groups = create.get().findViewById(R.id.newexercise_groupspinner);
		// The new group is created from the exercise form and should come back selected in its
		// spinner.
		ActivityController<NewExerciseGroupActivity> newGroup = startNext(click(create.get(), R.id.newexercise_create_newgroup));
		waitFor(() -> newGroup.get().findViewById(R.id.newexercisegroup_create).isEnabled());
		// An empty name is refused with a toast before the real name is entered.
		click(newGroup.get(), R.id.newexercisegroup_create);
		assertEquals(string(R.string.newexercisegroup_invalid_name), toast());
		type(newGroup.get(), R.id.newexercisegroup_nameinput, "Yoga");
		click(newGroup.get(), R.id.newexercisegroup_create);
		waitFor(() -> newGroup.get().isFinishing());
		back(create, newGroup);
		waitFor(() -> "Yoga".equals(label(groups, groups.getSelectedItemPosition())));
		type(create.get(), R.id.newexercise_name, "Sun salutation");
		check(list(create.get()), "Time");
		save(screen, create, R.id.newexercise_create_exercise);
		waitFor(() -> exercisesOf(list, "Yoga").equals(Arrays.asList("Sun salutation")));

		// Renaming starts from the group row's context menu; typing stores the new name at once,
		// and an empty name is refused as for exercises.
		assertTrue(contextMenu(list, row(list, "Yoga", null), R.id.exercises_contextmenu_exercisegroup_edit));
		ActivityController<NewExerciseGroupActivity> rename = startNext(screen.get());
		waitFor(() -> "Yoga".equals(text(rename.get(), R.id.newexercisegroup_nameinput)));
		type(rename.get(), R.id.newexercisegroup_nameinput, "Stretching");
		waitFor(() -> groupId("Stretching") == stored("Sun salutation").getGroup().getId());
		type(rename.get(), R.id.newexercisegroup_nameinput, "");
		assertEquals(string(R.string.newexercisegroup_invalid_name), toast());
		assertEquals("Stretching", text(rename.get(), R.id.newexercisegroup_nameinput));
		back(screen, rename);
		waitFor(() -> exercisesOf(list, "Stretching").equals(Arrays.asList("Sun salutation")) && group(list, "Yoga") == -1);

		List<String> chest = exercisesOf(list, "Chest");
		// Deleting a group moves its exercises to the uncategorised group.
		assertTrue(contextMenu(list, row(list, "Chest", null), R.id.exercises_contextmenu_exercisegroup_delete));
		confirm(string(R.string.generic_delete_item_title, "Chest"), true);
		waitFor(() -> group(list, "Chest") == -1);
		assertTrue(exercisesOf(list, null).containsAll(chest));
		assertEquals(-1, groupId("Chest"));
		// the uncategorised group has no menu
		assertFalse(contextMenu(list, row(list, null, null), R.id.exercises_contextmenu_exercisegroup_delete));
	}

	@Test
	public void measureUnitsAreCreatedEditedAndDeleted() throws Exception {
		ActivityController<NewExerciseActivity> exercise = newExercise(exercises());
		ListView measures = list(exercise.get());
		ActivityController<NewMeasureActivity> screen = measureScreen(exercise, null);
		click(screen.get(), R.id.newmeasure_create);
		assertEquals(string(R.string.newmeasure_empty_warn1), toast());
		// First tab: an existing unit type chosen from the spinner; an empty name is refused
		// first.
		setText(screen.get(), R.id.newmeasure_namehint, "Load");
		select((Spinner) screen.get().findViewById(R.id.newmeasure_unitspinner), "pound, lb");
		save(exercise, screen, R.id.newmeasure_create);
		screen = measureScreen(exercise, null);
		setText(screen.get(), R.id.newmeasure_namehint, "Pace");
		// Tab 1 creates a new unit type from a description and a short form; saving without them
		// gives the second warning.
		tab(screen.get(), 1);
		click(screen.get(), R.id.newmeasure_create);
		assertEquals(string(R.string.newmeasure_empty_warn2), toast());
		setText(screen.get(), R.id.newmeasure_newunit_desc, "steps per minute");
		setText(screen.get(), R.id.newmeasure_newunit_shortdesc, "spm");
		save(exercise, screen, R.id.newmeasure_create);
		screen = measureScreen(exercise, null);
		setText(screen.get(), R.id.newmeasure_namehint, "Plank hold");
		// Tab 2 stores a special type, Stopwatch here, with no unit type.
		tab(screen.get(), 2);
		save(exercise, screen, R.id.newmeasure_create);
		waitFor(() -> measure(measures, "Load") != -1 && measure(measures, "Pace") != -1 && measure(measures, "Plank hold") != -1);
		assertEquals("pound", unit("Load").getUnitType().getDesc());
		assertEquals(unitType("steps per minute").getId(), unit("Pace").getUnitType().getId());
		assertNull(unit("Plank hold").getUnitType());
		assertEquals("Stopwatch", unit("Plank hold").getSpecialUnitType().getName());

		screen = measureScreen(exercise, "Height");
		NewMeasureActivity edit = screen.get();
		waitFor(() -> "Height".equals(text(edit, R.id.newmeasure_namehint)));
		assertEquals(string(R.string.newmeasure_activityname_edit), edit.getActionBar().getTitle());
		int type = unit("Height").getUnitType().getId();
		// Editing the unit text renames the same unit type rather than making a new one, so both
		// ids stay equal.
		click(edit, R.id.newmeasure_editunit);
		assertEquals("centimeter", text(edit, R.id.newmeasure_newunit_desc));
		setText(edit, R.id.newmeasure_newunit_desc, "");
		click(edit, R.id.newmeasure_create);
		assertEquals(string(R.string.newmeasure_error_unit_empty), toast());
		setText(edit, R.id.newmeasure_namehint, "Body height");
		setText(edit, R.id.newmeasure_newunit_desc, "metre");
		save(exercise, screen, R.id.newmeasure_create);
		waitFor(() -> measure(measures, "Body height") != -1);
		assertEquals(type, unit("Body height").getUnitType().getId());
		assertEquals(type, unitType("metre").getId());

		screen = measureScreen(exercise, null);
		Spinner units = screen.get().findViewById(R.id.newmeasure_unitspinner);
		select(units, "mile, mi");
		// Long-pressing the spinner opens the delete menu for its selected unit type, which
		// vanishes from storage and from the spinner.
		assertTrue(units.performLongClick());
		chooseMenuItem(R.id.newmeasure_contextmenu_measure_delete);
		confirm(string(R.string.generic_delete_item_title, "mile"), true);
		assertNull(unitType("mile"));
		for (int i = 0; i < units.getAdapter().getCount(); i++) {
			assertFalse(label(units, i).startsWith("mile"));
		}
	}

	@Test
	public void statisticsOpenForTheExercise() throws Exception {
		ActivityController<ExercisesActivity> screen = exercises();
		ExpandableListView list = list(screen.get());
		// One exercise in a group and one uncategorised; each statistics screen is destroyed
		// before the next opens.
		for (String[] exercise : new String[][] {{"Calisthenics", "Pull-ups"}, {null, "Running"}}) {
			assertTrue(contextMenu(list, row(list, exercise[0], exercise[1]), R.id.exercises_contextmenu_exercise_stats));
			ActivityController<StatsActivity> stats = startNext(screen.get());
			waitFor(() -> exercise[1].equals(text(stats.get(), R.id.stats_tableview_title)));
			stats.pause().stop().destroy();
		}
	}

	@Test
	public void exercisesAreChosenForARoutine() throws Exception {
		ActivityController<Activity> routines = fromHome(R.id.home_btn_routines);
		shadowOf(routines.get()).clickMenuItem(R.id.routines_action_menu_add);
		ActivityController<Activity> routine = startNext(routines.get());
		ActivityController<ExerciseSelectorActivity> selector = selector(routine, R.id.newroutine_addexercise);
		View ok = selector.get().findViewById(R.id.exercisesselector_okbutton);
		// OK stays disabled until an exercise is chosen.
		assertFalse(ok.isEnabled());
		tap(list(selector.get()), "Calisthenics", "Pull-ups");
		tap(list(selector.get()), "Chest", "Dips");
		assertTrue(ok.isEnabled());
		save(routine, selector, R.id.exercisesselector_okbutton);
		waitFor(() -> names(list(routine.get())).equals(Arrays.asList("Pull-ups", "Dips")));

		selector = selector(routine, R.id.newroutine_addexercise);
		ExpandableListView list = list(selector.get());
		// On the second opening, exercises already in the routine are left out of the selector.
		assertFalse(exercisesOf(list, "Calisthenics").contains("Pull-ups") || exercisesOf(list, "Chest").contains("Dips"));
		assertTrue(exercisesOf(list, "Calisthenics").contains("Push-ups"));
		// An exercise created from the selector appears uncategorised and can be chosen at once.
		click(selector.get(), R.id.exercisesselector_taptoadd);
		ActivityController<NewExerciseActivity> create = loaded(startNext(selector.get()));
		type(create.get(), R.id.newexercise_name, "Bear crawl");
		check(list(create.get()), "Time");
		save(selector, create, R.id.newexercise_create_exercise);
		waitFor(() -> exercisesOf(list, null).contains("Bear crawl"));
		tap(list, null, "Bear crawl");
		save(routine, selector, R.id.exercisesselector_okbutton);
		waitFor(() -> names(list(routine.get())).equals(Arrays.asList("Pull-ups", "Dips", "Bear crawl")));
	}

	@Test
	public void statsGetTheirChoiceBackCheckedAndAWorkoutReplacesOneExercise() throws Exception {
		ActivityController<Activity> stats = fromHome(R.id.home_btn_stats);
		ActivityController<ExerciseSelectorActivity> selector = selector(stats, R.id.stats_btn_chooseexercises);
		// The stats selector hides the tap-to-add option.
		assertEquals(View.GONE, selector.get().findViewById(R.id.exercisesselector_taptoadd).getVisibility());
		tap(list(selector.get()), "Calisthenics", "Push-ups");
		tap(list(selector.get()), "Chest", "Dips");
		save(stats, selector, R.id.exercisesselector_okbutton);
		selector = selector(stats, R.id.stats_btn_chooseexercises);
		ExpandableListView list = list(selector.get());
		int[] chosen = {stored("Push-ups").getId(), stored("Dips").getId()};
		// The ids are sorted before the comparison with the adapter's checked ids.
		Arrays.sort(chosen);
		assertArrayEquals(chosen, checked(list));
		// Groups holding a checked exercise come back expanded; others stay collapsed.
		assertTrue(list.isGroupExpanded(group(list, "Calisthenics")) && list.isGroupExpanded(group(list, "Chest")));
		assertFalse(list.isGroupExpanded(group(list, "Assessment")));

		ActivityController<Activity> newWorkout = fromHome(R.id.home_btn_new_training);
		tap((ExpandableListView) newWorkout.get().findViewById(R.id.newtraining_exercises_list), "Calisthenics", "Pull-ups");
		click(newWorkout.get(), R.id.newtraining_create);
		ActivityController<Activity> training = startNext(newWorkout.get());
		ListView exercises = training.get().findViewById(R.id.training_exercises_list);
		waitFor(() -> names(exercises).equals(Arrays.asList("Pull-ups")));
		// Replacing leaves out the exercise being replaced and allows one choice: tapping Dips
		// after Push-ups leaves only Dips checked.
		assertTrue(contextMenu(exercises, 0, R.id.training_contextmenu_exercise_replace));
		selector = startNext(training.get());
		ExpandableListView single = list(selector.get());
		waitFor(() -> group(single, "Calisthenics") != -1);
		assertFalse(exercisesOf(single, "Calisthenics").contains("Pull-ups"));
		tap(single, "Calisthenics", "Push-ups");
		tap(single, "Chest", "Dips");
		assertArrayEquals(new int[] {stored("Dips").getId()}, checked(single));
		save(training, selector, R.id.exercisesselector_okbutton);
		waitFor(() -> names(exercises).equals(Arrays.asList("Dips")));
	}
}
