/*
 * Runs one store row through insert, query, update and delete using the application's
 * ContentResolver and StoreTable.STORE_URI, so the provider behind that URI handles every call.
 * The steps depend on each other: each later query reads what the step before it left. The final
 * count of zero also relies on the table starting with no rows for this test.
 */
package com.mm.views.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract.StoreTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void rowsGoInComeBackChangeAndGoThroughTheContentResolver() {
        TestSupport.setUp();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues store = new ContentValues();
        store.put(StoreTable.STORE_ID, 42L);
        store.put(StoreTable.STORE_NAME, "Corner Shop");
        store.put(StoreTable.STORE_CHOOSER, 24);
        store.put(StoreTable.FAVORITE, 0);
        // insert returns the new row's URI. Its last path segment is parsed as the row id, which
        // must be positive.
        assertTrue(Long.parseLong(resolver.insert(StoreTable.STORE_URI, store).getLastPathSegment()) > 0);

        // Cursor columns follow this projection, so index 0 is STORE_NAME and index 1 is FAVORITE.
        String[] columns = {StoreTable.STORE_NAME, StoreTable.FAVORITE};
        // The chooser value 24 set above is bound through a selection argument, so exactly the one
        // inserted row must match.
        try (Cursor cursor = resolver.query(StoreTable.STORE_URI, columns, "STORE_CHOOSER=?", new String[]{"24"}, "false")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Corner Shop", cursor.getString(0));
        }

        ContentValues change = new ContentValues();
        change.put(StoreTable.FAVORITE, 1);
        change.put(AppConfig.NOTIFY_CHANGE, true);
        // The update must report one changed row, the row with id 42. AppConfig.NOTIFY_CHANGE
        // travels in the same ContentValues.
        assertEquals(1, resolver.update(StoreTable.STORE_URI, change, "STORE_ID=?", new String[]{"42"}));
        // This query writes the id into the selection instead of binding it; both forms must reach
        // the same row.
        try (Cursor cursor = resolver.query(StoreTable.STORE_URI, columns, "STORE_ID=42", null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(1));
        }

        // Delete must remove exactly one row, after which an unfiltered query finds none.
        assertEquals(1, resolver.delete(StoreTable.STORE_URI, "STORE_ID=?", new String[]{"42"}));
        try (Cursor cursor = resolver.query(StoreTable.STORE_URI, columns, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
