package com.priraro.hummingbird.customui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * ScrollView that reports scrolling, reaching the bottom, and a settled position once scrolling
 * stops. It also keeps focus away from its children.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollListener = null;

    private Runnable settleRunnable;
    private int lastScrollY;
    private boolean touchHeld;
    private boolean scrollActive;
    private int settleDelayMillis = 200;
    private boolean settleScheduled;

    // Used for interim scrolling detection between down and up touch events
    private long pressTime;
    private View pendingView;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This settleRunnable handles most of the logic to detect suitable scroll idle positions
        settleRunnable = (new Runnable() {
            // Polls every 200 ms. It reschedules while Y changed since the last poll or a finger
            // is down, and reports a settle on the first poll where neither holds.
            public void run() {

                int newY = getScrollY();

                if (lastScrollY - newY != 0 || touchHeld) {

                    lastScrollY = getScrollY();

                    postDelayed(settleRunnable, settleDelayMillis);

                } else if (lastScrollY - newY == 0 && !touchHeld) {

                    scrollActive = false;
                    settleScheduled = false;
                    if (scrollListener != null) {
                        scrollListener.onScrollSettled(getId());
                    }
                }
            }
        });
    }


    public interface ScrollViewListener {
        void onScrolled(View s, int x, int y, int oldx, int oldy);
        void onItemHighlight(View s);
        void onItemSelected(View s);
        void onScrollSettled(int id);
        void onBottomReached();
    }


    /*
        Stops focus being drawn for inner view on both long-press and scrolling
     */

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning true reports focus as taken, so no descendant receives it.
        return true;
    }

    /*
        Handy utility to prevent focus drawing within the scrollview
     */
    @Override
    public ArrayList<View> getFocusables(int direction) {
        return new ArrayList<View>();
    }

    /*
        Prevents automatic scrolling to bring a focused child on screen
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

    public void notifyHighlight() {
        scrollListener.onItemHighlight(pendingView);
    }

    public void notifySelect() {
        scrollListener.onItemSelected(pendingView);
    }

    /**
     * True only for a pending view and within 250 ms of startPress.
     */
    public boolean isQuickTap() {
        return pendingView != null && (System.currentTimeMillis() - pressTime <= 250L);
    }

    /**
     * The timestamp must use the System.currentTimeMillis clock, since isQuickTap compares against
     * it.
     */
    public void startPress(View view, long timestamp) {
        pendingView = view;
        pressTime = timestamp;
        notifyHighlight();
        notifySelect();
    }

    public void clearPendingView() {
        pendingView = null;
        pressTime = 0;
    }

    /**
     * Records the current Y as the baseline for the first settle poll.
     */
    public void scheduleSettle() {
        scrollActive = true;
        lastScrollY = getScrollY();
        postDelayed(settleRunnable, settleDelayMillis);
    }


    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {

        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (scrollListener != null) {

            // Report the bottom being reached when the last child ends at the visible bottom edge

            int lastItemPos = getChildAt(getChildCount() - 1).getBottom();

            int delta = lastItemPos - (getHeight() + getScrollY());

            if (delta == 0) {
                Timber.i("Bottom Reached");
                scrollListener.onBottomReached();
            }
            else {
                scrollListener.onScrolled(this, left, top, oldLeft, oldTop);
            }

        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {

        // Touch events over the scrollview are handled via this handler;
        // quick taps notify immediately, other touches wait for the scroll to settle

        switch (ev.getAction()) {

            // Marks the touch as held, so a pending settle poll keeps rescheduling until release.
            case MotionEvent.ACTION_DOWN: {

                if (isQuickTap()) {

                    // Drop a pending view from a previous quick tap

                    clearPendingView();
                }

                scrollActive = true;
                touchHeld = true;

                break;

            }
            case MotionEvent.ACTION_UP: {

                if (isQuickTap()) {

                    /*  Indicates within press/hold duration
                        pendingView indicates the view is
                        still 'hot'

                        Therefore - generate callbacks immediately
                     */

                    notifyHighlight();
                    notifySelect();
                    touchHeld = false;

                }
                else {

                    if (pendingView != null) {
                        notifyHighlight();
                        clearPendingView();
                    }

                    // Cleared before scheduling so the settle poll can complete. settleScheduled
                    // keeps repeated releases from stacking several polls.
                    touchHeld = false;

                    if (!settleScheduled) {
                        settleScheduled = true;
                        scheduleSettle();
                    }
                }

                break;
            }
        }
        // The base class still performs the actual scrolling.
        return super.onTouchEvent(ev);
    }



    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;

        // Stop pending settle checks when the listener is removed
        if (scrollViewListener == null) {
            removeCallbacks(settleRunnable);
            settleScheduled = false;
        }
    }

}
