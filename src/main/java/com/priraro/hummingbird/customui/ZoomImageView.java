/*
 * Zooms by scaling the whole view around the pinch point, not by changing the image matrix. The
 * detector's listener multiplies a running scale by each step's factor, and every new drawable
 * puts that scale back to 1.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The article's full-screen image: pinch to zoom between 1x and 4x. A new image starts unzoomed.
 */
public class ZoomImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the last step, so it is multiplied in and then
                // clamped. For example, scale 3 × 1.5 gives 4.5, kept at 4, and 1.2 × 0.5 gives
                // 0.6, kept at 1.
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first. Returning true keeps the rest of the gesture
        // coming here even when the image view itself would not take it.
        scaleDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }
}
