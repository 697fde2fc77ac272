/*
 * Plain holder for one menu row's title, icon resource id and page tag.
 */
package com.drasavik.flashshare.view;

public final class MenuEntry {
    String title;
    int iconRes;
    String tag;

    MenuEntry(String title, int iconRes, String tag) {
        this.title = title;
        this.iconRes = iconRes;
        this.tag = tag;
    }
}
