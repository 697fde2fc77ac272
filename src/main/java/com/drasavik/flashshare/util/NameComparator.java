/*
 * Orders FileEntry objects by name ascending, ignoring case by lowercasing both names; if either
 * name is null the pair compares as equal.
 */
package com.drasavik.flashshare.util;

import com.drasavik.flashshare.media.FileEntry;

import java.util.Comparator;

final class NameComparator implements Comparator{

    @Override
    public final int compare(Object o1, Object o2) {
        int result = 0;
        final FileEntry e1 = (FileEntry)o1;
        final FileEntry e2 = (FileEntry)o2;
        if(e1.getName() != null && e2.getName() != null) result = e1.getName().toLowerCase().compareTo(e2.getName().toLowerCase());
        return result;
    }
}
