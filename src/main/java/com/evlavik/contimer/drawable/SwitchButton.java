/*
 * Draws its title text over a sweep gradient background whose center follows the finger while it
 * is down. The constructor and each touch event build a new GradientDrawable from the three stored
 * colors. Up or cancel restores the centered gradient.
 */
package com.evlavik.contimer.drawable;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwitchButton extends RelativeLayout implements View.OnTouchListener {

	private Context context;
	
	private int startColor;
	private int centerColor;
	private int endColor;
	
	private TextView titleText;
	
	public SwitchButton(Context context, TextView titleText, int startColor, int centerColor, int endColor) {
		super(context);
		
		this.context = context;
		this.titleText = titleText;
		this.startColor = startColor;
		this.endColor = endColor;
		this.centerColor = centerColor;
		
		addView(titleText);
		
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { startColor, centerColor, endColor });
		// Gives this drawable its own state, so the later changes to it do not affect other
		// drawables sharing the same constant state.
		gd.mutate();
		gd.setCornerRadius(0.5f);
		gd.setGradientCenter(0.5f, 0.5f);
		gd.setGradientType(GradientDrawable.SWEEP_GRADIENT);
		setBackgroundDrawable(gd);
		setOnTouchListener(this);
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) {
    	// Lifting the finger or cancelling the gesture puts the gradient center back in the
    	// middle.
    	if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
    		GradientDrawable gd = new GradientDrawable(
        			GradientDrawable.Orientation.RIGHT_LEFT, 
        			new int[] { startColor, centerColor, endColor });
        	gd.mutate();
        	gd.setCornerRadius(0.5f);
        	gd.setGradientCenter(0.5f, 0.5f);
        	gd.setGradientType(GradientDrawable.SWEEP_GRADIENT);
        	setBackgroundDrawable(gd);
    	} else {
        	// gradient center follows the touch position
        	GradientDrawable gd = new GradientDrawable(
        			GradientDrawable.Orientation.RIGHT_LEFT, 
        			new int[] { startColor, centerColor, endColor });
        	gd.mutate();
        	gd.setCornerRadius(0.5f);
        	// Maps the touch x to a fraction of the width: x 150 on a 300 px wide button gives
        	// 0.5; a finger past either edge gives a value below 0 or above 1.
        	gd.setGradientCenter(event.getX()/getWidth(), 0.5f);
        	gd.setGradientType(GradientDrawable.SWEEP_GRADIENT);
        	setBackgroundDrawable(gd);
    	}
    	invalidate();
    	// Consuming the event, ACTION_DOWN included, makes the following move and up events arrive
    	// here as well.
    	return true;
    }
}
