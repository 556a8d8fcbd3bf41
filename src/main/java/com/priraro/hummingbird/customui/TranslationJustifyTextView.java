/*
 * When the language index is 0, draws the text with every line except the last justified character
 * by character; otherwise drawing is left to TextView. onDraw reuses the TextView layout's line
 * breaks and spacing and advances the shared baseline field line by line. drawJustifiedLine
 * spreads each line's characters so the gaps fill viewWidth.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import app.base.BaseActivity2;

public class TranslationJustifyTextView extends TextView {
	
	/**
	 * Both fields are set by onDraw before each drawJustifiedLine call.
	 */
	private int viewWidth;
	private int baseline;
	
	public TranslationJustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/* Spreads the characters of a line evenly across the view width */
	private void drawJustifiedLine(Canvas canvas, int lineStart, int lineEnd, String lineText, float lineTextWidth) {
		String text = lineText;
		float textWidth = lineTextWidth;
		
		// A line longer than three characters that starts with two spaces loses those two
		// spaces. It is then justified from x = 0.
		if (hasIndent(text)) {
			text = text.substring(2);
			textWidth = StaticLayout.getDesiredWidth(text, getPaint());
		}
		
		int times = text.length() - 1;
		// Example: viewWidth 300 and a five-character line measuring 100 give times 4 and
		// spaceWidth 50. Each of the four gaps gets 50 extra, so the last character ends at x =
		// 300.
		float spaceWidth = (viewWidth - textWidth) / times;
		
		float xOffset = 0;
		for (int i = 0; i < text.length(); i++) {
			String letter = String.valueOf(text.charAt(i));
			float letterWidth = StaticLayout.getDesiredWidth(letter, getPaint());
			canvas.drawText(letter, xOffset, baseline, getPaint());
			xOffset += (letterWidth + spaceWidth);
		}
	}
	
	private boolean hasIndent(String text) {
		return text.length() > 3 && (text.charAt(0) == ' ' && text.charAt(1) == ' ');
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
 	if (BaseActivity2.getLanguageIndex() == 0) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		this.viewWidth = getMeasuredWidth();

		String text = getText().toString();
		int top = 0;

		int leftMargin = 0;
		// The first baseline is placed one text size below the view's top.
		baseline = top + (int)getTextSize();

		Layout layout = getLayout();
		if (layout == null)
			return;

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		int standardLineHeight = (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		// Line height follows the layout's spacing multiplier and extra: an ascent-to-descent span
		// of 40 with multiplier 1.2 and add 0 gives 48.
		int lineHeight = (int)(standardLineHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());
		for (int i = 0; i < layout.getLineCount(); i++) {
			int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);
			float lineTextWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
			
			String lineText = text.substring(lineStart, lineEnd);
			
			// The last line is drawn unjustified from the left edge so a short final line is not
			// stretched across the width.
			if(i == layout.getLineCount() - 1) {
				canvas.drawText(lineText, leftMargin, baseline, paint);
			} else {
				drawJustifiedLine(canvas, lineStart, lineEnd, lineText, lineTextWidth);
			}
			
			baseline += lineHeight;
		}
 	} else {
 		super.onDraw(canvas);
 	}
	
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
