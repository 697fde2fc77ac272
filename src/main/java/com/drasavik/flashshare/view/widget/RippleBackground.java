/*
 * RelativeLayout that paints a ripple behind its children. Start and stop toggle a running flag;
 * while the flag is set, each onDraw draws three circles from the elapsed time and schedules
 * another frame about 16 ms later.
 */
package com.drasavik.flashshare.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layout that draws circles growing out of its centre behind its children while the ripple
 * animation runs.
 */
public class RippleBackground extends RelativeLayout {
    private static final int RIPPLES = 3;
    private static final long DURATION = 3000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running = false;
    private long startTime;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF33B5E5);
        // Layouts skip onDraw by default; clearing willNotDraw makes this layout run it.
        setWillNotDraw(false);
    }

    public void startRippleAnimation() {
        running = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopRippleAnimation() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        for (int i = 0; i < RIPPLES; i++) {
            // Ripples are offset by a third of DURATION: at elapsed 0 the fractions are 0, 1/3 and
            // 2/3, and each grows to the full radius over 3000 ms, then wraps back to 0.
            float fraction = ((elapsed + i * DURATION / RIPPLES) % DURATION) / (float) DURATION;
            // Alpha fades from 96 at the centre to 0 at the full radius.
            paint.setAlpha((int) (96 * (1 - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        }
        postInvalidateDelayed(16);
    }
}
