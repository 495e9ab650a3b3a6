/*
 * Draws the chip itself rather than using child views. onMeasure sizes it to the text plus fixed
 * padding, and onDraw paints a pill-shaped outline or fill and centres the text. setModel, setMan
 * and onVisibilityChanged only store state and ask for a new layout or a redraw.
 */
package com.norvarel.game.words.main.user_label.kit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.norvarel.game.words.listeners.VisibilityListener;
import com.norvarel.game.words.main.user_label.model.Answer;

/**
 * One answer chip: the answer's text in a rounded frame, blue for the man style and pink for the
 * woman style. The layout holding it shows its chosen mark through onVisibilityChanged: a chosen
 * chip is filled with the style colour and its text turns white.
 */
public class CommonKit extends View implements VisibilityListener {

    private static final int COLOR_MAN = Color.rgb(0x3A, 0x8E, 0xF6);
    private static final int COLOR_WOMAN = Color.rgb(0xF6, 0x5A, 0x8E);

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    /**
     * Pixels per dp, used to scale the 1 dp stroke, the 14 dp text and the paddings.
     */
    private final float density;

    private String text = "";
    private boolean man = true;
    private boolean chosen = false;

    public CommonKit(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        framePaint.setStrokeWidth(density);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    public void setModel(Answer answer) {
        text = answer != null && answer.subject != null ? answer.subject : "";
        // The text decides the measured width, so a new model needs a new measure, not just a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setMan(boolean man) {
        this.man = man;
        invalidate();
    }

    /**
     * visible: whether this chip's chosen mark shows.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        chosen = visible;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Adds 16 dp on each side and 10 dp above and below. For example, at density 2 a 60 px
        // wide text gives 124 px, and resolveSize lets the parent's spec cap or fix that size.
        int width = (int) (textPaint.measureText(text) + 32 * density);
        int height = (int) (metrics.descent - metrics.ascent + 20 * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = man ? COLOR_MAN : COLOR_WOMAN;
        // The stroke is centred on the frame's edge, so insetting by half its width keeps the
        // whole 1 dp line inside the view.
        float inset = density / 2;
        frame.set(inset, inset, getWidth() - inset, getHeight() - inset);
        framePaint.setColor(color);
        framePaint.setStyle(chosen ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        // Half the height as corner radius gives the frame fully round ends.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(frame, radius, radius, framePaint);

        textPaint.setColor(chosen ? Color.WHITE : color);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the glyphs vertically. ascent is negative, so with height 100, ascent -30 and
        // descent 8 the baseline is 50 + 11 = 61.
        float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
