/*
 * Checks that values set through the page bridge are kept per package and id, and that they can be
 * read from the bridge of a second activity shown with the first one's intent. Checks also that
 * the data-equality calls compare against the library's own fields.
 */
package com.belrator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Page storage and the package data checks. */
public class StorageTest extends AppTestBase {

    @Test
    public void valuesAreKeptPerPackageAcrossActivitiesAndDataChecksReadTheLibrary() throws Exception {
        MainActivity main = launch();
        bridge(main).setAssetValue("20", "note", "herons");
        bridge(main).setScreenValue("20", "note", "lake");

        // The reads below go through the bridge of the activity that show() returns, not through
        // the one the values were set on.
        BaseActivity.JsObject page = bridge(show(main.getIntent()));
        assertEquals("herons", page.getAssetValue("20", "note"));
        assertEquals("lake", page.getScreenValue("20", "note"));
        // Values are keyed by package id: asset 21 has no note even though asset 20 does, so the
        // read gives null.
        assertNull(page.getAssetValue("21", "note"));

        assertTrue(page.isAssetDataEqual("20", "name", "Birds"));
        assertFalse(page.isAssetDataEqual("20", "name", "Owls"));
        assertTrue(page.isScreenDataEqual("11", "name", "Trails"));
        assertFalse(page.isScreenDataEqual("11", "version", "2"));
        // Ids the library does not know give false rather than an exception.
        assertFalse(page.isAssetDataEqual("99", "name", "Birds"));
        assertFalse(page.isScreenDataEqual("99", "name", "Trails"));
    }
}
