/*
 * Covers what follows registration: picking popular stores as favourites, then the favourite sync
 * that leads to the home screen. registered sets up a registered user whose stored app version
 * matches the installed package. next waits until a screen has started something and returns that
 * intent. The first test sends picks through the popular-stores screen. The second puts a
 * favourite on the server directly and checks that the popular-stores step is skipped.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract.StoreTable;
import com.mm.views.model.TopPopularBrandStores;
import com.mm.views.model.UserRegistrationResponse;
import com.mm.views.model.ViewHolderTopPopularStores;
import com.mm.views.ui.phone.TopPopularStoresActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppPreferences;

/** Jobs 3 and 4: after registration, popular stores are picked as favourites and the favourite sync brings them home. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private static void registered(String zip) throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser(zip);
        Context context = RuntimeEnvironment.getApplication();
        // Stores the installed package's versionCode, so the preference matches the installed
        // version before any screen under test starts.
        AppPreferences.setAppVerCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    }

    private static Intent next(android.app.Activity activity) {
        // peekNextStartedActivity leaves the intent in place while polling; getNextStartedActivity
        // then takes it, so each started intent is returned only once.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pickedPopularStoresBecomeFavouritesThatTheSyncStoresBeforeHome() throws Exception {
        registered("10001");
        TopPopularStoresActivity top = Robolectric.buildActivity(TopPopularStoresActivity.class).setup().get();
        RecyclerView list = top.findViewById(R.id.RecyclerView_top_popular_list);
        TopPopularStoresFragment fragment = (TopPopularStoresFragment) top.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_top_popular_stores);
        // Position 1 being bound means at least two stores are shown, which the loop of two picks
        // relies on.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);

        Set<Long> picked = new HashSet<>();
        for (int position = 0; position < 2; position++) {
            ((ViewHolderTopPopularStores) list.findViewHolderForAdapterPosition(position)).mImageViewFavoriteIcon.performClick();
            // fragment.storesByPosition maps each adapter position to its store, and the ids go
            // into a set so order does not matter when compared with the synced rows.
            picked.add(((TopPopularBrandStores) fragment.storesByPosition.get(position)).id);
        }
        // The menu action ends the picking; the test expects it to start FavoriteSyncActivity and
        // to mark the popular-stores step done.
        shadowOf(top).clickMenuItem(R.id.menu_top_popular_stores);

        Intent sync = next(top);
        assertEquals(FavoriteSyncActivity.class.getName(), sync.getComponent().getClassName());
        assertTrue(AppPreferences.isPopularStoresDone());

        FavoriteSyncActivity syncing = Robolectric.buildActivity(FavoriteSyncActivity.class, sync).setup().get();
        assertEquals(HomeActivity.class.getName(), next(syncing).getComponent().getClassName());
        Set<Long> synced = new HashSet<>();
        try (Cursor cursor = syncing.getContentResolver().query(StoreTable.STORE_URI, new String[]{StoreTable.STORE_ID},
                "STORE_CHOOSER=24 AND FAVORITE=1", null, null)) {
            while (cursor.moveToNext()) {
                synced.add(cursor.getLong(0));
            }
        }
        assertEquals(picked, synced);
    }

    @Test
    public void aUserWhoAlreadyHasFavouritesSkipsThePopularStoresPick() throws Exception {
        registered("10001");
        Context context = RuntimeEnvironment.getApplication();
        // Takes the first store from the server's top list and adds it as a favourite through the
        // service, so the account already holds a favourite when the sync runs.
        long storeId = RequestManager.getInstance().getTopStoreService(context).getTopStores().execute().body().brandstores.get(0).id;
        RequestManager.getInstance().getFavoriteStoreService(context).addFavoriteStores(Arrays.asList(storeId)).execute();
        // The static flag is cleared before the screen starts, so the outcome depends on what the
        // sync finds rather than on a value left in AppConfig.
        AppConfig.mGotSomeStoresAsFavorites = false;

        // Built without an intent, unlike the first test, where the sync screen got the intent
        // started by the popular-stores screen.
        FavoriteSyncActivity syncing = Robolectric.buildActivity(FavoriteSyncActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), next(syncing).getComponent().getClassName());
        assertTrue(AppPreferences.isPopularStoresDone());
    }
}
