/*
 * Cache map of weakly held bitmaps. Its remove posts a BitmapRecycler on the loader's main handler
 * for a still-live bitmap before dropping the entry. Cleared references and absent keys are simply
 * removed.
 */
package com.drasavik.flashshare.view.home;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class WeakBitmapMap extends HashMap<String, WeakReference<Bitmap>> {

    final ImageLoader owner;

    WeakBitmapMap(ImageLoader imageLoader) {
        this.owner = imageLoader;
    }

    @Override
    public final WeakReference<Bitmap> remove(Object k) {
        if (get(k) != null) {
            Bitmap bitmap = get(k).get();
            if (bitmap != null) {
                owner.mainHandler.post(new BitmapRecycler(this, bitmap));
            }
        }
        return super.remove(k);
    }
}
