package com.mm.views.model;

public class OfferImage {
    /**
     * The timestamp is a long; the one-argument constructor sets only mCouponId.
     */
    public long mCouponId;
    // Coupon image path on server
    public String mOfferImageServerPath;
    // Coupon time stamp
    public long mOfferImageTimeStamp;
    // Coupon image path on the device
    public String mCouponPath;

    public OfferImage() {
    }

    public OfferImage(long couponId) {
        mCouponId = couponId;
    }
}
