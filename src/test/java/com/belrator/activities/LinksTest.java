/*
 * Checks the web view client's link routing and the bridge's map and video calls. Links that leave
 * the app, and the map and video calls, should start an ACTION_VIEW intent outside the app. Other
 * links load in the page.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

/** Links that leave the app, links that stay, maps and videos. */
public class LinksTest extends AppTestBase {

    /**
     * Reads the next started activity, asserts that it is a view action and returns its data; if
     * nothing was started, the call on null fails the test.
     */
    private static String opened(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void urlExceptionsAndOtherSchemesGoOutsideOtherLinksLoadInThePage() throws Exception {
        MainActivity main = launch();
        WebView web = main.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A true result means the client handled the url itself by starting an outside activity,
        // as it does for this /leave/ address and for the mailto link.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/leave/"));
        assertEquals("https://example.org/leave/", opened(main));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.org"));
        assertEquals("mailto:info@example.org", opened(main));

        // A false result leaves the load to the web view, which then holds the url, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/trails"));
        assertEquals("https://example.org/trails", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mapsAndVideosOpenOutside() throws Exception {
        MainActivity main = launch();
        bridge(main).openMap("Central Park & Lake");
        // The place name is percent-encoded into the map query: each space becomes %20 and the &
        // becomes %26.
        assertEquals("http://maps.google.co.in/maps?q=Central%20Park%20%26%20Lake", opened(main));
        bridge(main).showYoutubeVideo("M7lc1UVf-VE");
        // The video id is passed unchanged after the vnd scheme.
        assertEquals("vnd.youtube:M7lc1UVf-VE", opened(main));
    }
}
