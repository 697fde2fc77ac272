/*
 * Contract for reading a byte range of a download and its size.
 */
package com.ralnotor.network.download;

public interface IMasterDownload {
    byte[] getDatas(int start, int end);

    int getFilesize();
}
