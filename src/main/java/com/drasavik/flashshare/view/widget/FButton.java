/*
 * Plain Button subclass that only provides the two-argument constructor used when the view is
 * inflated from layout XML.
 */
package com.drasavik.flashshare.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's flat button.
 */
public class FButton extends Button {

    public FButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
