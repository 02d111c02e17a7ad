/*
 * Exercises the store offers screen for store 101: its listing, the In-store, Online and store-tab
 * buttons, the website action, likes, sharing and hearts. The static helpers are shared with
 * OfferImageTest. cedarAndThread builds the launching intent, shownOffers waits for rows,
 * firstOffer forces a layout and returns row 1, and standInOffer reads an offer from the server.
 * Every test first calls TestSupport.setUp and registers a user with zip 10001 before any screen
 * is built.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract;
import com.mm.views.model.OfferListResponse;
import com.mm.views.model.Offers;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.OffersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import app.api.RequestManager;
import app.core.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /** The intent BrandsStoreFragment.openStoreDetails sends for Cedar & Thread (store 101, a brand section row). */
    static Intent cedarAndThread() {
        // Each extra is keyed with the "OffersFragment#" prefix; the byte 6 chooser comes back as
        // the COUPON_CHOOSER of the store's own row in the heart test below.
        return new Intent(RuntimeEnvironment.getApplication(), OffersActivity.class)
                .putExtra("OffersFragment#store_id", "101")
                .putExtra("OffersFragment#coupon_chooser", (byte) 6)
                .putExtra("OffersFragment#store_name", "Cedar & Thread Apparel")
                .putExtra("OffersFragment#store_category", "Apparel")
                .putExtra("OffersFragment#store_url", AppConfig.resolveUrl("https://www.app-backend.example/resources/html/store.html?id=101"))
                .putExtra("OffersFragment#store_type", "Brand")
                .putExtra("OffersFragment#offer_tabs", "Weekly Ad#1[:]" + weeklyAd())
                .putExtra("OffersFragment#isComingFromBrandsScreen", true);
    }

    /** The page of Cedar & Thread's "Weekly Ad" tab (its addtabs entry at the stand-in). */
    static String weeklyAd() {
        // Passed through AppConfig.resolveUrl, like the store URL, so the expected value matches
        // the intent's extra exactly.
        return AppConfig.resolveUrl("https://www.app-backend.example/resources/html/store.html?id=101&tab=weekly");
    }

    /** The offers list of the screen once the stand-in's offers are shown. */
    static RecyclerView shownOffers(OffersActivity offers) {
        View content = offers.findViewById(android.R.id.content);
        // Polls until the COUPON_NAME column of the list is non-empty, so callers never see the
        // list before the server's offers arrive.
        TestSupport.waitFor(() -> !StoreListSupport.column(content, R.id.RecyclerView_brands_list, "COUPON_NAME").isEmpty());
        return content.findViewById(R.id.RecyclerView_brands_list);
    }

    /** The view of the first offer row (row 0 is the "In-store" section header), laid out anew. */
    static View firstOffer(RecyclerView list) {
        // A RecyclerView binds no view holders until it is measured and laid out, so it is given a
        // fixed 480 by 800 size here before any holder is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 1 is used because position 0 is the header; if that row is not bound,
        // findViewHolderForAdapterPosition returns null and the call throws NullPointerException.
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    /** Offer {@code id} of Cedar & Thread as the stand-in answers it now. */
    static Offers standInOffer(long id) throws Exception {
        // Calls the offers service synchronously for store 101, outside the UI, so the test reads
        // the server's current values and not the app's copy.
        OfferListResponse answer = RequestManager.getInstance().getOffersListService(RuntimeEnvironment.getApplication())
                .getOffers(101, "").execute().body();
        for (Offers offer : answer.coupons) {
            if (offer.id == id) {
                return offer;
            }
        }
        // Reached only when no coupon in the answer has the requested id.
        throw new AssertionError("no offer " + id);
    }

    @Test
    public void aStoresOffersAreListedWithTheirEndDates() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, cedarAndThread()).setup().get();

        RecyclerView list = shownOffers(offers);
        // The in-store tab comes first: the active in-store offer, ending when the stand-in says.
        assertEquals(Collections.singletonList("20% off all jeans"),
                StoreListSupport.column(list.getRootView(), R.id.RecyclerView_brands_list, "COUPON_NAME"));
        // The end date is read from the server instead of being written into the test, so the
        // expected label follows whatever date is currently returned.
        String endDate = standInOffer(5001).enddate;
        assertEquals("Expires on " + endDate + " ",
                ((TextView) firstOffer(list).findViewById(R.id.TextViewExpiryDate)).getText().toString());

        // The Online button lists the online offer, which has no end date.
        ((ViewGroup) offers.findViewById(R.id.LinearLayout_offer_type_panel_container)).getChildAt(1).performClick();
        TestSupport.waitFor(() -> StoreListSupport.column(list.getRootView(), R.id.RecyclerView_brands_list, "COUPON_NAME")
                .equals(Collections.singletonList("Free shipping on orders over $50")));
        // An offer without an end date shows "OnGoing"; like the dated label, it ends with a
        // trailing space.
        assertEquals("OnGoing ", ((TextView) firstOffer(list).findViewById(R.id.TextViewExpiryDate)).getText().toString());
    }

    @Test
    public void theWebsiteButtonOpensTheStoresSiteInTheWebScreen() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, cedarAndThread()).setup().get();
        shownOffers(offers);

        // The website action is the slide-menu icon inside the action bar's custom view.
        offers.getSupportActionBar().getCustomView().findViewById(R.id.ImageView_Slide_Menu_icon).performClick();

        Intent web = shadowOf(offers).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), web.getComponent().getClassName());
        // Compared with a freshly built cedarAndThread intent, so the expected URL has gone
        // through the same resolveUrl call.
        assertEquals(cedarAndThread().getStringExtra("OffersFragment#store_url"), web.getStringExtra("CustomWebviewFragment#web_url"));
        assertEquals("Cedar & Thread Apparel", web.getStringExtra("CustomWebviewFragment#title"));
    }

    @Test
    public void anOfferTabOpensItsPageInTheWebScreen() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, cedarAndThread()).setup().get();
        shownOffers(offers);

        // The panel: In-store, Online, then the store's own tabs.
        ViewGroup panel = offers.findViewById(R.id.LinearLayout_offer_type_panel_container);
        // With one tab at number 1, the store's tab is child 2; the cast throws ClassCastException
        // if that child is not a Button.
        Button weekly = (Button) panel.getChildAt(2);
        assertEquals("Weekly Ad", weekly.getText().toString());
        weekly.performClick();

        Intent web = shadowOf(offers).getNextStartedActivity();
        assertEquals(CustomWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(weeklyAd(), web.getStringExtra("CustomWebviewFragment#web_url"));
    }

    @Test
    public void withOfferTabsInSlotsTwoToFourTheOnlineButtonTakesTheLastSlot() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        // Replaces the single tab with three tabs numbered 2, 3 and 4, all pointing at the weekly
        // page, to see where the Online button ends up.
        Intent store = cedarAndThread().putExtra("OffersFragment#offer_tabs",
                "Weekly Ad#2[:]" + weeklyAd() + "[,]Lookbook#3[:]" + weeklyAd() + "[,]Outlet#4[:]" + weeklyAd());
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, store).setup().get();
        RecyclerView list = shownOffers(offers);

        ViewGroup panel = offers.findViewById(R.id.LinearLayout_offer_type_panel_container);
        // With these tabs, Online is expected at child 3 instead of child 1; its label is checked
        // against the string resource before it is clicked.
        Button online = (Button) panel.getChildAt(3);
        assertEquals(offers.getString(R.string.label_online), online.getText().toString());
        online.performClick();
        TestSupport.waitFor(() -> StoreListSupport.column(list.getRootView(), R.id.RecyclerView_brands_list, "COUPON_NAME")
                .equals(Collections.singletonList("Free shipping on orders over $50")));
    }

    @Test
    public void likingAnOfferSetsTheStandInsCountAndTheListShowsIt() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        // The count is read before liking, so the check holds whatever count the server held at
        // the start.
        int likesBefore = standInOffer(5001).likes;
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, cedarAndThread()).setup().get();
        RecyclerView list = shownOffers(offers);

        firstOffer(list).findViewById(R.id.ImageView_Thumb_Up).performClick();

        String shown = String.valueOf(likesBefore + 1);
        // The lambda calls firstOffer on every poll, laying the list out again so a rebound row
        // with the new count can be found.
        TestSupport.waitFor(() -> shown.equals(((TextView) firstOffer(list).findViewById(R.id.TextView_like_rate)).getText().toString()));
        // Read again from the server to show that the like reached it, both as the count plus one
        // and as the liked flag.
        assertEquals(likesBefore + 1, standInOffer(5001).likes);
        assertTrue(standInOffer(5001).liked);
    }

    @Test
    public void sharingAnOfferFromTheListHandsOutItsLink() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, cedarAndThread()).setup().get();
        RecyclerView list = shownOffers(offers);

        firstOffer(list).findViewById(R.id.ImageViewActionMenu).performClick();

        // The offer's image is not in the image cache yet, so its link goes out as text.
        Intent share = shadowOf(offers).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a plain-text send: "store name - offer name.", a fixed app line, a
        // blank line, then the offer's imageurl.
        assertEquals("text/plain", share.getType());
        assertEquals("Cedar & Thread Apparel - 20% off all jeans. Found with the Coupons app.\n\n" + standInOffer(5001).imageurl,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aHeartSetOnAnOfferIsSavedWhenTheScreenPauses() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        ActivityController<OffersActivity> screen = Robolectric.buildActivity(OffersActivity.class, cedarAndThread()).setup();
        RecyclerView list = shownOffers(screen.get());

        firstOffer(list).findViewById(R.id.ImageViewFavCouponIcon).performClick();
        // The heart is checked as saved on pause, so pause() has to come before the query.
        screen.pause();

        // The offer is marked in the store's rows and copied among the favourite offers (chooser 25).
        ContentResolver resolver = screen.get().getContentResolver();
        // Ordered by COUPON_CHOOSER, so the store's row with chooser 6 is read before the
        // favourites copy with chooser 25.
        try (Cursor rows = resolver.query(DataProviderContract.CouponTable.COUPON_URI, new String[]{"COUPON_CHOOSER", "FAVORITE"},
                "COUPON_ID=?", new String[]{"5001"}, "COUPON_CHOOSER")) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            // Both columns are joined into one string so one assertion checks chooser 6 together
            // with FAVORITE 1.
            assertEquals("6 1", rows.getString(0) + " " + rows.getString(1));
            rows.moveToNext();
            assertEquals(25, rows.getInt(0));
        }
    }
}
