package com.drasavik.flashshare.view.mask;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Dimmed overlay of one first-run guide step; its child text tells the step.
 */
public class TeachMask extends FrameLayout {

    public TeachMask(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
