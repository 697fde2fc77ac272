/*
 * Callback that receives the row view a list adapter marks as selected.
 */
package com.drasavik.flashshare.view;

import android.view.View;

public interface RowSelectionListener {
    void onRowSelected(View selectedView);
}
