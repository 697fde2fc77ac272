/*
 * Worker job that scans audio through MediaScanner and posts a MusicListUpdater to the page
 * handler, so the list reaches the views on the handler's thread.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;

import java.util.ArrayList;

final class MusicLoadTask implements Runnable {
    final MusicPage owner;

    MusicLoadTask(MusicPage musicPage) {
        this.owner = musicPage;
    }

    @Override
    public final void run() {
        ArrayList<FileEntry> audios = MediaScanner.scanAudio(owner.context);
        owner.handler.post(new MusicListUpdater(this, audios));
    }

}
