/*
 * Shows a statistics chart for the exercises or body measures whose ids arrive in the arguments,
 * together with min/max, totals and usage text. The fragment sends view events with an argument
 * map to a StatsGraphController and listens to its model; each model change is posted to the
 * fragment's Handler and dispatched by updateView, which rebuilds the chart series and text. Five
 * period tabs set the date range: the first four give a fixed look-back, and the fifth uses a
 * from/to range from shared preferences, picked through a dialog. Checkboxes and left/right arrows
 * change how exercise measures are shown, and every change goes through selectExercise or
 * selectBodyMeasures. Tab selection and checkbox states are saved to shared preferences and
 * restored in onActivityCreated, and onDestroy removes the model listener and drops view
 * references.
 */
package com.galberio.sappasportlog.activities.stats;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.training.StatsCustomIntervalFragment;
import com.galberio.sappasportlog.controllers.StatsGraphController;
import com.galberio.sappasportlog.events.StatsGraphViewEvent;
import com.galberio.sappasportlog.models.Formatter;
import com.galberio.sappasportlog.models.StatsGrahpModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.HintUnit;
import com.galberio.sappasportlog.utils.HintUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.MultitouchPlot;
import com.galberio.sappasportlog.views.utils.DpUtils;
import com.galberio.sappasportlog.views.utils.TabHostDecorator;
import com.galberio.sappasportlog.views.utils.TabHostUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatsGraphFragment extends Fragment implements
		ITransactionUtilProvider {

	/**
	 * Tags of the five period tabs; getLimit and switchTab compare against them, and the stored
	 * tab index follows this order, 0 to 4.
	 */
	private static final String TAB_NAME_1M = "1m";
	private static final String TAB_NAME_3M = "3m";
	private static final String TAB_NAME_6M = "6m";
	private static final String TAB_NAME_12M = "12m";
	private static final String TAB_NAME_CUSTOM = "custom";

	private static final String TAG = StatsGraphFragment.class.getSimpleName();

	/**
	 * Series colour palette, read once from the theme by defineLineColors and shared by all
	 * instances because the field is static.
	 */
	private static int[] lineColors;

	/**
	 * Series currently on the chart with their formatters, kept so the next rebuild can remove
	 * exactly these from the plot before adding new ones.
	 */
	private List<XYSeries> series;
	private List<LineAndPointFormatter> seriesFormats;

	private TabHost tabHost;

	private TextView minMaxText;
	private TextView exerciseStatsText;
	private TextView resultText;
	private TextView totalsText;
	private TextView usageWorkoutsText;
	private TextView usageSetsText;
	private MultitouchPlot chart;

	private View statsLeft;
	private View statsRight;

	private View measuresSwitchingPanel;
	private View optionsContainer;

	private CheckBox showOnlyMaxCheckbox;

	private CheckBox showAllMeasuresCheckbox;

	/**
	 * Which of the model's selected measures is shown when measures are viewed one at a time;
	 * showLeft and showRight move it and validateIndexAndRequestResults wraps it.
	 */
	private int selectedMeasureIndex;

	private static final String EXTRA_BODYMEASURES_IDS = "EXTRA_BODYMEASURES_IDS";
	private static final String EXTRA_EXERCISE_IDS = "EXTRA_EXERCISE_IDS";

	private ViewGroup view;
	
	private StatsScrollView contentScrollView;

	private StatsGraphController controller;

	private ViewGroup buttonsContainer;
	
	private TabHostUtil tabHostUtil;
	
	private View indicator5;
	
	private View zoomHintImgLeft;

	private View zoomHintImgRight;

	/**
	 * Set while updateChart changes the show-all checkbox in code, so that the checkbox listener
	 * skips onShowAllMeasuresChecked and does not start another selection.
	 */
	private boolean mShowAllMeasuresModeChange;

	/**
	 * Model callbacks may come on any thread, so each one is posted to the Handler and updateView
	 * then runs on the thread that created the fragment.
	 */
	private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {

		@Override
		public void onPropertyChange(final int event, final Object data) {
			try {
				handler.post(new RunnableSafe() {

					@Override
					public void runSafe() {
						updateView(event, data);
					}

				});
			} catch (Exception e) {
				Log.e(TAG, "Error onPropertyChange", e);
				ErrorUtil.handleSilentException(e);

			}
		}
	};
	
	/**
	 * Maps rounded x values of exercise series to the dates they stand for; singleExerciseFormat
	 * reads it, and updateChartForExercises replaces it with the model's mapping on each rebuild.
	 */
	private Map<Long, Date> domainValuesMapping = new HashMap<Long, Date>();

	/**
	 * Runnable that calls runSafe and logs any exception from it, so one failed model update is
	 * only logged; subclasses override runSafe, whose default does nothing.
	 */
	private class RunnableSafe implements Runnable {

		@Override
		public void run() {
			try {
				runSafe();
			} catch (Exception e) {
				Log.e(TAG, "Error RunnableSafe", e);
			}
		}

		public void runSafe() {

		}
	};

	/**
	 * Domain label format used when several exercises are plotted together: it appends an empty
	 * string for every value, so the x axis shows no labels.
	 */
	private final static Format multipleExercisesFormat = new Format() {
		private static final long serialVersionUID = 968292279351197187L;

		@Override
		public StringBuffer format(Object object,
				StringBuffer buffer, FieldPosition field) {

			if (object != null) {
				buffer.append("");
			}
			return buffer;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}
	};
	
	/**
	 * An instance field, not static, because it reads the domainValuesMapping of this fragment. An
	 * x value of 3.4 rounds to key 3 and prints that key's date as "dd MMM"; a value with no
	 * mapped date adds nothing.
	 */
	private final Format singleExerciseFormat = new Format() {

		private static final long serialVersionUID = 1L;
		private long round;
		private Date date;

		@Override
		public StringBuffer format(Object object,
				StringBuffer buffer, FieldPosition field) {

			if (object != null) {
				round = Math.round(((Number) object).doubleValue());
				date = domainValuesMapping.get(round);
				if (date != null) {
					buffer.append(simpleDateFormat.format(date));
				}
			}
			return buffer;
		}
		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}
	};

		
	/**
	 * A single date pattern shared by both date label formats.
	 */
	private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM");
	/**
	 * Range label format for stopwatch measures: it truncates the value to a long and prints it
	 * with TimeUtils.formatStopWatch.
	 */
	private final static Format stopWatchFormat = new Format() {

		private static final long serialVersionUID = 1L;
		private long round;

		@Override
		public StringBuffer format(Object object,
				StringBuffer buffer, FieldPosition field) {

			if (object != null) {
				round = ((Number) object).longValue();
				buffer.append(TimeUtils.formatStopWatch(round));
			}
			return buffer;
		}
		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}
	};
	
	/**
	 * Labels each point of a stopwatch series with the stopwatch format of its y value, not the
	 * plain number.
	 */
	private final static PointLabeler stopWatchPointLabler = new PointLabeler() {
		

		@Override
		public String getLabel(XYSeries series, int index) {
			return stopWatchFormat.format(series.getY(index));
		}
	};
		
	/**
	 * Domain label format for body measure series, whose x values are read as epoch milliseconds;
	 * it reuses one Date object, resetting its time for each label.
	 */
	private final static Format timestampToDateFormat = new Format() {
		private static final long serialVersionUID = 1L;
		private long round;
		private final Date date = new Date();

		@Override
		public StringBuffer format(Object object,
				StringBuffer buffer, FieldPosition field) {

			if (object != null) {
				round = ((Number) object).longValue();
				date.setTime(round);
				buffer.append(simpleDateFormat.format(date));
			}
			return buffer;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}
	};
	
	
	/**
	 * Created with the fragment and bound to the Looper of the constructing thread, where posted
	 * model updates run; onDestroy clears its queue.
	 */
	private final Handler handler = new Handler();

	private TransactionUtil transUtil;

	/**
	 * Defaults to true only until onActivityCreated loads the stored choice.
	 */
	private boolean showAllMeasuresTogether = true;

	private boolean showOnlyMaxStats = false;

	private static final String TAG_INTERVAL_PICKER = "tag_TAG_INTERVAL_PICKER";

	public StatsGraphFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// TransactionUtil gets this fragment; it is later used to add the custom interval dialog
		// and is told about resume, save and dispose.
		transUtil = new TransactionUtil(this);
		controller = new StatsGraphController();
		tabHostUtil = new TabHostUtil("period_tabs");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			transUtil.onResume();
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onResume", e);
		}
	}
	

	/**
	 * Both id arrays go into the arguments unchanged, and onActivityCreated forwards them to the
	 * controller in the STARTUP message.
	 */
	public static Fragment newInstance(int[] exercisesIds, int[] bodyMeasureIds) {
		final Bundle args = new Bundle();

		args.putIntArray(EXTRA_BODYMEASURES_IDS, bodyMeasureIds);
		args.putIntArray(EXTRA_EXERCISE_IDS, exercisesIds);

		final StatsGraphFragment fragment = new StatsGraphFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = (ViewGroup) inflater.inflate(R.layout.stats_fragment_graph,
				container, false);
		// setLayerType is looked up reflectively so older platforms without it keep working
		try {
			Method method = View.class
					.getMethod("setLayerType", int.class, Paint.class);
			method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e1) {
			Log.e(TAG, "setLayerType Function not found");
		}
		contentScrollView = (StatsScrollView) view.findViewById(R.id.content);
		
		optionsContainer = view.findViewById(R.id.stats_options_container);
		showOnlyMaxCheckbox = (CheckBox) view
				.findViewById(R.id.stats_onlymax_checkbox);
		showAllMeasuresCheckbox = (CheckBox) view
				.findViewById(R.id.stats_showmeasures_checkbox);

		minMaxText = (TextView) view.findViewById(R.id.stats_minmax);
		totalsText = (TextView) view.findViewById(R.id.stats_totals);
		usageWorkoutsText = (TextView) view
				.findViewById(R.id.stats_usage_workouts);
		usageSetsText = (TextView) view.findViewById(R.id.stats_usage_sets);

		// Slides the button panel with the scroll by changing its top margin, held between
		// -pHeight (hidden) and 0 (shown). With pHeight 100 and margin 0, scrolling from 300 to
		// 340 gives -40 and then to 400 gives -100; scrolling back to 370 gives -70. Within the
		// first pHeight pixels of scroll the margin is just -y.
		contentScrollView.setScrollViewListener(new StatsScrollView.ScrollViewListener() {

			@Override
			public void onScrollChanged(ScrollView scrollView, int x, int y,
					int oldx, int oldy) {
				try {
					// buttonsContainer belongs to the activity and is only looked up in
					// onActivityCreated; a scroll before that lands in the catch and is only
					// logged.
					final int pHeight = buttonsContainer.getHeight();
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonsContainer
							.getLayoutParams();
					int newPaddingTop;
					if (y >= -pHeight && y <= 0) {
						newPaddingTop = -y;
					} else {
						newPaddingTop = params.topMargin - (y - oldy);
					}

					if (newPaddingTop < -pHeight) {
						newPaddingTop = -pHeight;
					} else if (newPaddingTop > 0) {
						newPaddingTop = 0;
					}
					params.setMargins(0, newPaddingTop, 0, 0);
					buttonsContainer.setLayoutParams(params);
					buttonsContainer.requestLayout();
				} catch (Exception e) {
					Log.e(TAG, "Error scrolling stats button panel", e);
				}
			}
		});

		statsRight = view.findViewById(R.id.stats_right);
		statsRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRight();
			}
		});

		statsLeft = view.findViewById(R.id.stats_left);
		statsLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLeft();
			}
		});

		measuresSwitchingPanel = view
				.findViewById(R.id.stats_measures_switchingpanel);
		
		
		zoomHintImgLeft = view.findViewById(R.id.stats_zoom_hint_left);
		zoomHintImgRight = view.findViewById(R.id.stats_zoom_hint_right);

		resultText = (TextView) view.findViewById(R.id.stats_result);
		exerciseStatsText = (TextView) view
				.findViewById(R.id.stats_exercise_stats);

		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec tabspec = tabHost.newTabSpec(TAB_NAME_1M);
		tabspec.setContent(R.id.stats_tab1);
		View tabview = TabHostDecorator.addTabView(inflater,
				R.layout.stats_tab_indicator, R.string.stats_tab1);
		tabspec.setIndicator(tabview);
		tabHost.addTab(tabspec);

		tabspec = tabHost.newTabSpec(TAB_NAME_3M);
		tabspec.setContent(R.id.stats_tab2);
		tabview = TabHostDecorator.addTabView(inflater,
				R.layout.stats_tab_indicator, R.string.stats_tab2);
		tabspec.setIndicator(tabview);
		tabHost.addTab(tabspec);

		tabspec = tabHost.newTabSpec(TAB_NAME_6M);
		tabspec.setContent(R.id.stats_tab3);
		tabview = TabHostDecorator.addTabView(inflater,
				R.layout.stats_tab_indicator, R.string.stats_tab3);
		tabspec.setIndicator(tabview);
		tabHost.addTab(tabspec);

		tabspec = tabHost.newTabSpec(TAB_NAME_12M);
		tabspec.setContent(R.id.stats_tab4);
		tabview = TabHostDecorator.addTabView(inflater,
				R.layout.stats_tab_indicator, R.string.stats_tab4);
		tabspec.setIndicator(tabview);
		tabHost.addTab(tabspec);

		// The fifth tab's indicator view is kept in indicator5 so onStartupDoneChange can attach
		// the click listener that opens the interval dialog.
		tabspec = tabHost.newTabSpec(TAB_NAME_CUSTOM);
		tabspec.setContent(R.id.stats_tab5);
		tabview = TabHostDecorator.addTabView(inflater,
				R.layout.stats_tab_indicator, R.string.stats_tab5);
		indicator5 = tabview;
		tabspec.setIndicator(indicator5);
		tabHost.addTab(tabspec);

		chart = (MultitouchPlot) view.findViewById(R.id.stats_plot);
		// Runs before the view is returned so the plot has its orientation-based height before
		// first layout.
		updateChartSize();
		return view;
	}

	/**
	 * Opens the custom interval picker with the stored range or its defaults; the picker gets this
	 * fragment, and onCustomIntervalDatePicked receives the chosen dates.
	 */
	private void showCustomIntervalDialog() {
		Log.d(TAG, "showCustomIntervalDialog()");
		try {

			StatsCustomIntervalFragment fragment = StatsCustomIntervalFragment
					.newInstance(customPeriodFrom(), customPeriodTo(), this);
			transUtil.add(fragment, TAG_INTERVAL_PICKER);

		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error showChangeWorkoutDateDialog", e);

		}
	}

	/**
	 * The stored start of the custom period; without one, a year before today.
	 */
	private Calendar customPeriodFrom() {
		Calendar from = SharedPrefsUtils.getStatsCustomPeriodFrom(getActivity());
		if (from == null) {
			from = Calendar.getInstance();
			from.add(Calendar.YEAR, -1);
		}
		return from;
	}

	/**
	 * The stored end of the custom period; without one, today.
	 */
	private Calendar customPeriodTo() {
		Calendar to = SharedPrefsUtils.getStatsCustomPeriodTo(getActivity());
		return to != null ? to : Calendar.getInstance();
	}

	/**
	 * Stores the choice in preferences and then requests a new exercise selection, which sends
	 * showAllMeasures to the controller.
	 */
	private void onShowAllMeasuresChecked(boolean isChecked) {
		showAllMeasuresTogether = isChecked;
		SharedPrefsUtils.setShowAllMeasuresForStats(getActivity(),
				showAllMeasuresTogether);
		selectExercise();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			updateChartSize();
			redrawPlot();
		} catch (Exception e) {
			Log.e(TAG, "Error onCOnfiguratioChanged",e);
		}
	}

	/**
	 * The chart height follows the screen: full display height in landscape and 0.8 of it in
	 * portrait, plus the graph widget's bottom padding. In portrait, a 1920 px display with 120 px
	 * padding gives 1536 + 120 = 1656 px.
	 */
	private void updateChartSize() {

		final ViewGroup.LayoutParams layoutParams = chart.getLayoutParams();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 1 + chart
					.getGraphWidget().getPaddingBottom());
		} else {
			layoutParams.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.8 + chart
					.getGraphWidget().getPaddingBottom());
		}
		chart.setLayoutParams(layoutParams);
	}

	private void selectBodyMeasures() {
		selectBodyMeasures(null);
	}

	/**
	 * Disables controls, builds the argument map and sends SELECT_BODYMEASURE. With ids, the
	 * request is only sent if the model already has body measures loaded. On a zero return the
	 * controls stay off until onBodyMeasuresInfoUpdateChange turns them on again.
	 */
	private void selectBodyMeasures(final int[] bodyMeasureIds) {
		try {
			enableControls(false);

			Map<String, Object> args = new HashMap<String, Object>();
			if (bodyMeasureIds != null) {
				List<BodyMeasure> bodyMeasures = controller.getModel().getBodyMeasures();
				if (bodyMeasures == null) {
					return;
				}
				args.put("bodyMeasureIDs", bodyMeasureIds);
			}
			Date limit = getLimit();
			if (limit != null) {
				args.put("limit", limit);
			}else {
				// The custom period from preferences is used here, or the interval dialog's default.
				args.put("limit", customPeriodFrom().getTime());
				args.put("limitTo", customPeriodTo().getTime());
			}
			
			int handled = controller.handleMessage(StatsGraphViewEvent.SELECT_BODYMEASURE, args);
			// On a nonzero return no update is awaited here, so the controls come back on and the
			// chart is hidden.
			if (handled != 0) {
				enableControls(true);
				showChart(false);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error selecting bodymeasures",e);
			enableControls(true);
		}
	}

	private void selectExercise() {
		selectExercise(null);
	}

	/**
	 * Sends SELECT_EXERCISE with the period, the current measure index and both checkbox modes.
	 * Controls stay disabled on a zero return until onExerciseInfoUpdateChange turns them on
	 * again; a nonzero return turns them on and hides the chart.
	 */
	private void selectExercise(final int[] checkedIds) {
		try {
			enableControls(false);

			Map<String, Object> args = new HashMap<String, Object>();
			if (checkedIds != null) {
				args.put("exerciseIDs", checkedIds);
			}
			// A null limit means the custom tab is active, so the stored from/to range is sent as
			// limit and limitTo.
			Date limit = getLimit();
			if (limit != null) {
				args.put("limit", limit);
			}else {
				args.put("limit", customPeriodFrom().getTime());
				args.put("limitTo", customPeriodTo().getTime());
			}
			args.put("measureIndex", selectedMeasureIndex);
			args.put("showAllMeasures", showAllMeasuresTogether);
			args.put("showOnlyMaxStats", showOnlyMaxStats);
			int handled = controller.handleMessage(StatsGraphViewEvent.SELECT_EXERCISE, args);
			if (handled != 0) {
				enableControls(true);
				showChart(false);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error selecting exercise",e);
			enableControls(true);
		}
	}

	private void showChart(boolean b) {
		chart.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The index is wrapped before the request so the controller gets a valid measure index.
	 */
	private void showRight() {
		selectedMeasureIndex++;
		validateIndexAndRequestResults();
		selectExercise();
	}

	private void showLeft() {
		selectedMeasureIndex--;
		validateIndexAndRequestResults();
		selectExercise();
	}

	/**
	 * Keeps selectedMeasureIndex inside the model's selected measures by wrapping at both ends.
	 * With 3 measures, 3 wraps to 0 and -1 wraps to 2; an empty or missing list, or any exception,
	 * sets it to 0.
	 */
	private void validateIndexAndRequestResults() {
		try {
			List<MeasureUnit> selectedMeasures = controller.getModel().getSelectedMeasures();
			if (selectedMeasures == null || selectedMeasures.size() == 0) {
				selectedMeasureIndex = 0;
			}else if (selectedMeasureIndex >= selectedMeasures.size()) {
				selectedMeasureIndex = 0;
			}else if (selectedMeasureIndex < 0) {
				selectedMeasureIndex = selectedMeasures.size() - 1;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in validateIndexAndRequestResults, ", e);
			selectedMeasureIndex = 0;
		}
	}

	/**
	 * Turns every period tab, the arrows and both checkboxes on or off together, so no new request
	 * can start while one is pending.
	 */
	private void enableControls(boolean b) {
		
		try {
			for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
				final View child = tabHost.getTabWidget().getChildTabViewAt(i);
				child.setEnabled(b);
			}
			tabHost.setEnabled(b);
			statsRight.setEnabled(b);
			statsLeft.setEnabled(b);
			showAllMeasuresCheckbox.setEnabled(b);
			showOnlyMaxCheckbox.setEnabled(b);
		} catch (Exception e) {
			Log.e(TAG,"canont disable enable controls",e);
		}
	}

	/**
	 * Gives the start of the look-back period for the current tab: now minus 1, 3, 6 or 12 months.
	 * It returns null for the custom tab, or when there is no tab host, and callers then use the
	 * stored custom range.
	 */
	private Date getLimit() {
		Date date = null;
		if (tabHost != null) {
			String tabName = tabHost.getCurrentTabTag();
			Calendar calendar = Calendar.getInstance();
			if (tabName.equals(TAB_NAME_1M)) {
				calendar.add(Calendar.MONTH, -1);
			} else if (tabName.equals(TAB_NAME_3M)) {
				calendar.add(Calendar.MONTH, -3);
			} else if (tabName.equals(TAB_NAME_6M)) {
				calendar.add(Calendar.MONTH, -6);
			} else if (tabName.equals(TAB_NAME_12M)) {
				calendar.add(Calendar.MONTH, -12);
			} else if (tabName.equals(TAB_NAME_CUSTOM)) {
				return date;
			}
			date = calendar.getTime();
		}
		return date;
	}

	/**
	 * Selects the tab for the given tag and stores its index in preferences, which
	 * onActivityCreated reads back. The return is false only for the custom tab, whose range comes
	 * from the dialog and not from the tab itself.
	 */
	private boolean switchTab(String tabName) {
		Log.d(TAG, "switchTab() " + tabName);
		if (tabName.equals(TAB_NAME_1M)) {
			tabHost.setCurrentTab(0);
			SharedPrefsUtils.setSelectedTabForStats(getActivity(),0);
		} else if (tabName.equals(TAB_NAME_3M)) {
			tabHost.setCurrentTab(1);
			SharedPrefsUtils.setSelectedTabForStats(getActivity(),1);
		} else if (tabName.equals(TAB_NAME_6M)) {
			tabHost.setCurrentTab(2);
			SharedPrefsUtils.setSelectedTabForStats(getActivity(),2);
		} else if (tabName.equals(TAB_NAME_12M)) {
			tabHost.setCurrentTab(3);
			SharedPrefsUtils.setSelectedTabForStats(getActivity(),3);
		} else if (tabName.equals(TAB_NAME_CUSTOM)) {
			tabHost.setCurrentTab(4);
			SharedPrefsUtils.setSelectedTabForStats(getActivity(),4);
			return false;
		}
		return true;
	}

	/**
	 * Converts with DpUtils.dp, the same conversion as dp, so text sizes here use density pixels
	 * too.
	 */
	private float sp(int i) {
		return dp(i);
	}

	private float dp(int i) {
		return DpUtils.dp(getResources(), i);
	}

	/**
	 * Restores the stored checkbox states before their listeners are attached, so restoring does
	 * not start a selection. The model listener is registered before STARTUP is sent so the
	 * startup-done event is received, and the tab change listener is only attached later in
	 * onStartupDoneChange, so the tab restore here does not cause a refresh.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		boolean sortByPopularity = SharedPrefsUtils
				.isSmartSortExercises(getActivity());

		showAllMeasuresTogether = SharedPrefsUtils
				.isShowAllMeasuresForStats(getActivity());
		showAllMeasuresCheckbox.setChecked(showAllMeasuresTogether);
		showAllMeasuresCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!mShowAllMeasuresModeChange) {
					onShowAllMeasuresChecked(isChecked);
				}
			}

		});

		showOnlyMaxStats = SharedPrefsUtils
				.isShowOnlyMaxForStats(getActivity());
		showOnlyMaxCheckbox.setChecked(showOnlyMaxStats);
		showOnlyMaxCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onShowOnlyMaxChecked(isChecked);
					}
				});

		// Looked up in the activity, not in this fragment's view, because the button panel is in
		// the activity layout.
		buttonsContainer = (ViewGroup) getActivity().findViewById(
				R.id.stast_buttons_container);

		initChart();

		// The saved tab state is applied first and then replaced by the tab index stored in
		// preferences.
		tabHostUtil.loadState(savedInstanceState);
		tabHostUtil.apply(tabHost);
		// Controls stay disabled until the model reports that startup is done.
		enableControls();
		
		tabHost.setCurrentTab(SharedPrefsUtils.getSelectedTabForStats(getActivity()));
		String tabTag = tabHost.getCurrentTabTag();
		switchTab(tabTag);
		
		controller.getModel().addListener(modelUpdateListener);
		
		
		Map<String, Object> args = new HashMap<String, Object>();
		Bundle arguments = getArguments();
		args.put("bodyMeasureIDs", arguments.getIntArray(EXTRA_BODYMEASURES_IDS));
		args.put("exerciseIDs", arguments.getIntArray(EXTRA_EXERCISE_IDS));
		args.put("sortByPopularity", sortByPopularity);
		args.put("isExercisesActive", SharedPrefsUtils.isStatsExercisesActive(getActivity()));
		controller.handleMessage(StatsGraphViewEvent.STARTUP, args);
	}

	private void onShowOnlyMaxChecked(boolean isChecked) {
		showOnlyMaxStats = isChecked;
		SharedPrefsUtils.setShowOnlyMaxForStats(getActivity(),
				showOnlyMaxStats);
		selectExercise();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);

		transUtil.onSaveInstanceState();
		// TabHostUtil stores the tab state in the bundle that loadState reads in
		// onActivityCreated.
		tabHostUtil.saveState(tabHost, outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Removes the model listener and the queued Handler callbacks first, so no posted update
	 * touches views after they are dropped. DISPOSE is sent before the controller reference is
	 * cleared.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		controller.getModel().removeListener(modelUpdateListener);
		
		handler.removeCallbacksAndMessages(null);
		
		if (tabHostUtil != null) {
			tabHostUtil.dispose();
			tabHostUtil = null;
		}
		indicator5 = null;
		if (transUtil != null) {
			transUtil.dispose();
		}
		contentScrollView = null;
		buttonsContainer = null;
		usageSetsText = null;
		totalsText = null;
		usageWorkoutsText = null;
		
		controller.handleMessage(StatsGraphViewEvent.DISPOSE);
		controller = null;
		exerciseStatsText = null;
		optionsContainer = null;
		minMaxText = null;

		showOnlyMaxCheckbox = null;
		showAllMeasuresCheckbox = null;
		zoomHintImgLeft = null;
		zoomHintImgRight = null;
		tabHost = null;
		measuresSwitchingPanel = null;
		view = null;
		
		resultText = null;
		statsLeft = null;
		statsRight = null;
		seriesFormats = null;
		series = null;
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the Handler's thread for each model event; events other than these three are
	 * ignored.
	 */
	private void updateView(int event,Object data) {
		switch (event) {
		case StatsGrahpModel.STARTUP_DONE_CHANGE:
			onStartupDoneChange();
			break;
		case StatsGrahpModel.EXERCISE_INFO_UPDATE:
			onExerciseInfoUpdateChange();
			break;
		case StatsGrahpModel.BODYMEASURES_INFO_UPDATE:
			onBodyMeasuresInfoUpdateChange();
			break;
		}
	}

	/**
	 * Fills the min/max text only when exactly one exercise is selected and clears it otherwise.
	 * Each measure's list holds the min at index 0 and the max at index 1, and gives a line such
	 * as "kg <b>40</b> / <b>80</b>"; stopwatch measures (special type 1) are formatted as times,
	 * and lines are joined with <br> and rendered as HTML.
	 */
	private void onExercisesMinMaxChange(List<Exercise> model) {
		Log.d(TAG, "onExercisesMinMaxChange");
		try {
			if (model != null && model.size() == 1) {
				StringBuilder minmax = new StringBuilder();
				for (Exercise exercise : model) {
					Map<MeasureUnit, List<BigDecimal>> map = controller.getModel().getExerciseMinMaxMap(exercise);
					if (map != null) {
						StringBuilder measureBulider = new StringBuilder();
						Set<MeasureUnit> keys = map.keySet();
						int coutner = 0;
						for (MeasureUnit measureUnit : keys) {
							List<BigDecimal> minMaxList = map
									.get(measureUnit);
							BigDecimal min = minMaxList.get(0);
							BigDecimal max = minMaxList.get(1);
							String minValueText = min.toPlainString();
							String maxValueText = max.toPlainString();
							
							if (measureUnit.getSpecialUnitType() != null && measureUnit.getSpecialUnitType().getType() == 1) {
								minValueText = TimeUtils.formatStopWatch(min.longValue());
								maxValueText = TimeUtils.formatStopWatch(max.longValue());
							}
							
							measureBulider.append(measureUnit.getUnit())
									.append(" ").append("<b>")
									.append(minValueText).append("</b>")
									.append(" / ").append("<b>")
									.append(maxValueText)
									.append("</b>");
							// The <br> goes only between entries, so the text does not end in an
							// empty line.
							if (coutner + 1 < keys.size()) {
								measureBulider.append("<br>");
							}
							coutner++;
						}
						minmax.append(measureBulider);
					}
				}
				minMaxText.setText(Html.fromHtml(minmax.toString()));
			} else {
				minMaxText.setText(null);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onMinMaxChange", e);
		}
	}
	
	/**
	 * Body measure usage fills only the sets line, one "name <b>count</b>" per measure, and hides
	 * the workouts line, which onExercisesUsageCount shows again.
	 */
	private void onBodyMeasuresUsageCount(List<BodyMeasure> model) {
		Log.d(TAG, "onBodyMeasuresUsageCount");
		try {
			usageWorkoutsText.setVisibility(View.GONE);
			usageSetsText.setText(null);
			if (model != null) {
				StringBuilder measureBulider = new StringBuilder();
				int counter = 0;
				for (BodyMeasure bodyMeasure : model) {
					int count = controller.getModel()
							.getBodyMeasureUsageCount(bodyMeasure);
					measureBulider.append(bodyMeasure.getName())
							.append(" ").append("<b>").append(count)
							.append("</b>");
					if (counter + 1 < model.size()) {
						measureBulider.append("<br>");
					}
					counter++;
				}
				usageSetsText.setText(Html.fromHtml(measureBulider.toString()));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onBodyMeasuresUsageCount", e);
		}
	}
	
	/**
	 * Measures with no min or max are skipped. The <br> test uses the position in the whole list,
	 * so a skipped last measure leaves the text ending in a line break.
	 */
	private void onBodyMeasuresMinMaxChange(List<BodyMeasure> model) {
		Log.d(TAG, "onBodyMeasuresMinMaxChange");
		try {
			if (model == null) {
				minMaxText.setText(null);
			} else {
				StringBuilder minmax = new StringBuilder();
				int counter = 0;
				for (BodyMeasure bodyMeasure : model) {

					BigDecimal minValue = controller.getModel()
							.getBodyMeasureMinValue(bodyMeasure);
					BigDecimal maxValue = controller.getModel()
							.getBodyMeasureMaxValue(bodyMeasure);
					if (minValue != null && maxValue != null) {

						minmax.append(bodyMeasure.getName()).append(" ")
								.append("<b>").append(minValue.toPlainString())
								.append("</b>").append(" / ").append("<b>")
								.append(maxValue.toPlainString())
								.append("</b>");
						if (counter + 1 < model.size()) {
							minmax.append("<br>");
						}
					}
					counter++;
				}
				minMaxText.setText(Html.fromHtml(minmax.toString()));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onMinMaxChange", e);
		}
	}
	
	/**
	 * Controls are turned on here because selectExercise left them off while waiting for this
	 * model update.
	 */
	private void onExerciseInfoUpdateChange() {
		Log.d(TAG, "onExerciseInfoUpdateChange()");
		enableControls(true);
		updateChart();
	}
	
	private void onBodyMeasuresInfoUpdateChange() {
		Log.d(TAG, "onBodyMeasuresInfoUpdateChange()");
		enableControls(true);
		updateChart();
	}
	

	/**
	 * In exercise mode this syncs the show-all checkbox with the model's mode under the
	 * mMeasuresModeChange guard, shows the arrows only when there is more than one measure, and
	 * titles the chart with the current measure before rebuilding it. Body measure mode rebuilds
	 * straight from the selected body measures.
	 */
	private void updateChart() {
		try {
			if (controller.getModel().isExercisesActive()) {
				resultText.setText(null);
				measuresSwitchingPanel.setVisibility(View.GONE);
				final List<Exercise> selectedExercises = controller.getModel().getSelectedExercises();
				showAllMeasuresTogether = controller.getModel().getShowAllMeasuresTogetherMode();
				mShowAllMeasuresModeChange = true;
				showAllMeasuresCheckbox.setChecked(showAllMeasuresTogether);
				mShowAllMeasuresModeChange = false;
				List<MeasureUnit> measures = controller.getModel().getSelectedMeasures();
				if (measures != null) {
					boolean showLeftRight = measures.size() > 1;
					statsLeft.setVisibility(showLeftRight ? View.VISIBLE : View.GONE);
					statsRight.setVisibility(showLeftRight ? View.VISIBLE : View.GONE);
					// Reads the measure at selectedMeasureIndex; the index is kept in range by
					// validateIndexAndRequestResults when the arrows move it.
					MeasureUnit measureUnit = measures.get(selectedMeasureIndex);
					if (measureUnit != null) {
						final UnitType unitType = measureUnit.getUnitType();
						resultText.setText(Formatter.formatStatsTitle(measureUnit.getUnit(), unitType != null ? unitType.getDesc() : null));
						updateChartForExercises(selectedExercises);
					}
				}
			}else {
				final List<BodyMeasure> selectedBodyMeasures = controller.getModel().getSelectedBodyMeasures();
				updateChartForBodyMeasures(selectedBodyMeasures);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error updating a chart", e);
			ErrorUtil.handleSilentException(e);
		}
	}
	
	/**
	 * Once the model reports startup done, this loads the first plot and then attaches the
	 * custom-tab click and tab-change listeners, so tab changes made during setup do not cause
	 * extra refreshes.
	 */
	private void onStartupDoneChange() {
		try {
			Log.d(TAG, "onStartupDoneChange");
			enableControls();
			if (controller.getModel().isStartupDone()) {
				refreshPlot();
				// A click listener on the fifth indicator takes clicks on that tab, so the dialog
				// opens on every click, even when the custom tab is already selected.
				indicator5.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onIntervalTab5Click();
					}
				});
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					
					@Override
					public void onTabChanged(String tabName) {
						onIntervalTabChange(tabName);
					}
				});
			}
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onStartupDoneChange", e);
		}
	}

	private void onIntervalTab5Click() {
		Log.d(TAG, "onIntervalTab5Click");
		tabHost.setCurrentTabByTag(TAB_NAME_CUSTOM);
		showCustomIntervalDialog();
	}

	/**
	 * Reloads the plot in whichever mode the model has active, with the current tab's period.
	 */
	private void refreshPlot() {
		if (controller.getModel().isExercisesActive()) {
			selectExercise();
		}else {
			selectBodyMeasures();
		}
	}

	private void enableControls() {
		boolean startupDone = controller.getModel().isStartupDone();
		enableControls(startupDone);
	}

	/**
	 * Styles the plot once before any data arrives, using theme colours, transparent backgrounds
	 * and a fixed label font size, and leaves the chart hidden until a rebuild shows it.
	 */
	@SuppressWarnings("deprecation")
	private void initChart() {
		chart.getGraphWidget().setDomainLabelOrientation(-30);
		chart.setBorderStyle(Plot.BorderStyle.NONE, null, null);

		chart.getBackgroundPaint().setAlpha(0);

		final int minPadding = 0;
		chart.setPlotPadding(minPadding, minPadding, minPadding, minPadding);

		if (lineColors == null) {
			defineLineColors();
		}

		final int fontColor = ViewUtils.getAttr(getActivity(),
				R.attr._statsFontColor);

		final int gridColor = ViewUtils.getAttr(getActivity(),
				R.attr._statsGridColor);

		final int gridBorderColor = ViewUtils.getAttr(getActivity(),
				R.attr._statsGridBorderColor);

		final int legentTextColor = ViewUtils.getAttr(getActivity(),
				R.attr._statsLegendText);

		final int axesFontSize = 12;

		chart.getGraphWidget().getDomainGridLinePaint().setColor(gridColor);
		chart.getGraphWidget().getRangeGridLinePaint().setColor(gridColor);
		chart.getGraphWidget().getGridBackgroundPaint().setAlpha(0);
		chart.getGraphWidget().getBackgroundPaint().setAlpha(0);

		chart.getGraphWidget().setMargins(dp(0), dp(0), dp(0), dp(0));
		chart.getGraphWidget().setPadding(dp(0), dp(0), dp(0), dp(120));
		
		chart.setGridPadding(dp(10), dp(10), dp(10), dp(10));

		chart.getGraphWidget().getRangeLabelPaint().setColor(fontColor);
		chart.getGraphWidget().getRangeLabelPaint().setTextSize(sp(axesFontSize));
		chart.getGraphWidget().getDomainLabelPaint().setColor(fontColor);
		chart.getGraphWidget().getDomainLabelPaint().setTextSize(sp(axesFontSize));
		chart.getGraphWidget().getRangeOriginLabelPaint().setColor(fontColor);
		chart.getGraphWidget().getRangeOriginLabelPaint().setTextSize(sp(axesFontSize));
		chart.getGraphWidget().getRangeOriginLinePaint().setColor(gridBorderColor);
		chart.getGraphWidget().getDomainOriginLabelPaint().setColor(fontColor);
		chart.getGraphWidget().getDomainOriginLabelPaint().setTextSize(sp(axesFontSize));
		chart.getGraphWidget().getDomainOriginLinePaint().setColor(gridBorderColor);

		chart.getLegendWidget().setMargins(0.0f, 0.0f, 0.0f, 0.0f);
		chart.getLegendWidget().setPadding(dp(10), dp(10), dp(10), dp(10));

		chart.getLegendWidget().getTextPaint().setColor(legentTextColor);
		chart.getLegendWidget().getTextPaint().setTextSize(sp(12));

		chart.getLegendWidget().setIconSizeMetrics(
				new SizeMetrics(dp(10), SizeLayoutType.ABSOLUTE, dp(30),
						SizeLayoutType.ABSOLUTE));

		// The legend is anchored at its bottom-left corner, dp(5) from the left edge at the plot's
		// bottom; finalizeChart later sizes it to one row per series.
		chart.getLegendWidget()
				.position(0, XLayoutStyle.ABSOLUTE_FROM_LEFT,  dp(5),
						YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
						AnchorPosition.LEFT_BOTTOM);

		// A black fill with alpha 5 gives the legend an almost transparent background.
		Paint bgPaint = new Paint();
		bgPaint.setColor(Color.BLACK);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setAlpha(5);

		chart.getLegendWidget().setBackgroundPaint(bgPaint);

		chart.getTitleWidget().setVisible(false);
		chart.getRangeLabelWidget().setVisible(false);
		chart.getDomainLabelWidget().setVisible(false);

		exerciseStatsText.setText(null);
		showChart(false);
	}

	/**
	 * Resolves the palette array through a theme attribute and copies the colours; a colour that
	 * cannot be read becomes 0, and the TypedArray is recycled afterwards.
	 */
	private void defineLineColors() {
		final int arrayResId = ViewUtils.getAttrResourceId(getActivity(),
				R.attr._statsLineColorsArr);
		final TypedArray typedArray = getResources()
				.obtainTypedArray(arrayResId);
		lineColors = new int[typedArray.length()];
		for (int i = 0; i < typedArray.length(); i++) {
			int color = typedArray.getColor(i, 0);
			lineColors[i] = color;
		}
		typedArray.recycle();
	}

	/**
	 * Removes the previous series, then either adds one empty series and shows a toast when there
	 * is no data, or adds one series per body measure from the model's interleaved x/y numbers. In
	 * the second case it fills the text views and sets the timestamp domain format before
	 * finalizeChart.
	 */
	private void updateChartForBodyMeasures(List<BodyMeasure> selectedBodyMeasures) {

		if (chart != null && series != null) {
			for (XYSeries seria : series) {
				chart.removeSeries(seria);
			}
		}

		showChart(true);
		Paint transparentPaint = new Paint();
		transparentPaint.setAlpha(0);
		seriesFormats = new ArrayList<LineAndPointFormatter>();
		series = new ArrayList<XYSeries>();

		boolean hasNonEmptyResult = controller.getModel().hasNonEmptyBodyMeasuresResult();

		totalsText.setText(null);
		minMaxText.setText(null);
		usageSetsText.setText(null);
		usageWorkoutsText.setText(null);
		exerciseStatsText.setText(null);
		optionsContainer.setVisibility(View.GONE);
		measuresSwitchingPanel.setVisibility(View.GONE);

		// An empty series is still added so that the redraw clears the old lines from the plot.
		if (!hasNonEmptyResult) {
			SimpleXYSeries s1 = new SimpleXYSeries(new ArrayList<Number>(),
					SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
			series.add(s1);
			LineAndPointFormatter lineAndPointFormatter = new LineAndPointFormatter();
			lineAndPointFormatter.setFillPaint(transparentPaint);
			seriesFormats.add(lineAndPointFormatter);
			chart.addSeries(s1, lineAndPointFormatter);
			redrawPlot();
			minMaxText.setText(null);
			Toast.makeText(getActivity(), R.string.stats_nostatsyet,
					Toast.LENGTH_SHORT).show();
		} else {

			String title = getFormattedBodyMeasureNames(selectedBodyMeasures);
			exerciseStatsText.setText(title);

			Map<BodyMeasure, List<Number>> seriesNumbers = controller.getModel().getBodyMeasureSeriesNumbers();
			Set<BodyMeasure> bodyMeasuresKeySet = seriesNumbers.keySet();

			final int exerciseMeasuresCount = bodyMeasuresKeySet.size();
			for (BodyMeasure businessModel : bodyMeasuresKeySet) {

				String axisName = businessModel.getName() + " (" + businessModel.getUnitType().getShortDesc() + ")";

				SimpleXYSeries s1 = new SimpleXYSeries(
						seriesNumbers.get(businessModel),
						SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
						axisName);
				series.add(s1);
				int color = getRandomColor(seriesFormats.size(),
						exerciseMeasuresCount);

				final LineAndPointFormatter lineAndPointFormatter = new LablerLineAndPointFormatter(
						color, color, Color.argb(0, 0, 0, 0),
						new PointLabelFormatter(color));

				
				lineAndPointFormatter.getVertexPaint().setTextSize(dp(11));
				
				lineAndPointFormatter.setFillPaint(transparentPaint);
				seriesFormats.add(lineAndPointFormatter);
				chart.addSeries(s1,	lineAndPointFormatter);
			}

			onBodyMeasuresMinMaxChange(selectedBodyMeasures);

			onBodyMeasuresUsageCount(selectedBodyMeasures);
			
			chart.setDomainValueFormat(timestampToDateFormat);
			finalizeChart();

			redrawPlot();
		}

	}

	/**
	 * The plot is laid out again with its current size before redraw, so padding and size changes
	 * made since the last draw take effect.
	 */
	private void redrawPlot() {
		chart.layout(chart.getDisplayDimensions());
		chart.redraw();
	}

	/**
	 * Sets range bounds and label format, padding, legend size and domain step from the model's
	 * plot values after the series are added. Range labels: a span under 1 gives two decimals, 1
	 * to 5 gives one, and 5 or more gives one only when the step has a fraction. For example min
	 * 80 and max 82.5 span 2.5 and use "#,##0.0".
	 */
	private void finalizeChart() {
		Log.d(TAG, "finalizeChart()");
		// At least 1, so the legend table and padding still get one row when no series are
		// present.
		final int totalSeries = Math.max(chart.getSeriesSet().size(), 1);
		chart.setRangeBoundaries(0, 0, BoundaryMode.AUTO);
		chart.setDomainBoundaries(0, 0, BoundaryMode.AUTO);
		final double calculatedMaxY = controller.getModel().getPlotMaxY();
		final double calculatedMinY = controller.getModel().getPlotMinY();
		chart.setRangeBoundaries(calculatedMinY, calculatedMaxY,
				BoundaryMode.FIXED);

		final double Ylen = Math.abs(calculatedMaxY - calculatedMinY);
		final double step = controller.getModel().getPlotStep();

		if (Ylen < 5) {
			if (Ylen < 1) {
				chart.setRangeValueFormat(new DecimalFormat("#,##0.00"));
			} else {
				chart.setRangeValueFormat(new DecimalFormat("#,##0.0"));
			}
		} else {
			if (step - (int) step > 0) {
				chart.setRangeValueFormat(new DecimalFormat("#,##0.0"));
			} else {
				chart.setRangeValueFormat(new DecimalFormat("#,##0"));
			}
		}

		chart.setRangeStep(XYStepMode.INCREMENT_BY_VAL, step);

		// left padding must fit the widest range label
		double[] minMax = new double[] {Math.round(calculatedMaxY),Math.round(calculatedMinY)};
		float maxWidth = 0f;
		for (double d : minMax) {
			float domainLabelWidth = chart.getGraphWidget().getRangeLabelPaint().measureText(new BigDecimal(d).toPlainString());
			maxWidth = Math.max(maxWidth, domainLabelWidth);
		}
		
		
		// The bottom padding grows by dp(20) for each series, to leave room for the legend below:
		// 3 series give dp(72) of padding and a dp(60) legend with 1 column and 3 rows.
		chart.getGraphWidget().setPadding(maxWidth,
				dp(12), dp(12), dp(totalSeries * 20 + 12));
		chart.getLegendWidget().setTableModel(
				new DynamicTableModel(1, totalSeries));

		chart.getLegendWidget().setSize(new SizeMetrics(dp(totalSeries * 20),	SizeLayoutType.ABSOLUTE, 1f, SizeLayoutType.RELATIVE));

		chart.setDomainStep(XYStepMode.SUBDIVIDE, 10);

		
		updateChartSize();
		
		
		// The zoom hint animation runs on the first two chart builds only, counted in preferences:
		// a count of 0 becomes 1, 1 becomes 2, and from then on it is skipped.
		int hintCount = SharedPrefsUtils.getShowStatsZoomHintCount(getActivity());
		if (hintCount < 2) {
			SharedPrefsUtils.setShowStatsZoomHintCount(getActivity(), ++hintCount);
			zoomHintImgLeft.setVisibility(View.VISIBLE);
			zoomHintImgRight.setVisibility(View.VISIBLE);
			zoomHintImgLeft.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.stats_zoom_showhint_left));
			zoomHintImgRight.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.stats_zoom_showhint_right));
		}
		
		HintUtil.showHint(getActivity(), 
				new ArrayList<HintUnit>(Arrays.asList(
						new HintUnit("shared_pref_hint__statsswiperight_v2", R.layout.stats_graph_include_hint2,1)
					)),
				R.id.stats_hint_container
		);
	}

	/**
	 * Removes the old series, then builds one series per measure of each exercise, named after the
	 * exercise when several exercises are plotted and after the unit otherwise. After
	 * finalizeChart it may replace the range format and domain step, so those steps must come
	 * after it.
	 */
	private void updateChartForExercises(List<Exercise> model) {

		if (chart != null && series != null) {
			for (final XYSeries seria : series) {
				chart.removeSeries(seria);
			}
		}

		showChart(true);
		Paint transparentPaint = new Paint();
		transparentPaint.setAlpha(0);
		seriesFormats = new ArrayList<LineAndPointFormatter>();
		series = new ArrayList<XYSeries>();

		boolean hasNonEmptyResult = controller.getModel().hasNonEmptyResult();

		minMaxText.setText(null);
		exerciseStatsText.setText(null);
		optionsContainer.setVisibility(View.VISIBLE);
		measuresSwitchingPanel.setVisibility(View.GONE);

		if (!hasNonEmptyResult) {
			SimpleXYSeries s1 = new SimpleXYSeries(new ArrayList<Number>(),
					SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
			series.add(s1);
			LineAndPointFormatter lineAndPointFormatter = new LineAndPointFormatter();
			lineAndPointFormatter.setFillPaint(transparentPaint);
			seriesFormats.add(lineAndPointFormatter);
			chart.addSeries(s1, lineAndPointFormatter);
			redrawPlot();
			minMaxText.setText(null);
			Toast.makeText(getActivity(), R.string.stats_nostatsyet,
					Toast.LENGTH_SHORT).show();
		} else {

			final boolean multipleExercises = controller.getModel().isMultipleExercises();

			// Several exercises always use one measure at a time, whatever the checkbox says.
			final boolean showAllMeasuresLocal = showAllMeasuresTogether && !multipleExercises;

			if (multipleExercises || !showAllMeasuresLocal) {
				measuresSwitchingPanel.setVisibility(View.VISIBLE);
			} else {
				measuresSwitchingPanel.setVisibility(View.GONE);
			}

			optionsContainer.setVisibility(multipleExercises ? View.GONE
					: View.VISIBLE);

			String title = getFormattedExerciseNames(model);
			exerciseStatsText.setText(title);

			domainValuesMapping = controller.getModel().getExerciseDomainValuesMapping();
			
			for (Exercise exercise : model) {

				final Map<MeasureUnit, List<Number>> seriesNumbers = controller
						.getModel().getSeriesNumbersByExercise(exercise);
				final Set<MeasureUnit> exerciseMeasuresKeySet = seriesNumbers
						.keySet();
				
				final int exerciseMeasuresCount = exerciseMeasuresKeySet.size();

				for (MeasureUnit measureUnit : exerciseMeasuresKeySet) {
					String axisName;
					if (multipleExercises) {
						axisName = exercise.getName();
					} else {
						axisName = measureUnit.getUnit();
					}

					SimpleXYSeries s1 = new SimpleXYSeries(
							seriesNumbers.get(measureUnit),
							SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
							axisName);
					series.add(s1);
					final int color = getRandomColor(seriesFormats.size(),
							exerciseMeasuresCount);

					final LineAndPointFormatter lineAndPointFormatter = new LablerLineAndPointFormatter(
							color, color, Color.argb(0, 0, 0, 0),
							new PointLabelFormatter(color));

					lineAndPointFormatter.getVertexPaint().setTextSize(dp(11));
					
					lineAndPointFormatter.setFillPaint(transparentPaint);

					// Stopwatch point labels are used only when one measure is shown; with all
					// measures together, the series share one range and keep plain labels.
					if (!showAllMeasuresLocal
							&& measureUnit != null
							&& measureUnit.getSpecialUnitType() != null
							&& measureUnit.getSpecialUnitType().getType() == 1) {
						lineAndPointFormatter
								.setPointLabeler(stopWatchPointLabler);
					}

					seriesFormats.add(lineAndPointFormatter);
					chart.addSeries(s1, lineAndPointFormatter);
				}
			}

			onExercisesMinMaxChange(model);

			onExercisesTotalsChange(model);

			onExercisesUsageCount(model);

			if (multipleExercises) {
				chart.setDomainValueFormat(multipleExercisesFormat);
			} else {
				chart.setDomainValueFormat(singleExerciseFormat);
			}
			finalizeChart();

			// This comes after finalizeChart so that the stopwatch range format replaces the
			// decimal format set there.
			if (!showAllMeasuresLocal) {
				List<MeasureUnit> measures = controller.getModel().getSelectedMeasures();
				if (measures != null) {
					MeasureUnit measureUnit = measures.get(selectedMeasureIndex);
					if (measureUnit != null && measureUnit.getSpecialUnitType() != null && measureUnit.getSpecialUnitType().getType() == 1) {
						chart.setRangeValueFormat(stopWatchFormat);
					}
				}
			}

			// With fewer than 10 dated points, the x axis is cut into that many parts, at least 2,
			// not 10; 4 dates give 4 subdivisions and 1 date gives 2.
			if (!multipleExercises && domainValuesMapping.size() < 10) {
				chart.setDomainStep(XYStepMode.SUBDIVIDE,
						Math.max(domainValuesMapping.size(), 2));
			}

			redrawPlot();
		}

	}

	/**
	 * Workout and set totals are shown only for a single exercise; both lines are cleared when
	 * several exercises are selected.
	 */
	private void onExercisesUsageCount(List<Exercise> model) {
		Log.d(TAG, "onExercisesUsageCount");
		try {
			usageWorkoutsText.setVisibility(View.VISIBLE);
			if (model != null && model.size() == 1) {
				final long sumSets = controller.getModel().getExerciseSetsSum();
				final long sumWorkouts = controller.getModel()
						.getExerciseWorkoutsSum();
				usageWorkoutsText.setText(Html.fromHtml(getString(
						R.string.stats_usage_workouts, "<b>"
								+ String.valueOf(sumWorkouts) + "</b>")));
				usageSetsText.setText(Html.fromHtml(getString(
						R.string.stats_usage_sets, "<b>"
								+ String.valueOf(sumSets) + "</b>")));
			} else {
				usageWorkoutsText.setText(null);
				usageSetsText.setText(null);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onExercisesUsageCount", e);
		}

	}

	/**
	 * Builds one HTML line per measure of a single exercise: the unit, the bold sum,
	 * stopwatch-formatted for special type 1, and then the unit type's short description when
	 * there is one.
	 */
	private void onExercisesTotalsChange(List<Exercise> model) {
		Log.d(TAG, "onExercisesTotalsChange");
		try {
			if (model != null && model.size() == 1) {

				StringBuilder sb = new StringBuilder();
				for (Exercise exercise : model) {
					Map<MeasureUnit, BigDecimal> map = controller.getModel()
							.getExerciseTotalsMap(exercise);
					if (map != null) {
						StringBuilder measureBulider = new StringBuilder();
						Set<MeasureUnit> keys = map.keySet();
						int coutner = 0;
						for (MeasureUnit measureUnit : keys) {
							final BigDecimal sumValue = map
									.get(measureUnit);
							String sumText = sumValue.toPlainString();
							if (measureUnit.getSpecialUnitType() != null && measureUnit.getSpecialUnitType().getType() == 1) {
								sumText = TimeUtils.formatStopWatch(sumValue.longValue());
							}
							measureBulider.append(measureUnit.getUnit())
									.append(" ").append("<b>").append(sumText)
									.append("</b> ");

							if (measureUnit.getUnitType() != null) {
								measureBulider.append(measureUnit.getUnitType()
										.getShortDesc());
							}

							if (coutner + 1 < keys.size()) {
								measureBulider.append("<br>");
							}
							coutner++;
						}
						sb.append(measureBulider);
					}
				}
				totalsText.setText(Html.fromHtml(sb.toString()));
			} else {
				totalsText.setText(null);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onExerciseTotalsChange", e);
		}

	}

	/**
	 * Joins names with ", " and drops the last separator, so ["Squat", "Bench"] gives "Squat,
	 * Bench"; the list must not be empty.
	 */
	private String getFormattedExerciseNames(List<Exercise> model) {
		StringBuilder builder = new StringBuilder();
		for (Exercise exercise : model) {
			builder.append(exercise.getName());
			builder.append(", ");
		}
		return builder.substring(0, builder.length() - 2);
	}
	
	private String getFormattedBodyMeasureNames(List<BodyMeasure> model) {
		StringBuilder builder = new StringBuilder();
		for (BodyMeasure bMeasure : model) {
			builder.append(bMeasure.getName());
			builder.append(", ");
		}
		return builder.substring(0, builder.length() - 2);
	}

	/**
	 * Steps through the palette by series position, wrapping around: with 5 colours the sixth
	 * series (i = 5) gets colour 0 again.
	 */
	private int getRandomColor(int i, int total) {
		final int s = i % lineColors.length;
		return lineColors[s];
	}

	/**
	 * The date fields go straight to Calendar.set, so months are 0-based, and the time of day
	 * stays as it is now. A start after the end shows a toast and stores nothing; equal dates are
	 * accepted, stored and plotted.
	 */
	public void onCustomIntervalDatePicked(int fromYear, int fromMonth,
			int fromDay, int toYear, int toMonth, int toDay) {
		Log.d(TAG, "onCustomIntervalDatePicked (fromYear = " + fromYear
				+ ", fromMonth = " + fromMonth + ", fromDay = " + fromDay
				+ ", toYear = " + toYear + ", toMonth = " + toMonth
				+ ", toDay = " + toDay + ")");

		Calendar fromCal = Calendar.getInstance();
		fromCal.set(fromYear, fromMonth, fromDay);
		Calendar toCal = Calendar.getInstance();
		toCal.set(toYear, toMonth, toDay);

		if (fromCal.compareTo(toCal) == 1) {
			Toast.makeText(getActivity(),
					R.string.stats_graph_customintervalpicker_dateswapped,
					Toast.LENGTH_LONG).show();
		} else {
			SharedPrefsUtils.setStatsCustomPeriod(getActivity(), fromCal,
					toCal);
			refreshPlot();
		}
	}



	@Override
	public TransactionUtil getTransactionUtil() {
		return transUtil;
	}

	/**
	 * Switching to the custom tab does not reload the plot; the reload comes from
	 * onCustomIntervalDatePicked once a range is chosen.
	 */
	private void onIntervalTabChange(String tabName) {
		switchTab(tabName);
		if (!TAB_NAME_CUSTOM.equals(tabName)) {
			refreshPlot();
		}
	}
}
