/*
 * Formats a byte count with 1024-based units and two decimals.
 */
package com.drasavik.flashshare.util;

import java.text.DecimalFormat;

public final class SizeFormatter {
    public static String formatSize(long size) {
        String result;
        // Both thresholds are strict: 1024 gives "1024 B", 1536 gives "1.50 KB", and 1048576 gives
        // "1024.00 KB".
        if (size > 1048576L) {
            double resultSize = size / 1048576.0D;
            DecimalFormat format = new DecimalFormat("#.00");
            result = format.format(resultSize) + " MB";
        } else if (size > 1024L) {
            double resultSize = size / 1024.0D;
            DecimalFormat format = new DecimalFormat("#.00");
            result = format.format(resultSize) + " KB";
        } else {
            result = String.valueOf(size) + " B";
        }

        return result;
    }
}
