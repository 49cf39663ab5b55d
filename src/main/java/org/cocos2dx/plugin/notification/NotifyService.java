/*
 * Posts a notification for each "show_notification" start, using the app's label and icon, the
 * default sound and auto-cancel; tapping it brings up the launch activity. The service stops after
 * each start whatever the action, and START_NOT_STICKY keeps it from restarting if it is killed.
 */
package org.cocos2dx.plugin.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Started by NotifyReceiver with action "show_notification": posts the app's notification, whose
 * tap opens the launch activity, then stops.
 */
public class NotifyService extends Service {
    public static final String ACTION_SHOW = "show_notification";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            showNotification();
        }
        // stopSelf(startId) stops the service only if this is the latest start, so a start
        // delivered meanwhile still runs; other actions and a null intent just reach this stop.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it works only through starts.
        return null;
    }

    private void showNotification() {
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
            NotificationCompat.Builder notif = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(appInfo.icon)
                    .setContentTitle(pm.getApplicationLabel(appInfo))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a running launch activity instead of stacking a
                // copy; with no launch intent, the notification has no tap action.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notif.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, 0));
            }
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Narrowing the millisecond clock to int gives posts made at different moments
            // different ids, so a new notification does not replace an earlier one.
            manager.notify((int) System.currentTimeMillis(), notif.build());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("NotifyService", "no application info: " + e.getMessage());
        }
    }
}
