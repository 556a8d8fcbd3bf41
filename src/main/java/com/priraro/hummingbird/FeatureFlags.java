package com.priraro.hummingbird;

/**
 * Build-time switches. A non-zero flag turns on JustifyTextView's own justified line drawing; it is
 * off in this build, so the view draws as a plain TextView.
 */
public final class FeatureFlags {
    private static final int JUSTIFY_TEXT = 0;

    private FeatureFlags() {
    }

    public static int getJustifyText() {
        return JUSTIFY_TEXT;
    }
}
