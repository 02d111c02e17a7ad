/*
 * Holds the display text for one coupon as strings: product name, image path, expiry, value and
 * extra info.
 */
package com.mm.views.model;

public class CouponDetail {
    public String mProductName;
    public String mImagePath;
    public String mExpireDate;
    public String mCouponValue;
    public String mExtraInfo;

    public CouponDetail() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
