package com.drasavik.flashshare.view.home;

/**
 * Structure used in homepage tabs.
 * 
 */
final class TabEntry {
	/**
	 * String resource id that NetResTabAdapter shows as the tab title.
	 */
	public int titleRes;

	public BasePage page;

	public TabEntry(int titleRes, BasePage page) {
		this.titleRes = titleRes;
		this.page = page;
	}
}
