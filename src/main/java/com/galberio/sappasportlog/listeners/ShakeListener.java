/*
 * Detects a shake from three-axis sensor readings and calls the registered OnShakeListener. A
 * reading counts as a direction change when its summed axis change, measured against the last
 * counted reading, exceeds MIN_FORCE and it arrives less than 200 ms after the previous change; a
 * longer gap resets the count. Four changes within 400 ms of the first one fire onShake, and
 * readings are then ignored for 1000 ms. setOnShakeListener must be called before a shake is
 * detected, because onShake is invoked without a null check.
 */
package com.galberio.sappasportlog.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

public class ShakeListener implements SensorEventListener
{

	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
	private static final int MIN_DIRECTION_CHANGE = 4; 
	private static final int MIN_FORCE = 15;
	private final static int PAUSE_AFTER_SHAKE = 1000;
	
	private long mFirstDirectionChangeTime = 0;
	private long mLastDirectionChangeTime;
	private long mLastSuccessfulShakeTime = 0;
	private int mDirectionChangeCount = 0;

	private float lastX=0, lastY=0, lastZ=0;

	private OnShakeListener mShakeListener;

	public interface OnShakeListener
    {
		public void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener)
    {
		this.mShakeListener = listener;
	}

	public void onSensorChanged(SensorEvent se) {
		long now = SystemClock.elapsedRealtime();
		
		// Readings are dropped until PAUSE_AFTER_SHAKE ms have passed since the last shake; zero
		// means no shake has happened yet.
		if (mLastSuccessfulShakeTime==0 || (mLastSuccessfulShakeTime + PAUSE_AFTER_SHAKE <= now))
		{
	      float x = se.values[0];
	      float y = se.values[1];
	      float z = se.values[2];
	      float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
	      if (totalMovement > MIN_FORCE)
          {
	    	  
	    	  if (mFirstDirectionChangeTime==0)
	    	  {
	    		  mFirstDirectionChangeTime = now;
	    		  mLastDirectionChangeTime = now;
	    	  }
	    	  
	    	  long lastChangeWasAgo = now - mLastDirectionChangeTime;
	    	  // Example: changes at 1000, 1100, 1200 and 1300 ms reach a count of 4 in 300 ms and
	    	  // fire; a change at 1250 after one at 1000 resets the count instead.
	    	  if (lastChangeWasAgo<MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE)
	    	  {
	    		  mLastDirectionChangeTime = now;
	    		  mDirectionChangeCount++;
	    		  
	    		  lastX = x;
			      lastY = y;
			      lastZ = z;
	    		  
	    		  if (mDirectionChangeCount>=MIN_DIRECTION_CHANGE)
	    		  {
	    			  long totalDuration = now - mFirstDirectionChangeTime;
	    			  if (totalDuration<MAX_TOTAL_DURATION_OF_SHAKE)
	    			  {
		    			  mLastSuccessfulShakeTime = now;
		    			  
	    				  mShakeListener.onShake();
	    				  resetShakeParameters();
	    			  }
	    		  }
	    	  }
	    	  else
	    	  {
	    		  resetShakeParameters();
	    	  }
	    	  
          }
		}
	}

	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX=0;
		lastY=0;
		lastZ=0;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
