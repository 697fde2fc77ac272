/*
 * Keeps the application context in a static field for code that has no Context of its own, starts
 * FlashShareService at launch, and lazily builds one analytics tracker for the app object.
 */
package com.drasavik.flashshare;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.drasavik.flashshare.control.FlashShareService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class FlashShareApplication extends Application {

    /**
     * Set in onCreate, so getAppContext and getContext return null until the app object has been
     * created.
     */
    private static Context context;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The service checks for a newer version of the app and resumes failed downloads.
        startService(new Intent(this, FlashShareService.class));
    }

    public static Context getAppContext() {
        return context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized so that two first calls racing here still create only one tracker, which is
     * keyed by the package name.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        return tracker;
    }
}
