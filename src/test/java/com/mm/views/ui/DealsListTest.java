/*
 * Tests DealListActivity opened as a search result: the result list, paging, and recovery through
 * the sync menu item after a failed request. Each test registers a user and builds the activity
 * from searchIntent. It reads the list's cursor one column at a time through StoreListSupport,
 * waiting because results arrive from the backend server after the screen is set up. The
 * OwnTabWidget shadow applies to the whole class, so the deals screen's TabHost can find its tab
 * bar.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.DealListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DealsListTest.OwnTabWidget.class)
public class DealsListTest {

    /**
     * Robolectric's TabHost looks its tab bar up in the activity's views; the deals screen's tab
     * bar is in its fragment's view, which the fragment sets up before it is attached. A device's
     * TabHost finds the bar among its own children, as this does.
     */
    @Implements(TabHost.class)
    public static class OwnTabWidget extends ShadowTabHost {
        /**
         * Robolectric injects the TabHost that this shadow wraps.
         */
        @RealObject
        private TabHost tabHost;

        @Implementation
        @Override
        protected TabWidget getTabWidget() {
            // Searches only below this TabHost, by the framework's tabs id, so a tab bar not yet
            // in the activity's views is still found.
            return tabHost.findViewById(android.R.id.tabs);
        }
    }

    @Test
    public void aDealSearchListsTheStandInsProducts() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");

        Intent search = searchIntent("shoes");
        DealListActivity deals = Robolectric.buildActivity(DealListActivity.class, search).setup().get();

        View content = deals.findViewById(android.R.id.content);
        // The header is checked only after the first titles have loaded.
        TestSupport.waitFor(() -> !StoreListSupport.column(content, R.id.RecyclerView_deal_list, "DEAL_TITLE").isEmpty());
        assertEquals(Arrays.asList("Trail running shoes", "Leather dress shoes"),
                StoreListSupport.column(content, R.id.RecyclerView_deal_list, "DEAL_TITLE"));
        // The header holds the count and the upper-cased search text: two products for "shoes".
        assertEquals("2 products available for SHOES", ((TextView) content.findViewById(R.id.textViewHeader)).getText().toString());
    }

    @Test
    public void scrollingToTheEndOfTheResultsLoadsTheNextPage() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        // An empty search text finds every product: 12, served 10 to a page.
        Intent search = searchIntent("");
        DealListActivity deals = Robolectric.buildActivity(DealListActivity.class, search).setup().get();
        View content = deals.findViewById(android.R.id.content);
        // Ten ids means the first page is in.
        TestSupport.waitFor(() -> StoreListSupport.column(content, R.id.RecyclerView_deal_list, "DEAL_ID").size() == 10);

        RecyclerView list = content.findViewById(R.id.RecyclerView_deal_list);
        // Scrolling to the last loaded position, index 9, triggers the next page. Twelve rows then
        // means two more results arrived after the first ten.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);

        TestSupport.waitFor(() -> StoreListSupport.column(content, R.id.RecyclerView_deal_list, "DEAL_ID").size() == 12);
        // Ids in order show that the second page was appended rather than substituted, and that no
        // row was loaded twice.
        assertEquals(Arrays.asList("d1", "d2", "d3", "d4", "d5", "d6", "d7", "d8", "d9", "d10", "d11", "d12"),
                StoreListSupport.column(content, R.id.RecyclerView_deal_list, "DEAL_ID"));
    }

    @Test
    public void aSyncAfterAFailedRequestListsTheDeals() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        Intent search = searchIntent("shoes");
        // The working hosts value is saved so the finally block can restore it even if the wait
        // fails. setUp does not replace a value that is already set, so a leftover port 1 would
        // break later tests.
        String hosts = System.getProperty(AppConfig.HOSTS_PROPERTY);
        DealListActivity deals;
        // Nothing listens on port 1, so the first request fails as on a lost connection.
        System.setProperty(AppConfig.HOSTS_PROPERTY, "http://127.0.0.1:1");
        try {
            deals = Robolectric.buildActivity(DealListActivity.class, search).setup().get();
            // The connection error toast is the sign that the failed request has finished.
            TestSupport.waitFor(() -> deals.getString(R.string.network_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty(AppConfig.HOSTS_PROPERTY, hosts);
        }

        // With the hosts value restored, the sync menu item has to fetch the results from the
        // working server.
        shadowOf(deals).clickMenuItem(R.id.menu_sync);

        View content = deals.findViewById(android.R.id.content);
        TestSupport.waitFor(() -> !StoreListSupport.column(content, R.id.RecyclerView_deal_list, "DEAL_TITLE").isEmpty());
        assertEquals(Arrays.asList("Trail running shoes", "Leather dress shoes"),
                StoreListSupport.column(content, R.id.RecyclerView_deal_list, "DEAL_TITLE"));
    }

    /** The deal list opened from a search for this text in category 1. */
    private static Intent searchIntent(String text) {
        // The extras mark the list as opened from a search, carrying the search text and the
        // category id as a string.
        return new Intent(RuntimeEnvironment.getApplication(), DealListActivity.class)
                .putExtra("DealsListFragment#comingfromSearch", true)
                .putExtra("DealsListFragment#searchText", text)
                .putExtra("DealsListFragment#categoryId", "1");
    }
}
