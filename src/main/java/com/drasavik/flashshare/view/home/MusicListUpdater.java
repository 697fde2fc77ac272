/*
 * Posted to the music page's handler to deliver the scanned audio list to showFiles on that
 * handler's thread.
 */
package com.drasavik.flashshare.view.home;

import java.util.ArrayList;

final class MusicListUpdater implements Runnable {

    final MusicLoadTask task;
    final ArrayList files;

    MusicListUpdater(MusicLoadTask musicLoadTask, ArrayList audios) {
        task = musicLoadTask;
        files = audios;
    }

    @Override
    public final void run() {
        task.owner.showFiles(files);
    }
}
