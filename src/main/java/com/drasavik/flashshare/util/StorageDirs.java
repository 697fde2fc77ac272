/*
 * Creates the app's folders under the external storage root when they do not exist.
 */
package com.drasavik.flashshare.util;

import android.os.Environment;

import java.io.File;

public final class StorageDirs {
    public static void createAppDirs() {
        String[] moreFileFolder = new String[]{"FlaShare", "FlaShare/.img_cache", "App", "Pictures",
                "Music", "Video", "FlaShare/FlashShareApk"};
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (int i = 0; i < moreFileFolder.length; ++i) {
            String fileFolderPath = filePath + File.separator + moreFileFolder[i];
            File file = new File(fileFolderPath);
            if (!file.exists()) {
                // mkdirs also creates missing parents, so the order of the folder list does not
                // matter; its boolean result is not checked.
                file.mkdirs();
            }
        }

    }
}
