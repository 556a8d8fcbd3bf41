package app.base;

import com.priraro.hummingbird.R;

/**
 * The custom attributes the app's views read: CustomTextView's first attribute is the font file
 * name under assets/fonts/.
 */
public final class StyleableAttrs {

    public static final int[] CustomTextView = R.styleable.CustomTextView;

    private StyleableAttrs() {
    }
}
