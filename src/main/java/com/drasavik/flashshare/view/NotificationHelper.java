/*
 * Lazily created shared object that posts and cancels a single status-bar notification, always
 * under id 0. init must run first, with an Activity as context: showNotification reads context and
 * notificationManager, and casts context to Activity to build an intent that reopens that same
 * activity. The msgId travels as an intent extra, so the reopened activity can read which message
 * was tapped.
 */
package com.drasavik.flashshare.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.drasavik.flashshare.R;

public final class NotificationHelper
{
    private static NotificationHelper instance;
    private Notification notification;
    private NotificationManager notificationManager;
    private Context context;
    
    public static NotificationHelper getInstance()
    {
        if (instance == null)
            instance = new NotificationHelper();
        
        return instance;
    }
    
    public final void showNotification(int msgId, String ticker, String content) 
    {
        notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = ticker;
        // AUTO_CANCEL removes the notification when it is tapped; NO_CLEAR keeps it through a
        // clear-all.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
        Context ctx = context.getApplicationContext();
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent();    
        // These flags bring an existing instance of the activity forward instead of stacking a new
        // copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The component is the package name plus the activity's local class name. For example,
        // package p with local name view.Main gives p.view.Main.
        notificationIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + "." + ((Activity)context).getLocalClassName()));
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("msgId", msgId);
        // FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent, so the
        // latest msgId is the one delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(ctx, title, content, contentIntent);
        // Because the id is fixed at 0, each call replaces the previous notification rather than
        // adding one.
        notificationManager.notify(0 , notification);
    }
    
    public final void init(Context context)
    {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final void cancelNotification() 
    {
        // notification is set only by showNotification, so calling this before any show does
        // nothing.
        if (notification != null)
            notificationManager.cancel(0);
    }
}
