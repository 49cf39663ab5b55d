// Stand-in for Google Play services' GcmListenerService (Play services can't be had here): a plain
// Service whose onMessageReceived the push host (the example and tests) calls with a message.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
