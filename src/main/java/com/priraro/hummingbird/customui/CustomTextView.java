/*
 * TextView that loads its typeface during inflation from a font asset named by attribute index 0
 * of the CustomTextView styleable, using a fixed fallback file when that attribute is absent. The
 * lookup follows the same steps as CustomButton.
 */
package com.priraro.hummingbird.customui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.base.StyleableAttrs;

/**
 * TextView with custom font
 */
/*
 * Font wrapper
 */
@SuppressLint("AppCompatCustomView")
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    /**
     * Private and called only from the constructor, so the font is chosen once; a view built with
     * null attributes keeps the default typeface.
     */
    private void applyCustomFont(Context context, AttributeSet attrs) {

    	if (attrs != null) {
            TypedArray attributeArray = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomTextView);
            String fontName = attributeArray.getString(0);
            try{
            	if (fontName!=null) {
                    Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                    setTypeface(customFont);
            	} else {
                    Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "EconSansRegOS.otf");
                    setTypeface(customFont);            		
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
            // This sits outside the try, so the attribute array is returned on both success and
            // failure.
            attributeArray.recycle();
        }
    }
}
