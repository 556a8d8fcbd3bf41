package com.priraro.hummingbird.customui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import androidx.core.view.VelocityTrackerCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Disable ViewPager functionality to swipe left/right if an ad is being displayed
 */
public class CustomArticlesViewPager extends ViewPager {

	// min and max swipe velocity checked at the ad position
	private static float minSwipeVelocity = 0;
	/**
	 * A swipe counts as slow when its first measured speed is above 0 and at most 150 pixels per
	 * second.
	 */
	private static float maxSwipeVelocity = 150;

	private float swipeVelocity;

	// A new ad is inserted at this position in the viewpager.
	// If equal to the current item, slow swipes are not intercepted.
	private int adPosition = -1;

	// Velocity is a fixed unit, pixel per unit time.
	// Time unit is used by computeCurrentVelocity() as follows
	// 1000: Pixels traveled by swipe are converted to Pixels per second
	// 1: Pixels per millisecond (ms)
	private VelocityTracker velocityTracker = null;

	// Enable, disable view pager touch
	private boolean pagingEnabled = true;

	public CustomArticlesViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		// use dp instead of px
		float density=getResources().getDisplayMetrics().density;
		// The page gap is 2dp converted to pixels. Density 3.0 gives 6 px, and the int cast drops
		// the fraction, so density 1.75 gives 3 px.
		int dp = (int) (2f*density);

		// Set gap between views (px)
		setPageMargin(dp);
	}

	private boolean isOnAdPosition() {
		if (getCurrentItem() == adPosition) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true while the gesture's recorded speed is in the slow band. ACTION_DOWN resets the
	 * speed to the minimum so the next move measures it again.
	 */
	private boolean checkSwipeIntercept(MotionEvent ev) {
		int index = ev.getActionIndex();
		int action = ev.getActionMasked();

		switch(action) {
		case MotionEvent.ACTION_DOWN:

			// Obtain a VelocityTracker.
			if(velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}

			// Reset the velocity tracker back to its initial state.
			else {
				velocityTracker.clear();
			}

			// Add a user's movement to the tracker.
			velocityTracker.addMovement(ev);

			// Initilise swipe velocity
			swipeVelocity = minSwipeVelocity; 

			break;

		case MotionEvent.ACTION_MOVE:

			// Obtain a VelocityTracker.
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}

			// Add a user's movement to the tracker.
			velocityTracker.addMovement(ev);

			// Compute the velocity;
			// 1000 gives pixels per second
			velocityTracker.computeCurrentVelocity(1000);

			// Retrieve the velocity of the indicated pointer.
			// Velocity is in pixels per second.
			int pointerId = ev.getPointerId(index);

			// The speed is taken only while it still equals the minimum, so later moves keep the
			// first reading. A reading of exactly 0 is taken again on the next move.
			if(swipeVelocity == minSwipeVelocity) {
				swipeVelocity = Math.abs(VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId)); 
			}

			if ((swipeVelocity > minSwipeVelocity) && (swipeVelocity <= maxSwipeVelocity)) {
				return true;
			}
			else {
				return false;
			}

		case MotionEvent.ACTION_CANCEL:

		case MotionEvent.ACTION_UP:

			try {
				// Return a VelocityTracker object back to be re-used by others.
				if (velocityTracker != null) {
					velocityTracker.recycle();
				}
				// The reference is dropped after recycle, so the next ACTION_DOWN
				// obtains a new tracker instead of clearing the recycled one.
				velocityTracker = null;
			}
			catch (IllegalStateException e) {
			}

			if ((swipeVelocity > minSwipeVelocity) && (swipeVelocity <= maxSwipeVelocity)) {
				return true;
			}
			else {
				return false;
			}

		default:

			if ((swipeVelocity > minSwipeVelocity) && (swipeVelocity <= maxSwipeVelocity)) {
				return true;
			}
			else {
				return false;
			}
		}

		if ((swipeVelocity > minSwipeVelocity) && (swipeVelocity <= maxSwipeVelocity)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (this.pagingEnabled) {
			if (isOnAdPosition()) {
				// On the ad page the pager intercepts only when the swipe is not slow and
				// ViewPager itself would intercept. Slow swipes are left to the child view.
				if (!checkSwipeIntercept(ev) && super.onInterceptTouchEvent(ev)) {
					return true;
				}
				return false;
			} else {
				return super.onInterceptTouchEvent(ev);
			}

		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (this.pagingEnabled) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}
}
