/*
 * Tests the favourite stores and favourite offers screens against the backend server, including
 * retries after failed requests. Favourites are changed through the add-store screen, the heart
 * icons, direct RequestManager calls, or rows inserted into the DataProvider. The tests then open
 * HomeActivity tabs, FavoriteStoresActivity or OffersActivity and read their lists' cursors with
 * list and column. Emptied pending-id lists in AppPreferences and a changed favourite stores etag
 * serve as signs that a request was sent or a download finished. Work finishes off the test
 * thread, so the checks wait through TestSupport.waitFor.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.Offers;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.MyCouponsActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.widget.CursorRecyclerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.RequestManager;
import app.core.AppConfig;
import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void twoStoresMarkedAsFavouritesAreListedInFavouriteStoresAfterTheSync() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        // Marked on the add-store screen that the Favourite stores add icon opens.
        MyCouponsActivity add = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
        AutoCompleteTextView name = add.findViewById(R.id.autoCompleteTextView_store_name);
        // The name field gets its adapter only once the screen has loaded, so typing waits for it.
        TestSupport.waitFor(() -> name.getAdapter() != null);
        // For each store: type the name, press add, and confirm the dialog. idle() lets the
        // confirmation run before the next name is typed.
        for (String store : Arrays.asList("Harbor Lane Books", "Cedar & Thread Apparel")) {
            name.setText(store);
            add.findViewById(R.id.button_add_store).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An empty selected list means both additions have been sent.
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectTab(HomeActivity.TAB_FAVOURITE_STORES);
        // The wait needs three things: an etag other than "0", showing a download happened;
        // exactly two rows; and no null address. The screen that marked the stores had only their
        // names, so a row can appear before its address is filled in.
        TestSupport.waitFor(() -> !AppPreferences.getEtagValFavoriteStoresDownload().equals("0")
                && column(list(home, "FavoriteStoresFragment", R.id.RecyclerView_fav_list), "ADDRESS").size() == 2
                && !column(list(home, "FavoriteStoresFragment", R.id.RecyclerView_fav_list), "ADDRESS").contains(null));

        RecyclerView stores = list(home, "FavoriteStoresFragment", R.id.RecyclerView_fav_list);
        List<String> rows = new ArrayList<>();
        // Each row is joined as "name, address" and the results are sorted, so the check does not
        // depend on list order.
        for (int i = 0; i < 2; i++) {
            rows.add(column(stores, "STORE_NAME").get(i) + ", " + column(stores, "ADDRESS").get(i));
        }
        Collections.sort(rows);
        // The addresses come from the stand-in: the screen that marked the stores knew only their names.
        assertEquals(Arrays.asList("Cedar & Thread Apparel, 350 W 34th St", "Harbor Lane Books, 120 Hudson St"), rows);

        // The FAVS icon of a store's offers screen counts them and opens the favourite stores.
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, OffersTest.cedarAndThread()).setup().get();
        Toolbar bar = offers.findViewById(R.id.textView_actionbar_title_ref);
        // The count sits in the action view of the FAVS menu item, inside the toolbar found by
        // that id.
        View favs = bar.getMenu().findItem(R.id.menu_favorite_store).getActionView();
        // The count of 2 is the two stores favourited above.
        assertEquals("2", ((TextView) favs.findViewById(R.id.txtCount)).getText().toString());
        favs.performClick();
        assertEquals(FavoriteStoresActivity.class.getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouriteOffersSyncDeletesTheOfferTheStandInReportsExpired() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        // Two offers kept as favourites (chooser 25), as the offer list's heart keeps them.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Both offers belong to store 101. The sync below is expected to report exactly one of
        // them expired.
        for (long id : new long[]{5001, 5003}) {
            Offers offer = new Offers();
            offer.id = id;
            offer.name = "offer " + id;
            offer.mStoreId = 101;
            offer.mStoreName = "Cedar & Thread Apparel";
            // Each offer adds an insert to ops, and applyBatch then runs them together through the
            // provider's authority.
            DataProviderContract.CouponTable.addInsertOperation(DataProviderContract.CouponTable.COUPON_URI, ops, offer, (byte) 25);
        }
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch("com.mm.views.data.provider.DataProvider", ops);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectTab(HomeActivity.TAB_FAVOURITE_OFFERS);
        // The dialog appears when the sync reports expired offers, so the wait ends when an
        // AlertDialog is showing.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        // The message formats the count as the string "1": one of the two offers expired.
        assertEquals(home.getString(R.string.dialog_some_offers_expired, "1"), messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        // A null tag reads the content frame's fragment. Only 5001 remains, so 5003 is the one
        // reported expired.
        assertEquals(Arrays.asList("5001"), column(list(home, null, R.id.RecyclerView_fav_offers_list), "COUPON_ID"));
        // The table agrees that one chooser-25 row is left, so the expired offer was deleted and
        // not only hidden.
        Cursor left = home.getContentResolver().query(DataProviderContract.CouponTable.COUPON_URI, new String[]{"COUPON_ID"},
                "COUPON_CHOOSER=25", null, null);
        assertEquals(1, left.getCount());
        left.close();
    }

    @Test
    public void aSyncAfterAFailedSyncListsTheNewFavouriteStore() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        FavoriteStoresActivity favourites = Robolectric.buildActivity(FavoriteStoresActivity.class).setup().get();
        // A changed etag shows the first download finished before the failing sync begins.
        TestSupport.waitFor(() -> !AppPreferences.getEtagValFavoriteStoresDownload().equals("0"));

        // Saved so the finally block can restore it, since setUp will not replace a value left
        // set.
        String hosts = System.getProperty(AppConfig.HOSTS_PROPERTY);
        // Nothing listens on port 1, so this sync fails as on a lost connection.
        System.setProperty(AppConfig.HOSTS_PROPERTY, "http://127.0.0.1:1");
        try {
            shadowOf(favourites).clickMenuItem(R.id.menu_sync);
            // String.valueOf turns a missing toast into "null", so startsWith cannot throw;
            // startsWith also allows text after the error message.
            TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                    .startsWith(favourites.getString(R.string.network_connection_error)));
        } finally {
            System.setProperty(AppConfig.HOSTS_PROPERTY, hosts);
        }

        // Store 101 is made a favourite directly on the server, so only a working second sync can
        // make it appear in the list.
        RequestManager.getInstance().getFavoriteStoreService(favourites).addFavoriteStores(Collections.singletonList(101L)).execute();
        shadowOf(favourites).clickMenuItem(R.id.menu_sync);
        RecyclerView stores = favourites.findViewById(R.id.RecyclerView_fav_list);
        TestSupport.waitFor(() -> column(stores, "STORE_NAME").equals(Collections.singletonList("Cedar & Thread Apparel")));
    }

    @Test
    public void aFailedUnfavouriteIsStillSentAfterAnotherStoreIsUnfavourited() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        // Two favourites exist on the server before the screen opens, so the list starts with two
        // rows.
        RequestManager.getInstance().getFavoriteStoreService(RuntimeEnvironment.getApplication())
                .addFavoriteStores(Arrays.asList(101L, 102L)).execute();
        FavoriteStoresActivity favourites = Robolectric.buildActivity(FavoriteStoresActivity.class).setup().get();
        RecyclerView stores = favourites.findViewById(R.id.RecyclerView_fav_list);
        TestSupport.waitFor(() -> column(stores, "STORE_ID").size() == 2);
        // Store 101 was unfavourited while its request could not get through: its id waits for
        // the next sync.
        AppPreferences.setUnselectedFavStores(",101,");

        // Scans the bound rows for the second store by its name view. The null check skips rows
        // that lack that view.
        for (int i = 0; i < stores.getAdapter().getItemCount(); i++) {
            View row = StoreListRows.holder(stores, i).itemView;
            TextView name = row.findViewById(R.id.TextView_restaurantName);
            if (name != null && name.getText().toString().equals("Circuit Point Electronics")) {
                row.findViewById(R.id.ImageView_favoriteIcon).performClick();
            }
        }
        // The removal of 102 has been sent once 102 leaves the pending unselected ids. The pending
        // 101 is expected to go out with it.
        TestSupport.waitFor(() -> !AppPreferences.getUnselectedFavStores().contains("102"));

        shadowOf(favourites).clickMenuItem(R.id.menu_sync);
        // An empty list after the sync shows the server dropped both 101 and 102.
        TestSupport.waitFor(() -> column(stores, "STORE_ID").isEmpty());
    }

    private static String messageOf(AlertDialog dialog) {
        // The alert's text sits in the framework's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The list with this id in the fragment found by tag (or the content frame's fragment when null). */
    static RecyclerView list(HomeActivity home, String tag, int id) {
        // A null tag picks the content frame's fragment. A missing fragment or view yields null,
        // which column treats as no rows, so waits can poll before a tab is built.
        Fragment fragment = tag == null ? home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                : home.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    /** One column of the rows the list shows, top to bottom. */
    static List<String> column(RecyclerView list, String column) {
        List<String> values = new ArrayList<>();
        // The adapter is cast to CursorRecyclerAdapter, so only cursor-backed lists work here. A
        // null or closed cursor gives an empty list.
        Cursor cursor = list == null ? null : ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor();
        if (cursor != null && !cursor.isClosed()) {
            // moveToPosition returns false past the last row, which ends the loop. Values are read
            // as strings, and null cells come back as null.
            for (int i = 0; cursor.moveToPosition(i); i++) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }
}
