/*
 * Tests the brands tab of HomeActivity after registering a user with a ZIP. openBrands is shared
 * by every test: it runs setUp, registers the user, opens the home screen and waits until
 * BrandsStoreFragment lists an All Stores section. The list is read as strings through
 * StoreListRows, with section headers prefixed "# ". The tests cover section order, category
 * filtering, opening a store's offers, and the favourite heart. The heart's pending ids sit in
 * AppPreferences until they are sent.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.model.ViewHolderStores;
import com.mm.views.ui.phone.OffersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class BrandsStoreTest {

    /**
     * Registration comes before the activity, so the home screen finds saved user data when it
     * loads. All Stores is the last section, so its header appearing shows the list has been
     * filled.
     */
    private Fragment openBrands() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment brands = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(brands instanceof BrandsStoreFragment);
        TestSupport.waitFor(() -> StoreListRows.rows(brands).contains("# All Stores"));
        return brands;
    }

    @Test
    public void brandsTabShowsTheSectionsOfTheStandInWithTheirBrandStoresAndItsPromoText() throws Exception {
        List<String> rows = StoreListRows.rows(openBrands());

        // subList(fashion, fashion + 4) checks the Fashion header, its two stores in order, and
        // that the next header follows directly after them.
        int fashion = rows.indexOf("# Fashion");
        assertEquals(Arrays.asList("# Fashion", "Cedar & Thread Apparel", "Fieldstep Footwear", "# Home & Electronics"),
                rows.subList(fashion, fashion + 4));
        // Every row after the All Stores header, to the end, must be one of the eight stores,
        // sorted by name.
        int all = rows.indexOf("# All Stores");
        assertEquals(Arrays.asList("Bean Street Coffee", "Cedar & Thread Apparel", "Circuit Point Electronics",
                "Fieldstep Footwear", "Harbor Lane Books", "Maple & Oak Home", "Ridgeback Outfitters", "Summit Sports Supply"),
                rows.subList(all + 1, rows.size()));
        // The promo dialog can appear after the list, so its text is waited for rather than
        // asserted at once.
        TestSupport.waitFor(() -> "Savings week: new offers added every day!".equals(promoText()));
    }

    /** The message of the shown promo dialog, if any. */
    private static String promoText() {
        // Returns the message of the first dialog that is still showing and has the message view.
        // Dismissed dialogs and other dialogs are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(R.id.custom_dialog_textView_message) : null;
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void aCategoryButtonListsOnlyTheBrandsOfThatCategory() throws Exception {
        Fragment brands = openBrands();
        // Clicks every button in the category panel labelled Apparel. The cast assumes the panel
        // holds only Buttons.
        ViewGroup panel = brands.getView().findViewById(R.id.Layout_category_panel_container);
        for (int i = 0; i < panel.getChildCount(); i++) {
            Button category = (Button) panel.getChildAt(i);
            if (category.getText().toString().equals("Apparel")) {
                category.performClick();
            }
        }

        // Both conditions are needed. The Fashion header being gone shows the filter applied, and
        // All Stores being present shows the new list loaded rather than an empty one in between.
        TestSupport.waitFor(() -> !StoreListRows.rows(brands).contains("# Fashion") && StoreListRows.rows(brands).contains("# All Stores"));
        List<String> rows = StoreListRows.rows(brands);
        // After filtering, only one store is left under All Stores.
        assertEquals(Arrays.asList("# All Stores", "Cedar & Thread Apparel"), rows.subList(rows.indexOf("# All Stores"), rows.size()));
    }

    @Test
    public void aStoreRowOpensTheOffersOfThatStore() throws Exception {
        Fragment brands = openBrands();
        int books = StoreListRows.rows(brands).indexOf("Harbor Lane Books");
        // The index into the row strings is used as the adapter position, so strings and positions
        // must line up, headers included.
        ViewHolderStores row = (ViewHolderStores) StoreListRows.holder(StoreListRows.list(brands), books);

        row.mRootView_RelativeLayout_stores.performClick();
        // The test does not idle the looper, so the click must start the offers screen
        // synchronously.
        Intent offers = shadowOf(brands.getActivity()).getNextStartedActivity();
        assertEquals(OffersActivity.class.getName(), offers.getComponent().getClassName());
        // The store id travels as a string extra; 104 is the id of the tapped store.
        assertEquals("104", offers.getStringExtra("OffersFragment#store_id"));
    }

    @Test
    public void theHeartAddsTheStoreToTheStandInsFavouritesAndASecondTapRemovesIt() throws Exception {
        Fragment brands = openBrands();
        int books = StoreListRows.rows(brands).indexOf("Harbor Lane Books");
        ViewHolderStores row = (ViewHolderStores) StoreListRows.holder(StoreListRows.list(brands), books);

        row.mImageViewFavoriteIcon.performClick();
        // The pending selected ids empty once the add request has been sent, so the server already
        // holds the favourite when the wait ends.
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());
        assertEquals(Arrays.asList(104L), StoreListSupport.favouritesOnTheStandIn());

        // A second tap on the same holder removes the store. The pending unselected ids empty once
        // the removal has been sent.
        row.mImageViewFavoriteIcon.performClick();
        TestSupport.waitFor(() -> AppPreferences.getUnselectedFavStores().isEmpty());
        assertEquals(Arrays.asList(), StoreListSupport.favouritesOnTheStandIn());
    }

    @Test
    public void theHeartAlsoSendsAFavouriteThatAnEarlierTapFailedToSend() throws Exception {
        Fragment brands = openBrands();
        // An earlier tap on Bean Street Coffee's heart failed, so its id is still pending.
        AppPreferences.setSelectedFavStores("107,");
        // The pending list is comma-terminated ("107,").
        int books = StoreListRows.rows(brands).indexOf("Harbor Lane Books");
        ViewHolderStores row = (ViewHolderStores) StoreListRows.holder(StoreListRows.list(brands), books);

        row.mImageViewFavoriteIcon.performClick();
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());
        // One tap sends both the pending id 107 and the new 104, and the server keeps them in that
        // order.
        assertEquals(Arrays.asList(107L, 104L), StoreListSupport.favouritesOnTheStandIn());
    }

}
