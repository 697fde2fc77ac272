/*
 * Contract for id-keyed locks that can be checked, taken, released or cleared.
 */
package com.ralnotor.network.download;

interface ILockFile {
    public void clear();

    public boolean isExist(String id);

    public void lock(String id);

    public void release(String id);
}
