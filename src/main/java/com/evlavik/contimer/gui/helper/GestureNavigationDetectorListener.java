/*
 * Turns a horizontal fling into one of two navigation callbacks that subclasses implement.
 */
package com.evlavik.contimer.gui.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class GestureNavigationDetectorListener extends GestureDetector.SimpleOnGestureListener {
	
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF = 80;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;

    /**
     * A fling counts when the horizontal travel exceeds 120 and the horizontal speed exceeds 150;
     * for example, from x 400 to x 250 at 200 per second calls toGestureRightToLeft. Any other
     * fling returns false, so it is not consumed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // right to left swipe
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    toGestureRightToLeft();
            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    toGestureLeftToRight(); 
            } else {
                    return false;
            }
            return true;
    }
    
    public abstract void toGestureRightToLeft();
    
    public abstract void toGestureLeftToRight();

}
