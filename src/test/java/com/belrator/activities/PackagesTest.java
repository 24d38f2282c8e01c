/*
 * Drives the page bridge of a launched MainActivity and checks what follows on disk, in started
 * intents and in the log. Assets and screens are downloaded, cancelled and archived, an asset is
 * shared through a chooser, and an event reaches the analytics tracker.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrator.data.PackageData.PackageStatus;
import com.belrator.data.ScreenData;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Page-driven packages, sharing and tracking. */
public class PackagesTest extends AppTestBase {

    @Test
    public void pagesDownloadCancelAndArchivePackages() throws Exception {
        BaseActivity.JsObject page = bridge(launch());
        // Before any download the status is null rather than "0"; it only reads "0" once an
        // archive or a cancel has run.
        assertNull(page.getAssetStatus("99"));
        assertNull(page.getAssetStatus("21"));

        // The first download goes through fromPage, as a call made by the page. Its status is "1"
        // as soon as the call returns and "2" once the file is in place, so the test polls for
        // "2".
        fromPage(() -> page.downloadAsset("21"));
        assertEquals("1", page.getAssetStatus("21"));
        waitFor(() -> "2".equals(page.getAssetStatus("21")));
        assertTrue(writeable("wwwroot/maps/map.pdf").isFile());
        // Archiving resets the status to "0" and deletes the whole maps folder, not only the
        // downloaded file.
        page.archiveAsset("21");
        assertEquals("0", page.getAssetStatus("21"));
        assertFalse(writeable("wwwroot/maps").exists());

        page.downloadAsset("21");
        // A cancel straight after a download starts also ends at "0", with no wait in between.
        page.cancelAsset("21");
        assertEquals("0", page.getAssetStatus("21"));

        // Screens report a PackageStatus enum on the library's ScreenData rather than a string.
        // Archive and cancel both bring screen 11 back to NotDownloaded, and archive also deletes
        // its screen_11 folder.
        ScreenData trails = app().getLibrary().getScreenByID("11");
        page.downloadScreen("11");
        waitFor(() -> trails.getPackageStatus() == PackageStatus.Downloaded);
        page.archiveScreen("11");
        assertEquals(PackageStatus.NotDownloaded, trails.getPackageStatus());
        assertFalse(writeable("wwwroot/screens/screen_11").exists());
        page.downloadScreen("11");
        page.cancelScreen("11");
        assertEquals(PackageStatus.NotDownloaded, trails.getPackageStatus());
    }

    @Test
    public void shareAssetOffersItsNameAndUrl() throws Exception {
        MainActivity main = launch();
        // Sharing asset 22 starts a chooser that wraps an ACTION_SEND intent. That intent's
        // subject is the asset's name and its text is the asset's URL.
        bridge(main).shareAsset("22");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Park website", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.org/park", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackEventGoesToTheTrackerOfTheLibrarysGoogleId() throws Exception {
        bridge(launch()).trackEventWithCategory("home", "tap", "track", 1);
        // The expected message has the form Tracker.send logs: the tracking id, then the event's
        // fields in the order the builder's map kept them.
        assertEquals("hit for UA-100001-1: {category=home, action=tap, label=track, value=1}", ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }
}
