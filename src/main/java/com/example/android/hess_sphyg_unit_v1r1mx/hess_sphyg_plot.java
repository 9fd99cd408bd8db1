/*
 * Draws a blood-pressure dial: it fills the view with the background colour, paints the main
 * activity's scaled background bitmap at the origin, and then draws a pivot pin and a needle with
 * a thicker short tail. The needle angle comes from the main activity's static bpNeedle value,
 * read on every onDraw, so that value and scaledbg must be set before the view first draws.
 */
package com.example.android.hess_sphyg_unit_v1r1mx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class hess_sphyg_plot extends View
{
	/**
	 * Colour painted before the bitmap, so it shows wherever the bitmap does not cover the view.
	 */
	public int background;
	public Paint paint = new Paint();
	
	public hess_sphyg_plot(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	    paint.setColor(Color.LTGRAY);
	    background = Color.BLACK;
	    paint.setStrokeWidth(4);
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		float inputangle;
		float tailinputangle;
		
		canvas.drawColor(background); 
	    canvas.drawBitmap(hess_unit_main_activity.scaledbg, 0, 0, null);

	    // ****************************************
	    // * Draw stylus support pin
	    // ****************************************
		canvas.drawCircle(302, 306, 15, paint);
		
	    // ****************************************
	    // * Draw needle and 'tail'
	    // ****************************************
		// Convert the reading to a gauge angle in degrees, clamped to 0..342.5
		inputangle = hess_unit_main_activity.bpNeedle/0.8875F;
		if (inputangle < 0) 
			inputangle = 0;
		if (inputangle > 342.5F) 
			inputangle = 342.5F;
		// Draw needle followed by shorter 'tail' on the other side of the pivot
		float needlelen = 275F;
		// The tail is 75 px long, so it reaches only a short way past the pivot.
		float taillen = needlelen-200F;
		float needlex = 302F;
		float needley = 306F;
		
		// Gauge is rotated 180 degrees; tail points opposite the needle
		if (inputangle >= 180F) inputangle = inputangle-180F; else inputangle = inputangle+180F;
		// The tail angle is kept within 0..360; for example, a needle at 280 gives a tail at 100.
		tailinputangle = inputangle+180F;
		if (inputangle >= 180F) tailinputangle = inputangle-180F;
		inputangle =(float)Math.toRadians(inputangle);
		tailinputangle =(float)Math.toRadians(tailinputangle);
		// Screen y grows downward, so subtracting the cosine puts 0 degrees straight up, with
		// angles turning clockwise. For example, bpNeedle 88.75 gives 100, then 280 after the
		// flip, so x ≈ 302 − 270.8 = 31.2 and y ≈ 306 − 47.8 = 258.2.
		float targetx = (float)(needlex+needlelen*Math.sin(inputangle));
		float targety = (float)(needley-needlelen*Math.cos(inputangle));
		float targetxtail = (float)(needlex+taillen*Math.sin(tailinputangle));
		float targetytail = (float)(needley-taillen*Math.cos(tailinputangle));
		paint.setStrokeWidth(4);
		canvas.drawLine(needlex,needley, targetx, targety,paint);
		paint.setStrokeWidth(10);
		canvas.drawLine(needlex,needley, targetxtail, targetytail,paint);
		// Puts back the constructor's width on the shared public paint.
		paint.setStrokeWidth(4);
	}
}
