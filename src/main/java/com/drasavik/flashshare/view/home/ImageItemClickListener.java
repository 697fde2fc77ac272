/*
 * Sends the tapped image to the page's current peer. The click position indexes ImagePage.files
 * directly, and sendFile performs the path, peer and activity checks before queueing.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;
import android.widget.AdapterView;

import com.drasavik.flashshare.media.FileEntry;

final class ImageItemClickListener implements AdapterView.OnItemClickListener {
    final ImagePage owner;

    ImageItemClickListener(ImagePage imagePage) {
        owner = imagePage;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry fe = owner.files.get(position);
        String filePath = fe.getPath();
        BasePage.sendFile(owner.context, filePath, owner.event);
    }
}
