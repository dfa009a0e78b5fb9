/*
 * Builds the screen for recording one day of body measurements, either as a new day or as an edit
 * of an existing one. The activity passes its intent extras to a single list fragment as
 * arguments, and that fragment sends a STARTUP message to a controller. Each later model event
 * reaches the fragment's listener, is posted to a handler and is routed by updateView to refresh
 * the list, date button, notes button or enabled state. User actions (value, date, notes, delete,
 * create) become controller messages carrying HashMap arguments, and the integer results decide
 * which toast is shown and whether RESULT_OK is passed back to the caller. Entered values and the
 * chosen date are written to instance state and handed back to the controller on recreation.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.NewBodyMeasuresDayController;
import com.galberio.sappasportlog.events.NewBodyMeasuresDayViewEvent;
import com.galberio.sappasportlog.models.NewBodyMeasuresDayModel;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.IYesNoDialogListener;
import com.galberio.sappasportlog.views.components.ProgressListFragment;
import com.galberio.sappasportlog.views.components.TextDialog;
import com.galberio.sappasportlog.views.components.ValueDialog;
import com.galberio.sappasportlog.views.components.YesNoDialogFragment;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hosts the fragment in R.id.newbodymeasureday_fragment and only changes the action bar title when
 * the fragment reports edit mode.
 */
public class NewBodyMeasuresDayActivity extends CustomFragmentActivity {

	private static final String TAG = NewBodyMeasuresDayActivity.class.getSimpleName();
	/**
	 * These extras reach the fragment as its arguments; a missing date or day id is read as -1 and
	 * a missing edit mode as false.
	 */
	public static final String EXTRA_EDIT_MODE = "editMode";
	public static final String EXTRA_BODY_MEASURE_DAY_ID = "bodyMeasureDayId";
	public static final String EXTRA_BODY_MEASURE_DAY_DATE = "date";
	private static final String NEWBODYMEASURESDAY_FRAGMENT = "tag_NewBodyMeasuresDayFragment";

	/**
	 * Acts as the callback target for the value, text and yes/no dialogs, which return user input
	 * through the listener methods implemented below.
	 */
	public static class NewBodyMeasuresDayFragment extends ProgressListFragment implements ValueDialog.IValueDialogListener, TextDialog.ITextDialogListener, IYesNoDialogListener
	{
		private static final String TAG_DAY_NOTES = "tag_NewBodyMeasuresDayFragment_day_notes"; 
		private static final String TAG = NewBodyMeasuresDayFragment.class.getSimpleName();
		private static final String TAG_DELETE_BODYMEASURE_DIALOG = "TAG_NewBodyMeasuresDayFragment_DELETE_BODYMEASURE_DIALOG";
		private static final String TAG_MEASURE_LIST = "tag_NewBodyMeasuresDayFragment_bodymeasureslist";
		private static final String TAG_DATE_PICKER = "tag_NewBodyMeasuresDayFragment_date_picker_tag";
		/**
		 * Both request codes are handled the same way on return: a RESULT_OK answer refreshes the
		 * measures and marks this activity's own result as OK.
		 */
		private static final int REQUEST_EDITMEASURE = 1;
		private static final String TAG_VALUE_FRAGMENT = "tag_NewBodyMeasuresDayFragment_value_fragment";
		private static final int REQUEST_NEWMEASURE = 2;
		/**
		 * These bundle keys store per-measure values as two parallel arrays, ids and strings, with
		 * matching indexes, plus the day's date in milliseconds.
		 */
		private static final String BODYMEASURE_VALUES = "bodymeasure_values";
        private static final String BODYMEASURE_IDS = "bodymeasure_ids";
        private static final String SAVED_DAY_DATE = "saved_date";
		private Button changeDateBtn;
		private View emptyMessageButton;
		/**
		 * Holds -1 when no date argument was passed; in that case the controller gets -1 as the
		 * date.
		 */
		private long predefinedDate;
		private int editedBodyMeasuresDayId;
		private boolean isEditMode;
        private View listHeader1;
        private Button notesBtn;
        private View listHeader2;
        private NewBodyMeasuresDayController controller;
        private View createButtonContainer;
        private View createButton;
        /**
         * Every model event is posted to the handler rather than handled inline, so updateView
         * runs on the thread that created the fragment, and RunnableSafe logs any exception
         * instead of letting it propagate.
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
				} catch(Exception e) {
					Log.e(TAG, "Error onPropertyChange", e);
					ErrorUtil.handleSilentException(e);
				}
				
			}
		};
        /**
         * Stores a result from onActivityResult until onResume, where it is processed once and
         * then cleared.
         */
        private ActivityResultData activityResultData;
        /**
         * This Handler is created during field initialization, so it binds to the looper of the
         * thread that constructs the fragment; onDestroy removes all of its pending callbacks.
         */
        private final Handler handler = new Handler();
		
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate");
            // Each fragment instance builds its own controller, and the model that the listener
            // observes is reached through it.
            controller = new NewBodyMeasuresDayController();
            setHasOptionsMenu(true);
        }
		
		public static Fragment newInstance(Bundle args) {
			Fragment frag = new NewBodyMeasuresDayFragment();
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			// The two list headers are inflated and wired here, but they are only attached to the
			// ListView in onActivityCreated.
			View v = inflater.inflate(R.layout.newbodymeasureday_fragment, container, false);
			emptyMessageButton = v.findViewById(R.id.list_empty);
			// The empty-list view doubles as an "add measure" button; like the menu action, it
			// does nothing until startup has finished.
			emptyMessageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openNewOrEditMeasureActivity(null);
				}
			});
			
			createButtonContainer = v.findViewById(R.id.newbodymesaureday_create_container);
			createButton = v.findViewById(R.id.newbodymesaureday_create);
			createButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onCreateClicked();
				}
			});
			
			listHeader1 = inflater.inflate(R.layout.newbodymeasureday_include_header, null);
			listHeader2 = inflater.inflate(R.layout.newbodymeasureday_include_header2, null);
			changeDateBtn = (Button) listHeader1.findViewById(R.id.newbodymesaureday_changedate_btn);
			changeDateBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onChangeDateClick();
				}
			});
			notesBtn = (Button) listHeader2.findViewById(R.id.newbodymesaureday_addnotes_btn);
			notesBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onNotesClick();
				}
			});
			
			ListView listView = (ListView) v.findViewById(android.R.id.list);
			// Adds a footer to the list through ViewUtils.
			ViewUtils.addDefaultListFooter(inflater, listView);

			return v;
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			Log.d(TAG, "onCreateOptionsMenu()");
			inflater.inflate(R.menu.newbodymeasureday_action_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.d(TAG, "onOptionsItemSelected() " + item.getTitle());
			// Handle item selection
			boolean ret = true;
		    // The add action returns false when the measure screen could not be opened, for
		    // example before startup is done.
		    switch (item.getItemId()) {
		        case R.id.newbodymeasureday_action_menu_add:
		        	ret = openNewOrEditMeasureActivity(null);
		            break;
		        default:
		        	ret = super.onOptionsItemSelected(item);
		    }
		    return ret;
		}
		
		private void onNotesClick() {
			Log.d(TAG, "onNotesClick");
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The notes dialog is seeded with the day's current notes, and its text comes back
			// through onTextDialogHandler as a NOTE_ENTERED message.
			Fragment prev = TextDialog.newInstance(getString(R.string.newbodymeasuresday_notes_dialog_title), null, controller.getModel().getDay().getNotes(), TAG_DAY_NOTES, null, R.id.newbodymeasureday_fragment, true);
			ft.add(prev, TAG_DAY_NOTES);
			ft.commit();			
		}

		private void onChangeDateClick() {
			Log.d(TAG, "onChangeDateClick");
			showDateDialog();
		}
		
		/**
		 * No dialog is shown while the model has no day or the day has no date yet.
		 */
		private void showDateDialog() {
			try {
				BodyMeasuresDay bodyMeasuresDay = controller.getModel().getDay();
				if(bodyMeasuresDay != null) {
					Date date = bodyMeasuresDay.getDate();
					if(date != null) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						// Calendar months are zero-based, and that value is passed unchanged to
						// the picker, which also counts months from zero.
						DialogFragment newFragment = DatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						ft.add(newFragment, TAG_DATE_PICKER);
						ft.commit();
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error showChangeWorkoutDateDialog", e);
			}
		}
		
		private void updateDate() {
			try {
				BodyMeasuresDay bodyMeasuresDay = controller.getModel().getDay();
				if(bodyMeasuresDay != null) {
					changeDateBtn.setText(TimeUtils.formatLongDateWithWeekDay(bodyMeasuresDay.getDate()));
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error updateDate", e);
			}
		}

		private void onCreateClicked() {
			Log.d(TAG, "onCreateClicked");
			Map<String, Object> args = new HashMap<String, Object>();
			// The controller returns 0 on success; any other value keeps the screen open with a
			// retry toast.
			int result = controller.handleMessage(NewBodyMeasuresDayViewEvent.CREATE_DAY, args);
			if(result != 0) {
				ErrorUtil.generateSilentException("Error creating a day");
				Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_LONG).show();
			} else {
				// The button is disabled before finishing, so a second tap during shutdown does
				// nothing.
				createButton.setEnabled(false);
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			Log.d(TAG, "onActivityCreated " + savedInstanceState);
			// Each argument falls back to its default (-1, false, -1) when no arguments bundle
			// exists.
			predefinedDate = getArguments() != null ? getArguments().getLong(EXTRA_BODY_MEASURE_DAY_DATE, -1) : -1;
			isEditMode = getArguments() != null && getArguments().getBoolean(EXTRA_EDIT_MODE, false);
			editedBodyMeasuresDayId = getArguments() != null ? getArguments().getInt(EXTRA_BODY_MEASURE_DAY_ID, -1) : -1;
			
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
					// the list has two header views before the measure rows
					bodyMeasureItemClicked(pos - 2, (int)id);
				}
				
			});
			// The list's tag is compared in onCreateContextMenu to recognise menus opened from
			// this list.
			getListView().setItemsCanFocus(true);
			getListView().setTag(TAG_MEASURE_LIST);
			
			// Both headers are added as non-selectable and before the first adapter is set, so
			// list positions 0 and 1 always belong to them.
			getListView().addHeaderView(listHeader1, null, false);
			getListView().addHeaderView(listHeader2, null, false);
			setListAdapter(null);
			registerForContextMenu(getListView());
			// These run before startup, so the controls start out disabled; enableControls sets
			// the create button from startup state alone, while updateGrid also requires at least
			// one value, and whichever runs last sets the button.
			updateGrid();
			enableControls();
			
			// In edit mode the create button is hidden, because edits are kept through the
			// activity result instead.
			if(isEditMode) {
				createButtonContainer.setVisibility(View.GONE);
		    	NewBodyMeasuresDayActivity dycuActivity = (NewBodyMeasuresDayActivity) getActivity();
				dycuActivity.setEditMode(true);
			}
			
			// The listener is registered before STARTUP is sent, so events fired during startup
			// are not missed.
			controller.getModel().addListener(modelUpdateListener);
			Map<Integer, String> values = null;
			long savedDate = -1;
			// A date saved in instance state takes precedence over the date passed in the
			// arguments; the arguments are only used when no saved date exists.
			if(savedInstanceState != null) {
				values = deserializeValues(savedInstanceState);
				savedDate = savedInstanceState.getLong(SAVED_DAY_DATE, -1);
			}
			if(savedDate == -1) {
				savedDate = predefinedDate;
			}
			// These keys are what the controller reads for STARTUP; "values" is null on a first
			// launch.
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("values", values);
			args.put("date", savedDate);
			args.put("isEditMode", isEditMode);
			args.put("dayId", editedBodyMeasuresDayId);
			controller.handleMessage(NewBodyMeasuresDayViewEvent.STARTUP, args);
		}
		
		/**
		 * Rebuilds the id-to-value map from the two parallel arrays; if either array is missing or
		 * shorter, or a value is null (ConcurrentHashMap rejects null), the catch returns null and
		 * no values are restored.
		 */
		private Map<Integer, String> deserializeValues(Bundle savedInstanceState) {
			Map<Integer, String> values = null;
			try{
				int[] ids = savedInstanceState.getIntArray(BODYMEASURE_IDS);
				String[] savedValues = savedInstanceState.getStringArray(BODYMEASURE_VALUES);
				values = new ConcurrentHashMap<Integer, String>();
				for(int i = 0; i < ids.length; i++) {
					values.put(ids[i], savedValues[i]);
				}
			} catch(Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error deserializeValues", e);
				values = null;
			}
			return values;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// A fixed entry is written before the superclass saves its state, so the outgoing
			// Bundle is never empty.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        	super.onSaveInstanceState(outState);
        	Log.d(TAG, "onSaveInstanceState");
        	// Values and date are saved separately, so a failure reading the date does not lose
        	// the values.
        	serializeValues(outState);
        	try {
        		BodyMeasuresDay bodyMeasuresDay = controller.getModel().getDay();
        		if(bodyMeasuresDay != null) {
                	Date date = bodyMeasuresDay.getDate();
                	if(date != null) {
                		outState.putLong(SAVED_DAY_DATE, date.getTime());
                	}
        		}
        	} catch(Exception e) {
        		ErrorUtil.handleSilentException(e);
        		Log.e(TAG, "Error onSaveInstanceState", e);
        	}
        }
		
		/**
		 * Walks the model's value map once, filling ids and savedValues at the same index i; for
		 * example the map {3: "72.5", 7: "30"} could be stored as ids [3, 7] and values ["72.5",
		 * "30"], with order taken from keySet iteration.
		 */
		private void serializeValues(Bundle outState) {
			try {
				Map<Integer, String> values = controller.getModel().getBodyMeasureValusMap();
				Set<Integer> keys = values.keySet();
        		int[] ids = new int[keys.size()];
        		String[] savedValues = new String[keys.size()];
        		int i = 0;
            	for(Integer id : keys) {
            		ids[i] = id;
            		
            		savedValues[i] = values.get(id);
            		i = i + 1;
            	}
            	
            	outState.putIntArray(BODYMEASURE_IDS, ids);
            	outState.putStringArray(BODYMEASURE_VALUES, savedValues);
			} catch(Exception e) {
        		ErrorUtil.handleSilentException(e);
        		Log.e(TAG, "Error serializeValues", e);
        	}
			
		}
		
		/**
		 * Both buttons follow the model's startup flag; any failure is logged and the controls
		 * keep their current state.
		 */
		private void enableControls() {
			try {
				boolean startupDone = controller.getModel().isStartupDone();
				Log.d(TAG, "enableControls(" + startupDone + ")");
				changeDateBtn.setEnabled(startupDone);
				createButton.setEnabled(startupDone);
			} catch(Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error enableControls()", e);
			}
		}

		/**
		 * Rebuilds the adapter from the day's value list; nothing changes while the day is null,
		 * and a null list clears the adapter.
		 */
		private void updateGrid() {
			Log.d(TAG, "onBodyMeasuresChange()");
			try {
				BodyMeasuresDay day = controller.getModel().getDay();
				if(day != null) {
					List<BodyMeasureValue> exercisesList = controller.getModel().getDay().getBodyMeasureValues();
					if(exercisesList != null) {
						BodyMeasureValue[] arr = exercisesList.toArray(new BodyMeasureValue[exercisesList.size()]);
						// The ListView state is saved before the adapter is replaced and restored
						// afterwards, so the scroll position survives the rebuild.
						Parcelable state = getListView().onSaveInstanceState();
						setListAdapter(new BodyMeasuresAdapter(getActivity(), arr,
							
								new BodyMeasuresAdapter.BodyMeasureItemHandler() {
									
									// Here pos is the adapter index that getView received, with no
									// header offset, so it indexes the value list directly.
									public void onEditClick(int pos, long id) {
										bodyMeasureItemEdit(pos, (int)id);
									}

									@Override
									public void onDeleteValueClick(final int pos, final long itemId) {
										bodyMeasureItemDeleteValue(pos, (int)itemId);
									}
								}));
						getListView().onRestoreInstanceState(state);
					} else {
						setListAdapter(null);
					}
					
					// Create is enabled only after startup and when at least one measure value row
					// exists.
					createButton.setEnabled(controller.getModel().isStartupDone() && exercisesList != null && exercisesList.size() > 0);
				}
			} catch(Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onBodyMeasuresChange", e);
			}
		}
		
		/**
		 * Only the position is sent to DELETE_VALUE; the item id is just logged.
		 */
		private void bodyMeasureItemDeleteValue(int position, int itemId) {
			Log.d(TAG, "bodyMeasureItemDeleteValue (" + position + ", " + itemId + ")");
			try	{
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("pos", position);
				controller.handleMessage(NewBodyMeasuresDayViewEvent.DELETE_VALUE, args);
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error bodyMeasureItemDeleteValue", e);
			}
		}
		
		private void bodyMeasureItemEdit(int position, int id) {
			Log.d(TAG, "bodyMeasureItemEdit (pos = " +  position + ", id = " + id);
			try	{
				// This position comes from the adapter and needs no header correction, unlike the
				// list and context-menu positions.
				BodyMeasureValue bodyMeasureValue = controller.getModel().getDay().getBodyMeasureValues().get(position);
				if(bodyMeasureValue != null) {
					BodyMeasure measureUnit = bodyMeasureValue.getBodyMeasure();
					if(measureUnit != null) {
						openNewOrEditMeasureActivity(measureUnit);
					}
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error bodyMeasureItemEdit", e);
			}
		}
		
		private void bodyMeasureItemClicked(int pos, int id) {
			Log.d(TAG, "Body measure item clicked, pos " + pos + ", id " + id);
			try	{
				// This pos has already been reduced by 2 for the headers in the item click
				// listener.
				BodyMeasureValue bodyMeasureValue = controller.getModel().getBodyMeasureJoinByPos(pos);
				BodyMeasure measureUnit = bodyMeasureValue.getBodyMeasure();
				if(bodyMeasureValue != null && measureUnit != null) {
					// The dialog is prefilled with the current value, or else the previous one, or
					// else an empty string; for example a row with no value and a previous value
					// of 80.5 opens showing "80.5".
					String value = bodyMeasureValue.getValue() != null ? bodyMeasureValue.getValue().toPlainString() : (bodyMeasureValue.getPrevValue() != null ? bodyMeasureValue.getPrevValue().toPlainString() : "");  
					Bundle extras = new Bundle();
					// custom_pos travels in the dialog's extras and returns unchanged in
					// onValueDialogHandler, which is how the answer is matched to its row.
					extras.putInt("custom_pos", pos);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// The input type accepts signed decimals, but the text is still parsed and
					// checked again in onValueDialogHandler.
					Fragment prev = ValueDialog.newInstance(measureUnit.getName(), null, value, getId(), extras, TAG_VALUE_FRAGMENT, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					ft.add(prev, TAG_VALUE_FRAGMENT);
					ft.commit();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error bodyMeasureItemClicked", e);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();
		}
		
		@Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            try {
                    // The tag is compared by reference against the String set in
                    // onActivityCreated, and only that list gets the measure context menu.
                    if(v.getTag() == TAG_MEASURE_LIST) {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                            MenuInflater inflater = getActivity().getMenuInflater();
                            inflater.inflate(R.menu.newbodymeasuresday_measure_contextmenu, menu);
                            ListView listView = (ListView)v; 
                            // getItemAtPosition counts headers, so the raw menu position is used
                            // here, unlike the index into the value list below.
                            menu.setHeaderTitle(((BodyMeasureValue) listView.getItemAtPosition(info.position)).getBodyMeasure().getName());
                    }
                    super.onCreateContextMenu(menu, v, menuInfo);
            } catch (Exception e) {
            	ErrorUtil.handleSilentException(e);
                    Log.d(TAG, "Error creating context menu", e);
            }
    }
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			try  {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				BodyMeasure measureUnit;
				int menuItemIndex = item.getItemId();
				switch(menuItemIndex)
				{
					case R.id.newbodymeasuresday_contextmenu_measure_edit:
						// List positions include the two headers, so subtracting 2 turns position
						// 2 into index 0, the first measure.
						measureUnit = controller.getModel().getDay().getBodyMeasureValues().get(info.position - 2).getBodyMeasure();
						if(measureUnit != null) {
							return openNewOrEditMeasureActivity(measureUnit);
						}
						break;
					case R.id.newbodymeasuresday_contextmenu_measure_delete:
						measureUnit = controller.getModel().getDay().getBodyMeasureValues().get(info.position - 2).getBodyMeasure();
						// The measure's position and name go to the confirmation dialog; the
						// deletion itself waits for onYesNoDialogResponseYes.
						deleteBodyMeasure(info.position - 2, measureUnit.getName());
						return true;
					case R.id.newbodymeasuresday_contextmenu_measure_stats:
						measureUnit = controller.getModel().getDay().getBodyMeasureValues().get(info.position - 2).getBodyMeasure();
						if(measureUnit != null) {
							return openStats(measureUnit);
						}
						break;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error selecting new exercise context menu", e);
			}
			// Any menu item that did not return above falls through to the superclass.
			return super.onContextItemSelected(item);
		}
		
		private boolean openStats(BodyMeasure measureUnit) {
			Log.d(TAG, "openStats");
			boolean ret = true;
			// The stats screen receives a single-element id array holding only this measure.
			Intent intent = StatsActivity.newInstanceMeasures(getActivity(), new int[]{measureUnit.getId()});
			startActivity(intent);
			return ret;
		}
		
		@Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
        	switch (requestCode)
        	{
        		case REQUEST_EDITMEASURE:
        		case REQUEST_NEWMEASURE:
        			activityResultData = new ActivityResultData(requestCode, resultCode, data);
        			break;
        	}
        }
		
		@Override
		public void onResume() {
			super.onResume();
			Log.d(TAG, "onResume");
			try	{
				if(activityResultData != null) {
					switch (activityResultData.requestCode)
		        	{
		        		case REQUEST_EDITMEASURE:
		        		case REQUEST_NEWMEASURE:
		        			// Only RESULT_OK triggers a refresh; a cancelled measure screen leaves
		        			// the list as it is and the result is still cleared below.
		        			if (activityResultData.resultCode == Activity.RESULT_OK) {
		        				controller.handleMessage(NewBodyMeasuresDayViewEvent.REFRESH_BODY_MEASURES);
		        				// Passing RESULT_OK up tells this activity's caller that measures
		        				// changed, even if no day is created here.
		        				getActivity().setResult(Activity.RESULT_OK);
		                    }
		        			break;
		        	}
					activityResultData = null;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onResume", e);
			}
		}
		
        /**
         * Returns true only when a screen was launched; an existing measure opens in edit mode
         * with its id, and null opens an empty new-measure screen.
         */
        private boolean openNewOrEditMeasureActivity(BodyMeasure editableMeasureUnit) {
        	boolean ret = false;
        	try {
	        	if(controller.getModel().isStartupDone()) {
	            	Intent intent = new Intent(getActivity(), NewBodyMeasureActivity.class);
	            	if(editableMeasureUnit != null) {
	            		intent.putExtra("isEditMode", true);
	            		intent.putExtra("bodyMeasureId", editableMeasureUnit.getId());
	                    startActivityForResult(intent, REQUEST_EDITMEASURE);
	                    ret = true;
	            	} else {
	            		startActivityForResult(intent, REQUEST_NEWMEASURE);
	            		ret = true;
	            	}
	        	}
        	} catch(Exception e) {
	        	ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error openNewOrEditMeasureActivity", e);
        	}
            return ret;
        }
        
		/**
		 * The position and tag travel in the dialog arguments and come back in
		 * onYesNoDialogResponseYes, where the tag identifies this dialog's answer.
		 */
		private void deleteBodyMeasure(int position, CharSequence name) {
			try	{
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.generic_delete_item_title, name));
				args.putString("body", getString(R.string.generic_delete_item_body));
				// The fragment's id is passed so the dialog can route its answer back to this
				// fragment.
				args.putInt("fragmentID", getId());
				args.putString("tag", TAG_DELETE_BODYMEASURE_DIALOG);
				args.putInt("position", position);
				YesNoDialogFragment frag = YesNoDialogFragment.newInstance(args);
				getFragmentManager().beginTransaction().add(frag, TAG_DELETE_BODYMEASURE_DIALOG).commit();
			} catch(Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error deleteBodyMeasure", e);
			}
		}
		
		@Override
        public void onDestroy() {
        	Log.d(TAG, "onDestroy");
        	controller.getModel().removeListener(modelUpdateListener);
        	handler.removeCallbacksAndMessages(null);
        	listHeader2 = null;
    		notesBtn = null;
    		emptyMessageButton = null;
    		activityResultData = null;
    		createButtonContainer = null;
    		listHeader1 = null;
    		changeDateBtn = null;
    		createButton = null;
    		// DISPOSE has to be sent while the controller reference still exists, which is why it
    		// precedes the nulling.
    		controller.handleMessage(NewBodyMeasuresDayViewEvent.DISPOSE);
    		controller = null;
            super.onDestroy();
        }
		
		/**
		 * Routes a model event code to its refresh method; unknown codes are ignored and data is
		 * not used.
		 */
		private void updateView(int event, Object data) {
			switch(event) {
				case NewBodyMeasuresDayModel.STARTUP_DONE_CHANGE:
					onStartupDoneChange();
					break;
				case NewBodyMeasuresDayModel.JOINS_CHANGE:
					onJoinsChange();
					break;
				case NewBodyMeasuresDayModel.BODY_MEASURE_VALUE_CHANGE:
					onValueChange();
					break;
				case NewBodyMeasuresDayModel.NOTES_UPDATED:
					onNotesUpdatedChange();
					break;
			}
		}

		/**
		 * Shows the stored notes, or a placeholder prompt when notes are null, each with its own
		 * text style.
		 */
		private void onNotesUpdatedChange() {
			Log.d(TAG, "onNotesUpdatedChange");
			try {
				String notes = controller.getModel().getDay().getNotes();
				if(notes != null) {
					notesBtn.setText(notes);
					notesBtn.setTextAppearance(getActivity(), R.style.ListItemTextSecondary_GreyedOut);
				} else {
					notesBtn.setText(R.string.newbodymeasureday_enter_notes);
					notesBtn.setTextAppearance(getActivity(), R.style.ListItemTextSecondary_Grey);
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onNotesUpdatedChange", e);
			}
		}

		/**
		 * Values change in place, so the existing adapter is just notified rather than rebuilt,
		 * and in edit mode the caller is told the day changed.
		 */
		private void onValueChange() {
			Log.d(TAG, "onValueChange");
			try {
				if(isEditMode) {
					getActivity().setResult(Activity.RESULT_OK);
				}
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onValueChange", e);
			}
		}

		private void onJoinsChange() {
			updateGrid();
		}
		
		/**
		 * Once startup is done the date and notes are filled in from the loaded day; before that,
		 * only the enabled state is updated.
		 */
		private void onStartupDoneChange() {
			try {
				enableControls();
				if(controller.getModel().isStartupDone()) {
					updateDate();
					onNotesUpdatedChange();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onStartupDoneChange", e);
			}
		}
		
		@Override
		public void onValueDialogHandler(String tag, Bundle args, String newValue) {
			Log.d(TAG, "Value entered " + newValue + ")");
			BigDecimal doubleVal = null;
			if(!"".equals(newValue)) {
				try	{
					doubleVal = new BigDecimal(newValue);
				} catch(Exception e) {
					Log.d(TAG, "Error onValueDialogHandler", e);
					Toast.makeText(getActivity(), R.string.training_error_enter_delimiter, Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			Map<String, Object> args2 = new HashMap<String, Object>();
			args2.put("value", doubleVal);
			// custom_pos is the row index set in bodyMeasureItemClicked.
			args2.put("pos", args.getInt("custom_pos"));
			controller.handleMessage(NewBodyMeasuresDayViewEvent.VALUE_ENTERED, args2);
		}
		
		/**
		 * Called by DatePickerFragment with a zero-based month, the same convention as
		 * Calendar.MONTH.
		 */
		public void onDatePicked(int year, int month, int day) {
			try	{
				Map<String, Object> args = new HashMap<String, Object>();
				// The Calendar starts at the current moment, so only year, month and day are
				// replaced and the time of day is kept.
				Calendar result = Calendar.getInstance();
				result.set(Calendar.DAY_OF_MONTH, day);
				result.set(Calendar.MONTH, month);
				result.set(Calendar.YEAR, year);
				args.put("date", result.getTime());
				int ret = controller.handleMessage(NewBodyMeasuresDayViewEvent.CHANGE_DATE, args);
				// A result of 1 shows a date-specific error toast, any other non-zero value is
				// reported as a generic failure, and 0 updates the button and, in edit mode, the
				// activity result.
				if(ret == 1) {
					Toast.makeText(getActivity(), R.string.training_drawer_changedate_error, Toast.LENGTH_SHORT).show();
				} else if(ret != 0) {
					ErrorUtil.generateSilentException("Error changing a date");
					Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_SHORT).show();
				} else {
					if(isEditMode) {
						getActivity().setResult(Activity.RESULT_OK);
					}
					updateDate();
				}
			} catch(Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onWorkoutDatePicked", e);
			}
		}

		@Override
		public void onTextDialogHandler(Bundle args, String tag, Bundle args2, String text) {
			Map<String, Object> args3 = new HashMap<String, Object>();
			args3.put("note", text);
			controller.handleMessage(NewBodyMeasuresDayViewEvent.NOTE_ENTERED, args3);
		}
		
		@Override
		public void onYesNoDialogResponseNo(DialogInterface dialog, int fragmentID, Bundle args) {
		}

		@Override
		public void onYesNoDialogResponseYes(DialogInterface dialog, int fragmentID, Bundle args) {
			try	{
				// The tag tells which dialog answered; only the delete-measure confirmation is
				// handled.
				String rtag = args.getString("tag");
				if(TAG_DELETE_BODYMEASURE_DIALOG.equals(rtag))	{
					
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The position is copied as a plain Object from the bundle and reaches
					// DELETE_BODY_MEASURE unchanged.
					params.put("position", args.get("position"));
					int ret = controller.handleMessage(NewBodyMeasuresDayViewEvent.DELETE_BODY_MEASURE, params);
					if(ret == 0) {
						getActivity().setResult(Activity.RESULT_OK);
					}
				}
			} catch(Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error onYesNoDialogResponseYes", e);
			}
		}
		
		/**
		 * Fixed-array adapter for the measure rows; it owns no state beyond the array and forwards
		 * edit and delete taps to a handler supplied by the fragment.
		 */
		private static class BodyMeasuresAdapter extends ArrayAdapter<BodyMeasureValue> {
			
			private final BodyMeasureValue[] items;
			private final LayoutInflater layout;
			private static final int layoutID = R.layout.newbodymeasureday_list_item;
			private final BodyMeasureItemHandler handler;

			public BodyMeasuresAdapter(Context context, BodyMeasureValue[] items, BodyMeasureItemHandler handler) {
				super(context, layoutID, items);
				this.items = items;
				this.handler = handler;
				this.layout = LayoutInflater.from(context);
			}

			@Override
			public BodyMeasureValue getItem(int position) {
				return items[position];
			}
			
			@Override
	        public long getItemId(int position) {
				// Positions past the array end return Long.MIN_VALUE instead of throwing.
				return items.length > position ? items[position].getId() : Long.MIN_VALUE;
	        }
			
			@Override
	        public boolean hasStableIds() {
	            // Reporting stable ids lets the ListView match rows across adapter replacements by
	            // the ids from getItemId.
	            return true;
	        }
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View v = convertView;
				ViewHelper viewHelper;
				if (v == null)
				{
					v = layout.inflate(layoutID, null);
					TextView textView1 = (TextView) v.findViewById(android.R.id.text1);
					TextView textView2 = (TextView) v.findViewById(android.R.id.text2);
					TextView textViewMax = (TextView) v.findViewById(R.id.newbodymeasureday_list_item_max);
					TextView textViewPrev = (TextView) v.findViewById(R.id.newbodymeasureday_list_item_prev);
					View editView = v.findViewById(R.id.newbodymeasureday_edit_measure);
					View clickView = v.findViewById(R.id.newbodymeasureday_measure_info);
					View deleteValueView = v.findViewById(R.id.newbodymeasureday_list_item_deletevalue);
					viewHelper = new ViewHelper(textView1, textView2, textViewMax, textViewPrev, editView, clickView, deleteValueView);
					v.setTag(viewHelper);
				} else {
					viewHelper = (ViewHelper) v.getTag();
				}
				
				// The edit listener is cleared first, so a recycled row holding a null item keeps
				// no listener from its previous item.
				viewHelper.editView.setOnClickListener(null);
				final BodyMeasureValue join = items[position];
				if (join != null)
				{
					final long itemId = join.getId(); 
					viewHelper.editView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							handler.onEditClick(position, itemId);
						}
					});
					
					viewHelper.deleteValueView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							handler.onDeleteValueClick(position, itemId);
						}
					});
					
					BodyMeasure measure = join.getBodyMeasure();
					if(measure != null) {
						viewHelper.textView1.setText(measure.getName());
					} else {
						viewHelper.textView1.setText(null);
					}
					BigDecimal value = join.getValue();
					BigDecimal maxValue = join.getMaxValue();
					BigDecimal minValue = join.getMinValue();
					BigDecimal prevValue = join.getPrevValue();
					boolean descriptionExists = measure != null && measure.getUnitType() != null;
					// With a value the delete button shows and the unit's short description is
					// appended; without one the delete button hides and only the long unit
					// description appears in grey.
					if(value != null) {
						viewHelper.deleteValueView.setVisibility(View.VISIBLE);
						if(descriptionExists) {
							viewHelper.textView2.setText(value.toPlainString() + " " + measure.getUnitType().getShortDesc());
						} else {
							viewHelper.textView2.setText(value.toPlainString());
						}
						// A value copied from the previous entry gets its own text style, so it
						// can be told apart from one that was typed.
						if(join.isValueCopiesPrevious()) {
							viewHelper.textView2.setTextAppearance(getContext(), R.style.ListItemTextSecondary_CopiedValue);
						} else {
							viewHelper.textView2.setTextAppearance(getContext(), R.style.ListItemTextSecondary);
						}
					} else {
						viewHelper.deleteValueView.setVisibility(View.GONE);
						if(descriptionExists) {
							viewHelper.textView2.setText(measure.getUnitType().getDesc());
						} else {
							viewHelper.textView2.setText(null);
						}
						viewHelper.textView2.setTextAppearance(getContext(), R.style.ListItemTextSecondary_Grey);
					}
					
					// The min/max line appears when either bound exists, and a missing bound is
					// shown as "-".
					if(maxValue != null || minValue != null) {
						String maxValueStr = maxValue != null ? maxValue.toPlainString() : "-";
						String minValueStr = minValue != null ? minValue.toPlainString() : "-";
						String text = getContext().getString(R.string.newbodymeasuresday_item_max, minValueStr, maxValueStr);
						// Everything except the trailing max value is shrunk; for example a
						// 20-character text whose max string is "80.5" gets its first 16
						// characters at 70% size.
						int textSize1 = text.length() - maxValueStr.length();
						setVariableHeightText(viewHelper.textViewMax, text, textSize1);
					} else {
						viewHelper.textViewMax.setText(null);
					}
					
					if(prevValue != null) {
						// Without a current value the previous value is shown as is; with one, the
						// signed difference is shown instead.
						if(value == null) {
							String prevValueStr = prevValue.toPlainString();
							viewHelper.textViewPrev.setTextAppearance(getContext(), R.style.ListItemTextSecondary_CopiedValue);
							String text = getContext().getString(R.string.newbodymeasuresday_item_prev, prevValueStr);
							int textSize1 = text.length() - prevValueStr.length();
							setVariableHeightText(viewHelper.textViewPrev, text, textSize1);
						} else {
							// For example 81.0 minus 80.5 shows "+0.5" in the positive style, 80.0
							// minus 80.5 shows "-0.5" in the negative style, and equal values show
							// "0.0" in the positive style.
							BigDecimal diff = value.subtract(prevValue);
							if(diff.floatValue() >= 0) {
								if(diff.floatValue() > 0) {
									viewHelper.textViewPrev.setText("+" +  diff.toPlainString());
								} else {
									viewHelper.textViewPrev.setText(diff.toPlainString());
								}
								viewHelper.textViewPrev.setTextAppearance(getContext(), R.style.ListItemBodyMeasureValue_Positive);
							} else {
								viewHelper.textViewPrev.setText(diff.toPlainString());
								viewHelper.textViewPrev.setTextAppearance(getContext(), R.style.ListItemBodyMeasureValue_Negative);
							}
						}
						
					} else {
						viewHelper.textViewPrev.setText(null);
					}
				}
				return v;
			}
			
			/**
			 * Applies a 0.7 relative size to characters [0, textSize1), leaving the rest of the
			 * text at normal size.
			 */
			private void setVariableHeightText(TextView textView, String text, int textSize1) {
				Spannable span = new SpannableString(text);
				RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.7f);
				span.setSpan(relativeSizeSpan, 0, textSize1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(span);
			}
			
			/**
			 * Holds a row's child views so getView can reuse them through the row's tag.
			 */
			private static class ViewHelper
			{
				public final TextView textView1; 
				public final TextView textView2;
				public final TextView textViewMax;
				public final TextView textViewPrev;
				public final View editView;
				public final View clickView;
				public final View deleteValueView;
				public ViewHelper(TextView textView1, TextView textView2, TextView textViewMax, TextView textViewPrev, View editView, View clickView, View deleteValueView) {
					this.textView1 = textView1;
					this.textView2 = textView2;
					this.textViewMax = textViewMax;
					this.textViewPrev = textViewPrev;
					this.editView = editView;
					this.clickView = clickView;
					this.deleteValueView = deleteValueView;
				}
				
			}
			
			/**
			 * Callbacks fired by row buttons, carrying the adapter index and the value's id.
			 */
			public static interface BodyMeasureItemHandler {
				void onEditClick(int pos, long id);
				void onDeleteValueClick(int pos, long id);
			}
			
		}
		
		/**
		 * Wraps every posted model update so an exception is logged and reported instead of
		 * escaping from the handler.
		 */
		private abstract class RunnableSafe implements Runnable {
			@Override
			public void run() {
				try	{
					runSafe();
				} catch(Exception e) {
					ErrorUtil.handleSilentException(e);
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}
			
			public abstract void runSafe();
		}
		
		/**
		 * Date dialog whose picked date goes to the NewBodyMeasuresDayFragment found in the
		 * activity's fragment container.
		 */
		public static class DatePickerFragment extends DialogFragment
	    		implements DatePickerDialog.OnDateSetListener, android.widget.DatePicker.OnDateChangedListener 
		{
	        /**
	         * One flag is shared by both callbacks, so each dialog instance forwards at most one
	         * date.
	         */
	        private boolean isDialogAnswered;
			
			public static DatePickerFragment newInstance(int year, int month, int day)
			{
				DatePickerFragment df = new DatePickerFragment();
				Bundle args = new Bundle();
				args.putInt("year", year);
				args.putInt("day", day);
				args.putInt("month", month);
				df.setArguments(args);
				return df;
			}
			
			@Override
			public void onSaveInstanceState(Bundle outState) {
	        	outState.putString("sfgfdfgdfgcwe3rtr", "sgok9fgeo35yppqc");
	        	super.onSaveInstanceState(outState);
	        }
	    	
	        @Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
	        	Bundle args = getArguments();
	        	DatePickerDialog dialog = null;
	        	if(args != null)
	        	{
	        		int year = args.getInt("year");
	        		int month = args.getInt("month");
	        		int day = args.getInt("day");
	        		dialog = new DatePickerDialog(getActivity(), this, year, month, day);
	        	}
	        	else
	        	{
	        		dialog = new DatePickerDialog(getActivity(), this, 2009, 01, 01);
	        	}
	        	return dialog;
	        }
	        

			@Override
			public void onDateSet(android.widget.DatePicker view, int year, int month,
					int day) {
				if(!isDialogAnswered)
		        {
		        	isDialogAnswered = true;
		        	// The target fragment is looked up by container id rather than held as a
		        	// reference, and nothing happens if it is gone.
		        	NewBodyMeasuresDayFragment frag = (NewBodyMeasuresDayFragment) getFragmentManager().findFragmentById(R.id.newbodymeasureday_fragment);
		            if(frag != null) {
		            	frag.onDatePicked(year, month, day);
		            }
		        }
			}

			@Override
			public void onDateChanged(android.widget.DatePicker view, int year,
					int month, int day) {
				if(!isDialogAnswered)
		        {
		        	isDialogAnswered = true;
		        	NewBodyMeasuresDayFragment frag = (NewBodyMeasuresDayFragment) getFragmentManager().findFragmentById(R.id.newbodymeasureday_fragment);
		            if(frag != null) {
		            	frag.onDatePicked(year, month, day);
		            }
		        }
			}
		}
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newbodymeasureday);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(savedInstanceState == null)
        {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The intent extras become the fragment's arguments, so the EXTRA_ keys are what
            // onActivityCreated reads.
            Fragment frag = NewBodyMeasuresDayFragment.newInstance(getIntent().getExtras());
            ft.replace(R.id.newbodymeasureday_fragment, frag, NEWBODYMEASURESDAY_FRAGMENT);
            ft.commit();
            // The transaction runs immediately, so the fragment is attached before onCreate
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdf3gcwertr", "sglct7aqf15vsgsd");
    	super.onSaveInstanceState(outState);
    }
	
	/**
	 * Only true changes the title; false leaves the title the layout set.
	 */
	public void setEditMode(boolean editMode) {
		Log.d(TAG, "setEditMode(" + editMode + ")");
		if(editMode) {
			getSupportActionBar().setTitle(R.string.newbodymeasuresday_activityname_edit);
		}
	}
	
	/**
	 * Builds an intent that opens an existing day in edit mode; the fragment then sends the day id
	 * to the controller at startup.
	 */
	public static Intent newInstance(Context context, int bodyMeasuresDayId) {
		Log.d(TAG, "newInstance");
        Intent ret = new Intent(context, NewBodyMeasuresDayActivity.class);
        ret.putExtra(EXTRA_EDIT_MODE, true);
        ret.putExtra(EXTRA_BODY_MEASURE_DAY_ID, bodyMeasuresDayId);
        return ret;
    }
}
