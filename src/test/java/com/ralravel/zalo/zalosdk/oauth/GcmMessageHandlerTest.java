/*
 * Tests the push message handler under Robolectric. If an activity is showing, a message raises a
 * toast; if not, it only posts a notification, and the notification's tap intent differs between
 * the two cases. HTML tags are stripped from the title and message before display.
 */
package com.ralravel.zalo.zalosdk.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravel.zalo.zalosdk.resource.R;

import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageHandlerTest {

    /** Push's part: delivers the message to the handler as Android would; returns the tap's intent. */
    static Intent push(Bundle data) {
        // Each call creates a new handler service and hands it the data bundle directly.
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived("from", data);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, so each test pushes only once.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The regex removes tags, so "Open <i>now</i>" must show as "Open now".
        assertEquals(data.getString("message").replaceAll("<[^>]*>", ""),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    static String text(Toast toast, int id) {
        return ((TextView) toast.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void pushToastsOverShowingActivityAndTapReopensIt() throws Exception {
        Bundle data = new Bundle();
        data.putString("title", "<b>Gift</b>");
        data.putString("message", "Open <i>now</i>");
        // Launching AppActivity leaves an activity showing, which is the case where the handler
        // toasts.
        Host.start();
        Intent tap = push(data);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Gift", text(toast, R.id.title));
        assertEquals("Open now", text(toast, R.id.message));
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        // The flags must be exactly REORDER_TO_FRONT, which brings the running activity forward.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags());
        assertEquals("Gift", tap.getStringExtra("title"));
    }

    @Test
    public void pushWithoutActivityOrTitleOnlyNotifiesAndTapLaunchesApp() throws Exception {
        // Running the full lifecycle through destroy leaves no activity showing, so the handler
        // only notifies.
        Robolectric.buildActivity(AppActivity.class).setup().pause().stop().destroy();
        Bundle data = new Bundle();
        data.putString("message", "Hi");
        Intent tap = push(data);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        // A missing title arrives as an empty string extra, not null.
        assertEquals("", tap.getStringExtra("title"));
    }
}
