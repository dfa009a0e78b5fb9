/*
 * Shows the body measure days as a paged list in a list fragment that this activity hosts. The
 * fragment sends view events to an AllBodyMeasuresController and redraws when the controller's
 * model reports a change; each report is posted to the fragment's Handler and dispatched in
 * updateView, which rebuilds the adapter. Reaching the end of the list asks for the next page,
 * guarded by isLoadingDays. The add action and row taps open NewBodyMeasuresDayActivity for a
 * result, and a RESULT_OK coming back reloads from the first page in onResume. The model listener
 * is added before STARTUP is sent and removed in onDestroy before DISPOSE is sent.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.AllBodyMeasuresController;
import com.galberio.sappasportlog.events.AllBodyMeasuresViewEvent;
import com.galberio.sappasportlog.models.AllBodyMeasuresModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.IYesNoDialogListener;
import com.galberio.sappasportlog.views.components.ProgressListFragment;
import com.galberio.sappasportlog.views.components.YesNoDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the body measure days, newest first, paged on scroll. A tap opens the day, the add action
 * opens a new day and the context menu deletes a day.
 */
public class AllBodyMeasuresActivity extends CustomFragmentActivity {
	
	private static final String TAG = AllBodyMeasuresActivity.class.getSimpleName();
	
	/**
	 * Tag under which the list fragment is added, so the fragment manager can find it again by
	 * this name.
	 */
	private static final String ALLBODYMEASURES_FRAGMENT_CONTAINER = "allbodymeasures_fragment_container";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.allbodymeasures);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the list fragment itself.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			AllBodyMeasuresFragment fragment = AllBodyMeasuresFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.allbodymeasures_fragment, fragment, ALLBODYMEASURES_FRAGMENT_CONTAINER);
			ft.commit();
			// Runs the commit at once, so the fragment is attached before onCreate returns rather
			// than on a later pass of the message loop.
			getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}
	
	public static class AllBodyMeasuresFragment extends ProgressListFragment implements IYesNoDialogListener {
		
		private static final String TAG = AllBodyMeasuresFragment.class.getSimpleName();
		
		/**
		 * The list view carries this very object as its tag; onCreateContextMenu compares by
		 * reference, so only this list gets the day menu.
		 */
		private static final Object TAG_BODYMEASURE_DAYS_LIST = "tag_AllBodyMeasuresFragment_days_list";
		
		private static final String TAG_DELETE_DAY_DIALOG = "tag_AllBodyMeasuresFragment_delete_day_dialog";
		
		/**
		 * Both request codes open the same day screen and are handled alike in onResume; they only
		 * tell an edit from a new day in the logs.
		 */
		private static final int REQUEST_EDITDAY = 1;
		private static final int REQUEST_NEWDAY = 2;
		
		private AllBodyMeasuresController controller;
		
		private View loadingPanel;
		
		/**
		 * The last result received, kept until onResume; null when none is pending.
		 */
		private ActivityResultData activityResultData;
		
		/**
		 * Only forwards the event code and its data; the choice of what to redraw is made in
		 * updateView on the handler's thread.
		 */
		private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {
			
			@Override
			public void onPropertyChange(final int event, final Object data) {
				// Model events may arrive off the main thread, so view updates are posted to the
				// handler.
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
		 * Bound to the looper of the thread that builds the fragment, the main thread here, so
		 * posted view updates run there.
		 */
		private final Handler handler = new Handler();
		
		/**
		 * Starts true because the startup load is already running. While it is true,
		 * scroll-triggered fetches are dropped. onDaysChange clears it; fetchNextDays and
		 * refreshDays set it again.
		 */
		private boolean isLoadingDays = true;
		
		/**
		 * Reaching the last row, footer included, asks for the next page.
		 */
		private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The footer counts as a row. With 20 days plus the footer, getCount is 21, and
				// once position 20 is visible, 20 + 1 >= 21 asks for more. This fires on every
				// scroll callback at the end, so fetchNextDays relies on its flag to send one
				// request only.
				if (view.getLastVisiblePosition() + 1 >= view.getCount()) {
					fetchNextDays();
				}
			}
		};

		/**
		 * Wraps posted work so any exception is reported silently and logged.
		 */
		private abstract class RunnableSafe implements Runnable {
			
			@Override
			public void run() {
				try {
					runSafe();
				} catch (Exception e) {
					ErrorUtil.handleSilentException(e);
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}
			
			/**
			 * The posted work goes here; run() catches any exception it throws, so a failing view
			 * update does not escape the handler.
			 */
			public abstract void runSafe();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate()");
			// Each fragment owns its own controller; it is disposed and set to null in onDestroy.
			controller = new AllBodyMeasuresController();
			setHasOptionsMenu(true);
		}
		
		/**
		 * The bundle is the activity intent's extras and may be null.
		 */
		public static AllBodyMeasuresFragment newInstance(Bundle bundle) {
			
			AllBodyMeasuresFragment f = new AllBodyMeasuresFragment();
			f.setArguments(bundle);
			return f;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View v = inflater.inflate(R.layout.allbodymeasures_fragment, container, false);
			loadingPanel = v.findViewById(R.id.allbodymeasures_loading_panel);
			// Hidden at first; fetchNextDays shows it while a later page is loading, and
			// onDaysChange fades it out.
			loadingPanel.setVisibility(View.GONE);
			
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			// The footer becomes part of the list's count, which is what the scroll check's
			// last-position test reaches.
			ViewUtils.addDefaultListFooter(inflater, lv);
			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			Log.d(TAG, "onActivityCreated()");
			
			getListView().setOnScrollListener(scrollListener);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter's id is the day id.
					openDay((int) id);
				}
			});
			getListView().setTag(TAG_BODYMEASURE_DAYS_LIST);
			registerForContextMenu(getListView());
			getListView().setItemsCanFocus(false);
			
			// No adapter until the model reports its first days.
			setListAdapter(null);
			controller.getModel().addListener(modelUpdateListener);
			// The listener is registered just before so no model event is missed.
			controller.handleMessage(AllBodyMeasuresViewEvent.STARTUP);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			Log.d(TAG, "onCreateOptionsMenu()");
			inflater.inflate(R.menu.allbodymeasures_action_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.d(TAG, "onOptionsItemSelected() " + item.getTitle());
			boolean result = true;
			switch (item.getItemId()) {
				case R.id.allbodymeasures_action_menu_add:
					openNewDay();
					break;
				default:
					result = super.onOptionsItemSelected(item);
			}
			return result;
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			
			try {
				// Reference comparison with the tag object set in onActivityCreated; other views
				// only get the superclass menu.
				if (v.getTag() == TAG_BODYMEASURE_DAYS_LIST) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					MenuInflater menuInflater = getActivity().getMenuInflater();
					
					BodyMeasuresDay day = (BodyMeasuresDay) ((ListView) v).getItemAtPosition(info.position);
					menuInflater.inflate(R.menu.allbodymeasures_day_contextmenu, menu);
					menu.setHeaderTitle(TimeUtils.formatLongDateWithWeekDay(day.getDate()));
				}
				// Called for every view, whether or not the day menu was added.
				super.onCreateContextMenu(menu, v, menuInfo);
				
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error creating context menu", e);
			}
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			
			boolean result = false;
			try {
				// The menu info's position is the pressed row, used to look up its day in the
				// list.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				switch (item.getItemId()) {
					case R.id.allbodymeasures_contextmenu_day_delete: {
						BodyMeasuresDay day = (BodyMeasuresDay) getListView().getItemAtPosition(info.position);
						// Without a day, result stays false and the item goes to the superclass
						// below.
						if (day != null) {
							deleteDay(day);
							result = true;
						}
						break;
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error selecting day menu item", e);
			}
			
			// Items this fragment does not handle, or that failed above, fall back to the
			// superclass.
			if (!result) {
				result = super.onContextItemSelected(item);
			}
			return result;
		}
		
		private void deleteDay(BodyMeasuresDay day) {
			try {
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.generic_delete_item_title, TimeUtils.formatLongDateWithWeekDay(day.getDate())));
				args.putString("body", getString(R.string.generic_delete_item_body));
				// onYesNoDialogResponseYes reads "tag" and "id" from the answer's args, so these
				// keys must match there.
				args.putInt("fragmentID", getId());
				args.putString("tag", TAG_DELETE_DAY_DIALOG);
				args.putInt("id", day.getId());
				YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(args);
				getFragmentManager().beginTransaction().add(dialog, TAG_DELETE_DAY_DIALOG).commit();
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error deleteDay", e);
			}
		}
		
		@Override
		public void onYesNoDialogResponseYes(DialogInterface dialog, int which, Bundle args) {
			try {
				// Only answers from the delete dialog lead to any action.
				if (TAG_DELETE_DAY_DIALOG.equals(args.getString("tag"))) {
					Map<String, Object> params = new HashMap<String, Object>();
					// The controller's onDeleteDay reads this key as an Integer and returns 1 when
					// that day is no longer in the model's list.
					params.put("dayId", args.getInt("id"));
					// A non-zero result means the delete was refused; success is reported
					// later through model event 5.
					int ret = controller.handleMessage(AllBodyMeasuresViewEvent.DELETE_DAY, params);
					if (ret != 0) {
						Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onYesNoDialogResponseYes", e);
			}
		}
		
		@Override
		public void onYesNoDialogResponseNo(DialogInterface dialog, int which, Bundle args) {
		}
		
		private void openDay(int id) {
			Log.d(TAG, "openDay(id = " + id + ")");
			// The id comes from the adapter's getItemId, which is the day's id.
			Intent intent = NewBodyMeasuresDayActivity.newInstance(getActivity(), id);
			startActivityForResult(intent, REQUEST_EDITDAY);
		}
		
		private void openNewDay() {
			Log.d(TAG, "openNewDay()");
			Intent intent = new Intent(getActivity(), NewBodyMeasuresDayActivity.class);
			startActivityForResult(intent, REQUEST_NEWDAY);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			super.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "onActivityResult (requestCode = " + requestCode + ", resultCode = " + resultCode + ")");
			// Handled in onResume, once the fragment is resumed.
			activityResultData = new ActivityResultData(requestCode, resultCode, data);
		}
		
		@Override
		public void onResume() {
			
			super.onResume();
			Log.d(TAG, "onResume()");
			
			if (activityResultData != null) {
				switch (activityResultData.requestCode) {
					case REQUEST_EDITDAY:
					case REQUEST_NEWDAY:
						// The day screen sets RESULT_OK when it changed something, so the days
						// are loaded again from the first page.
						if (activityResultData.resultCode == Activity.RESULT_OK) {
							refreshDays();
						}
						break;
				}
				// Cleared so that a later resume does not reload again for the same result.
				activityResultData = null;
			}
		}
		
		@Override
		public void onDestroy() {
			
			Log.d(TAG, "onDestroy()");
			// The listener is removed and queued updates cleared first, so nothing touches the
			// views after they are released below.
			controller.getModel().removeListener(modelUpdateListener);
			// A null token removes every pending callback and message of this handler.
			handler.removeCallbacksAndMessages(null);
			
			activityResultData = null;
			loadingPanel = null;
			// DISPOSE is posted by the controller, so the model is disposed later on the
			// controller's side, after this fragment's reference is dropped.
			controller.handleMessage(AllBodyMeasuresViewEvent.DISPOSE);
			controller = null;
			
			super.onDestroy();
		}
		
		private void updateView(int event, Object data) {
			
			switch (event) {
				
				// All three events redraw the list the same way; any other event code is ignored.
				case AllBodyMeasuresModel.BODY_MEASURES_CHANGE: {
					onDaysChange();
					break;
				}
					
				case AllBodyMeasuresModel.FETCHING_CANCELED: {
					// Nothing more to fetch; the list shows what it has.
					onDaysChange();
					break;
				}
					
				case AllBodyMeasuresModel.DAY_DELETED: {
					onDaysChange();
					break;
				}
			}
		}
		
		private void onDaysChange() {
			
			Log.d(TAG, "onDaysChange()");
			// The first list update ends the initial load as well as any page fetch.
			if (isLoadingDays) {
				isLoadingDays = false;
				loadingPanel.setVisibility(View.GONE);
				loadingPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			// On the last page the scroll listener is removed, so no more fetches are sent;
			// refreshDays puts it back.
			if (controller.getModel().isLastPage()) {
				getListView().setOnScrollListener(null);
			}
			List<BodyMeasuresDay> days = controller.getModel().getBodyMeasureDays();
			if (days != null) {
				// A new adapter is built over an array copy of the model's list on each change,
				// rather than the old adapter being updated in place.
				BodyMeasuresDay[] arr = days.toArray(new BodyMeasuresDay[days.size()]);
				BodyMeasuresDayAdapter adapter = new BodyMeasuresDayAdapter(getActivity(), arr);
				// The scroll state is kept while pages are appended.
				Parcelable state = getListView().onSaveInstanceState();
				setListAdapter(adapter);
				getListView().onRestoreInstanceState(state);
			} else {
				// When the model has no list, the adapter is removed and nothing is shown.
				setListAdapter(null);
			}
		}
		
		private void fetchNextDays() {
			// A request already in flight or the startup load makes this a no-op until the model
			// answers.
			if (!isLoadingDays) {
				isLoadingDays = true;
				loadingPanel.setVisibility(View.VISIBLE);
				loadingPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				
				// The controller loads the page asynchronously; its model event ends up in
				// onDaysChange, which clears the flag.
				controller.handleMessage(AllBodyMeasuresViewEvent.LOAD_NEXT_BODYMEASURE_DAYS);
			}
		}
		
		private void refreshDays() {
			Log.d(TAG, "refreshDays()");
			// Set without showing the panel, so that no scroll fetch is sent during the reload;
			// the listener is put back because the last page may have removed it.
			isLoadingDays = true;
			getListView().setOnScrollListener(scrollListener);
			controller.handleMessage(AllBodyMeasuresViewEvent.REFRESH_BODY_MEASURE_DAYS);
		}
		
		private static class BodyMeasuresDayAdapter extends ArrayAdapter<BodyMeasuresDay> {
			
			private static final int LAYOUT_ID = R.layout.allbodymeasures_item;
			
			private final LayoutInflater inflater;
			
			public BodyMeasuresDayAdapter(Context context, BodyMeasuresDay[] days) {
				super(context, LAYOUT_ID, days);
				inflater = LayoutInflater.from(context);
			}
			
			@Override
			public long getItemId(int position) {
				try {
					// The day's id, which onItemClick passes on as the day to open; if the lookup
					// fails, the error is logged and Long.MIN_VALUE is returned.
					return getItem(position).getId();
				} catch (Exception e) {
					Log.e(TAG, "Error getItemId", e);
					return Long.MIN_VALUE;
				}
			}
			
			@Override
			public boolean hasStableIds() {
				// Ids are day ids, so a row keeps its id when the adapter is rebuilt after a page
				// or delete.
				return true;
			}
			
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				
				ViewHelper viewHelper;
				// Only a new row is inflated and given a ViewHelper in its tag; a recycled row
				// reuses the helper, so findViewById runs once per row view.
				if (v == null) {
					v = inflater.inflate(LAYOUT_ID, parent, false);
					viewHelper = new ViewHelper(
							(TextView) v.findViewById(android.R.id.text1),
							(TextView) v.findViewById(android.R.id.text2));
					v.setTag(viewHelper);
				} else {
					viewHelper = (ViewHelper) v.getTag();
				}
				
				BodyMeasuresDay day = getItem(position);
				if (day != null) {
					viewHelper.text.setText(TimeUtils.formatLongDateWithWeekDay(day.getDate()));
					// The values text is parsed as HTML, so markup in the format string is
					// rendered.
					viewHelper.text2.setText(Html.fromHtml(formatValues(day.getBodyMeasureValues())));
				}
				
				return v;
			}
			
			/**
			 * The day's values as "name value" pairs joined by ", ", like the home screen.
			 */
			private String formatValues(List<BodyMeasureValue> values) {
				StringBuilder sb = new StringBuilder();
				if (values != null) {
					for (BodyMeasureValue value : values) {
						// A value without a measure or a number is skipped, and no separator is
						// written for it.
						if (value.getBodyMeasure() != null && value.getValue() != null) {
							// The separator is written only before the second and later entries,
							// so a day with one value shows just "name value".
							if (sb.length() > 0) {
								sb.append(", ");
							}
							sb.append(String.format(getContext().getString(R.string.bodymeasures_measures_format),
									value.getBodyMeasure().getName(),
									value.getValue().toPlainString()));
						}
					}
				}
				return sb.toString();
			}
			
			/**
			 * Holds the row's two text views in its tag, so a recycled row needs no view lookups.
			 */
			private static class ViewHelper {
				public final TextView text;
				public final TextView text2;
				
				public ViewHelper(TextView text, TextView text2) {
					this.text = text;
					this.text2 = text2;
				}
			}
		}
	}
}
