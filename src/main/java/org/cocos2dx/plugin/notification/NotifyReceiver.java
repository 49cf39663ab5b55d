/*
 * Handles a broadcast by holding a partial wake lock, which keeps the CPU running while
 * NotifyService is started with the "show_notification" action.
 */
package org.cocos2dx.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class NotifyReceiver extends BroadcastReceiver {
	 @Override
     public void onReceive(Context context, Intent intent){
		 
		 PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
		 PowerManager.WakeLock wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifyReceiver");
		 // The timeout form releases the lock on its own after 30000 ms.
		 wakeLock.acquire(30*1000L);
		 Intent notifyIntent = new Intent(context, NotifyService.class);
	     notifyIntent.setAction("show_notification");
	     context.startService(notifyIntent);
	 }
}
