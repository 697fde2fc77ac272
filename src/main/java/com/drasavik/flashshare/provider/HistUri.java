/*
 * Holds the content URI that addresses the whole history table in the provider.
 */
package com.drasavik.flashshare.provider;

import android.net.Uri;

public final class HistUri {
	public static final Uri HIST_URI = Uri
			.parse("content://com.drasavik.flashshare.provider/hist");
}
