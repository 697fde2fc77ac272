/*
 * Toggles the owning Help page's menu drawer on click. Help.activity is set in onCreateView before
 * this listener is created.
 */
package com.drasavik.flashshare.view.help;

import android.view.View;

final class HelpBackClickListener implements View.OnClickListener {

    final Help help;

    HelpBackClickListener(Help help) {
        this.help = help;
    }

    @Override
    public final void onClick(View view) {
        help.activity.getMenuDrawer().toggleMenu();
    }
}
