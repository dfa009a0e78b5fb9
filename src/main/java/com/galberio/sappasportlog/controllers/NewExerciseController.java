/*
 * Drives the screen that creates or edits an exercise. handleMessage dispatches view events under
 * the controller's monitor. Loading and deletions are posted as Runnables that take the same
 * monitor and move data from DatabaseHelper into NewExerciseModel, while create and edit validate
 * and save directly and return a code. Startup must run first: create and edit look up groups and
 * measure units in the lists it loads, and edit mode changes the exercise it stores in the model.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.NewExerciseViewEvent;
import com.galberio.sappasportlog.models.NewExerciseModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewExerciseController extends AsyncController
{
	private final static String TAG = NewExerciseController.class.getSimpleName();
	private final NewExerciseModel model;
	
	public NewExerciseController()
	{		
		model = NewExerciseModel.createInstance();
	}
	
	@Override
	public synchronized int handleMessage(int what, Object data)
	{
		// Unknown event codes return 0.
		int ret = 0;
		switch (what)
		{			
			case NewExerciseViewEvent.STARTUP:
				ret = onStartup(data);
				break;
			case NewExerciseViewEvent.DELETE_MEASURE_UNIT:
				ret = onDeleteMeasureUnit(data);
				break;
			case NewExerciseViewEvent.CREATE_EXERCISE:
				ret = onCreateExercise(data);
				break;
			case NewExerciseViewEvent.EDIT_EXERCISE:
				ret = onEditExercise(data);
				break;
			case NewExerciseViewEvent.REFRESH_MEASURES:
				ret = onRefreshMeasures(data);
				break;
			case NewExerciseViewEvent.DELETE_EXERCISE_GROUP:
				ret = onDeleteExerciseGroup(data);
				break;
			case NewExerciseViewEvent.GROUP_ADDED_OR_EDITED:
				ret = onRefreshGroups(data);
				break;
			case NewExerciseViewEvent.DISPOSE:
				ret = onDispose(data);
				break;				
		}
		return ret;
	}
	/**
	 * Reloads every exercise group after one was added or edited.
	 */
	private int onRefreshGroups(Object data)
	{
		Log.d(TAG, "onRefreshGroups()");		
		final int id = ((Integer)((Map<String, Object>)data).get("id")).intValue();
		post(new Runnable()
		{	
			@Override
			public void run()
			{
				synchronized (NewExerciseController.this)
				{					
					getAllGroups();
				}
			}
		});
		
		return 0;
	}
	
	/**
	 * Group id 0 is refused with 1, since it marks the uncategorized group. Other ids are looked
	 * up in the model's loaded groups; an id not found there deletes nothing and skips the reload.
	 */
	private int onDeleteExerciseGroup(Object data)
	{
		int ret = 0;
		final int groupId = ((Integer)((Map<String, Object>)data).get("id")).intValue();
		if(groupId==0)
		{
			ret = 1;
			Log.d(TAG, "onDeleteExerciseGroup(), trying to delete uncategorized exercise group");
		}
		else
		{
			post(new Runnable()
			{	
				@Override
				public void run()
				{
					synchronized (NewExerciseController.this)
					{
						ExerciseGroup g = model.getExerciseGroupById(groupId);
						if(g!=null)
						{
							getHelper().deleteExerciseGroup(g);
							getAllGroups();
						}
					}
				}
			});
			
		}
		return ret;
	}
	private int onRefreshMeasures(Object data)
	{
		post( new Runnable()
		{			
			@Override
			public void run()
			{
				synchronized (NewExerciseController.this)
				{
					getAllMeasures();
				}
			}
		});
		return 0;
	}
	
	private int onDispose(Object data)
	{
		post(new Runnable()
		{	
			@Override
			public void run()
			{
				synchronized (NewExerciseController.this)
				{
					dispose();
				}
			}
		});		
		return 0;
	}
	
	/**
	 * Validates and saves on the calling thread. Returns 1 for an empty name, 2 for no measure ids
	 * or a group not in the model, and 3 when rest is not a positive integer, as with "0", "-5",
	 * "abc" or null. Changes go into the model's editable exercise, so edit-mode startup must have
	 * set it.
	 */
	private int onEditExercise(Object data)
	{
		int retval = 0;
		Map<String,Object> map = (Map<String, Object>)data;
		String exerciseName = (String)map.get("name");
		String desc = (String)map.get("desc");
		int groupId = ((Integer)map.get("groupId")).intValue();
		String restTime = (String)map.get("rest");
		long[] measureIds = (long[])map.get("measureIds");
		if(exerciseName == null || "".equals(exerciseName))
		{
			retval = 1;
		}
		else if(measureIds == null || measureIds.length == 0)
		{
			retval = 2;
		}
		else
		{
			int seconds = 0;
			try
			{
				seconds = Integer.parseInt(restTime);
				if(seconds<=0)
					return 3;
					
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error onCreateExercise", e);
				return 3;
			}
			ExerciseGroup group = model.getExerciseGroupById(groupId);			
			if(group == null)
			{
				retval = 2;
			}
			else
			{				
				
				List<MeasureUnit> measures = model.getSelectedMeasureUnits(measureIds);
				
				Exercise exercise = model.getEditableExercise();
				exercise.setName(exerciseName);
				exercise.setMeasureUnits(measures);
				exercise.setRestTime(seconds);
				exercise.setDescription(desc);
				// Group id 0 stands for no group, so the exercise's group is cleared.
				if(group.getId()!=0)
					exercise.setGroup(group);
				else
					exercise.setGroup(null);
				Exercise e = getHelper().updateExercise(exercise);
				// Only a non-null result from the update is passed to the model as the saved
				// exercise.
				if(e!=null)
					model.setSavedExercise(e);;
			}			
				
		}
		return retval;
	}
	
	/**
	 * Uses the same checks and codes as onEditExercise, and also returns 2 when none of the ids
	 * match a loaded measure unit.
	 */
	private int onCreateExercise(Object data)
	{
		int retval = 0;
		Map<String,Object> map = (Map<String, Object>)data;
		String exerciseName = (String)map.get("name");
		String desc = (String)map.get("desc");
		String restTime = (String)map.get("rest");
		int groupId = ((Integer)map.get("groupId")).intValue();
		long[] measureIds = (long[])map.get("measureIds");
		if(exerciseName == null || "".equals(exerciseName))
		{
			retval = 1;
		}
		else if(measureIds == null || measureIds.length ==0)
		{
			retval = 2;
		}
		else
		{
			int seconds = 0;
			try
			{
				seconds = Integer.parseInt(restTime);
				if(seconds<=0)
					return 3;
					
			}
			catch(Exception e)
			{
				Log.w(TAG, "Error onCreateExercise", e);
				return 3;
			}
			List<MeasureUnit> measures = model.getSelectedMeasureUnits(measureIds);
			if(measures.size() == 0)
			{
				retval = 2;
			}
			else
			{
				ExerciseGroup group = model.getExerciseGroupById(groupId);
				if(group == null)
				{
					retval = 2;
				}
				else
				{
					Exercise exercise= new Exercise();
					exercise.setName(exerciseName);
					exercise.setMeasureUnits(measures);
					exercise.setRestTime(seconds);
					exercise.setDescription(desc);
					// For group 0 the new exercise keeps its default group.
					if(group.getId()!=0)
						exercise.setGroup(group);
					Exercise e = getHelper().createExercise(exercise);
					if(e!=null)
						model.setSavedExercise(e);
				}
			}			
		}
		return retval;
	}
	
	/**
	 * position indexes the model's current list of units. The unit is flagged deleted while its
	 * own monitor is held and then removed through the helper. After that the whole list is
	 * reloaded from the database rather than edited in place.
	 */
	protected int onDeleteMeasureUnit(Object data)
	{		
		final HashMap<String, Object> map = (HashMap<String, Object>)data;
		final int position = ((Integer)map.get("position")).intValue();
		post(new Runnable()
		{			
			@Override
			public void run()
			{
				synchronized (NewExerciseController.this)
				{
					boolean fac = false;
					List<MeasureUnit> measures = model.getMeasureUnits();
					MeasureUnit ml =  measures.get(position);
					if(ml!=null)
					{
						synchronized (ml)
						{
							ml.setDeleted(true);
							getHelper().deleteMeasureUnit(ml);
							fac = true;
						}
						
					}	
					if(fac)
					{
						measures =  getHelper().getAllMeasureUnits();
						model.setMeasureUnits(measures);
					}					
				}
			}
		});
		return 0;	
	}
	
	
	

	/**
	 * Groups load first. Edit mode loads the exercise by id with its measure units and stores it
	 * as editable; create mode records the highest exercise id, or 1 when the helper finds none.
	 * Measure units load next, and the startup flag is set last.
	 */
	private int onStartup(Object data)
	{		
		Map<String, Object> map = (Map<String, Object>) data;
		final boolean editMode = ((Boolean)map.get("isEditMode")).booleanValue();
		final int id = ((Integer)map.get("exerciseID")).intValue();
		post(new Runnable() 
		{
			@Override
			public void run()
			{
				synchronized (NewExerciseController.this)
				{	
					getAllGroups();
					if(editMode)
					{
						Exercise e = getHelper().getExerciseByID(id);
						List<MeasureUnit> measures = getHelper().getMeasuresForExercise(e,false);
						e.setMeasureUnits(measures);
						model.setEditableExercise(e);
					}
					else
					{
						Exercise e = getHelper().getMaxExerciseID();
						if(e==null)
							model.setMaxExerciseID(1);
						else
							model.setMaxExerciseID(e.getId());
					}			
					getAllMeasures();		
					model.setStartupDone(true);			
				}
			}
		});
		return 0;
	}
	
	
	private void getAllGroups()
	{
		Log.d(TAG,"getAllGroups()");
		List<ExerciseGroup> groups = getHelper().getAllExerciseGroups(false);	
		model.setExerciseGroups(groups);		
	}
	
	private void getAllMeasures()
	{
		List<MeasureUnit> measures =  getHelper().getAllMeasureUnits();
		model.setMeasureUnits(measures);
	}
	
	@Override
	protected synchronized void dispose()
	{
		Log.d(TAG,"dispose()");		
		super.dispose();
		model.dispose();
	}

	@Override
	public NewExerciseModel getModel()
	{
		return model;
	}

	public DatabaseHelper getHelper()
	{		
		return DatabaseManager.getHelper();
	}
	
}
