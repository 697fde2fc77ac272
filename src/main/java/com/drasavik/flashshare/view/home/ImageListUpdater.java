/*
 * Runnable posted to the page's handler so the scanned image list reaches showFiles on that
 * handler's thread.
 */
package com.drasavik.flashshare.view.home;

import java.util.ArrayList;

final class ImageListUpdater implements Runnable {
    final ImageLoadTask task;
    final ArrayList files;

    ImageListUpdater(ImageLoadTask imageLoadTask, ArrayList images) {
        this.task = imageLoadTask;
        this.files = images;
    }

    @Override
    public final void run() {
        task.owner.showFiles(files);
    }
}
