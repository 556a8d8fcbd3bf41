/*
 * Besides the direction rule in the class comment, the listener fires after 25 steps in a row or
 * once the summed delta passes 500 pixels, whichever comes first. A step in the other direction
 * resets both counters, and so does firing. The listener is called without a null check, so it
 * must be set before any overscroll in the watched direction.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Tracks overscrolling in the list and calls the associated
 * listener once the overscroll is long enough in the
 * direction given by the scroll type.
 */
public class MyLibraryListView extends ListView {

	/**
	 * Static, so the 25-step limit is shared by every instance.
	 */
	private static int stretchLimit = 25;
	private int stretching = 0;
	private int scrollDistance = 0;	
	private int typeScroll;
	
	private OverscrollListener listener;
	
	/**
	 * Static and never assigned in this class, so it stays 0 unless set elsewhere; typeScroll also
	 * starts at 0, so a new list watches downward.
	 */
	public static int scrollTypeDown;
	
	public MyLibraryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getTypeScroll() {
		return typeScroll;
	}

	@Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
      
        // Example in downward mode with deltas of 30: after 16 calls the sum is 480, and on the
        // 17th it reaches 510, which is above 500, so onBottomOverscroll fires before the 25-step
        // limit and both counters go back to 0.
        if (getTypeScroll() == scrollTypeDown) {
        	if (deltaY > 0){
        		stretching++;
        		scrollDistance += deltaY;
        		                
                if (stretching == stretchLimit || scrollDistance > 500) {
                	listener.onBottomOverscroll();
                	stretching = 0;
                	scrollDistance = 0;
                }            
        	} else {
            	stretching = 0;
            	scrollDistance = 0;        		
        	}
        } else {
        	if (deltaY < 0){
        		stretching ++;
        		// Upward deltas are negative, so the sum falls and is checked against -500 instead
        		// of 500.
        		scrollDistance += deltaY;
        		                
                if (stretching == stretchLimit || scrollDistance < -500) {
                	listener.onTopOverscroll();
                	stretching = 0;
                	scrollDistance = 0;
                }            
        	} else {
            	stretching = 0;
            	scrollDistance = 0;          		
        	}        	
        }
        // Always delegates, so the list's normal overscroll behaviour still happens while the
        // counters are tracked.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

	   
	public void setListener(OverscrollListener listener) {
		this.listener = listener;
	}

	/**
	 * Resets only the step count; the summed distance keeps its value.
	 */
	public void setStretching(int stretching) {
		this.stretching = stretching;
	}
	
	public void setTypeScroll(int typeScroll) {
		this.typeScroll = typeScroll;
	}




	public interface OverscrollListener {
		public void onBottomOverscroll();

		public void onTopOverscroll();
	}
}
