/*
 * Shared helpers for store-list tests. registerUser puts the static search-location fields back to
 * their starting values and then registers through TestSupport, so a test is not affected by
 * search state left over from an earlier test. listCursor, storeNames and column read what a list
 * shows from its CursorRecyclerAdapter's cursor instead of from views. favouritesOnTheStandIn asks
 * the server for the user's favourite store ids through the app's own request service.
 */
package com.mm.views.ui;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.TestSupport;
import com.mm.views.model.MyFavoriteStoreResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.ui.widget.CursorRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import app.api.RequestManager;
import app.core.AppConfig;
import app.helper.StringHelper;

/** What the store-list tests share: a registered user and the names a list shows. */
final class StoreListSupport {

    private StoreListSupport() {
    }

    /** Registers a user at the stand-in with this home ZIP; the search location starts unset. */
    static void registerUser(String zip) throws Exception {
        // The search-location state is static: a test starts from the app's defaults.
        StringHelper.searchRadius = 15;
        // These fields are static and outlive a single test, so each one is set back before
        // registering.
        StringHelper.radiusChanged = false;
        StringHelper.locationChanged = false;
        AppConfig.tabChangedToNearby = false;
        TestSupport.registerUser(zip);
    }

    /** The cursor the list with this id under root shows, or null. */
    static Cursor listCursor(View root, int recyclerViewId) {
        // Each step that could be missing, whether the root, the RecyclerView or its adapter,
        // gives null instead of an exception, so the helper can be polled before the list is
        // ready.
        RecyclerView list = root == null ? null : root.findViewById(recyclerViewId);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        Cursor cursor = ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor();
        // A closed cursor counts as no cursor, so callers see an empty list and not an exception
        // while the adapter's data is being replaced.
        return cursor == null || cursor.isClosed() ? null : cursor;
    }

    /** The store names of the list's rows, top to bottom; empty while it shows none. */
    static List<String> storeNames(View root, int recyclerViewId) {
        return column(root, recyclerViewId, "STORE_NAME");
    }

    /** One column of the list's rows, top to bottom; empty while it shows none. */
    static List<String> column(View root, int recyclerViewId, String column) {
        List<String> values = new ArrayList<>();
        Cursor cursor = listCursor(root, recyclerViewId);
        if (cursor != null) {
            // The loop stops when moveToPosition returns false, which happens just past the last
            // row, so it visits rows 0 to count-1 without reading the count.
            for (int i = 0; cursor.moveToPosition(i); i++) {
                // getColumnIndexOrThrow throws if the cursor has no column with that name, so a
                // wrong column name fails loudly.
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /** The ids of the user's favourite stores as the stand-in holds them. */
    static List<Long> favouritesOnTheStandIn() throws Exception {
        // execute runs the call on the calling thread and waits for the answer, so the ids reflect
        // the server at the moment of the call.
        MyFavoriteStoreResponse mine = RequestManager.getInstance()
                .getFavoriteStoreService(RuntimeEnvironment.getApplication()).getFavoriteStores("").execute().body();
        List<Long> ids = new ArrayList<>();
        for (NearbyMallStore store : mine.myFavoriteStores) {
            ids.add(store.id);
        }
        return ids;
    }
}
