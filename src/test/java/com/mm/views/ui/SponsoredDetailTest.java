/*
 * Checks the sponsored tiles at the top of the Local tab's store list. The test opens HomeActivity
 * on that tab and waits for the list to fill. It then builds row 0 with StoreListRows and clicks
 * two of its tiles. The first tile opens SponsoredDetailActivity, which is then built from the
 * recorded intent so its name and address can be checked. The second tile opens
 * CustomWebViewActivity at the store's own page.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.SponsoredDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SponsoredDetailTest {

    @Test
    public void aSponsoredTileOfTheLocalListOpensTheDetailOfItsStore() throws Exception {
        TestSupport.setUp();
        TestSupport.registerUser("10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectTab(HomeActivity.TAB_LOCAL);
        Fragment local = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // More than one row must be present, not just any row, before row 0 holds the sponsored
        // tiles.
        TestSupport.waitFor(() -> local.getView() != null && StoreListRows.rows(local).size() > 1);

        // StoreListRows.holder makes and binds a new holder for position 0, so the tiles clicked
        // here are that holder's views, with the listeners set when it was bound, and not the row
        // on screen.
        ViewGroup tiles = StoreListRows.holder(StoreListRows.list(local), 0).itemView.findViewById(R.id.LinearLayout_sponsored_container);
        tiles.getChildAt(0).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(SponsoredDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The detail screen is built from the intent the click recorded, since Robolectric only
        // records a started activity and does not launch it.
        SponsoredDetailActivity screen = Robolectric.buildActivity(SponsoredDetailActivity.class, detail).setup().get();
        assertEquals("Penn Plaza Optical", ((TextView) screen.findViewById(R.id.Textview_sponsoredName)).getText().toString());
        assertEquals("New York, NY 10001", ((TextView) screen.findViewById(R.id.TextView_sponsoredCityStateZip)).getText().toString());

        // A sponsored store with a web offer of its own opens that page instead.
        tiles.getChildAt(1).performClick();
        // The second tile's click is read from the same home shadow; the first click's intent was
        // already taken off the queue above.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("CustomWebviewFragment#web_url").endsWith("/resources/html/store.html?id=301"));
    }
}
