/*
 * Draws the overlay above the camera preview, using the framing rectangle CameraManager returns at
 * each draw. onDraw fills four mask bands around that rectangle, draws a 2-pixel border along its
 * inside edges and draws a 3-pixel-tall laser line across its vertical middle. drawViewfinder only
 * invalidates the view, which schedules the next onDraw.
 */
package com.fenletro.app.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.drasavik.flashshare.R;
import com.fenletro.app.zxing.camera.CameraManager;

/**
 * Laid over the camera preview: darkens all but the viewfinder square, frames it and draws a red
 * laser line across its middle.
 */
public final class ViewfinderView extends View {

    private final Paint paint;
    private final int maskColor;
    private final int frameColor;
    private final int laserColor;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        Resources resources = getResources();
        // The three colors are read from resources once, here, and reused on every draw.
        maskColor = resources.getColor(R.color.viewfinder_mask);
        frameColor = resources.getColor(R.color.viewfinder_frame);
        laserColor = resources.getColor(R.color.viewfinder_laser);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(maskColor);
        // The frame's right and bottom edges are treated as inclusive, hence the +1. For a frame
        // from (100,200) to (300,400), the left band covers x 0 to 100, the right band starts at x
        // 301 and the bottom band starts at y 401.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setColor(frameColor);
        // Each border strip is 2 px thick and lies inside the frame's inclusive bounds, for
        // example rows top and top+1 for the top strip.
        canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
        canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
        canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
        canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

        paint.setColor(laserColor);
        // For a frame with top 200 and height 200, middle is 300. The line then fills rows 299 to
        // 301, since drawRect excludes its bottom edge of 302.
        int middle = frame.height() / 2 + frame.top;
        // The line is inset by the border on both sides, from left+2 to right-1, so it runs
        // between the frame's two side strips.
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
    }

    public void drawViewfinder() {
        invalidate();
    }
}
