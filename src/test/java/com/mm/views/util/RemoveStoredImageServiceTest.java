/*
 * Checks that RemoveStoredImageService deletes only cached coupons older than two weeks. The
 * cached helper builds an OfferImage whose timestamp is a given number of minutes in the past. Two
 * rows are inserted through CachedCouponTable, one on each side of the limit. The service is then
 * created and started once, and the test checks that only the newer row is left.
 */
package com.mm.views.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.mm.views.TestSupport;
import com.mm.views.data.provider.DataProviderContract.CachedCouponTable;
import com.mm.views.model.OfferImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoveStoredImageServiceTest {

    private static OfferImage cached(long couponId, long ageMinutes) {
        OfferImage image = new OfferImage(couponId);
        image.mOfferImageServerPath = "http://images.test/" + couponId + ".png";
        image.mCouponPath = "/data/coupon" + couponId + ".png";
        // Age in minutes times 60000 gives milliseconds, so an age of 60 puts the timestamp one
        // hour before now.
        image.mOfferImageTimeStamp = System.currentTimeMillis() - ageMinutes * 60000L;
        return image;
    }

    @Test
    public void cleanupRemovesOnlyTheCachedCouponsOlderThanTwoWeeks() {
        TestSupport.setUp();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // 20160 minutes is 14 days × 24 hours × 60 minutes; coupon 1 is 20220 minutes old, one
        // hour past the limit, and coupon 2 is 20100 minutes old, one hour short of it, so a small
        // delay during the test cannot move either one across.
        resolver.insert(CachedCouponTable.CACHED_COUPON_URI, CachedCouponTable.buildValues(cached(1, 20160 + 60)));
        resolver.insert(CachedCouponTable.CACHED_COUPON_URI, CachedCouponTable.buildValues(cached(2, 20160 - 60)));

        Intent start = new Intent(RuntimeEnvironment.getApplication(), RemoveStoredImageService.class);
        // Robolectric does not run services on its own; the test creates the service and makes one
        // start call with flags 0 and start id 1.
        Robolectric.buildService(RemoveStoredImageService.class, start).create().startCommand(0, 1);

        try (Cursor rows = resolver.query(CachedCouponTable.CACHED_COUPON_URI,
                new String[]{CachedCouponTable.CACHED_COUPON_ID}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // The only row left must be coupon 2, the one newer than two weeks.
            assertEquals(2, rows.getLong(0));
        }
    }
}
