package com.drasavik.flashshare.view.home;

/**
 * Pairs a title string resource with the page shown under that tab.
 */
final class TabInfo {
    
    public int titleRes;
    public BasePage tabFragment;

    public TabInfo(int titleRes, BasePage tabFragment) {
    	this.titleRes = titleRes;
    	this.tabFragment = tabFragment;
    }
}
