/*
 * Stand-in for the Cocos2d-x engine's 2D canvas (org.cocos2dx.lib.CanvasRenderingContext2DImpl):
 * measures the line height of text in the given font family and size with an Android Paint.
 */
package org.cocos2dx.lib;

import android.graphics.Paint;
import android.graphics.Typeface;

public class CanvasRenderingContext2DImpl {

    public static float getTextLineHeight(String fontName, String svgStrokeLinecap, float fontSize,
                                          String fontFillColor, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        paint.setTextSize(fontSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}
