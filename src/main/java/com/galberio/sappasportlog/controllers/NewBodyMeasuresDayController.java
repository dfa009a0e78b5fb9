/*
 * Drives the screen for entering one day of body measurements, in a create mode that builds an
 * unsaved day and an edit mode that works on a stored one. handleMessage dispatches view event
 * codes under the controller's monitor. Most handlers read their arguments from the map at once,
 * then hand the work to post as a Runnable that takes the same monitor, so model and database
 * access are serialized with dispatch. In edit mode each value, note or date change is written to
 * the database straight away; in create mode changes stay in the model until CREATE_DAY stores the
 * whole day.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.NewBodyMeasuresDayViewEvent;
import com.galberio.sappasportlog.models.NewBodyMeasuresDayModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewBodyMeasuresDayController extends AsyncController
{
	private final static String TAG = NewBodyMeasuresDayController.class.getSimpleName();
	private final NewBodyMeasuresDayModel model;
	
	public NewBodyMeasuresDayController()
	{
		model = new NewBodyMeasuresDayModel();
	}
	
	@Override
	public synchronized int handleMessage(int what, Object data) 
	{
		// Event codes with no case return 0.
		int ret=0;
		switch (what)
		{
			case NewBodyMeasuresDayViewEvent.STARTUP:
				ret=onStartup(data);
				break;
			case NewBodyMeasuresDayViewEvent.CREATE_DAY:
				ret=onCreateOrEdit(data);
				break;
			case NewBodyMeasuresDayViewEvent.VALUE_ENTERED:
				ret=onValueEntered(data);
				break;
			case NewBodyMeasuresDayViewEvent.CHANGE_DATE:
				ret=onChangeDate(data);
				break;
			case NewBodyMeasuresDayViewEvent.DELETE_BODY_MEASURE:
				ret=onDelete(data);
				break;
			case NewBodyMeasuresDayViewEvent.REFRESH_BODY_MEASURES:
				ret=onRefreshBodyMeasures(data);
				break;
			case NewBodyMeasuresDayViewEvent.NOTE_ENTERED:
				ret=onNoteEntered(data);
				break;
			case NewBodyMeasuresDayViewEvent.DELETE_VALUE:
				ret = onDeleteValue(data);
				break;
			case NewBodyMeasuresDayViewEvent.DISPOSE:
				ret=onDispose(data);
				break;
		}
		return ret;
	}
	/**
	 * Clearing a value is setValue with null, which in edit mode deletes the stored row.
	 */
	private int onDeleteValue(Object data)
	{
		Log.d(TAG,"onDeleteValue");
		final Map<String, Object> map = (Map<String, Object>)data;
		final int pos = ((Integer)map.get("pos")).intValue();
		post(new Runnable()
		{			
			@Override
			public void run()
			{
				synchronized (NewBodyMeasuresDayController.this)
				{
					try
					{	
						setValue(pos,null);
					} 
					catch (Exception e)
					{
						Log.e(TAG, "Error run", e);
					}				
				}
			}
		});
		return 0;
	}
	private int onNoteEntered(Object data)
	{
		Log.d(TAG,"onNoteEntered");
		final Map<String, Object> map = (Map<String, Object>)data;
		final String note = (String)map.get("note");
		post(new Runnable()
		{			
			@Override
			public void run()
			{
				synchronized (NewBodyMeasuresDayController.this)
				{
					try
					{	
						// The note always goes into the model, but only edit mode writes it here;
						// a new day is stored with its note by CREATE_DAY.
						model.setDayNote(note);
						if(model.isEditMode())
							getHelper().saveBodyMeasureDayNotes(model.getDay());
					} 
					catch (Exception e)
					{
						Log.e(TAG, "Error run", e);
					}				
				}
			}
		});
		return 0;
		
	}
	private int onRefreshBodyMeasures(Object data)
	{
		post(new Runnable()
		{
			
			@Override
			public void run()
			{
				synchronized (NewBodyMeasuresDayController.this)
				{
					refreshBodyMeasures();		
				}
			}
		});		
		return 0;
	}
	
	/**
	 * In create mode the unsaved values map, date and notes are captured first, because
	 * getBodyMeasureValues replaces the day with a fresh mock day and then reapplies them. In edit
	 * mode they stay null and -1, since the day is reread from the database by its id.
	 */
	private void refreshBodyMeasures()
	{
		try
		{
			int id = model.getDay().getId();
			Map<Integer, String> map = null;
			long ts = -1;
			String notes = null;
			if(!model.isEditMode())
			{
				
				map = model.getBodyMeasureValusMap();
				try
				{
					// A missing day date leaves ts at -1 instead of ending the refresh; notes
					// below are handled the same way.
					ts = model.getDay().getDate().getTime();
				} catch (Exception e){}
				try
				{
					notes = model.getDay().getNotes();
				}catch (Exception e) {}				
			}		
			getBodyMeasures();
			getBodyMeasureValues(map, id,ts, notes);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error run", e);
		}	
	}
	
	/**
	 * Deletes a whole measure definition, chosen by its index in the model's list. The model row
	 * is removed only when the database delete reports success; an index outside the list throws
	 * inside the try and is only logged.
	 */
	private int onDelete(Object data)
	{
		final HashMap<String, Object> map = (HashMap<String, Object>)data;
		final int position = ((Integer)map.get("position")).intValue();
		post(new Runnable()
		{			
			@Override
			public void run()
			{
				synchronized (NewBodyMeasuresDayController.this)
				{
					try
					{	
						List<BodyMeasure> bmlist = model.getMeasures();
						BodyMeasure bm =  bmlist.get(position);
						boolean fac = false;
						if(bm!=null)
							fac=getHelper().deleteBodyMeasure(bm);
						if(fac)					
							 model.deleteBodyMeasure(position);
					} 
					catch (Exception e)
					{
						Log.e(TAG, "Error run", e);
					}				
				}
			}
		});
		return 0;
	}
	
	/**
	 * A date after now is refused with 1 and the model is left as it was; an exception gives -1.
	 * Otherwise the model date changes at once on the calling thread. Edit mode then posts a
	 * database date update, and create mode posts a refresh so previous-day values are looked up
	 * before the new date.
	 */
	private int onChangeDate(Object data)
	{
		try
		{
			int retValue = 0;
			Map<String, Object> map = (Map<String, Object>)data;
			final Date date = (Date)map.get("date");
			Date today = new Date();
			if(date.after(today))
			{
				retValue = 1;
			}
			else
			{
				model.updateDate(date);
				if(model.isEditMode())
				{
					final BodyMeasuresDay day = model.getDay();
					if(day!=null)
					{
						post(new Runnable() 
						{
							@Override
							public void run() 
							{
								synchronized (NewBodyMeasuresDayController.this) {
									getHelper().updateBodyMeasuresDayDate(day);								
								}
							}
							
						});
					}
				}
				else 
				{					
					post(new Runnable() 
					{
						@Override
						public void run() 
						{
							synchronized (NewBodyMeasuresDayController.this) 
							{
								refreshBodyMeasures();							
							}
						}
					});					
				}
			}
			return retValue;				
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Error onChangeWOrkoutStartDate", e);
		}	
		return -1;
	}
	private int onValueEntered(Object data)
	{
		Map<String, Object> map = (Map<String, Object>)data;
		final BigDecimal value = (BigDecimal)map.get("value");
		final int pos = ((Integer)map.get("pos")).intValue();		
		post(new Runnable()
		{			
			@Override
			public void run()
			{
				synchronized (NewBodyMeasuresDayController.this)
				{
					setValue(pos,value);
				}
			}
		});
		return 0;
	}
	
	/**
	 * model.setBodyMeasureValue returns the affected value entity, and a null value means clear.
	 * Only edit mode touches the database: pos 2 with 80.5 updates that row, and pos 2 with null
	 * deletes it.
	 */
	private void setValue(int pos, BigDecimal value)
	{
		Log.d(TAG, "addValue(pos "+pos +", value "+value+")");
		try
		{
			BodyMeasureValue bmValue = model.setBodyMeasureValue(pos, value);
			if(model.isEditMode())
			{
				if(value == null)
					getHelper().deleteBodyMeasureValue(bmValue);
				else
					getHelper().updateBodyMeasureValue(bmValue);
			}
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Error addValue", e);
		}	
	}

	/**
	 * Returns 2 if storing the day throws, else 0. Edit mode writes nothing here because each
	 * change was already saved by its own handler; the data map is not read.
	 */
	private int onCreateOrEdit(Object data)
	{
		Map map = (Map)data;
		int ret = 0;
		Log.d(TAG,"onCreateOrEdit");
		try
		{
			BodyMeasuresDay day = model.getDay();
			if(!model.isEditMode())
			{				
				getHelper().createBodyMeasuresDay(day);
			}
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Error onCreateOrEdit", e);
			ret = 2;
		}		
		return ret;
	}

	/**
	 * A dayId of -1 means no stored day. Edit mode without a day returns 1 and create mode with
	 * one returns 2, and neither case posts any work. Edit mode is set before startup because the
	 * loading code branches on it.
	 */
	private int onStartup(Object data)
	{
		Map<String, Object> map = (Map<String, Object>)data;
		final Map<Integer, String> values = (Map<Integer, String>)map.get("values");
		final boolean isEditMode = ((Boolean)map.get("isEditMode")).booleanValue();
		final int dayId = ((Integer)map.get("dayId")).intValue();
		final long date = ((Long)map.get("date")).longValue();
		int retValue = 0;
		if(isEditMode && dayId==-1)
			retValue = 1;
		else if(!isEditMode && dayId!=-1)
			retValue = 2;
		else
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (NewBodyMeasuresDayController.this)
					{					
						model.setEditMode(isEditMode);
						startup(values, dayId,date);
					}
				}
			});
		}
		return retValue;
	}
	
	private void startup(Map<Integer, String> presetValues, int editedDayId, long date)
	{
		Log.d(TAG,"startup");
		try
		{
			getBodyMeasures();
			getBodyMeasureValues(presetValues,editedDayId,date,null);
			// An exception while loading skips this flag, so startup is marked done only after
			// measures and values are in the model.
			model.setStartupDone(true);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error startup", e);
		}	
	}
	
	
	/**
	 * Max and min values per measure are reloaded in both modes. In edit mode an unknown
	 * editedDayId leaves the model's day as it was; otherwise previous-day values are taken from
	 * before the stored date and the day's own values are fetched with a one-element list.
	 */
	private void getBodyMeasureValues(Map<Integer, String> presetValues, int editedDayId, long timestamp, String notes)
	{		
		List<BodyMeasureValue> bmValues = getHelper().getMaxBodyMeasureValues();
		model.setMaxBodyMeasureValues(bmValues);
		bmValues = getHelper().getMinBodyMeasureValues();
		model.setMinBodyMeasureValues(bmValues);
		if(model.isEditMode())
		{
			BodyMeasuresDay bmd = getHelper().getBodyMeasuresDayById(editedDayId);
			if(bmd!=null)
			{
				
				getPrevDayValues(bmd.getDate());
				List<BodyMeasuresDay> daysToEdit = new ArrayList<BodyMeasuresDay>();
				daysToEdit.add(bmd);
				bmValues = getHelper().getBodyMeasureValuesForDays(daysToEdit);
				model.setDay(bmd, bmValues);
			}					
		}
		else
		{
			
			// The previous-day lookup uses the current day's date, falling back to now when there
			// is no day yet or it has no date.
			Date d = null;
			if(model.getDay()!=null)
				d = model.getDay().getDate();
			else
				d = new Date();
			if(d==null)
				d = new Date();
			getPrevDayValues(d);
			// The mock day and its preset values, date and note are set together while the model's
			// monitor is held.
			synchronized (model)
			{
				model.createMockDay();
				model.setBodyMeasureValusMap(presetValues);
				model.setBodyDayDate(timestamp);
				model.setDayNote(notes);
			}			
			
		}
	}
	
	private void getPrevDayValues(Date beforeThisDate)
	{
		List<BodyMeasureValue> bmValuesForMock = getHelper().getBodyMeasureValuesBefore(beforeThisDate);
		model.setPrevDayValues(bmValuesForMock);
	}
		
	private void getBodyMeasures()
	{
		List<BodyMeasure> allbm = getHelper().getAllBodyMeasures();
		model.setBodyMeasures(allbm);
	}
	
	private int onDispose(Object data)
	{		
		post(new Runnable()
		{	
			@Override
			public void run()
			{
				synchronized (NewBodyMeasuresDayController.this)
				{
					dispose();
				}
			}
		});
		return 0;
	}	
	
	@Override
	protected synchronized void dispose()
	{
		Log.d(TAG,"dispose()");		
		super.dispose();
		model.dispose();
	}
	
	@Override
	public NewBodyMeasuresDayModel getModel()
	{
		return model;
	}

	public DatabaseHelper getHelper()
	{	
		// The helper is fetched from DatabaseManager on each call rather than kept in a field.
		return DatabaseManager.getHelper();
	}
	
}
