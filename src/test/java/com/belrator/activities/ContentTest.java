/*
 * Checks getContent. A page loaded from the app's files reads paths relative to it, and a missing
 * file gets the failure callback. A remote page reads paths relative to its url, and its request
 * for a local file is refused.
 */
package com.belrator.activities;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;

/** The bridge's getContent. */
public class ContentTest extends AppTestBase {

    private MainActivity main;

    /** Asks for the url from the page and returns the callback that the page was sent. */
    private String getContent(String pageUrl, String url) throws Exception {
        WebView web = main.getWebView();
        // Drains pending scripts so that the callback found below is the one this request caused.
        scripts(web);
        web.loadUrl(pageUrl);
        bridge(main).getContent(url, "gm.show", "gm.fail");
        return waitFor(() -> scripts(web).stream().filter(s -> s.contains("gm.show(") || s.contains("gm.fail(")).findFirst().orElse(null));
    }

    @Test
    public void localPagesReadLocalFilesAndAnyPageReadsRemoteOnes() throws Exception {
        main = launch();
        String home = page;
        // Callback arguments arrive percent-encoded; here a space is %20 and a comma is %2C.
        assertTrue(getContent(home, "data/trails.txt").contains("gm.show(\"Lake%20loop%2C%203%20km%5B%5Bn%5D%5DRidge%20trail"));
        assertTrue(getContent(home, "missing.txt").contains("gm.fail(\"Unable%20to%20get%20content\")"));

        String remote = "http://localhost:8787/library/1.json";
        // A relative name resolves against the remote page's url, so 2.json comes from the same
        // library directory.
        String library = getContent(remote, "2.json");
        assertTrue(library.contains("gm.show(") && library.contains("Garden%20Tour"));
        assertTrue(getContent(remote, home).contains("gm.fail(\"Local%20content%20is%20not%20available%20to%20remote%20pages\")"));
    }
}
