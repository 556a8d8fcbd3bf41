/*
 * Button that takes its typeface from a font asset named by attribute index 0 of the
 * CustomTextView styleable, or from a fixed fallback file when that attribute is unset.
 */
package com.priraro.hummingbird.customui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import app.base.StyleableAttrs;

@SuppressLint("AppCompatCustomView")
public class CustomButton extends Button {

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(context, attrs);
	}

	/**
	 * A view inflated with null attributes keeps the default typeface; otherwise a name such as
	 * "x.ttf" is loaded from "fonts/x.ttf" in the app assets.
	 */
	public void applyCustomFont(Context context, AttributeSet attrs) {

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
			// This runs after the catch, so the attribute array is released whether or not loading
			// succeeded.
			attributeArray.recycle();
		}
	}
}
