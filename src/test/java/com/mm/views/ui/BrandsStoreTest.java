package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.model.MyFavoriteStoreResponse;
import com.mm.views.model.NearbyMallStore;
import com.mm.views.model.ViewHolderStores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.RequestManager;
import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class BrandsStoreTest {

    private Fragment openBrands() throws Exception {
        TestSupport.setUp();
        StoreListRows.register("10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment brands = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(brands instanceof BrandsStoreFragment);
        TestSupport.waitFor(() -> StoreListRows.rows(brands).contains("# All Stores"));
        return brands;
    }

    @Test
    public void brandsTabShowsTheSectionsOfTheStandInWithTheirBrandStores() throws Exception {
        List<String> rows = StoreListRows.rows(openBrands());

        int fashion = rows.indexOf("# Fashion");
        assertEquals(Arrays.asList("# Fashion", "Cedar & Thread Apparel", "Fieldstep Footwear", "# Home & Electronics"),
                rows.subList(fashion, fashion + 4));
        int all = rows.indexOf("# All Stores");
        assertEquals(Arrays.asList("Bean Street Coffee", "Cedar & Thread Apparel", "Circuit Point Electronics",
                "Fieldstep Footwear", "Harbor Lane Books", "Maple & Oak Home", "Ridgeback Outfitters", "Summit Sports Supply"),
                rows.subList(all + 1, rows.size()));
    }

    @Test
    public void theHeartAddsTheStoreToTheStandInsFavourites() throws Exception {
        Fragment brands = openBrands();
        int books = StoreListRows.rows(brands).indexOf("Harbor Lane Books");
        ViewHolderStores row = (ViewHolderStores) StoreListRows.holder(StoreListRows.list(brands), books);

        row.mImageViewFavoriteIcon.performClick();
        TestSupport.waitFor(() -> AppPreferences.getSelectedFavStores().isEmpty());

        MyFavoriteStoreResponse mine = RequestManager.getInstance()
                .getFavoriteStoreService(RuntimeEnvironment.getApplication()).getFavoriteStores("").execute().body();
        List<Long> ids = new ArrayList<>();
        for (NearbyMallStore store : mine.myFavoriteStores) {
            ids.add(store.id);
        }
        assertEquals(Arrays.asList(104L), ids);
    }
}
