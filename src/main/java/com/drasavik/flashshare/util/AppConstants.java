/*
 * Holds the app's display name as a mutable static string.
 */
package com.drasavik.flashshare.util;

public final class AppConstants {
    public static String APP_NAME = "FlaShare";
}
