/*
 * Bitmap drawable that remembers, through a weak reference, the ThumbnailLoadTask linked to it.
 * getOwner returns null once that task has been collected, so the drawable never keeps it alive.
 */
package com.drasavik.flashshare.view.home;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

final class WeakOwnerBitmapDrawable extends BitmapDrawable {

	private final WeakReference<ThumbnailLoadTask> loadTask;

	public WeakOwnerBitmapDrawable(Resources resources, Bitmap bitmap, ThumbnailLoadTask thumbnailloadtask) {
		super(resources, bitmap);
		loadTask = new WeakReference<ThumbnailLoadTask>(thumbnailloadtask);
	}

	public final ThumbnailLoadTask getOwner() {
		return loadTask.get();
	}
}
