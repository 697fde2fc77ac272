/*
 * Background job that scans images through MediaScanner, then posts an ImageListUpdater to the
 * page handler, because showFiles touches views and must run on the UI thread.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;

import java.util.ArrayList;

final class ImageLoadTask implements Runnable {
    final ImagePage owner;

    ImageLoadTask(ImagePage imagePage) {
        owner = imagePage;
    }

    @Override
    public final void run() {
        ArrayList<FileEntry> images = MediaScanner.scanImages(owner.context);
        owner.handler.post(new ImageListUpdater(this, images));
    }
}
