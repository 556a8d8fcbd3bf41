/*
 * ViewPager with a paging switch. While paging is disabled, both the intercept and touch handlers
 * return false, so drags are neither taken from child views nor used to turn pages.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Used to enable/disable view pager functionality to swipe left/right
 */
/*
 * Intro Screen ViewPager
 */
public class CustomIntroScreensViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomIntroScreensViewPager(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (this.pagingEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (this.pagingEnabled) {
			return super.onTouchEvent(ev);
		}
		return false;
	}

	/**
	 * Both handlers read this flag on every event, so a change takes effect from the next touch.
	 */
	public void setPagingEnabled(boolean pagingEnabled) {

		this.pagingEnabled = pagingEnabled;
	}
}
