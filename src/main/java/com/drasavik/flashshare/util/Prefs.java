/*
 * Reads settings from a private SharedPreferences file that is opened through the application
 * context on first access. Each getter returns a default when its key is unset.
 */
package com.drasavik.flashshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.drasavik.flashshare.FlashShareApplication;

public final class Prefs {

    private static SharedPreferences prefs;

    public static String getUserName() {
        ensurePrefs();
        final String name = prefs.getString("userName", Build.MODEL);
        // Names longer than 13 characters are cut to their first 11: a 14-character model name
        // yields 11 characters, while a 13-character name is kept whole.
        return name.length()>13 ? name.substring(0, 11) : name;
    }

    public static String getGroup() {
        ensurePrefs();
        return prefs.getString("group", "no group");
    }

    public static String getHost() {
        ensurePrefs();
        return prefs.getString("host", "localhost");
    }

    private static void ensurePrefs(){
        if(prefs == null) prefs = FlashShareApplication.getAppContext().getSharedPreferences("flash_share_pref", Context.MODE_PRIVATE);
    }
}
