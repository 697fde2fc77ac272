/*
 * Send-button handler bound to a row position. On click it reads that position from the page's
 * current files and passes the path and the page's peer to sendFile.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class SendClickListener implements View.OnClickListener {
    final MusicListAdapter adapter;
    final int position;

    SendClickListener(MusicListAdapter musicListAdapter, int position) {
        adapter = musicListAdapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        MusicPage owner = adapter.owner;
        String filePath = owner.files.get(position).getPath();
        BasePage.sendFile(owner.context, filePath, owner.event);
    }
}
