/*
 * Draws the view's text so that every line except the last stretches to the view's width, but only
 * when FeatureFlags.getJustifyText() is nonzero; otherwise drawing is left to the parent view.
 * onDraw walks the lines of the view's existing Layout. It draws nothing when there is no layout
 * yet. Each justified line goes to drawJustifiedLine, which draws it character by character with
 * extra spacing. Both drawing methods share viewWidth and baselineY, which onDraw sets before each
 * call. setMarginBottom separately picks one of two paragraph bottom margins.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.priraro.hummingbird.FeatureFlags;
import com.priraro.hummingbird.R;

public class JustifyTextView extends CustomTextView {

    private int viewWidth;
    /**
     * Baseline of the current line, shared with drawJustifiedLine. Each onDraw resets it to one
     * text size below the top and moves it down one line height after every line.
     */
    private int baselineY;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (FeatureFlags.getJustifyText() != 0) {
            TextPaint paint = getPaint();
            paint.setColor(this.getCurrentTextColor());
            paint.drawableState = getDrawableState();
            viewWidth = getMeasuredWidth();
            String text = getText().toString();

            baselineY = 0;

            baselineY += getTextSize();

            Layout layout = getLayout();
            if (layout == null) {
                return;
            }
            Paint.FontMetrics fm = paint.getFontMetrics();
            int height = (int) Math.ceil(fm.descent - fm.ascent);
            // Line height is the font height rounded up, scaled by the layout's spacing, then
            // truncated. For example, 18.4 becomes 19, and with multiplier 1.2 and extra 2 it
            // gives 24.
            height = (int) (height * layout.getSpacingMultiplier() + layout.getSpacingAdd());
            for (int i = 0; i < layout.getLineCount(); i++) {
                boolean justify;
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
                String line = text.substring(lineStart, lineEnd);
                // The last line is drawn as is; every other line is justified.
                justify = i != layout.getLineCount() - 1;
                if (justify) {
                    drawJustifiedLine(canvas, lineStart, lineEnd, line, lineWidth);
                } else {
                    canvas.drawText(line, 0, baselineY, paint);
                }
                baselineY += height;
            }
        } else {
            super.onDraw(canvas);
        }
    }


    private void drawJustifiedLine(Canvas canvas, int lineStart, int lineEnd, String line, float lineWidth) {
        int numSpaces;
        boolean indented = isIndented(line);
        if (indented) {
            // drop the 3-character indentation before spreading the characters
            line = line.substring(3);
            lineWidth = StaticLayout.getDesiredWidth(line, 0, line.length(), getPaint());
        }
        numSpaces = line.length() - 1;
        float x = 0;
        float charWidth;
        // The gap between the line's natural width and the view width is split evenly between the
        // characters. For example, with a view width of 300, a line width of 270 and 31
        // characters, each of the 30 gaps gets 1 extra pixel after its character.
        float justifyWidth = (viewWidth - lineWidth) / (numSpaces);
        for (int k = 0; k < line.length(); k++) {
            String c = String.valueOf(line.charAt(k));
            charWidth = StaticLayout.getDesiredWidth(c, getPaint());
            canvas.drawText(c, x, baselineY, getPaint());
            x = x + charWidth + justifyWidth;

        }
    }

    private boolean isIndented(String line) {
        // Needs more than three characters and checks the first three for spaces.
        return line.length() > 3 && line.charAt(0) == ' ' && line.charAt(1) == ' ' && line.charAt(2) == ' ';
    }

    public void setMarginBottom(int flag) {
        // The cast requires the view to sit in a LinearLayout. Flag 0 picks the en paragraph
        // margin, and any other value picks the general paragraph margin.
        if (flag == 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
            layoutParams.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.en_paragraph_bottom_margin);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
            layoutParams.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.paragraph_bottom_margin);
        }
    }


}
