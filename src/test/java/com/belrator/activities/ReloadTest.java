/*
 * Checks the ways a launched MainActivity downloads its library again: a reload from the page, a
 * return to the foreground after a pause, a library whose shown package has a new version, and a
 * library that lacks a section. Most tests wait for the ProgressDownloadDialog spinner to close
 * before they inspect the library. A new home ScreenData instance, not the same object, shows that
 * the library was rebuilt.
 */
package com.belrator.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.belrator.data.LibraryData.LibraryStatus;
import com.belrator.data.ScreenData;
import com.belrator.dialogs.ProgressDownloadDialog;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Reloading the library. */
public class ReloadTest extends AppTestBase {

    /** The spinner that a library download shows (the launch's last dialog was the Play services one). */
    private static Dialog spinner() {
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDownloadDialog);
        return spinner;
    }

    @Test
    public void reloadAppDownloadsTheLibraryAgain() throws Exception {
        MainActivity main = launch();
        ScreenData home = app().getLibrary().getHomeScreen();
        fromPage(() -> bridge(main).reloadApp());
        // A reload called from the page may show its spinner later, so the test waits for the
        // dialog before spinner() asserts its type. After resume, spinner() is instead called at
        // once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDownloadDialog);
        Dialog spinner = spinner();
        waitFor(() -> !spinner.isShowing());
        // assertNotSame compares identity, so a rebuilt home screen with equal contents still
        // passes.
        assertNotSame(home, app().getLibrary().getHomeScreen());
    }

    @Test
    public void aReturnToTheForegroundTellsThePageAndDownloadsTheLibraryAgain() throws Exception {
        MainActivity main = launch();
        scripts(main.getWebView());
        ScreenData home = app().getLibrary().getHomeScreen();
        front.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        front.resume();
        Dialog spinner = spinner();
        // The page learns of the return through gm._onAppDidBecomeActive(), which is the first
        // script evaluated in the WebView after the resume.
        assertTrue(scripts(main.getWebView()).get(0).contains("gm._onAppDidBecomeActive()"));
        waitFor(() -> !spinner.isShowing());
        assertNotSame(home, app().getLibrary().getHomeScreen());
    }

    @Test
    public void aChangedVersionOfTheShownPackageShowsItAgain() throws Exception {
        MainActivity main = launch();
        // Bumping the Home package's version from 1 to 2 makes the reload start the activity
        // again, with packageVersion 2 in its packageInfo extra, and the old activity finishes.
        // The replace relies on the exact spacing of the served text; if it finds no match,
        // nothing changes and no intent is started.
        serve(library().replace("\"Home\", \"version\": \"1\"", "\"Home\", \"version\": \"2\""));

        bridge(main).reloadApp();
        Intent again = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("2", new JSONObject(again.getStringExtra("packageInfo")).getString("packageVersion"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLibraryThatLacksASectionEndsTheReloadAsNotLoaded() throws Exception {
        MainActivity main = launch();
        // Every "assets" key becomes "files", so the library lacks its assets section. The reload
        // still closes the spinner, but it leaves the status NotLoaded.
        serve(library().replace("\"assets\"", "\"files\""));
        bridge(main).reloadApp();
        Dialog spinner = spinner();
        waitFor(() -> !spinner.isShowing());
        assertEquals(LibraryStatus.NotLoaded, app().getLibrary().getLibraryStatus());
    }
}
