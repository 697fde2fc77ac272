/*
 * Custom view that animates by redrawing itself: each onDraw paints a 270-degree arc, advances the
 * start angle and schedules the next frame.
 */
package com.drasavik.flashshare.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinning wheel shown while a page loads: an arc that turns a little on each frame while the
 * wheel is visible.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int angle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // 6 dp converted to pixels by the screen density.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF33B5E5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // The oval is inset by the stroke width so the stroke is not clipped at the view's edges.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // Advances 8 degrees per frame; the modulo keeps angle in 0 to 352.
        angle = (angle + 8) % 360;
        // Once the view is hidden, no further frame is scheduled.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(16);
        }
    }
}
