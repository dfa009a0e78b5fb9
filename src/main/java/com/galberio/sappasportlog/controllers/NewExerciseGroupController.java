/*
 * Handles the screen that names a new exercise group or renames a stored one, using its own
 * STARTUP, DISPOSE and SAVE codes. Startup must come first: it puts the edit mode and the group
 * being edited into NewExerciseGroupModel, and the posted save later reads them. Work runs in
 * posted Runnables under the controller's monitor, and the model is told which group was saved.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.models.NewExerciseGroupModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;

import java.util.Map;

public class NewExerciseGroupController extends AsyncController
{
	/**
	 * Message codes for handleMessage; unknown codes return 0.
	 */
	public static final int STARTUP = 1;
	public static final int DISPOSE = 2;
	public static final int SAVE = 3;
	private static final String TAG = NewExerciseGroupController.class.getSimpleName();
	private final NewExerciseGroupModel model;
	
	public NewExerciseGroupController()
	{
		model = new NewExerciseGroupModel();	
	}
		
	
	
	@Override
	public synchronized int handleMessage(int what, Object data)
	{
		int ret = 0;
		switch (what)
		{
			case STARTUP:
				ret = onStartup(data);
				break;
			case DISPOSE:
				ret = onDispose(data);
				break;
			case SAVE:
				ret = onSave(data);
				break;
		}
		return ret;
	}
	
	/**
	 * An empty or null name returns 1 and posts nothing. Otherwise edit mode renames and updates
	 * the model's editable group, while create mode inserts a new one; failures are only logged.
	 */
	private int onSave(Object data)
	{
		int ret = 0;
		Log.d(TAG,"onSave()");
		Map<String, Object> map = (Map<String, Object>)data;
		final String name = (String)map.get("name");
		if(name == null || "".equals(name))
		{
			ret = 1;
			Log.d(TAG,"onSave(), Name is empty");
		}
		else
		{
			post(new Runnable()
			{
				
				@Override
				public void run()
				{
					synchronized (NewExerciseGroupController.this)
					{
						try
						{
							ExerciseGroup group = null;
							if(model.isEditMode())
								group = model.getEditableGroup();
							else
								group = new ExerciseGroup();
							group.setName(name);
							if(model.isEditMode())
								getHelper().updateExerciseGroup(group);
							else
								getHelper().createExerciseGroup(group);
							model.setExerciseGroupAdded(group);
						}
						catch (Exception e)
						{
							Log.e(TAG,"Error run",e);
						}						
					}	
				}	
			});
		}
		return ret;
	}
	
	private int onDispose(Object data)
	{
		Log.d(TAG,"onDispose()");
		post(new Runnable()
		{	
			@Override
			public void run()
			{
				synchronized (NewExerciseGroupController.this)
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
	
	

	/**
	 * Edit mode needs a real groupId and returns 1 for -1; create mode accepts any id and loads
	 * nothing. The edit flag is set only when true, so create mode leaves the model's flag as it
	 * was.
	 */
	private int onStartup(Object data)
	{
		Log.d(TAG,"onStartup()");
		int ret = 0;
		Map<String, Object> map = (Map<String, Object>)data;
		final int groupId = ((Integer)map.get("groupId")).intValue();
		final boolean isEditMode = ((Boolean)map.get("isEditMode")).booleanValue();
		if(isEditMode && groupId==-1)
		{
			ret = 1;
			Log.d(TAG,"onStartup(), Group ID cannot be -1 in edit mode");
		}
		else
		{
			post(new Runnable()
			{		
				@Override
				public void run()
				{
					synchronized (NewExerciseGroupController.this)
					{
						if(isEditMode)
						{
							model.setEditMode(isEditMode);
							ExerciseGroup eg = getHelper().getExerciseGroupById(groupId);
							model.setEditableGroup(eg);
						}
						// Startup is flagged done in both modes, and in edit mode only after the
						// group is stored in the model.
						model.setStartupDone(true);
					}
				}
			});			
		}
		return ret;
	}	

	@Override
	public NewExerciseGroupModel getModel()
	{
		return model;
	}

	private DatabaseHelper getHelper()
	{		
		return DatabaseManager.getHelper();
	}
}
