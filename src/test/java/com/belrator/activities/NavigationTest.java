/*
 * Checks the bridge's navigation calls. showScreen and showAsset download a package before
 * starting a MainActivity for it, and the modal calls open urls, assets and html in a new
 * MainActivity. A pdf asset goes to a chooser, a link asset to a browser intent and a script asset
 * to the current page. Unknown ids start nothing, and a package whose zip is cut short is never
 * shown.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.belrator.R;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Page navigation through the bridge. */
public class NavigationTest extends AppTestBase {

    /**
     * The activity that next() reads from; each test reassigns it as it moves to a new screen.
     */
    private MainActivity main;

    /**
     * Waits for the next activity started by the current main, failing once waitFor's 20 s run
     * out.
     */
    private Intent next() throws InterruptedException {
        return waitFor(() -> shadowOf(main).getNextStartedActivity());
    }

    private static String packageID(Intent intent) throws Exception {
        return new JSONObject(intent.getStringExtra("packageInfo")).getString("packageID");
    }

    @Test
    public void screensAndAssetsOpenInANewMainActivityOnceDownloaded() throws Exception {
        main = launch();
        // Called from a thread with no looper, as a page does, so the download and the start have
        // to go through the main looper.
        fromPage(() -> bridge(main).showScreen("11"));
        assertEquals("11", packageID(next()));
        assertTrue(writeable("wwwroot/screens/screen_11/index.html").isFile());

        // The second argument names the page within the asset: owls.html here instead of the
        // asset's index.html.
        bridge(main).showAsset("20", "owls.html");
        MainActivity owls = show(next());
        assertTrue(page.endsWith("/wwwroot/assets/asset_20/owls.html"));
        assertEquals("Birds", owls.getSupportActionBar().getTitle().toString());

        main = owls;
        // With the string "undefined" as the page, the asset's index.html is loaded.
        fromPage(() -> bridge(owls).showModalAsset("20", "undefined", "undefined"));
        show(next());
        assertTrue(page.endsWith("/wwwroot/assets/asset_20/index.html"));
    }

    @Test
    public void modalUrlsAndHtmlOpenInANewMainActivity() throws Exception {
        main = launch();
        bridge(main).showModalUrl("https://example.org/page", "undefined");
        main = show(next());
        assertEquals("https://example.org/page", page);

        bridge(main).showModalHtml("<h1>Hello</h1>", "undefined");
        main = show(next());
        // Html is loaded as data, so getLastLoadData holds it rather than a url.
        assertEquals("<h1>Hello</h1>", shadowOf(main.getWebView()).getLastLoadData().data);
    }

    @Test
    public void pdfExternalScriptAndUnknownAssets() throws Exception {
        main = launch();
        bridge(main).showAsset("21", "undefined");
        // the map's declared size puts the progress bar up while it downloads
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.downloadingContainer).getVisibility());
        // The pdf goes to a chooser that wraps a view intent of type application/pdf on the
        // downloaded file.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pdf = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getData().toString().endsWith("/wwwroot/maps/map.pdf"));
        assertTrue(writeable("wwwroot/maps/map.pdf").isFile());

        bridge(main).showAsset("22", "undefined");
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/park", browser.getDataString());

        bridge(main).showAsset("23", "undefined");
        // A script asset sends its script to the current page instead of starting an activity.
        assertTrue(scripts(main.getWebView()).get(0).contains("android.alert('Welcome to the trails');"));

        // Neither call for id 99 starts anything; scripts runs the tasks they posted before the
        // check.
        bridge(main).showAsset("99", "undefined");
        bridge(main).showScreen("99");
        scripts(main.getWebView());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPackageThatFailsToUnpackIsNotShown() throws Exception {
        // Points asset 21's zip at a served library path, where a truncated copy is written next.
        Path root = serve(library().replace("packages/asset_21.zip", "library/asset_21.zip"));
        byte[] zip = new URL("http://localhost:8787/packages/asset_21.zip").openStream().readAllBytes();
        // Keeping half of the bytes leaves a zip that cannot be unpacked.
        Files.write(root.resolve("library/asset_21.zip"), Arrays.copyOf(zip, zip.length / 2));
        main = launch();

        bridge(main).showAsset("21", "undefined");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the progress dialog to close, then checks that no activity was started.
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
