/*
 * Scroller that multiplies every startScroll duration by a factor. With the default factor of 1
 * durations are unchanged, and with a factor of 2 a 250 ms scroll takes 500 ms.
 */
package app.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {
    private double scaleFactor = 1;

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScaleFactor(double factor) {
        scaleFactor = factor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The cast truncates, so 333 ms at a factor of 0.5 gives 166 ms, not 167.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
    }
}
