package com.drasavik.flashshare.util;

/**
 * Kind of a file by its extension, by the lists of FileUtils.getFileType.
 */
public final class FileTypes {

    public static boolean isImageFile(final String path) {
        return FileUtils.getFileType(path) == 12;
    }

    public static boolean isAudioFile(final String path) {
        return FileUtils.getFileType(path) == 13;
    }

    public static boolean isVideoFile(final String path) {
        return FileUtils.getFileType(path) == 14;
    }

    public static boolean isApkFile(final String path) {
        return FileUtils.getFileType(path) == 11;
    }
}
