/*
 * Item-click listener that ignores list position 0 and passes later taps to selectItem one index
 * lower, marked as coming from the user; for example, tapping row 3 selects item 2.
 */
package com.drasavik.flashshare.view;

import android.view.View;
import android.widget.AdapterView;

final class ListItemClickListener implements AdapterView.OnItemClickListener {

    final BaseListActivity activity;

    ListItemClickListener(BaseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position > 0) {
            activity.selectItem(view, position - 1, true);
        }
    }
}
