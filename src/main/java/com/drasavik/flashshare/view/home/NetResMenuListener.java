/*
 * Click listener for the page's back button that toggles the activity's menu drawer instead of
 * going back.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class NetResMenuListener implements View.OnClickListener {
    final NetResPage page;

    NetResMenuListener(NetResPage page) {
        this.page = page;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        this.page.activity.getMenuDrawer().toggleMenu();
    }
}
