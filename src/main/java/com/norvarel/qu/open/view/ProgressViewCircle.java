/*
 * Draws one circle outline, three density-independent pixels thick, in the q_progress_ring colour,
 * centred in the view.
 */
package com.norvarel.qu.open.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.norvarel.game.words.R;

/**
 * The ring drawn around the floating game menu's logo.
 */
public class ProgressViewCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressViewCircle(Context context) {
        this(context, null);
    }

    public ProgressViewCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressViewCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        paint.setColor(getResources().getColor(R.color.q_progress_ring));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracts the stroke width so the stroke, which is centred on the radius, stays inside
        // the view. A 48x40 view at density 2 has a stroke of 6, so the radius is (40-6)/2 = 17
        // and the outer edge reaches 20.
        float radius = (Math.min(getWidth(), getHeight()) - paint.getStrokeWidth()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
