/*
 * Turns each incoming push message into alerts the user can see. The title and message are read
 * from the bundle and reduced to plain text. They are shown as a custom toast at the top of the
 * screen when the tracked activity is in the foreground, and they are always posted as a
 * status-bar notification. The activity reference fetched in onMessageReceived is kept in a field
 * that createNotification reads afterwards. A tap on the notification therefore returns to that
 * activity while it is alive, and otherwise opens the app's launcher entry.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.service.AppLifeCycleMonitorService;

import java.lang.ref.WeakReference;
import java.util.Random;

public class GcmMessageHandler extends GcmListenerService {
	/**
	 * Weak reference to the activity last reported by the lifecycle monitor; it is refreshed on
	 * every message and read by createNotification to choose where a tap leads.
	 */
	private WeakReference<Activity> weakAtivity; 
	@Override
	public void onMessageReceived(String from, Bundle data) {

		// A missing key becomes an empty string before Html.fromHtml, so markup such as bold tags
		// is stripped and the text views never receive null.
		final String message = Html.fromHtml(
				data.getString("message") == null ? "" : data
						.getString("message")).toString();
		final String title = Html
				.fromHtml(
						data.getString("title") == null ? "" : data
								.getString("title")).toString();
            weakAtivity = AppLifeCycleMonitorService.Instance
                    .getWeakActivity();
            if (weakAtivity != null) {
                final Activity activity = weakAtivity.get();
                if (activity != null) {
                    // The toast is built only while the monitor reports the activity as shown; GCM
                    // delivers this callback off the main thread, so the view work is posted with
                    // runOnUiThread.
                    if(AppLifeCycleMonitorService.Instance.isShow()){
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                LayoutInflater inflater = activity
                                        .getLayoutInflater();
                                View layout = inflater
                                        .inflate(
                                                R.layout.zalosdk_toast,
                                                (ViewGroup) activity
                                                        .findViewById(R.id.toast_layout_root));

                                TextView titleView = (TextView) layout
                                        .findViewById(R.id.title);
                                titleView.setText(title);

                                TextView messageView = (TextView) layout
                                        .findViewById(R.id.message);
                                messageView.setText(message);

                                // A Toast with a custom view that fills the screen width at the
                                // top, used in place of the default small text toast.
                                Toast toast = new Toast(activity);

                                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(layout);
                                toast.show();
                            }
                        });
                    }

                }
            }
            // The notification is posted whether or not a toast was shown.
            try {
                createNotification(title, message);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

	}

	public void createNotification(String title, String messageBody)
			throws PackageManager.NameNotFoundException {
		// A screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on for the new
		// notification; the timed acquire lets it lapse after 10000 ms.
		PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire(10000);
		android.content.pm.PackageManager manager = this.getPackageManager();
		// The small icon is the app's own icon taken from its ApplicationInfo; this package lookup
		// is what can throw NameNotFoundException.
		android.content.pm.ApplicationInfo info = manager
				.getApplicationInfo(this.getPackageName(),
						android.content.pm.PackageManager.GET_META_DATA);
		int icon = info.icon;
		Context context = getBaseContext();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setContentTitle(title).setSmallIcon(icon)
				.setTicker(title).setContentText(messageBody);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent contentIntent;
		Random random = new Random();
		// nextInt(8999) gives 0 to 8998, so ids range from 1000 to 9998; a repeated id replaces
		// the earlier notification that has the same id.
		int notificationId = random.nextInt(9999 - 1000) + 1000;
		if (weakAtivity != null) {
			Activity act = weakAtivity.get();
			if (act != null) {
				Intent in = new Intent(this, act.getClass());
				// REORDER_TO_FRONT brings an existing instance of the same activity class forward
				// instead of stacking a new copy, and the extras let it read the tapped message.
				in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				in.putExtra("title", title);
				in.putExtra("message", messageBody);
				// The notification's id is the request code, so each notification keeps its own
				// title and message.
				contentIntent = PendingIntent.getActivity(this, notificationId, in,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				contentIntent = launchApp(title, messageBody, notificationId);
			}
		} else {
			contentIntent = launchApp(title, messageBody, notificationId);
		}
		// With no live activity and no launcher intent the notification has no tap action;
		// auto-cancel removes it when it is tapped.
		if (contentIntent != null) {
			mBuilder.setContentIntent(contentIntent);
		}
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(notificationId, mBuilder.build());

	}

	/**
	 * Falls back to the package's launcher intent, with NEW_TASK added because the PendingIntent
	 * may be started from outside any task; returns null when the package has no launch intent.
	 */
	private PendingIntent launchApp(String title, String messageBody, int requestCode) {
		Intent in = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		if (in != null) {
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra("title", title);
			in.putExtra("message", messageBody);
			return PendingIntent.getActivity(this, requestCode, in,
					PendingIntent.FLAG_UPDATE_CURRENT);

		} else {
			return null;
		}

	}

}
