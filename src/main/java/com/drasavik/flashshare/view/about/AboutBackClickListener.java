package com.drasavik.flashshare.view.about;

import android.view.View;

final class AboutBackClickListener implements View.OnClickListener {

    final About about;

    AboutBackClickListener(About about) {
        this.about = about;
    }

    /**
     * Toggles the host's menu drawer. activity is set in About.onCreateView.
     */
    @Override
    public final void onClick(View view) {
        about.activity.getMenuDrawer().toggleMenu();
    }
}
