/*
 * Click handler that reloads the owning file page at the directory MediaScanner currently records,
 * and does nothing when that value is null or empty.
 */
package com.drasavik.flashshare.view.home;

import android.text.TextUtils;
import android.view.View;

import com.drasavik.flashshare.media.MediaScanner;

final class BackToParentListener implements View.OnClickListener {
    final FilePage outer;

    BackToParentListener(FilePage filePage) {
        outer = filePage;
    }

    @Override
    public final void onClick(View v) {
        String currentDir = MediaScanner.currentDir;
        if (!TextUtils.isEmpty(currentDir)) {
            outer.loadDirectory(currentDir);
        }

    }
}
