/*
 * Checks the Malls tab of HomeActivity and the screens reached from it against the backend's data
 * for a user registered with ZIP 10001. openMallsTab picks the drawer item, lets the 300 ms
 * delayed fetch start and waits for rows; names reads one column from whatever list a screen
 * shows. From there the tests open a mall's store list, open a store's offers, tap a store's
 * favourite heart while an earlier favourite is still pending, and start the map screen.
 * Notification permission is granted in setUp so that the home screen opens without a permission
 * prompt.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.Malls;
import com.mm.views.ui.phone.NearbyMallStoreActivity;
import com.mm.views.ui.phone.OffersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.RequestManager;
import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class NearbyMallsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // Registers the user with home ZIP 10001, which the mall results depend on.
        StoreListSupport.registerUser("10001");
        // Notifications were allowed before: the home screen asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void mallsNearTheHomeZipComeFromTheStandInNearestFirst() {
        HomeActivity home = openMallsTab();

        // Rows are read from the mall list's CATEGORY_NAME column and must come nearest first.
        assertEquals(Arrays.asList("Midtown Galleria", "Riverside Mall"), names(home, R.id.RecyclerView_mall_list, "CATEGORY_NAME"));
    }

    @Test
    public void openingAMallListsItsStoresAndAStoreOpensItsOffers() throws Exception {
        HomeActivity home = openMallsTab();
        RecyclerView malls = home.findViewById(R.id.RecyclerView_mall_list);
        // Tapping the first mall's row starts NearbyMallStoreActivity; that screen is then built
        // from the started Intent, since Robolectric does not start it by itself.
        malls.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout_mall_row).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(NearbyMallStoreActivity.class.getName(), open.getComponent().getClassName());

        NearbyMallStoreActivity mall = Robolectric.buildActivity(NearbyMallStoreActivity.class, open).setup().get();
        TestSupport.waitFor(() -> !names(mall, R.id.RecyclerView_nearby_mall_store, "STORE_NAME").isEmpty());
        assertEquals(Arrays.asList("Cedar & Thread Apparel", "Summit Sports Supply"),
                names(mall, R.id.RecyclerView_nearby_mall_store, "STORE_NAME"));

        // Row 0 is the mall's map; row 1 the first store.
        RecyclerView stores = mall.findViewById(R.id.RecyclerView_nearby_mall_store);
        // Row 0 is the mall map, so row 1 is the first store (id 101); its offers screen starts
        // only after async work, hence the wait for a started activity.
        stores.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.RelativeLayout_add_stores).performClick();
        TestSupport.waitFor(() -> shadowOf(mall).peekNextStartedActivity() != null);
        Intent offers = shadowOf(mall).getNextStartedActivity();
        assertEquals(OffersActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("101", offers.getStringExtra("OffersFragment#store_id"));
        // The expected count is the backend's coupon list for store 101; the same number of rows
        // must be cached locally for store 101 with COUPON_CHOOSER "43".
        int expected = RequestManager.getInstance().getOffersListService(app).getOffers(101, "").execute().body().coupons.size();
        try (Cursor kept = app.getContentResolver().query(DataProviderContract.CouponTable.COUPON_URI, null,
                "STORE_ID=? AND COUPON_CHOOSER=?", new String[]{"101", "43"}, null)) {
            assertEquals(expected, kept.getCount());
        }
    }

    @Test
    public void aMallStoresHeartAlsoSendsAFavouriteThatAnEarlierTapFailedToSend() throws Exception {
        HomeActivity home = openMallsTab();
        RecyclerView malls = home.findViewById(R.id.RecyclerView_mall_list);
        malls.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout_mall_row).performClick();
        NearbyMallStoreActivity mall = Robolectric.buildActivity(NearbyMallStoreActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> !names(mall, R.id.RecyclerView_nearby_mall_store, "STORE_NAME").isEmpty());
        // An earlier tap on Bean Street Coffee's heart failed, so its id is still pending.
        AppPreferences.setSelectedFavStores("107,");

        // Row 0 is the mall's map; row 1 the first store, Cedar & Thread Apparel.
        RecyclerView stores = mall.findViewById(R.id.RecyclerView_nearby_mall_store);
        stores.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView_favorite_icon).performClick();
        // An empty pending list marks both sends as done; the backend then holds the pending store
        // 107 before the tapped store 101.
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());

        assertEquals(Arrays.asList(107L, 101L), StoreListSupport.favouritesOnTheStandIn());
    }

    @Test
    public void theMapButtonStartsTheMapWithTheMallsCoordinates() {
        HomeActivity home = openMallsTab();

        // The map menu item passes the loaded malls as a parcelable list; the first entry is the
        // nearest mall, with coordinates kept as strings.
        shadowOf(home).clickMenuItem(R.id.menu_map);
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        ArrayList<Malls> malls = map.getParcelableArrayListExtra("RequestFactory#mallList");
        assertEquals("Midtown Galleria", malls.get(0).mMallName);
        assertEquals("40.754", malls.get(0).mMallLat);
        assertEquals("-74.001", malls.get(0).mMallLon);

        // The map screen opens; without Google Play services on the device it offers to get them.
        Robolectric.buildActivity(MapsActivity.class, map).setup();
        // Without Google Play services the map screen shows a dialog, which is checked as the
        // latest one showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The user picks Malls in the navigation drawer. */
    private static HomeActivity openMallsTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_mall));
        // The tab starts its fetch 300 ms after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.waitFor(() -> !names(home, R.id.RecyclerView_mall_list, "CATEGORY_NAME").isEmpty());
        return home;
    }

    /** The values of a column over the rows the list shows. */
    private static List<String> names(android.app.Activity activity, int listId, String column) {
        // Reads from the window's decor view, so it works for any activity that hosts the list.
        return StoreListSupport.column(activity.getWindow().getDecorView(), listId, column);
    }
}
