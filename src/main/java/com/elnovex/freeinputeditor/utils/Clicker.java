/*
 * Decides whether a touch trace was a click. stratTrace seeds a bounding box at the first point,
 * and trace widens it with each later point. isClick accepts the trace when the box fits within
 * tolerance times density on both axes, and getX and getY report the box centre.
 */
package com.elnovex.freeinputeditor.utils;

import android.content.res.Resources;
import android.graphics.RectF;
import android.util.TypedValue;

public class Clicker {
	private static final float defaultTolerance = 10f;
	private final RectF traceRect = new RectF();
	private float tolerance = defaultTolerance;
    /**
     * Pixels per dp from the system display metrics. With a density of 2, the default tolerance of
     * 10 allows a box up to 20 pixels wide.
     */
    private float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1 ,Resources.getSystem().getDisplayMetrics());
	
	public void stratTrace(float x,float y) {
		traceRect.left = traceRect.right = x;
		traceRect.top = traceRect.bottom = y;
	}
	
	public void trace(float x,float y) {
		traceRect.left = Math.min(x, traceRect.left);
		traceRect.right = Math.max(x, traceRect.right);
		traceRect.top = Math.min(y, traceRect.top);
		traceRect.bottom = Math.max(y, traceRect.bottom);
	}
	
	public boolean isClick() {
		return traceRect.width() <= tolerance*density && traceRect.height() <= tolerance*density;
	}
	
	public void  setTolearte(float tolerance) {
		this.tolerance = tolerance;
	}
	
	public float getX() {
		return traceRect.left + traceRect.width()/2f;
	}
	
	public float getY() {
		return traceRect.top + traceRect.height()/2f;
	}

    public void setDensity(float density){
        this.density = density;
    }
}
