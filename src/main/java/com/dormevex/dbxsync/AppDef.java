/*
 * Holds shared constants and small platform helpers for the sync code: intent extra names, the
 * Dropbox app key and secret, a broadcast action name, a default overwrite flag, a connectivity
 * check and notification channel setup. The channel helpers work as a pair:
 * createNotificationChannel registers a channel whose id is the notify_channel_name string, and
 * setNotificationChannelName puts that same id on a Notification.Builder, so notifications built
 * that way land in that channel. Both do nothing below API 26, which has no channels.
 */
package com.dormevex.dbxsync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class AppDef {
    //  Intent extra key names
    static public final String   INTENT_EMUINDEX        = "EmuIndex";
    static public final String   INTENT_ROMPATH         = "RomPath";
    static public final String   INTENT_REDIRECTDIR     = "RedirectDir";
    static public final String   INTENT_UPLOAD          = "Upload";
    static public final String   INTENT_NORESULTDIALOG  = "NoResultDialog";
    static public final String   INTENT_PATHLIST        = "PathList";
    static public final String   INTENT_SENDER          = "Sender";

    static public final String APP_KEY          = "YOUR_APP_KEY";
    static public final String APP_SECRET       = "YOUR_APP_SECRET";
    /**
     * Built from this class's package, e.g. "com.dormevex.dbxsync.ROMLIST", so it follows any
     * package rename.
     */
    static public final String ACTION_ROMLIST   = AppDef.class.getPackage().getName() + ".ROMLIST";

    static public final boolean DEF_FORCE_OVERWRITE = false;

    /**
     * Returns false when there is no active network, otherwise whether that network is connected
     * right now.
     */
    static public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if ( netInfo == null ) return false;
        return netInfo.isConnected();
    }

    static public void createNotificationChannel(Context context) {
        if ( Build.VERSION.SDK_INT < 26 ) {
            return;
        }

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first argument is the channel id and the second its user-visible name; low
        // importance means no sound, and private lockscreen visibility hides the content on a
        // secure lockscreen.
        NotificationChannel nc = new NotificationChannel(context.getString(R.string.notify_channel_name),
                context.getString(R.string.title_notify_channel),
                NotificationManager.IMPORTANCE_LOW);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(nc);
    }

    static public String getNotificationChannelName(Context context) {
        return context.getString(R.string.notify_channel_name);
    }

    static public void setNotificationChannelName(Context context, Notification.Builder nb) {
        if ( Build.VERSION.SDK_INT < 26 ) {
            return;
        }
        nb.setChannelId(context.getString(R.string.notify_channel_name));
    }
}
