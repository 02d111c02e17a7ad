/*
 * Integer codes for store and coupon list types, grouped as sponsored, nearby, favourite and
 * brands values.
 */
package com.mm.views.model;

public interface StoreType {

    // Sponsored store types
    public static final int STORE_TYPE_SPONSORED_LOCAL_GPS = 0;
    public static final int STORE_TYPE_SPONSORED_LOCAL_HOME_ZIP = 1;
    public static final int STORE_TYPE_SPONSORED_LOCAL_USER_ZIP = 2;
    public static final int STORE_TYPE_SPONSORED_LOCAL_CITY_STATE = 3;
    public static final int STORE_TYPE_SPONSORED_BRANDS_GPS = 4;
    public static final int STORE_TYPE_SPONSORED_BRANDS_HOME_ZIP = 5;

    // Nearby store types
    public static final int STORE_TYPE_GPS = 12;
    public static final int STORE_TYPE_HOME_ZIP = 13;
    public static final int STORE_TYPE_USER_ZIP = 14;
    public static final int STORE_TYPE_CITY_STATE = 15;

    // Favorite store type
    public static final int STORE_TYPE_FAVORITE = 16;

    // Brands store types
    public static final int STORE_TYPE_POPULAR = 17;
    /**
     * STORE_TYPE_BRANDS_ALL_OFFER shares the value 17 with STORE_TYPE_POPULAR, so a switch cannot
     * list both as separate cases.
     */
    public static final int STORE_TYPE_BRANDS_ALL_OFFER = 17;
    /**
     * STORE_TYPE_BRANDS_NEW_OFFER shares the value 18 with COUPON_TYPE_FAVORITE, so only the
     * context in which a code is used tells them apart.
     */
    public static final int STORE_TYPE_BRANDS_NEW_OFFER = 18;

    public static final int COUPON_TYPE_FAVORITE = 18;
}
