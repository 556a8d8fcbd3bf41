/*
 * ViewPager with a paging switch. When it is disabled, onInterceptTouchEvent and onTouchEvent both
 * return false, so swipes neither turn pages nor are taken from child views.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Enable/disable view pager functionality to swipe left/right
 */
public class CustomTocSectionViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomTocSectionViewPager(Context context, AttributeSet attrs) {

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
	 * Both touch handlers read this on every event, so the change applies from the next touch.
	 */
	public void setPagingEnabled(boolean pagingEnabled) {

		this.pagingEnabled = pagingEnabled;
	}
}
