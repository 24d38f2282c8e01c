/*
 * Checks the launch from IntroActivity. It shows the download dialog, fetches the library and the
 * home screen's packages into writable storage, finishes, and starts MainActivity with package
 * 10's info. With the server down it shows an alert whose OK retries, unless an earlier launch
 * left a cached copy to start from.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.belrator.R;
import com.belrator.dialogs.ProgressDownloadDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The launch. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launchDownloadsTheHomeScreenWithItsPackagesAndShowsIt() throws Exception {
        IntroActivity intro = bringToFront(IntroActivity.class, null);
        // The first dialog shown is the download dialog, in its spinner state from the start.
        Dialog spinner = ShadowDialog.getShownDialogs().get(0);
        assertTrue(spinner instanceof ProgressDownloadDialog);
        assertEquals(View.VISIBLE, spinner.findViewById(R.id.loadingContainer).getVisibility());

        // The started intent carries the package as JSON text in the packageInfo extra.
        Intent main = waitFor(() -> shadowOf(intro).getNextStartedActivity());
        assertEquals("10", new JSONObject(main.getStringExtra("packageInfo")).getString("packageID"));
        // The library and the files of screen 10 and assets 20 and 30 are already on disk by the
        // time the intent is seen.
        assertTrue(writeable("library.json").isFile());
        assertTrue(writeable("wwwroot/screens/screen_10/index.html").isFile());
        assertTrue(writeable("wwwroot/assets/asset_20/index.html").isFile());
        assertTrue(writeable("wwwroot/assets/asset_30/gm.js").isFile());
        assertTrue(intro.isFinishing());
        // a queue under 100000 bytes keeps the spinner rather than the progress bar
        assertEquals(View.INVISIBLE, spinner.findViewById(R.id.downloadingContainer).getVisibility());
        assertTrue(show(main).getWebView() != null);
    }

    @Test
    public void serverDownShowsTheAlertWhoseOkRetries() throws Exception {
        // Stopping the server before IntroActivity is built makes its first fetch fail.
        server.stop();
        IntroActivity intro = bringToFront(IntroActivity.class, null);
        AlertDialog alert = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("communicating with the server"));

        // Restarting on the same port before OK is tapped lets the retry succeed.
        startServer();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> shadowOf(intro).getNextStartedActivity()).hasExtra("packageInfo"));
    }

    @Test
    public void serverDownWithACachedCopyStartsFromIt() throws Exception {
        // The first launch fills the writable cache, which the second launch falls back on while
        // the server is down.
        launch();
        server.stop();
        IntroActivity intro = bringToFront(IntroActivity.class, null);
        assertTrue(waitFor(() -> shadowOf(intro).getNextStartedActivity()).hasExtra("packageInfo"));
    }
}
