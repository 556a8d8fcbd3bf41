/*
 * ViewPager that turns its pages on a timer. startAutoScroll queues Handler message 0; each
 * handled message moves one page and queues the next; stopAutoScroll removes whatever is pending.
 * Automatic moves run with the slow scale factor on a ScaledScroller that is swapped in by
 * reflection, and the fast factor is restored afterwards. The ends wrap when cycling is on, and
 * each down touch is reported to the listener before normal dispatch.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.ViewPager;

import app.ui.ScaledScroller;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * TOC Header Cycle Views + Animation
 */
public class CustomTocHeaderViewPager extends ViewPager {

	public interface UserTouchListener {

		void onUserTouch();

	}

	// autoscroll implementation
	private boolean cycleEnabled = true;
	private boolean borderAnimationEnabled = true;
	private long cycleDelay;
	/**
	 * These are scale factors handed to the scroller: slowSpeed (3) during automatic moves and
	 * fastSpeed (1) the rest of the time.
	 */
	private double slowSpeed;
	private double fastSpeed;
	private boolean autoScrolling = false;
	private boolean scrollStarted;

	private ScaledScroller scroller = null;

	private int scrollDirection;

	private Handler handler;

	// listener
	private UserTouchListener listener;

	public CustomTocHeaderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.cycleDelay = 2000;
		this.slowSpeed = 3;
		this.fastSpeed = 1;
		this.scrollStarted = false;
		this.scrollDirection = 1;

		initialize();
	}

	private void initialize() {
		handler = new AutoScrollHandler(this);
		replaceScroller();
	}

	/**
	 * The handler holds the pager weakly, so a queued delayed message does not keep it reachable;
	 * once the pager is collected, the message is ignored.
	 */
	private static class AutoScrollHandler extends Handler {

		private final WeakReference<CustomTocHeaderViewPager> pagerRef;

		public AutoScrollHandler(CustomTocHeaderViewPager pager) {
			pagerRef = new WeakReference<>(pager);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				CustomTocHeaderViewPager pager = pagerRef.get();
				if (pager != null) {
					// The slow factor has to be in place before scrollToNextPage starts the
					// scroll, and the fast factor is restored right after it.
					pager.scroller.setScaleFactor(pager.slowSpeed);
					pager.scrollToNextPage();
					pager.scroller.setScaleFactor(pager.fastSpeed);
					// Adding the scroll duration makes cycleDelay count from the end of the page
					// animation.
					pager.scheduleNextScroll(pager.cycleDelay + pager.scroller.getDuration());
				}
			}
		}
	}

	private void scheduleNextScroll(long delay) {

		// Removing message 0 first keeps at most one move pending, so repeated start calls do not
		// stack timers.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, delay);
	}

	// Swap the ViewPager's private scroller for one with a scalable duration
	private void replaceScroller() {

		try {
			// sInterpolator is static, hence get(null). If either field lookup fails, the stock
			// scroller stays and the scroller field remains null.
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);

			scroller = new ScaledScroller(getContext(), (Interpolator)interpolatorField.get(null));
			scrollerField.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scrollToNextPage() {

		androidx.viewpager.widget.PagerAdapter adapter = getAdapter();
		int current = getCurrentItem();

		if (adapter != null) {
			int pageCount = adapter.getCount();

			// Example with 3 pages moving forward from page 2: current becomes 3, which equals
			// pageCount, so page 0 is shown without animation. Moving backwards from page 0 gives
			// -1 and jumps to page 2, animated only when border animation is on. With cycling off,
			// the pager stays put at either end.
			if (pageCount > 1) { // enforce across view to satisfy scrolling animation
				if (scrollDirection == 0) {
					current--;
				} else {
					current++;
				}

				if (current < 0) {
					if (cycleEnabled) {
						setCurrentItem(pageCount-1, borderAnimationEnabled);
					}
				} else if (current == pageCount) {
					if (cycleEnabled) {
						setCurrentItem(0, false);
					}
				} else {
					setCurrentItem(current, true);
				}
			}
		}
	}

	public void startAutoScroll(int delayMillis) {

		autoScrolling = true;
		scheduleNextScroll(delayMillis);
	}

	public void stopAutoScroll() {

		autoScrolling = false;
		handler.removeMessages(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// The listener is called without a null check whenever getActionMasked(ev) returns
		// ACTION_DOWN, so set it before touches arrive.
		if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN) {
			listener.onUserTouch();
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setBorderAnimation(boolean borderAnimation) {

		this.borderAnimationEnabled = borderAnimation;
	}

	public void setCycle(boolean cycle) {

		this.cycleEnabled = cycle;
	}

	public void setListener(UserTouchListener listener) {

		this.listener = listener;
	}
}
