package com.belrator.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belrator.AppController;
import com.belrator.R;
import com.belrator.utils.FileUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.net.URLEncoder;

/**
 * Registers this install for push messages: gets its InstanceID token and sends it, with the app
 * id and the install's UUID, to the app's server.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean sent = false;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.d("GM", "GCM Registration Token: " + token);

            String url = getString(R.string.register_url)
                    + "?appId=" + AppController.getInstance().getAppID()
                    + "&uuid=" + URLEncoder.encode(AppController.getInstance().getUUID(), "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
            // the server answered when a body came back
            sent = FileUtil.getRemoteFile(url) != null;
        } catch (Exception e) {
            Log.e("GM", "Failed to complete token refresh " + e.getMessage());
        }

        SharedPreferences preferences = getSharedPreferences(AppController.PREFERENCES_NAME, MODE_PRIVATE);
        preferences.edit().putBoolean(AppController.SENT_TOKEN_TO_SERVER, sent).commit();

        // Notify UI that registration has completed
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppController.REGISTRATION_COMPLETE));
    }
}
