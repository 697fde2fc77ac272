/*
 * Orders FileEntry objects by modification date, newest first; if either date is null the pair
 * compares as equal.
 */
package com.drasavik.flashshare.util;

import com.drasavik.flashshare.media.FileEntry;

import java.util.Comparator;

final class DateComparator implements Comparator{

    @Override
    public final int compare(Object o1, Object o2) {
        int result = 0;
        final FileEntry e1 = (FileEntry)o1;
        final FileEntry e2 = (FileEntry)o2;
        if(e1.getModified() != null && e2.getModified() != null) result = e2.getModified().compareTo(e1.getModified());
        return result;
    }
}
