/*
 * Loads one thumbnail off the UI thread and shows it in an ImageView held weakly. The background
 * step calls loader.getBitmap for the ThumbnailKey and caches the result weakly under
 * String.valueOf(key.key). onPostExecute sets the bitmap only when neither this task nor the
 * loader is cancelled and the view is still bound to this task.
 */
package com.drasavik.flashshare.view.home;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

final class ThumbnailLoadTask extends AsyncTask {

	public ThumbnailLoadTask(ImageLoader loader, ImageView view) {
		super();
		this.loader = loader;
		viewRef = new WeakReference<ImageView>(view);
	}

	final ImageLoader loader;
	private final WeakReference<ImageView> viewRef;
	ThumbnailKey key;

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadBitmap(params);
	}

	@Override
	protected final void onPostExecute(Object obj) {
		Bitmap bitmap = (Bitmap) obj;
		if (isCancelled() || loader.cancelled) {
			bitmap = null;
		}

		ImageView view = getAttachedView();
		if (bitmap != null && view != null) {
			view.setImageBitmap(bitmap);
		}
	}

	private Bitmap loadBitmap(Object[] args) {
		key = (ThumbnailKey) args[0];

		String cacheKey = String.valueOf(key.key);
		Bitmap bitmap = null;

		// Skips the load when the task is cancelled or the view already belongs to another task.
		if (!isCancelled() && getAttachedView() != null && !loader.cancelled) {
			bitmap = loader.getBitmap(key);
		}

		if (bitmap != null) {
			// The shared cache is locked while it is written from the background thread.
			synchronized (loader.bitmapCache) {
				loader.bitmapCache.put(cacheKey, new WeakReference<Bitmap>(bitmap));
			}
		}

		return bitmap;
	}

	private ImageView getAttachedView() {
		ImageView imageView = viewRef.get();
		// A view reused for another load no longer reports this task, so a stale result is
		// dropped.
		if (this != ImageLoader.getBitmapTask(imageView)) {
			return null;
		} else {
			return imageView;
		}
	}
}
