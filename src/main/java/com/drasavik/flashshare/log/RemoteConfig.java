package com.drasavik.flashshare.log;

/**
 * Settings given to the app from outside, by section and key. Each value is read from the system
 * property "flashshare.SECTION.KEY" (for instance flashshare.playApp.newmd, the version check URL),
 * so a run on this machine points the update URLs at a server here; without one the default holds.
 */
public final class RemoteConfig {

    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public String getString(final String section, final String key, final String def) {
        return System.getProperty("flashshare." + section + "." + key, def);
    }
}
