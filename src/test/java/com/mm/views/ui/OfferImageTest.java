/*
 * Drives the offer list for store 101 into the full-image screen and its share action. It checks
 * the intent passed between the two screens and the file written for sharing. The OffersTest
 * helpers build the store screen, lay out its list and fetch offer 5001 straight from the server.
 * That way the expected image URL and bytes come from the same source the app reads.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.model.Offers;
import com.mm.views.ui.phone.OfferImageActivity;
import com.mm.views.ui.phone.OffersActivity;
import com.mm.views.ui.widget.imagezoom.ImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OfferImageTest {

    @Test
    public void openingAnOfferShowsItsImageScreenAndShareHandsOutTheOffer() throws Exception {
        TestSupport.setUp();
        StoreListSupport.registerUser("10001");
        // Fetched before the screen is built so the expected imageurl is the one the list will
        // show; standInOffer throws AssertionError if offer 5001 is missing.
        Offers jeans = OffersTest.standInOffer(5001);
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, OffersTest.cedarAndThread()).setup().get();
        RecyclerView list = OffersTest.shownOffers(offers);

        // firstOffer lays the list out first, so this click lands on the first real offer row and
        // not on the section header.
        OffersTest.firstOffer(list).performClick();

        // getNextStartedActivity removes and returns the intent Robolectric recorded for the
        // click; the image screen only runs once it is built from that intent below.
        Intent open = shadowOf(offers).getNextStartedActivity();
        assertEquals(OfferImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(jeans.imageurl, open.getStringExtra("OffersFragment#coupon_image_url"));
        OfferImageActivity image = Robolectric.buildActivity(OfferImageActivity.class, open).setup().get();
        View sharePanel = image.findViewById(R.id.RelativeLayout_share_panel);
        // The share panel turning visible is the signal the test waits on before checking that a
        // drawable was loaded into the full image view.
        TestSupport.waitFor(() -> sharePanel.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageViewTouch) image.findViewById(R.id.ImageViewTouch_full_image)).getDrawable());

        image.findViewById(R.id.ImageView_share).performClick();

        // The share button starts a chooser, and the real share intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The coupon is in the image cache now, so the coupon itself is handed out: the stand-in's
        // image, copied to the shared cache file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.parse("content://com.mm.views.provider/cache/ShareImage.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] served;
        // Downloads the same URL independently so the cached share file can be compared with it
        // byte for byte; try-with-resources closes the stream even when reading throws.
        try (InputStream in = new URL(jeans.imageurl).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(new File(image.getCacheDir(), "ShareImage.jpg").toPath()));
    }
}
