/*
 * Runnable that logs a bitmap and then recycles it, after which the bitmap's pixels are released
 * and it can no longer be drawn.
 */
package com.drasavik.flashshare.view.home;

import android.graphics.Bitmap;

import com.drasavik.flashshare.log.Logger;

final class BitmapRecycler implements Runnable {

    final WeakBitmapMap holder;
    final Bitmap bitmap;

    BitmapRecycler(WeakBitmapMap holder, Bitmap bitmap) {
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        Logger.log((new StringBuilder()).append("recycle bitmap:   ").append(bitmap).toString());
        bitmap.recycle();
    }
}
