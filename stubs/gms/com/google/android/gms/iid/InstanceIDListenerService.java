/*
 * Stand-in for the Play services InstanceID listener, which Maven does not serve: a plain
 * Service whose onTokenRefresh() the app overrides. Nothing here delivers refreshes; a caller
 * (or a test) calls onTokenRefresh() itself.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
