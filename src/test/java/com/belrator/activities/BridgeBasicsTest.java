/*
 * Checks the bridge's init, which sends three scripts in order: the install's UUID, the preview
 * flag and the ready call. Also checks the bridge's alert, which shows a dialog holding the page's
 * text.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The bridge's init and alert. */
public class BridgeBasicsTest extends AppTestBase {

    /**
     * The first scripts call drains whatever was queued before init, so only init's own scripts
     * are returned.
     */
    private static List<String> init(MainActivity main) {
        scripts(main.getWebView());
        bridge(main).init();
        return scripts(main.getWebView());
    }

    @Test
    public void initSendsTheUuidThePreviewFlagAndReady() throws Exception {
        MainActivity main = launch();
        List<String> sent = init(main);
        String uuid = "gm.uuid = '" + app().getUUID() + "'";
        assertEquals(3, sent.size());
        assertTrue(sent.get(0).contains(uuid));
        assertTrue(sent.get(1).contains("gm.isPreview = false"));
        assertTrue(sent.get(2).contains("gm._ready();"));

        // A second MainActivity built from the same intent must also get the UUID from its init.
        assertTrue(init(show(main.getIntent())).get(0).contains(uuid));
    }

    @Test
    public void alertShowsADialog() throws Exception {
        MainActivity main = launch();
        // The call comes from a thread with no looper, as a page's does; the dialog shows only
        // once the main looper runs, hence waitFor.
        fromPage(() -> bridge(main).alert("Hello"));
        AlertDialog alert = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(alert.isShowing());
        assertEquals("Hello", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
