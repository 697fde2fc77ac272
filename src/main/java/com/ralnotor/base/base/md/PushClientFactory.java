package com.ralnotor.base.base.md;

import android.content.Context;

/**
 * The client of the version check and its log posts.
 */
public class PushClientFactory extends BaseClientFactory {

    public PushClientFactory(Context context) {
        super(context);
    }
}
