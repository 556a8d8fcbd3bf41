/*
 * LinearLayout with accessors that read and write its own layout params (width, height, left and
 * top margins), plus a helper that sizes its width to a percentage of another view found by id
 * from the root view.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Resize to a percentage of another view's width
 */
public class ExpandableLinearLayout extends LinearLayout {

	public ExpandableLinearLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	/**
	 * Example: a 1000 px reference at 40 percent gives 400, which is applied. A value of 100
	 * percent or more changes nothing, and neither does a reference not yet laid out, whose width
	 * is 0.
	 */
	private void applyWidthPercent(int idMax, int percentTarget) {

		int wMax = getRootView().findViewById(idMax).getWidth();
		int wTarget = (int) (percentTarget / 100.0 * wMax);

		if (wTarget < wMax) {
			setContentWidth(wTarget);
		}
	}

	public void setWidthPercent(int idMax, int percentTarget) {

		applyWidthPercent(idMax, percentTarget);
	}

	public int getContentHeight() {

        return getLayoutParams().height;
    }

	public int getContentWidth() {

        return getLayoutParams().width;
    }

	/**
	 * This casts to MarginLayoutParams, as do setContentX and setContentY, so the parent must
	 * supply margin params.
	 */
	public int getContentX() {

        return ((MarginLayoutParams) getLayoutParams()).leftMargin;
    }

	public int getContentY() {

        return ((MarginLayoutParams) getLayoutParams()).topMargin;
    }

	public void setContentHeight(int height) {

		ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }

	public void setContentWidth(int width) {

		ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        setLayoutParams(params);
    }

	public void setContentX(int leftMargin) {

		MarginLayoutParams marginParams = ((MarginLayoutParams) getLayoutParams());
        marginParams.leftMargin = leftMargin;
        setLayoutParams(marginParams);
    }

	public void setContentY(int topMargin) {

		MarginLayoutParams marginParams = ((MarginLayoutParams) getLayoutParams());
        marginParams.topMargin = topMargin;
        setLayoutParams(marginParams);
    }
}
