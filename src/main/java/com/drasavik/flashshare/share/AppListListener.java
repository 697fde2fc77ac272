package com.drasavik.flashshare.share;

import java.util.List;

/**
 * Gets a peer's app list or category summary: result 0 with the entries, any other result when
 * the request failed.
 */
public interface AppListListener {
	public void onAppListResult(int result, List<AppInfo> list);
}
