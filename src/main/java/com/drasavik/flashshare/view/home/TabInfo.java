/*
 * Pairs a tab's title string resource with the BasePage that builds its content, for
 * MyResTabAdapter to read.
 */
package com.drasavik.flashshare.view.home;

final class TabInfo {
    
    public int titleRes;
    public BasePage page;

    public TabInfo(int titleRes, BasePage page) {
    	this.titleRes = titleRes;
    	this.page = page;
    }
}
