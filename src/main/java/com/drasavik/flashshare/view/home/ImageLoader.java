/*
 * Loads thumbnails into ImageViews in the background and keeps a string-keyed cache of weakly
 * referenced bitmaps. On a cache miss, display puts a WeakOwnerBitmapDrawable on the view that
 * holds a placeholder and the ThumbnailLoadTask started for it. A later call for the same view
 * finds that task through getBitmapTask and either reuses it or cancels it. The task gets its
 * bitmap from getBitmap, which defers to the ThumbnailProvider. display and clearCache both lock
 * on the cache map.
 */
package com.drasavik.flashshare.view.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ImageLoader {
    /**
     * The no-argument Handler binds to the looper of the thread that builds the loader, so the
     * loader has to be built on a thread that has a looper.
     */
    protected Handler mainHandler = new Handler();
    final HashMap<String, WeakReference<Bitmap>> bitmapCache;
    private ThumbnailProvider loader = null;
    boolean cancelled = false;

    public ImageLoader(ThumbnailProvider loader) {
        this.loader = loader;
        this.bitmapCache = new WeakBitmapMap(this);
    }

    /**
     * Returns the task that an earlier display call attached to this view, or null when the view
     * is null or shows any other drawable.
     */
    static ThumbnailLoadTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof WeakOwnerBitmapDrawable) {
                return ((WeakOwnerBitmapDrawable) drawable).getOwner();
            }
            return null;
        }
        return null;
    }

    protected final Bitmap getBitmap(ThumbnailKey key) {
        if (this.loader != null) {
            return this.loader.getThumbnail(key);
        }
        return null;
    }

    public final void clearCache() {
        this.cancelled = true;
        synchronized (this.bitmapCache) {
            this.bitmapCache.clear();
        }
    }

    public final void display(Context context, ThumbnailKey key, ImageView imageView) {
        int placeholderResId = 0;
        Bitmap bitmap = null;
        synchronized (this.bitmapCache) {
            // Keys are compared by the string form of key.key, so two keys that print alike share
            // one entry. A weak reference that has been cleared counts as a miss, and its entry is
            // removed.
            if (this.bitmapCache.containsKey(String.valueOf(key.key))) {
                bitmap = this.bitmapCache.get(String.valueOf(key.key)).get();
                if (bitmap == null) {
                    this.bitmapCache.remove(String.valueOf(key.key));
                }
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Object id = key.key;
                ThumbnailLoadTask task = getBitmapTask(imageView);
                boolean start = true;
                // Reuse a running load for the same key, cancel one for another key
                if (task != null && task.key != null) {
                    Object existingId = task.key.key;
                    if (existingId == null || !existingId.equals(id)) {
                        task.cancel(true);
                    } else {
                        start = false;
                    }
                }
                if (start) {
                    if (this.loader != null) {
                        placeholderResId = this.loader.getPlaceholderResId(key);
                    }
                    // A provider result of 0 means no placeholder, so the drawable starts with a
                    // null bitmap.
                    if (placeholderResId != 0) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
                    }
                    ThumbnailLoadTask newTask = new ThumbnailLoadTask(this, imageView);
                    imageView.setImageDrawable(new WeakOwnerBitmapDrawable(context.getResources(), bitmap, newTask));
                    newTask.execute(key);
                }
            }
        }
    }
}
