package com.belrator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.belrator.activities.IntroActivity;
import com.belrator.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, outside the default test set: `mvn -B test -Dtest=LaunchApp`, with the server
 * stand-in running. It does the phone's part and no more: taps the icon (builds IntroActivity),
 * runs the main looper until the app starts its MainActivity or shows its alert, builds that
 * MainActivity from the app's intent and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 60000;
        Intent main;
        while ((main = shadowOf(intro).getNextStartedActivity()) == null
                && !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (main != null) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            System.out.println("Title:   " + activity.getSupportActionBar().getTitle());
            System.out.println("Page:    " + shadowOf(activity.getWebView()).getLastLoadedUrl());
            System.out.println("Sidebar: " + shadowOf(activity.getWebViewRight()).getLastLoadedUrl());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View message = dialog.findViewById(android.R.id.message);
                System.out.println("Dialog:  " + (message instanceof TextView ? ((TextView) message).getText() : dialog.getClass().getSimpleName()));
            }
        }
    }
}
