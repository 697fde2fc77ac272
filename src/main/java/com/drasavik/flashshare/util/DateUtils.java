/*
 * Builds a new formatter on each call, so concurrent callers share no formatter state; Locale.US
 * keeps the digits ASCII.
 */
package com.drasavik.flashshare.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    /**
     * The local time as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
