/*
 * Checks that the launched main screen applies the package's theme: title text color, action bar
 * color, web view background and sidebar icon tint. It also checks that the home screen loads with
 * asset 30 in the right-hand web view, and that the sidebar menu item opens and closes the right
 * drawer.
 */
package com.belrator.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import com.belrator.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, its theme and its sidebar. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void showsTheHomePageInTheThemeWithTheSidebarInTheDrawer() throws Exception {
        MainActivity main = launch();

        // The title is a Spanned whose first ForegroundColorSpan carries the text color.
        Spanned title = (Spanned) main.getSupportActionBar().getTitle();
        assertEquals("Home", title.toString());
        assertEquals(Color.parseColor("#FFFFFF"), title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // The action bar container keeps its background in the private mBackground field, so it is
        // read by reflection.
        ColorDrawable bar = ReflectionHelpers.getField(main.findViewById(android.support.v7.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(Color.parseColor("#1E5AA8"), bar.getColor());
        assertEquals(Color.parseColor("#F2F2F2"), shadowOf(main.getWebView()).getBackgroundColor());
        assertTrue(page.endsWith("/1/wwwroot/screens/screen_10/index.html"));
        assertTrue(shadowOf(main.getWebViewRight()).getLastLoadedUrl().endsWith("/1/wwwroot/assets/asset_30/index.html"));

        // A RoboMenu is filled by the activity's own onCreateOptionsMenu so that the sidebar item
        // and its icon can be read.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem sidebar = menu.findItem(R.id.action_sidebar);
        // PorterDuffColorFilter equality compares color and mode, so this checks both the tint
        // color and the MULTIPLY mode.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#FFD400"), android.graphics.PorterDuff.Mode.MULTIPLY), sidebar.getIcon().getColorFilter());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The same item toggles the drawer: the first select opens the right drawer and the second
        // closes it.
        main.onOptionsItemSelected(sidebar);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.drawer_right)));
        main.onOptionsItemSelected(sidebar);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.drawer_right)));
    }

    /** Runs the drawer's slide: Robolectric draws nothing, so the frames' computeScroll is called here. */
    private static void settle(DrawerLayout drawer) {
        // 60 frames of 20 ms give the slide 1.2 s of looper time to settle before the drawer state
        // is checked.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }
}
