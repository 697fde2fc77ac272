/*
 * Supplies, for each ThumbnailKey, a thumbnail bitmap and a placeholder drawable resource id.
 */
package com.drasavik.flashshare.view.home;

import android.graphics.Bitmap;

public interface ThumbnailProvider {

	Bitmap getThumbnail(ThumbnailKey key);

	int getPlaceholderResId(ThumbnailKey key);
}
