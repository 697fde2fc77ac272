/*
 * Returns to the home page. It stops any ongoing receive, replaces the current fragment with a new
 * HomePage tagged pageHomeTag, and commits at once.
 */
package com.drasavik.flashshare.view;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.view.home.HomePage;

final class ShowHomeAction implements ActionCallback {
    final SildeActivity activity;

    ShowHomeAction(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAction() {
        FlashControl.getInstance().stopReceiving();        
        activity.replaceFragment(HomePage.newInstance("pageHomeTag"), "pageHomeTag");
        activity.commitPendingTransaction();
    }
}
