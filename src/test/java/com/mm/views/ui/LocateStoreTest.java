/*
 * Checks LocateStoreActivity for store 107. It lists branches around the registered user's ZIP
 * 10001, nearest first, and must keep showing them after the activity is recreated with no active
 * network. Both tests open it with the OffersFragment#store_id extra and wait until the
 * RecyclerView has names before reading its ZIP column.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.LocateStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocateStoreTest {

    @Test
    public void locateListsTheStoresBranchesAroundTheHomeZip() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");

        // As OffersFragment.locateStore opens it for Bean Street Coffee (store 107).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocateStoreActivity.class)
                .putExtra("OffersFragment#store_id", "107");
        LocateStoreActivity locate = Robolectric.buildActivity(LocateStoreActivity.class, intent).setup().get();

        View content = locate.findViewById(android.R.id.content);
        TestSupport.waitFor(() -> !StoreListSupport.storeNames(content, R.id.RecyclerView_search_list).isEmpty());
        // Its New York branches, nearest first; the San Rafael one is outside the 15 miles.
        assertEquals(Arrays.asList("10001", "10013"), StoreListSupport.column(content, R.id.RecyclerView_search_list, "ZIP"));
    }

    @Test
    public void aScreenRecreatedWithoutANetworkShowsTheBranchesItHadLoaded() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocateStoreActivity.class)
                .putExtra("OffersFragment#store_id", "107");
        ActivityController<LocateStoreActivity> locate = Robolectric.buildActivity(LocateStoreActivity.class, intent).setup();
        TestSupport.waitFor(() -> !StoreListSupport.storeNames(locate.get().findViewById(android.R.id.content),
                R.id.RecyclerView_search_list).isEmpty());

        // The network drops, then the screen is recreated, as after a rotation.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report being offline. Any branches
        // shown after recreation therefore cannot come from a fresh network load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // recreate builds a new activity instance, so the content view is looked up again from
        // locate.get() afterwards.
        locate.recreate();

        View content = locate.get().findViewById(android.R.id.content);
        TestSupport.waitFor(() -> !StoreListSupport.storeNames(content, R.id.RecyclerView_search_list).isEmpty());
        assertEquals(Arrays.asList("10001", "10013"), StoreListSupport.column(content, R.id.RecyclerView_search_list, "ZIP"));
    }
}
