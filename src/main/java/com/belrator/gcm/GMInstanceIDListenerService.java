package com.belrator.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Hands every InstanceID token refresh to RegistrationIntentService, which does the registration.
 */
public class GMInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "GMInstanceIDLS";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // start the registration service
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
