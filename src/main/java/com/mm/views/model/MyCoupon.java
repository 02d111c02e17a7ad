package com.mm.views.model;

/**
 * Model class for a saved coupon
 *
 */
public class MyCoupon {
    /**
     * mId is an int separate from the String mCouponId; the empty constructor leaves all fields
     * unset.
     */
    public int mId;
    // Coupon primary ID
    public String mCouponId;
    // Coupon name
    public String mCouponName;
    // Coupon code
    public String mCouponCode;
    // Coupon/Business store name
    public String mCouponStoreName;
    // Coupon expiry date
    public String mCouponExpiryDate;
    // Coupon image path
    public String mCouponImagePath;
    // Coupon image name
    public String mCouponImageName;
    public MyCoupon() {
    }

}
