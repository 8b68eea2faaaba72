package com.lanviren.assistant.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.lanviren.assistant.R;
import com.lanviren.assistant.data.Rotate3dAnimation;
import com.lanviren.assistant.data.Rotate3dData;
import com.lanviren.assistant.intrfaces.OnTouchActionInterface;

import java.util.Timer;
import java.util.TimerTask;

/**
 * AnimRot3D class implements a touch listener which tilts the touched view in 3D
 * and reports clicks and long clicks.
 * Please add following tags:
 * 1. For random rotataion data - R.id.id_rotate_data_tag
 * 2. For collection position in collection (if it is a collection) - R.id.id_position_tag
**/
public class AnimRot3D implements View.OnTouchListener{
	/**
	 * Milliseconds a press must last before it counts as a long click.
	 */
	private static final int LONG_CLICK_TIMER = 750;
	private OnTouchActionInterface actionListener = null; 
	private int position = -1;
	private Timer actionTimer = null;
	/**
	 * Guards actionTimer, which each new press replaces and each release cancels.
	 */
	private Object syncObject = new Object();
	/**
	 * Set once a long click has fired or the gesture has ended, so one press yields at most one
	 * action.
	 */
	private boolean timerFired = false;
	
	/**
	 * AnimRot3D()
	 * @param listener			Receives click and long click actions
	 */
	public AnimRot3D(OnTouchActionInterface listener){
		actionListener = listener;
	}
	
	/**
	 * onTouch()
	 * View click action handler.
	 * @param v				
	 * @param event
	 */
	public boolean onTouch(final View v, MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			Object positionObj = v.getTag(R.id.id_position_tag);
			if(positionObj instanceof Integer){
				position = (Integer) positionObj;
			}
			else{
				position = -1;
			}
			// tilt towards the touched side
			int rotX = (int)event.getX();
			int rotY = (int)event.getY();
			// Touches on the right half tilt by +10 degrees, on the left half by -10.
			boolean invertAngle = rotX > v.getWidth()/2;
			Rotate3dData rotateData = new Rotate3dData(rotX, rotY, invertAngle ? 10.0f : -10.0f);
	        // The pivot is mirrored across the view: a touch at x=20 on a 100-wide view pivots at
	        // x=80.
	        Rotate3dAnimation rotation = new Rotate3dAnimation(0.0f, rotateData.Angle, v.getWidth() - rotX, v.getHeight() - rotY, 0.0f, false);
	        rotation.setDuration(100);
	        rotation.setFillAfter(true);
	        rotation.setInterpolator(new AccelerateInterpolator());
	        v.setAnimation(rotation);
	        v.startAnimation(rotation);
	        // Stored so that up or cancel can rotate back from the same angle and pivot.
	        v.setTag(R.id.id_rotate_data_tag, rotateData);
	        timerFired = false;
	        // A new press cancels any pending long-click timer before scheduling its own.
	        synchronized (syncObject) {
	        	if (actionTimer != null){
	        		actionTimer.cancel();
	        	}
	        	// Daemon timer; its task runs on the timer thread, so OnLongClick is called off
	        	// the UI thread.
	        	actionTimer = new Timer(true);
	        	actionTimer.schedule(new TimerTask() {
	    			@Override
	    			public void run() {				
	    				// The flag is checked and set under the lock that the release takes too, so
	    				// one press gives either a long click or a click.
	    				synchronized (syncObject) {
	    					if(!timerFired){
	    						timerFired = true;
	    						if(actionListener != null){
	    							actionListener.OnLongClick(v, position);
	    						}
	    					}
	    				}
	    			}
	    		}, LONG_CLICK_TIMER);
	        	// Returning true on down keeps the rest of this gesture coming to this listener.
	        	return true;
			}
		}
		else{
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				Object rotateDataObj = v.getTag(R.id.id_rotate_data_tag);
				if(rotateDataObj instanceof Rotate3dData){
					Rotate3dData rotateData = (Rotate3dData) rotateDataObj;
	        		// setup rotation animation settings
					Rotate3dAnimation rotation = new Rotate3dAnimation(rotateData.Angle, 0.0f, v.getWidth() - rotateData.X, v.getHeight() - rotateData.Y, 0.0f, false);
					rotation.setDuration(100);
					rotation.setFillAfter(true);
					rotation.setInterpolator(new AccelerateInterpolator());
					v.setAnimation(rotation);
					v.startAnimation(rotation);
				}
				// Cancel ends the gesture with neither a click nor a long click.
				if(event.getAction() == MotionEvent.ACTION_CANCEL){
					synchronized (syncObject) {
						if (actionTimer != null){
							actionTimer.cancel();
						}
						actionTimer = null;
					}  
					timerFired = true;						
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					synchronized (syncObject) {
						if (actionTimer != null){
							actionTimer.cancel();
						}
						actionTimer = null;
						// A click is reported only if the long-click timer has not fired first.
						if(actionListener != null && !timerFired){						
							actionListener.OnClick(v, position); 
						}
						timerFired = true;
					}
				}
			}				
		}

		// Move, up and cancel events are left unconsumed.
		return false;
	}
	
}
