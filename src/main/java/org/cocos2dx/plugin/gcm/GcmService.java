/*
 * Turns each incoming cloud message into a system notification that reopens the app's launcher
 * activity. onMessageReceived reads the body and title from the message bundle and passes them to
 * sendNotification. sendNotification resolves the launcher activity class, wraps it in a pending
 * intent and posts a notification with the app icon, the default notification sound and expandable
 * text.
 */
package org.cocos2dx.plugin.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;

public class GcmService extends GcmListenerService {

	@Override
    public void onMessageReceived(String from, Bundle data){
        // Content info and sub text are passed empty, so the two optional fields below stay unset
        // for pushed messages.
        sendNotification(data.getString("gcm.notification.body"),data.getString("gcm.notification.title"), "", "");
	}

	private void sendNotification(String contentText, String contentTitle, String contentInfo, String subText){
		String packageName = this.getPackageName();
		PackageManager pm = getPackageManager();
		try{
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
			String className = launchIntent.getComponent().getClassName();
			// The launcher class is loaded by name so a tap opens the app's own entry activity; if
			// the class cannot be found, the ClassNotFoundException handler runs and no
			// notification is posted.
			Class<?> classPointer = Class.forName(className);
			Intent notificationIntent = new Intent (this, classPointer);
			notificationIntent.putExtra("fromNotification", 2);

			// With these flags, an existing instance of the activity is brought forward and
			// receives the intent instead of a new copy being stacked on top.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder (getApplicationContext());

			NotificationCompat.Builder notif = builder.setContentIntent(contentIntent);
			notif.setSmallIcon(appInfo.icon)
			.setWhen(Calendar.getInstance().getTimeInMillis())
			.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
			.setAutoCancel(true).setContentText(contentText)
			.setContentTitle(contentTitle);
			
			if (contentInfo != null && !contentInfo.equalsIgnoreCase("")){
				notif.setContentInfo(contentInfo);
			}

			if (subText != null && !subText.equalsIgnoreCase("")){
				notif.setContentInfo(subText);
			}

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notif.setSound(soundUri);
			NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is the current time in milliseconds truncated to int, so each message
			// normally gets its own notification rather than replacing the previous one.
			notificationmanager.notify((int) Calendar.getInstance().getTimeInMillis(), notif.build());
		} catch (ClassNotFoundException e){
			e.printStackTrace();
			Log.i("GcmService", e.getMessage());
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
	}
}
