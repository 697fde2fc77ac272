/*
 * For example, entries of types 14 and 11 compare as 11 - 14 = -3, so the type-14 entry sorts
 * first. Any argument that is not a FileEntry throws ClassCastException.
 */
package com.drasavik.flashshare.util;

import com.drasavik.flashshare.media.FileEntry;

import java.util.Comparator;

/**
 * Higher type codes sort first.
 */
final class TypeComparator implements Comparator{

    @Override
    public final int compare(Object o1, Object o2) {
        final FileEntry e1 = (FileEntry)o1;
        final FileEntry e2 = (FileEntry)o2;
        return e2.getFileType() - e1.getFileType();
    }
}
