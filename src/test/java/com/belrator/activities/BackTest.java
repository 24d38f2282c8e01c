/*
 * Checks Back on a screen opened from the home screen. Back first steps through the web view's own
 * history, then finishes the activity, and the navigation returns to package 10. Opening the home
 * screen again starts a fresh task and cuts the navigation history back to one entry.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Back goes through the page's history, then the navigation history. */
public class BackTest extends AppTestBase {

    /**
     * Launches to the home screen, opens screen 11 through the bridge and shows it, leaving two
     * entries in the navigation history.
     */
    private MainActivity showTrails() throws Exception {
        MainActivity home = launch();
        bridge(home).showScreen("11");
        return show(waitFor(() -> shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void backGoesThroughTheWebHistoryThenTheNavigationHistory() throws Exception {
        MainActivity trails = showTrails();
        // Two pushed entries give the web view one step to go back.
        shadowOf(trails.getWebView()).pushEntryToHistory(page);
        shadowOf(trails.getWebView()).pushEntryToHistory(page + "#more");

        trails.onBackPressed();
        assertEquals(1, shadowOf(trails.getWebView()).getGoBackInvocations());
        assertFalse(trails.isFinishing());

        // With the page history used up, Back finishes the activity and the current nav item
        // reverts to package 10.
        trails.onBackPressed();
        assertTrue(trails.isFinishing());
        assertEquals("10", app().getNavigation().getCurrentNavItem().getPackageID());
    }

    @Test
    public void aHomeScreenClearsTheHistory() throws Exception {
        MainActivity trails = showTrails();
        assertEquals(2, app().getNavigation().getHistory().size());

        bridge(trails).showScreen("10");
        Intent home = waitFor(() -> shadowOf(trails).getNextStartedActivity());
        // The home screen starts in a new task that clears the activities above it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertEquals(1, app().getNavigation().getHistory().size());
    }
}
