/*
 * Checks, under Robolectric, two notification paths, the customer-support launch and the emulator
 * detector. GcmService and NotifyService must each post a single notification that carries the app
 * icon and opens AppActivity when tapped. NotifyReceiver must hold a wake lock and start
 * NotifyService with show_notification. CSTool must start the support app's launcher activity with
 * the given text plus device lines, or open its store page when that app is absent.
 * EmulatorDetector's verdict is checked against the battery technology, the Build fingerprint and,
 * when asked, the network operator name.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.plugin.gcm.GcmService;
import org.cocos2dx.plugin.notification.NotifyReceiver;
import org.cocos2dx.plugin.notification.NotifyService;
import org.cocos2dx.plugin.utils.CSTool;
import org.cocos2dx.plugin.utils.EmulatorDetector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyAndDeviceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** The one notification posted, with the app's icon and a tap that opens the launcher activity. */
    Notification posted(String title) {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification; Robolectric gives each test a fresh environment, so nothing
        // left over from another test counts.
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(title, shadowOf(n).getContentTitle().toString());
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        // The tap target is read from the PendingIntent's saved Intent, so only the target class
        // is checked.
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return n;
    }

    @Test
    public void pushPostsNotificationThatOpensTheGame() {
        Bundle data = new Bundle();
        data.putString("gcm.notification.title", "Title");
        data.putString("gcm.notification.body", "Body");
        // onMessageReceived is called directly on a created service, with the title and body under
        // gcm.notification keys.
        Robolectric.buildService(GcmService.class).create().get().onMessageReceived("from", data);
        Notification n = posted("Title");
        assertEquals("Body", shadowOf(n).getContentText().toString());
        // A push tap carries fromNotification 2; without the extra this would read 0.
        assertEquals(2, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("fromNotification", 0));
    }

    @Test
    public void alarmWakesAndNotifyServicePostsAppNotification() {
        new NotifyReceiver().onReceive(app, new Intent());
        // The wake lock must still be held after onReceive returns, while the service does the
        // work.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("show_notification", start.getAction());
        // The started Intent must resolve against the manifest, or a device would not start the
        // service.
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
        // The alarm notification's title is the app's label.
        posted(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        // NotifyService stops itself once it has posted.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void supportAppGetsTextAndDeviceInfo() throws Exception {
        AppActivity activity = Host.start();
        ComponentName main = new ComponentName("vng.cs.td.hotro", "vng.cs.td.hotro.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The support app is found only through a MAIN/LAUNCHER filter on its activity.
        pm.addIntentFilterForActivity(main, launcher);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512L << 20 is 512 MiB in bytes; the DeviceMemory line shows 512, so availMem is reported
        // in MiB.
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowBuild.setModel("M1");
        ShadowBuild.setVersionRelease("9");
        new CSTool(new PlatformWrapper(activity)).startApplication("help\n");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // Each device line is appended after the passed text and ends in a newline.
        assertEquals("help\nDeviceType: M1\nDeviceOS:  Android\nDeviceVersion: 9\nDeviceMemory: 512\n",
                started.getStringExtra("HoTroInterContent"));
        assertEquals(app.getPackageName(), started.getStringExtra("PackageName"));
    }

    @Test
    public void withoutSupportAppItsStorePageOpens() throws Exception {
        new CSTool(new PlatformWrapper(Host.start())).startApplication("help");
        // With the support app absent, a market: URI for its package opens instead.
        assertEquals("market://details?id=vng.cs.td.hotro", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** The device's battery reports technology; returns the verdict, checking it came once. */
    boolean detect(String technology, boolean telephony) {
        // A sticky broadcast stays available, so the detector's receiver gets this technology as
        // soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("technology", technology));
        shadowOf(Looper.getMainLooper()).idle();
        final List<Boolean> got = new ArrayList<Boolean>();
        new EmulatorDetector(app, telephony, true, true, new EmulatorDetector.OnEmulatorDetectorListener() {
            public void onResultEmulator(boolean isEmulator) {
                got.add(isEmulator);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // A later battery broadcast must not bring a second callback, so got must still hold one
        // entry.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("technology", "Li-ion"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        // The callback's value and the static isEmulator must agree.
        assertEquals(got.get(0), EmulatorDetector.isEmulator);
        return got.get(0);
    }

    @Test
    public void emulatorVerdictJoinsBatteryAndBuild() {
        // Li-ion with the telephony check gives false; an empty technology gives true even without
        // it.
        assertFalse(detect("Li-ion", true));
        assertTrue(detect("", false));
    }

    @Test
    public void buildValuesOrTelephonyWhenAskedTellAnEmulator() {
        // A generic fingerprint gives true even with an Li-ion battery.
        ShadowBuild.setFingerprint("generic/sdk/x86");
        assertTrue(detect("Li-ion", false));
        ShadowBuild.setFingerprint("brand/phone/1");
        // The operator name Android counts only when the telephony flag is true, as the next two
        // verdicts show.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Android");
        assertFalse(detect("Li-ion", false));
        assertTrue(detect("Li-ion", true));
    }
}
