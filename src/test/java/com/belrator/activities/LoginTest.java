/*
 * Walks through login from the main screen. The bridge's login opens LoginActivity, right
 * credentials open the app list, and a tap on an app returns to the main screen, which then opens
 * that app's preview. In the preview, init reports preview mode, and logout returns to app 1's
 * home screen. The second test checks that an empty field only shows a toast, and that a wrong
 * password shows the alert and starts nothing.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrator.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, the app list, preview and logout. */
public class LoginTest extends AppTestBase {

    /**
     * Types into the activity's own fields and taps its own button, so the click listener and
     * login's checks both run.
     */
    private static void logIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void aLoginListsTheAccountsAppsAndATapShowsThePreviewUntilLogout() throws Exception {
        MainActivity main = launch();
        // Kept so that the main screen can be brought back once the list finishes.
        ActivityController<?> mainScreen = front;
        bridge(main).login();
        LoginActivity login = bringToFront(LoginActivity.class, shadowOf(main).getNextStartedActivity());
        logIn(login, "demo", "garden");
        AppListActivity list = bringToFront(AppListActivity.class, waitFor(() -> shadowOf(login).getNextStartedActivity()));
        assertTrue(login.isFinishing());

        ListView apps = list.findViewById(R.id.listView);
        assertEquals("Garden Tour", ((TextView) apps.getAdapter().getView(0, null, apps)).getText().toString());
        // Taps the first row; the list finishes, and the preview is then started by the main
        // screen, not by the list.
        apps.performItemClick(null, 0, 2);
        assertTrue(list.isFinishing());
        returnTo(mainScreen);

        // The preview intent comes from the main activity once it is back in front.
        MainActivity preview = show(waitFor(() -> shadowOf(main).getNextStartedActivity()));
        assertTrue(page.endsWith("/2/wwwroot/screens/screen_50/index.html"));
        assertEquals("Garden", preview.getSupportActionBar().getTitle().toString());
        scripts(preview.getWebView());
        bridge(preview).init();
        // Init's second script is the preview flag, now true.
        assertTrue(scripts(preview.getWebView()).get(1).contains("gm.isPreview = true"));

        // Logout starts a MainActivity on app 1's home screen again.
        bridge(preview).logout();
        show(waitFor(() -> shadowOf(preview).getNextStartedActivity()));
        assertTrue(page.endsWith("/1/wwwroot/screens/screen_10/index.html"));
    }

    @Test
    public void anEmptyFieldSendsNothingAndAWrongPasswordShowsTheAlert() throws Exception {
        LoginActivity login = bringToFront(LoginActivity.class, null);
        // An empty password stops at the toast before any request is sent.
        logIn(login, "demo", "");
        assertEquals("Enter your username and password.", ShadowToast.getTextOfLatestToast());

        logIn(login, "demo", "roses");
        AlertDialog alert = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().startsWith("Unable to log in"));
        // The alert appears and nothing is started, so the login screen stays in front.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
