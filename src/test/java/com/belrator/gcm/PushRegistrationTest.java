/*
 * Covers push registration end to end. refreshToken() plays a token refresh and checks that it
 * starts RegistrationIntentService. It then runs that service's work directly, waits for the
 * REGISTRATION_COMPLETE local broadcast and reads whether the token was marked as sent. The tests
 * check the registration the server recorded, that the flag stays false with the server stopped,
 * and that IntroActivity without Play services shows an AlertDialog and starts no service.
 */
package com.belrator.gcm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belrator.AppController;
import com.belrator.activities.AppTestBase;
import com.belrator.activities.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The Play services check and push registration. */
public class PushRegistrationTest extends AppTestBase {

    /** Refreshes the token as Play services would, runs the service that it starts and returns the sent flag. */
    private boolean refreshToken() {
        GMInstanceIDListenerService listener = Robolectric.setupService(GMInstanceIDListenerService.class);
        listener.onTokenRefresh();
        // Robolectric only records started services and does not run them, so the test builds and
        // runs RegistrationIntentService itself below.
        Intent intent = shadowOf(listener).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());

        // A one-element array lets the anonymous receiver set a flag that this method can read
        // afterwards.
        boolean[] completed = {false};
        // The receiver must be registered before the service runs, or the completion broadcast
        // would go unseen.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                completed[0] = true;
            }
        }, new IntentFilter(AppController.REGISTRATION_COMPLETE));
        // onHandleIntent is called directly on the created service, on the test thread, so the
        // registration attempt is over before the looper is idled.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through the main looper, so idling it is what
        // lets the receiver run.
        shadowOf(getMainLooper()).idle();
        // The completion broadcast arrives whether or not the send succeeded; the server-down test
        // relies on this too.
        assertTrue(completed[0]);
        // The flag reads false when the key was never written.
        return app().getSharedPreferences(AppController.PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(AppController.SENT_TOKEN_TO_SERVER, false);
    }

    @Test
    public void aTokenRefreshSendsTheTokenToTheAppsServer() {
        assertTrue(refreshToken());
        assertEquals(1, server.registrations.size());
        // The registration is the app id 1, this install's UUID and a token with no whitespace,
        // separated by single spaces.
        assertTrue(server.registrations.get(0).matches("1 " + app().getUUID() + " \\S+"));
    }

    @Test
    public void withTheServerDownTheTokenIsNotMarkedSent() {
        server.stop();
        assertFalse(refreshToken());
    }

    @Test
    public void withoutPlayServicesTheIntroShowsTheirDialogAndDoesNotRegister() {
        IntroActivity intro = bringToFront(IntroActivity.class, null);
        // Without Play services the intro shows an AlertDialog for them and starts no registration
        // service.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof android.app.AlertDialog));
        assertNull(shadowOf(intro).getNextStartedService());
    }
}
